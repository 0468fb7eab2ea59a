/*
 * Pulls posts newer than the first one shown and puts them at the top of a PostAdapter, driven by
 * a SwipeRefreshLayout. onPreExecute disables the swipe, and the non-503 branch of onPostExecute
 * re-enables it and stops its spinner. The isSubject flag chooses between the general feed URL and
 * one filtered by the topic in params[0]. The background loop waits for connectivity and retries
 * until a JSON object is built. Each request sends the app version name as a header. When the host
 * is a TimelineActivity, the notifications flag is passed back to it.
 */
package com.aldator.weharley.common.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.internal.Utility;
import com.facebook.login.LoginManager;
import com.aldator.weharley.R;
import com.aldator.weharley.common.LoginActivity;
import com.aldator.weharley.common.TimelineActivity;
import com.aldator.weharley.common.adapters.PostAdapter;
import com.aldator.weharley.common.domain.Post;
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

public class RefreshPostTask extends AsyncTask<String, Void, JSONObject>{

    SharedPreferences prefs;
    PostAdapter postAdapter;
    Context context;
    /**
     * Disabled for the duration of the request so another pull cannot start a second refresh.
     */
    SwipeRefreshLayout swipe;
    /**
     * When true the request adds params[0] as the topic filter.
     */
    boolean isSubject;

    public RefreshPostTask(Context context, PostAdapter postAdapter, SwipeRefreshLayout swipe, boolean isSubject) {
        this.context = context;
        this.postAdapter = postAdapter;
        this.swipe = swipe;
        this.isSubject = isSubject;
        this.prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        swipe.setEnabled(false);
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject jsonResponse = null;
        // Retry until a response is parsed or the task is cancelled
        while (jsonResponse == null && !isCancelled()) {
            while (!ConnectivityHelper.isConnected(context) && !isCancelled()) {
                try {
                    Thread.sleep(CONSTANTS.REQUEST.WAIT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                // A NameNotFoundException here leaves jsonResponse null, so the outer loop tries
                // again.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                String versionName = pInfo.versionName;

                URL url;

                // For example, a first post id of 7 gives base + "post/7/after/", and with
                // isSubject also "?topic=" plus params[0], unencoded.
                if (!isSubject) {
                    url = new URL(context.getString(R.string.backend_base_url) + "post/" + postAdapter.getFirstIdPost() + "/after/");
                }
                else {
                    url = new URL(context.getString(R.string.backend_base_url) + "post/" + postAdapter.getFirstIdPost() +
                            "/after/?topic="+params[0]);
                }

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), context.getString(R.string.backend_bearer) + " " + prefs.getString(context.getString(R.string.backend_key_user_token), "empty"));
                // Sends the installed versionName under "appVersion" with every refresh.
                urlConnection.setRequestProperty ("appVersion", versionName);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);

                String response = "{}";
                // Any non-200 status still produces a "{}" object, ending the retry loop.
                boolean isError = urlConnection.getResponseCode() != 200;
                if(!isError) {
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
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return jsonResponse;
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        super.onPostExecute(response);

        try {
            // The 503 path leaves the swipe disabled because the activity stack is replaced.
            if (response.getInt("response") == 503) {
                for (int i=0; i<CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH; i++){
                    ToastHelper.showToast(context, context.getString(R.string.message_maintenance) + " \uD83D\uDE18", Toast.LENGTH_LONG);
                }

                FacebookSdk.sdkInitialize(context);
                LoginManager.getInstance().logOut();

                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                ((Activity) context).finishAffinity();
            }
            else {
                List<Post> posts = new ArrayList<>();

                try {
                    // A missing "data" array (non-200) leaves posts empty, so the adapter receives
                    // an empty list.
                    posts = Post.fromJson(response.getJSONArray("data"), context);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

                // New posts are inserted at the start; the scroll to 0 below happens only when at
                // least one arrived.
                postAdapter.addListPostStart(posts);

                if (posts.size() != 0) {
                    postAdapter.goTo(0);
                }

                // Stops the refresh spinner and re-enables pulling once the result is applied.
                swipe.setRefreshing(false);
                swipe.clearAnimation();
                swipe.setEnabled(true);

                // Other hosts skip the notifications callback entirely.
                if (context instanceof TimelineActivity) {
                    if (response.has("notifications") && response.getInt("notifications") != 0) {
                        ((TimelineActivity)context).onRefreshNotificationsCallback(true);
                    }
                    else {
                        ((TimelineActivity)context).onRefreshNotificationsCallback(false);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancelled() {
        // No adapter or swipe state is restored here; the swipe keeps the state onPreExecute gave
        // it.
        super.onCancelled();
    }
}
