/*
 * Loads one page of a user's followers from the backend and merges it into a FriendAdapter.
 * onPreExecute appends a null entry and marks the adapter loading. doInBackground retries the GET
 * until it yields a JSON object or the task is cancelled. onPostExecute then either folds the page
 * into the list or, on HTTP 503, shows a maintenance message and returns to LoginActivity. The
 * hasFriends flag is set in the background from the offset and tells onPostExecute whether to
 * append to the list or replace it.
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
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ListFollowersTask extends AsyncTask<String, Void, JSONObject> {
    Context context;
    FriendAdapter friendAdapter;
    /**
     * True when the request offset is not "0", so the page is appended to the list instead of
     * replacing it.
     */
    boolean hasFriends;
    SharedPreferences prefs;

    public ListFollowersTask(Context context, FriendAdapter recyclerViewAdapter) {
        this.context = context;
        this.friendAdapter = recyclerViewAdapter;
        // The user token sent in the request header is read from this preferences file.
        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    protected void onPreExecute() {
        super.onPreExecute();

        // This null entry is undone in onPostExecute, by removeLastItem or by clearing the list,
        // and in onCancelled by removeLastItem.
        friendAdapter.addLastItem(null);
        friendAdapter.setLoading();
    }

    /**
     * params must hold three strings in this order: the user path segment, the offset and the
     * limit. Each is concatenated into the URL without encoding.
     */
    protected JSONObject doInBackground(String... params) {
        JSONObject jsonResponse = null;

        // jsonResponse stays null whenever an exception is caught below, so a failed attempt
        // starts over from the connectivity wait; only cancellation ends the loop with null.
        while (jsonResponse == null && !isCancelled()) {

            // While offline, connectivity is polled every CONSTANTS.REQUEST.WAIT milliseconds
            // instead of failing.
            while(!ConnectivityHelper.isConnected(context)&&!isCancelled()){
                try {
                    Thread.sleep(CONSTANTS.REQUEST.WAIT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            URL url;
            try {
                url = new URL(context.getString(R.string.backend_base_url)+ "user/" + params[0] + "/followers/?offset=" + params[1] + "&limit=" + params[2]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // The stored user token is sent after the bearer prefix; if no token is saved, the
                // literal "empty" is sent.
                urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), context.getString(R.string.backend_bearer) + " " + prefs.getString(context.getString(R.string.backend_key_user_token), "empty"));

                if (!params[1].equals("0"))
                    hasFriends = true;
                else
                    hasFriends = false;

                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                // getResponseCode performs the request. For any status other than 200 the body is
                // not read and "{}" is parsed instead, so the result carries only the status.
                boolean isError = urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK;
                String response = "{}";
                if (!isError) {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    response = Utility.readStreamToString(in);
                }
                jsonResponse = new JSONObject(response);
                // The status code is stored under "response" so onPostExecute can tell a 503
                // apart; for example, a 404 yields {"response":404}, which has no "data" array.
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

    protected void onPostExecute(JSONObject response) {
        super.onPostExecute(response);
        try {
            // Every status except 503 takes the list path, including other errors. An error result
            // lacks "data", so the catch below leaves friends as an empty list.
            if (response.getInt("response") != 503) {
                if (hasFriends) {
                    friendAdapter.removeLastItem();
                    friendAdapter.setLoaded();
                } else {
                    // A first page (offset "0") clears the whole list, which also drops the null
                    // entry added in onPreExecute.
                    friendAdapter.getListFriends().clear();
                    friendAdapter.setLoaded();
                }
                List<Friend> friends = new ArrayList<>();
                try {
                    friends = Friend.fromJson(response.getJSONArray("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                friendAdapter.addList(friends);

                // A page counts as the last one unless it is non-empty and its size is a multiple
                // of 10. For example, 10 items gives false so more can load, while 7 or 0 items
                // gives true.
                friendAdapter.setIsLastItem(!(friends != null && friends.size() != 0 && friends.size() % 10 <= 0));
                if (friendAdapter.getIsLastItem()) {
                    // On the last page every null entry is removed and then a single null is
                    // appended at the end.
                    friendAdapter.getListFriends().removeAll(Collections.singleton(null));
                    friendAdapter.addLastItem(null);
                }
            } else {
                // On 503 the maintenance toast is shown MAINTENANCE_TOAST_LENGTH times, the
                // Facebook session is logged out and LoginActivity is started. The cast below
                // requires context to be an Activity.
                for (int i = 0; i < CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH; i++) {
                    ToastHelper.showToast(context, context.getString(R.string.message_maintenance) + " \uD83D\uDE18", Toast.LENGTH_LONG);
                }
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
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the entry and
        // loading state set in onPreExecute are undone here.
        friendAdapter.removeLastItem();
        friendAdapter.setLoaded();
    }
}
