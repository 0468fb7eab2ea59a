/*
 * Fetches suggested chat groups from the backend's chatroom/match endpoint and feeds them to an
 * EveryGroupAdapter. onPreExecute appends a null entry and puts the adapter into its loading
 * state. doInBackground repeats the request until it yields a JSON object or the task is
 * cancelled, and onPostExecute or onCancelled clears that loading state. A 503 reply logs the user
 * out and returns to the login screen instead, which requires the context to be an Activity.
 */
package com.aldator.weharley.common.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.internal.Utility;
import com.facebook.login.LoginManager;
import com.aldator.weharley.R;
import com.aldator.weharley.common.LoginActivity;
import com.aldator.weharley.common.adapters.EveryGroupAdapter;
import com.aldator.weharley.common.domain.Group;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.extras.ConnectivityHelper;
import com.aldator.weharley.common.extras.ToastHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ListSuggestedGroupsTask extends AsyncTask<String, Void, JSONObject> {

    EveryGroupAdapter everyGroupAdapter;

    SharedPreferences prefs;

    Context context;

    public ListSuggestedGroupsTask(Context context, EveryGroupAdapter everyGroupAdapter) {
        super();
        this.context = context;
        this.everyGroupAdapter = everyGroupAdapter;
        this.prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The null entry is the loading row that the removeGroup calls in onPostExecute and
        // onCancelled are paired with.
        everyGroupAdapter.addGroup(null);
        everyGroupAdapter.setLoading();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject jsonResponse = null;


        // Only exceptions cause another attempt. Any HTTP status, error codes included, produces a
        // JSON object and ends the loop.
        while (jsonResponse == null && !isCancelled()) {
            // Before each attempt this polls connectivity every CONSTANTS.REQUEST.WAIT
            // milliseconds, so an offline device waits here rather than failing.
            while (!ConnectivityHelper.isConnected(context) && !isCancelled()) {
                try {
                    Thread.sleep(CONSTANTS.REQUEST.WAIT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            try {
                URL url = new URL(context.getString(R.string.backend_base_url) + "chatroom/match");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // The header value is the bearer prefix, a space and the stored token, or the
                // literal "empty" when no token is saved.
                urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), context.getString(R.string.backend_bearer) + " " + prefs.getString(context.getString(R.string.backend_key_user_token), "empty"));

                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);

                // On a non-200 status the body is not read and "{}" is parsed instead, so the
                // result holds only the status under the "response" key that onPostExecute reads.
                boolean isError = urlConnection.getResponseCode() != 200;

                String response = "{}";
                if (!isError) {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    response = Utility.readStreamToString(in);
                }
                jsonResponse = new JSONObject(response);
                jsonResponse.put("response", urlConnection.getResponseCode());

                urlConnection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
        return jsonResponse;
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        super.onPostExecute(response);

        try {

            // 503 means maintenance: the toast is shown MAINTENANCE_TOAST_LENGTH times in a row,
            // Facebook is logged out, and LoginActivity replaces the activities in this task.
            if (response.getInt("response") == 503) {
                for (int i = 0; i < CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH; i++) {
                    ToastHelper.showToast(context, context.getString(R.string.message_maintenance) + " " + new String(Character.toChars(0x1F618)), Toast.LENGTH_LONG);
                }
                FacebookSdk.sdkInitialize(context);
                LoginManager.getInstance().logOut();

                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                ((Activity) context).finishAffinity();

            } else {
                // Only a 200 reply updates the list; other statuses leave the adapter as it is.
                if (response.getInt("response") == 200) {
                    everyGroupAdapter.removeGroup();
                    everyGroupAdapter.setLoaded();
                    List<Group> listGroups = new ArrayList<>();

                    try {
                        // A missing or malformed data array keeps the empty list, so addListGroups
                        // still runs.
                        listGroups = Group.fromJson(response.getJSONArray("data"));


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    everyGroupAdapter.addListGroups(listGroups);
                    // More pages are expected only when this page's size is a nonzero multiple of
                    // LIMIT. With a LIMIT of 10, a page of 10 or 20 groups keeps paging, while 0
                    // or 7 marks the last item.
                    everyGroupAdapter.setIsLastItem(!(listGroups != null && listGroups.size() != 0 && listGroups.size() % CONSTANTS.REQUEST.LIMIT <= 0));


                    if (everyGroupAdapter.getIsLastItem()) {
                        // On the last page every null is stripped and one is appended, leaving
                        // exactly one null at the end of the list.
                        everyGroupAdapter.getListGroups().removeAll(Collections.singleton(null));
                        everyGroupAdapter.addGroup(null);
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Cancellation skips onPostExecute, so the loading entry and state set in onPreExecute are
        // cleared here.
        if (everyGroupAdapter != null) {
            everyGroupAdapter.removeGroup();
            everyGroupAdapter.setLoaded();
        }
    }
}
