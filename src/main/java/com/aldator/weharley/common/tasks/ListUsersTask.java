/*
 * Searches users one page at a time and fills a ListGroupUsersAdapter with the results, either
 * within a chat room or, for a new group, across all users. onPreExecute appends a null end entry,
 * marks the adapter as loading and shows the progress bar. doInBackground builds the paged query
 * from the adapter's current size and repeats the request until it gets a JSON reply.
 * onPostExecute then either appends the page or replaces the list, and hides the bar. A 503 reply
 * logs out and returns to login, which needs the context to be an Activity.
 */
package com.aldator.weharley.common.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.internal.Utility;
import com.facebook.login.LoginManager;
import com.aldator.weharley.R;
import com.aldator.weharley.common.LoginActivity;
import com.aldator.weharley.common.adapters.ListGroupUsersAdapter;
import com.aldator.weharley.common.domain.Users;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.extras.ConnectivityHelper;
import com.aldator.weharley.common.extras.ToastHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ListUsersTask extends AsyncTask<String, Void, JSONObject> {

    ListGroupUsersAdapter listGroupUsersAdapter;
    SharedPreferences prefs;

    Context context;

    boolean hasUsers;
    boolean isNewGroup;

    View view;

    ProgressBar progressBar;


    /**
     * The view must contain R.id.progressBar; its spinner is tinted with the Header colour here.
     */
    public ListUsersTask(View view, Context context, ListGroupUsersAdapter listGroupUsersAdapter, boolean isNewGroup) {
        super();

        this.context = context;
        this.listGroupUsersAdapter = listGroupUsersAdapter;
        this.isNewGroup = isNewGroup;
        this.view = view;
        progressBar = view.findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.Header), PorterDuff.Mode.MULTIPLY);


        this.prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);

    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listGroupUsersAdapter.addLastItem(null);
        listGroupUsersAdapter.setLoading();
        progressBar.setVisibility(View.VISIBLE);

    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject jsonResponse = null;

        String response;


        while (jsonResponse == null && !isCancelled()) {
            while (!ConnectivityHelper.isConnected(context) && !isCancelled()) {
                try {
                    Thread.sleep(CONSTANTS.REQUEST.WAIT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            try {
                URL url;

                // params[3] is the search text, URL-encoded as UTF-8 so spaces and symbols survive
                // in the query string.
                String encodedString = URLEncoder.encode(params[3], "UTF-8");


                // params[0] names the chat room in the path when searching an existing group. The
                // offset is the adapter's size minus the null entry added in onPreExecute: with 20
                // users shown plus that entry, a size of 21 gives offset=20.
                if (!isNewGroup) {
                    url = new URL(context.getString(R.string.backend_base_url) + "search/chatroom/" + params[0] + "/user?query=" + encodedString + "&offset=" + (listGroupUsersAdapter.getListUsers().size() - 1) + "&limit=" + CONSTANTS.REQUEST.LIMIT);
                } else {

                    url = new URL(context.getString(R.string.backend_base_url) + "search/user/?query=" + encodedString + "&offset=" + (listGroupUsersAdapter.getListUsers().size() - 1) + "&limit=" + CONSTANTS.REQUEST.LIMIT);

                }


                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), context.getString(R.string.backend_bearer) + " " + prefs.getString(context.getString(R.string.backend_key_user_token), "empty"));

                // A params[1] of "0" means no users are shown yet, so onPostExecute clears the
                // list instead of appending to it.
                hasUsers = !params[1].equals("0");

                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);

                // Non-200 replies skip the body and parse "{}", so only the status under
                // "response" comes back and the retry loop ends.
                boolean isError = urlConnection.getResponseCode() != 200;
                response = "{}";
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

            // 503 signals maintenance: the toast repeats MAINTENANCE_TOAST_LENGTH times, Facebook
            // is logged out, and LoginActivity replaces this task's activities.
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
                // Every non-503 status reaches here. A non-200 reply has no data array, so an
                // empty page is added and the list is marked finished.
                if (hasUsers) {
                    // When appending to a list already shown, the loading entry is dropped first.
                    listGroupUsersAdapter.removeLastItem();
                    listGroupUsersAdapter.setLoaded();
                } else {
                    // For a new search, the old results and the loading entry are discarded
                    // together.
                    listGroupUsersAdapter.getListUsers().clear();
                    listGroupUsersAdapter.setLoaded();
                }
                List<Users> list = new ArrayList<>();

                try {
                    list = Users.fromJson(response.getJSONArray("data"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                listGroupUsersAdapter.addList(list);
                // Paging continues only when the page size is a nonzero multiple of LIMIT. With a
                // LIMIT of 10, a page of 10 keeps loading, while a page of 4 or 0 is the last.
                listGroupUsersAdapter.setIsLastItem(!(list != null && list.size() != 0 && list.size() % CONSTANTS.REQUEST.LIMIT <= 0));


                // Strips any stray nulls and appends one, so the finished list ends with exactly
                // one null entry.
                if (listGroupUsersAdapter.getIsLastItem()) {
                    listGroupUsersAdapter.getListUsers().removeAll(Collections.singleton(null));
                    listGroupUsersAdapter.addLastItem(null);
                }
                progressBar.setVisibility(View.GONE);


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Cancellation bypasses onPostExecute, so the loading entry, the loading state and the
        // progress bar are reset here.
        listGroupUsersAdapter.removeLastItem();
        listGroupUsersAdapter.setLoaded();
        progressBar.setVisibility(View.GONE);
    }
}
