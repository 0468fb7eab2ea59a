/*
 * Searches users by query text and adds one page of results to a FriendAdapter, loading more each
 * time the task runs. onPreExecute puts a null placeholder at the end and sets loading.
 * doInBackground blocks until the device is connected and repeats the request until a JSON object
 * is built or the task is cancelled. onPostExecute swaps the placeholder for the parsed friends
 * and sets the last-item flag, or, on status 503, shows a maintenance toast and logs out.
 * onCancelled clears the placeholder when the task is cancelled.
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
import com.aldator.weharley.common.adapters.FriendAdapter;
import com.aldator.weharley.common.domain.Friend;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.extras.ConnectivityHelper;
import com.aldator.weharley.common.extras.ToastHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchUserTask extends AsyncTask<String, Void, JSONObject> {

    /**
     * Preferences from which the user token is read for the request header.
     */
    SharedPreferences prefs;
    Context context;
    FriendAdapter friendAdapter;

    public SearchUserTask(Context context, FriendAdapter friendAdapter) {
        this.context = context;
        this.friendAdapter = friendAdapter;
        this.prefs = context.getSharedPreferences(
                context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // This placeholder is counted by the offset calculation in doInBackground, so it has to be
        // added first.
        friendAdapter.addLastItem(null);
        friendAdapter.setLoading();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject jsonResponse = null;
        // Parse or network exceptions leave jsonResponse null and cause another attempt. Only
        // cancellation or a built object ends the loop.
        while (jsonResponse == null && !isCancelled()) {
            // Sleeps CONSTANTS.REQUEST.WAIT ms between connectivity checks and ignores interrupts
            // apart from logging them.
            while (!ConnectivityHelper.isConnected(context) && !isCancelled()) {
                try {
                    Thread.sleep(CONSTANTS.REQUEST.WAIT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            try {
                // params[0] is the only parameter used: the query text, URL-encoded as UTF-8 for
                // the fixed search/user/ path.
                String query = URLEncoder.encode(params[0], "utf-8");
                // The offset excludes the loading placeholder added in onPreExecute
                URL url = new URL(context.getString(R.string.backend_base_url) + "search/user/?query=" + query +
                        "&offset=" + (friendAdapter.getListFriends().size() - 1) + "&limit=" + CONSTANTS.REQUEST.LIMIT);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // The token falls back to the string "empty" when none is stored.
                urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), context.getString(R.string.backend_bearer) + " " + prefs.getString(context.getString(R.string.backend_key_user_token), "empty"));

                boolean isError = urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK;

                // Error statuses skip the body and parse "{}", so the object carries only the
                // status code.
                String data = "{}";
                if (!isError) {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    data = Utility.readStreamToString(in);
                }

                jsonResponse = new JSONObject(data);
                // onPostExecute reads this key to tell a maintenance 503 from other statuses.
                jsonResponse.put("response", urlConnection.getResponseCode());

                urlConnection.disconnect();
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
            // 503 means the backend is in maintenance: log the user out
            if (response.getInt("response") != 503) {
                // Removing the placeholder first keeps it out of the appended results.
                friendAdapter.removeLastItem();
                friendAdapter.setLoaded();

                List<Friend> friends = new ArrayList<>();
                try {
                    // On a parse failure or a missing "data" field friends stays empty, which is
                    // treated as the end of results.
                    friends = Friend.fromJson(response.getJSONArray("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                friendAdapter.addList(friends);
                friendAdapter.notifyDataSetChanged();

                // Fewer friends than LIMIT, or none, marks the end of results. With a hypothetical
                // LIMIT of 20, 13 friends set the flag, while 40 would not, because 40 % 20 is 0.
                if (friends == null || friends.size() == 0 || friends.size() % CONSTANTS.REQUEST.LIMIT > 0)
                    friendAdapter.setIsLastItem(true);
                else
                    friendAdapter.setIsLastItem(false);

                if (friendAdapter.getIsLastItem()) {
                    // Adds a null item after the last friend once the end of results is reached.
                    friendAdapter.addListItem(null, friendAdapter.getListFriends().size());
                }
            } else {
                // Repeats the long toast MAINTENANCE_TOAST_LENGTH times.
                for (int i = 0; i < CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH; i++) {
                    ToastHelper.showToast(context, context.getString(R.string.message_maintenance) + " \uD83D\uDE18", Toast.LENGTH_LONG);
                }
                // Logs out of the Facebook SDK, opens LoginActivity and closes the current task.
                // The cast assumes context is an Activity.
                FacebookSdk.sdkInitialize(context);
                LoginManager.getInstance().logOut();
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                ((Activity) context).finishAffinity();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // onPostExecute is skipped on cancellation, so the loading placeholder is removed here.
        friendAdapter.removeLastItem();
        friendAdapter.setLoaded();
    }
}
