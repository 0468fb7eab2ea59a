/*
 * Loads one page of the users who loved a post and appends them to a FriendAdapter. onPreExecute
 * adds a null loading row. doInBackground retries until it has a JSON result or the task is
 * cancelled. onPostExecute then either logs out on 503, appends the page on 200, or removes the
 * loading row for any other status. onCancelled also removes that row.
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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//get all likes from a post

public class ListLikesUsersTask extends AsyncTask<String, Void, JSONObject>{

    Context context;
    FriendAdapter friendAdapter;
    SharedPreferences prefs;

    public ListLikesUsersTask(Context context, FriendAdapter friendAdapter){
        //constructor
        this.context = context;
        this.friendAdapter = friendAdapter;
        // This preference file provides the bearer token sent with the request.
        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A null row marks the loading position; every exit path except 503 removes it again.
        friendAdapter.addLastItem(null);
        friendAdapter.setLoading();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject jsonResponse=null;

        // A failed request leaves jsonResponse null and is repeated; a non-200 status still ends
        // the loop, because "{}" is parsed in that case.
        while(jsonResponse==null&&!isCancelled()) {

            // Sleeps CONSTANTS.REQUEST.WAIT milliseconds between connectivity checks.
            while (!ConnectivityHelper.isConnected(context)&&!isCancelled()) {
                try {
                    Thread.sleep(CONSTANTS.REQUEST.WAIT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            try {
                // params[0] is the post id and params[1] the offset; the page size always comes
                // from CONSTANTS.REQUEST.LIMIT.
                URL url = new URL(context.getString(R.string.backend_base_url) + "post/loves/" + params[0]+"?offset="+params[1]+"&limit="+CONSTANTS.REQUEST.LIMIT);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty(context.getResources().getString(R.string.backend_header_maeguru), context.getResources().getString(R.string.backend_bearer) + " " + prefs.getString(context.getString(R.string.backend_key_user_token), "empty"));
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                // Only a 200 body is read; any other status parses "{}" and keeps just the status
                // added below.
                boolean isError = urlConnection.getResponseCode() != 200 ? true : false;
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
            // On 503 the user is logged out and sent to LoginActivity, which needs context to be
            // an Activity for finishAffinity.
            if(response.getInt("response")==503){
                //service on maintenance or user blocked - logout!
                for (int i = 0; i < CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH; i++) {
                    ToastHelper.showToast(context, context.getString(R.string.message_maintenance)+" \uD83D\uDE18", Toast.LENGTH_LONG);
                }
                //close the session facebook side (API)
                FacebookSdk.sdkInitialize(context);
                LoginManager.getInstance().logOut();
                //open sign in activity
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                //clear the screen stack and finish the current activity
                ((Activity) context).finishAffinity();
            }
            else if(response.getInt("response")==200) {
                // The loading row is removed before the new page is added, so the page follows the
                // existing friends directly.
                friendAdapter.removeLastItem();
                friendAdapter.setLoaded();
                List<Friend> friends = new ArrayList<>();
                try {
                    // Here "data" is a top-level array; if it is missing, the empty list is kept.
                    friends = Friend.fromJson(response.getJSONArray("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                friendAdapter.addList(friends);
                //10 elements per page
                //next page not available
                friendAdapter.notifyDataSetChanged();
                // Worked example with a limit of 10: 10 friends gives 10 % 10 == 0, so another
                // page is expected; 4 or 0 friends mark the last page.
                friendAdapter.setIsLastItem(friends == null || friends.size() == 0 || friends.size() % CONSTANTS.REQUEST.LIMIT > 0);
                if (friendAdapter.getIsLastItem()) {
                    // On the last page a null entry is added at index size(), which is right after
                    // the last friend.
                    friendAdapter.addListItem(null, friendAdapter.getListFriends().size());
                }
            } else {
                // Any other status takes the loading row away, as a cancel does.
                friendAdapter.removeLastItem();
                friendAdapter.setLoaded();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // The loading row and flag are undone, so a cancelled load leaves the list as it was.
        friendAdapter.removeLastItem();
        friendAdapter.setLoaded();
    }

}
