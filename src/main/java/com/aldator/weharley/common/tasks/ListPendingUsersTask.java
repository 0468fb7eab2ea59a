/*
 * Fetches every pending user in one unpaged request and shows them in a PendingUsersAdapter.
 * onPreExecute appends a null placeholder. doInBackground waits for connectivity and retries until
 * it has a JSON object with the HTTP status under "response". On a 200 answer onPostExecute
 * replaces the placeholder with the parsed users and marks the list finished. Other statuses only
 * remove the placeholder, and a 503 logs the user out and opens LoginActivity.
 */
package com.aldator.weharley.common.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.internal.Utility;
import com.facebook.login.LoginManager;
import com.aldator.weharley.R;
import com.aldator.weharley.common.LoginActivity;
import com.aldator.weharley.common.adapters.PendingUsersAdapter;
import com.aldator.weharley.common.domain.PendingUsers;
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

public class ListPendingUsersTask extends AsyncTask<String, Void, JSONObject> {
    Context context;
    PendingUsersAdapter pendingUsersAdapter;
    SharedPreferences prefs;
    View view;
    public ListPendingUsersTask(View view, Context context, PendingUsersAdapter pendingUsersAdapter) {
        this.context = context;
        this.pendingUsersAdapter = pendingUsersAdapter;
        this.view = view;
        // The token is read from these preferences on each attempt; "empty" is sent when none is
        // stored.
        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The placeholder added here is removed on any answer other than 503, or on cancel.
        pendingUsersAdapter.addLastItem(null);
        pendingUsersAdapter.setLoading();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject jsonResponse = null;

        // Loops until a JSON object exists or the task is cancelled. A thrown IOException or
        // JSONException leaves jsonResponse null and starts another attempt at once, so
        // onPostExecute always gets a non-null object.
        while (jsonResponse == null && !isCancelled()) {
            // Sleeps CONSTANTS.REQUEST.WAIT milliseconds per check while offline; an interrupt is
            // logged and the wait continues.
            while (!ConnectivityHelper.isConnected(context) && !isCancelled()) {
                try {
                    Thread.sleep(CONSTANTS.REQUEST.WAIT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {

                // No paging parameters are sent and params are ignored; one answer holds every
                // pending user.
                URL url = new URL(context.getString(R.string.backend_base_url) + "ChatRoom/AllPendingUser");

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), context.getString(R.string.backend_bearer)+ " " +prefs.getString(context.getString(R.string.backend_key_user_token), "empty"));

                // Set before getResponseCode opens the connection, so they apply to this request.
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);

                boolean isError = false;

                if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK){
                    isError = true;
                }

                // For non-200 statuses the body is never read and stays {}, so the object carries
                // only "response".
                String response = "{}";
                if(!isError){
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
            // On 503 the maintenance toast repeats MAINTENANCE_TOAST_LENGTH times, the Facebook
            // session is logged out, and LoginActivity replaces the task's activities. The
            // placeholder is left in place, and context must be an Activity for the cast.
            if(response.getInt("response") == 503){

                for(int i=0; i<CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH; i++)
                    ToastHelper.showToast(context, context.getString(R.string.message_maintenance) + " \uD83D\uDE18", Toast.LENGTH_LONG);

                FacebookSdk.sdkInitialize(context);
                LoginManager.getInstance().logOut();

                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                ((Activity)context).finishAffinity();
            }
            else{

                if(response.getInt("response") == 200){
                    // Runs before addList, so the removal acts on the list as it was before the
                    // new users are added.
                    pendingUsersAdapter.removeLastItem();
                    pendingUsersAdapter.setLoaded();
                    // Starts empty, so a missing "data" array adds no users yet still ends the
                    // list below.
                    List<PendingUsers> pendingUsers = new ArrayList<>();
                    try
                    {
                        pendingUsers = PendingUsers.fromJson(response.getJSONArray("data"));
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                    }

                    pendingUsersAdapter.addList(pendingUsers);

                    // The request is not paged, so every answer ends the list, 10 users as well as 4.
                    pendingUsersAdapter.setIsLastItem(true);
                    if (pendingUsersAdapter.getIsLastItem()) {
                        // Every null is stripped first, so exactly one null entry ends the list.
                        pendingUsersAdapter.getListUsers().removeAll(Collections.singleton(null));
                        pendingUsersAdapter.addLastItem(null);
                    }
                } else {
                    // Statuses other than 200 and 503 drop the placeholder and leave the list as
                    // it was, with no end marker.
                    pendingUsersAdapter.removeLastItem();
                    pendingUsersAdapter.setLoaded();
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // onPostExecute does not run after a cancel, so the placeholder is removed here.
        pendingUsersAdapter.removeLastItem();
        pendingUsersAdapter.setLoaded();
    }
}
