/*
 * Loads the current user's friend list from the backend in one request, passing the Facebook
 * access token when one exists, and shows it in a FriendAdapter. onPreExecute reads the token,
 * hides the login button and appends a null entry. Inside FacebookFriendsActivity it also finds
 * the empty-message and list views. doInBackground retries the GET until it returns JSON or the
 * task is cancelled. onPostExecute restores the login button when no token was found, otherwise
 * fills the list, or on HTTP 503 logs out and returns to LoginActivity.
 */
package com.aldator.weharley.common.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.internal.Utility;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;
import com.aldator.weharley.R;
import com.aldator.weharley.common.FacebookFriendsActivity;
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

public class ListFriendsTask extends AsyncTask<Void, Void, JSONObject> {
    AccessToken accessToken;
    /**
     * Set in onPreExecute when no Facebook access token exists; onPostExecute then ignores the
     * response and shows the login button again.
     */
    boolean noAccessToken = false;
    Context context;
    FriendAdapter friendAdapter;
    LoginButton loginButton;
    SharedPreferences prefs;
    /**
     * rl_friends and tv_friends are only looked up when context is a FacebookFriendsActivity, and
     * they stay null otherwise.
     */
    RelativeLayout rl_friends;
    TextView tv_friends;

    public ListFriendsTask(Context context, FriendAdapter recyclerViewAdapter, LoginButton loginButton) {
        this.context = context;
        this.friendAdapter = recyclerViewAdapter;
        this.loginButton = loginButton;
        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    protected void onPreExecute() {
        super.onPreExecute();

        // The SDK is initialised before AccessToken.getCurrentAccessToken is read.
        FacebookSdk.sdkInitialize(context);
        accessToken = AccessToken.getCurrentAccessToken();
        // Read the token again after a short delay
        try {
            Thread.sleep(200);
            accessToken = AccessToken.getCurrentAccessToken();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        loginButton.setVisibility(View.GONE);
        // The token read here, after the login button is hidden, is the one used for noAccessToken
        // and for the request header.
        accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken == null)
            noAccessToken = true;

        friendAdapter.addLastItem(null);
        friendAdapter.setLoading();

        // The views and the font are only set up when the task runs inside
        // FacebookFriendsActivity.
        if (context instanceof FacebookFriendsActivity) {
            tv_friends = (TextView) ((FacebookFriendsActivity) context).findViewById(R.id.friends_content);
            rl_friends = (RelativeLayout) ((FacebookFriendsActivity) context).findViewById(R.id.rl_friends);
            setFont();
        }
    }

    protected JSONObject doInBackground(Void... params) {
        JSONObject jsonResponse = null;

        // A failed attempt leaves jsonResponse null and starts over from the connectivity wait;
        // only cancellation ends the loop with null.
        while (jsonResponse == null && !isCancelled()) {

            while (!ConnectivityHelper.isConnected(context) && !isCancelled()) {
                try {
                    Thread.sleep(CONSTANTS.REQUEST.WAIT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            URL url;
            try {
                // Unlike the follower and following tasks, this request takes no offset or limit.
                url = new URL(context.getString(R.string.backend_base_url) + "user/friends/");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty(context.getResources().getString(R.string.backend_header_maeguru), context.getResources().getString(R.string.backend_bearer) + " " + prefs.getString(context.getString(R.string.backend_key_user_token), "empty"));
                // Without a token the request is still sent with only the user token header, but
                // onPostExecute discards its result because noAccessToken is set.
                if (accessToken != null)
                    urlConnection.setRequestProperty(context.getResources().getString(R.string.backend_header_facebook), accessToken.getToken());

                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                // A non-200 status skips reading the body and parses "{}", so only the status
                // stored under "response" comes back.
                boolean isError = urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK;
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

    protected void onPostExecute(JSONObject response) {
        super.onPostExecute(response);
        try {
            // When there is no token, the placeholder added in onPreExecute is removed and the
            // login button shown again.
            if (noAccessToken) {
                friendAdapter.removeLastItem();
                friendAdapter.setLoaded();
                loginButton.setVisibility(View.VISIBLE);
            } else {
                // Every status except 503 reaches the list path. An error response has no "data",
                // so friends stays the empty list when the exception is caught.
                if (response.getInt("response") != 503) {
                    // The list is never cleared here. The last item is removed and the new friends
                    // are appended after the existing entries.
                    friendAdapter.removeLastItem();
                    friendAdapter.setLoaded();

                    List<Friend> friends = new ArrayList<>();
                    try {
                        friends = Friend.fromJson(response.getJSONArray("data"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    friendAdapter.addList(friends);
                    friendAdapter.notifyDataSetChanged();
                    // The result is final when it is null, empty or not a multiple of
                    // CONSTANTS.REQUEST.LIMIT. For example, a size of exactly twice LIMIT gives
                    // false, while LIMIT plus one gives true.
                    friendAdapter.setIsLastItem(friends == null || friends.size() == 0 || friends.size() % CONSTANTS.REQUEST.LIMIT > 0);
                    if (friendAdapter.getIsLastItem())
                        friendAdapter.addListItem(null, friendAdapter.getListFriends().size());

                    // An empty result swaps the list for the message; this uses the views found in
                    // onPreExecute.
                    if (friends == null || friends.size() == 0) {
                        tv_friends.setVisibility(View.VISIBLE); // Show the empty message
                        rl_friends.setVisibility(View.GONE); // Hide the list
                    }

                } else {
                    // On 503 the maintenance toast repeats MAINTENANCE_TOAST_LENGTH times,
                    // Facebook is logged out and LoginActivity is started. finishAffinity below
                    // needs context to be an Activity.
                    for (int i = 0; i < CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH; i++) {
                        ToastHelper.showToast(context, context.getString(R.string.message_maintenance) + " \uD83D\uDE18", Toast.LENGTH_LONG);
                    }
                    FacebookSdk.sdkInitialize(context);
                    LoginManager.getInstance().logOut();
                    Intent intent = new Intent(context, LoginActivity.class);
                    context.startActivity(intent);
                    ((Activity) context).finishAffinity();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the Typeface from assets on each call and applies it to the empty-list message, so
     * tv_friends must already be found.
     */
    private void setFont() {
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-bold.ttf");
        tv_friends.setTypeface(typeFace);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // After cancel, AsyncTask skips onPostExecute, so the null entry and loading state from
        // onPreExecute are undone here.
        friendAdapter.removeLastItem();
        friendAdapter.setLoaded();
    }
}
