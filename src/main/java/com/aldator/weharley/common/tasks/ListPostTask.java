/*
 * Loads one page of timeline posts into a PostAdapter, filtered by topic where the request allows
 * it, and refreshes the notification badges when shown in TimelineActivity. onPreExecute appends a
 * null placeholder. doInBackground builds the URL from params and the subject field, sends the
 * stored token and the app version, and retries until it has a JSON object with the HTTP status
 * under "response". onPostExecute swaps the placeholder for the parsed posts and re-enables the
 * swipe and fab controls. A 503 answer logs the user out and opens LoginActivity instead.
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
import com.aldator.weharley.common.SubjectSearchActivity;
import com.aldator.weharley.common.TimelineActivity;
import com.aldator.weharley.common.adapters.PostAdapter;
import com.aldator.weharley.common.domain.Post;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.extras.ConnectivityHelper;
import com.aldator.weharley.common.extras.NotificationCount;
import com.aldator.weharley.common.extras.ToastHelper;
import com.melnykov.fab.FloatingActionButton;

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

/**
 * Loads one timeline page. params[0] is the last post id, or null for the first page; subject
 * filters by topic only inside SubjectSearchActivity, and params[1], when given, is the timeline
 * filter (photo, text or all) used as the topic.
 */
public class ListPostTask extends AsyncTask<String, Void, JSONObject> {
    Context context;
    PostAdapter postAdapter;
    SharedPreferences prefs;
    SwipeRefreshLayout swipe;
    FloatingActionButton fab;
    /**
     * Topic filter, overwritten by params[1] when one is given. It may be null only when the
     * context is not a SubjectSearchActivity and params[1] is absent, because only then is equals
     * never reached.
     */
    String subject;

    public ListPostTask(Context context, PostAdapter postAdapter, SwipeRefreshLayout swipe, FloatingActionButton fab, String subject) {
        this.context = context;
        this.postAdapter = postAdapter;
        this.swipe = swipe;
        this.fab = fab;
        this.subject = subject;
        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Placeholder row; onPostExecute removes it on every non-503 answer, and onCancelled
        // removes it after a cancel.
        postAdapter.addPost(null);
        postAdapter.setLoading();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject jsonResponse = null;

        while (jsonResponse == null && !isCancelled()) {
            while (!ConnectivityHelper.isConnected(context) && !isCancelled()) {
                try {
                    Thread.sleep(CONSTANTS.REQUEST.WAIT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {

                // Only versionName is used, sent as the appVersion header; a NameNotFoundException
                // is caught below and the attempt is retried.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                String versionName = pInfo.versionName;

                URL url;

                if (params.length > 1)
                    subject = params[1];

                // params must hold at least one entry. The URL has no lastPostId on the first
                // page, and a topic only when filtering applies and subject is non-empty. For
                // example, {"42", "photo"} gives paginationById?lastPostId=42&topic=photo, while
                // {null} outside SubjectSearchActivity gives the bare endpoint.
                if(params[0] == null){
                    if( (context instanceof SubjectSearchActivity || params.length > 1) && !subject.equals("") ){
                        url = new URL(context.getString(R.string.backend_base_url) + "post/timeline/paginationById?topic="+subject);

                    }else{
                        url = new URL(context.getString(R.string.backend_base_url) + "post/timeline/paginationById");

                    }
                }else{
                    if( (context instanceof SubjectSearchActivity || params.length > 1) && !subject.equals("") ){
                        url = new URL(context.getString(R.string.backend_base_url) + "post/timeline/paginationById?lastPostId="+params[0]+"&topic="+subject);

                    }else{
                        url = new URL(context.getString(R.string.backend_base_url) + "post/timeline/paginationById?lastPostId="+params[0]);

                    }
                }


                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), context.getString(R.string.backend_bearer)+ " " +prefs.getString(context.getString(R.string.backend_key_user_token), "empty"));
                urlConnection.setRequestProperty("appVersion", versionName);

                // Set before getResponseCode opens the connection.
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);

                boolean isError = false;

                if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK){
                    isError = true;
                }

                // Non-200 statuses skip the body, so the object holds only "response" and
                // onPostExecute finds no "data".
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
            // On 503 the toast repeats, the Facebook session is logged out, and LoginActivity is
            // started with the task's activities finished. The placeholder and controls are left
            // unchanged, and context must be an Activity.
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
                // Every non-503 status takes this path. On an error status getJSONArray throws, so
                // posts stays empty and the list is marked finished.
                postAdapter.removePost();
                postAdapter.setLoaded();
                List<Post> posts = new ArrayList<>();
                try
                {
                    posts = Post.fromJson(response.getJSONArray("data"), context);
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }

                postAdapter.addListPost(posts);
                // A short page ends paging. With LIMIT 10, 10 posts give 10 % 10 = 0 and more can
                // load, while 4 posts give 4 and a trailing null is appended as the end marker.
                postAdapter.setIsLastItem(posts == null || posts.size() == 0 || posts.size()%CONSTANTS.REQUEST.LIMIT > 0 ? true : false);
                if (postAdapter.getIsLastItem())
                    postAdapter.addPost(null);
                // swipe and fab may be null; nothing in this task disables them, so these calls
                // only re-enable controls that were disabled elsewhere.
                if(swipe != null)
                    swipe.setEnabled(true);
                if(fab != null)
                    fab.setEnabled(true);

                // Badges update only in TimelineActivity. A nonzero "notifications" value turns
                // the general badge on. The chat badge turns on only when
                // NotificationCount.notificationChatCount is above 1, so a count of exactly 1
                // leaves it off.
                if(context instanceof TimelineActivity){
                    if( response.has("notifications") && response.getInt("notifications") != 0){
                        ((TimelineActivity) context).onRefreshNotificationsCallback(true);
                    }else{
                        ((TimelineActivity) context).onRefreshNotificationsCallback(false);
                    }
                    if(NotificationCount.notificationChatCount > 1 ){
                        ((TimelineActivity) context).onRefreshChatNotificationsCallback(true);
                    }else{
                        ((TimelineActivity) context).onRefreshChatNotificationsCallback(false);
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
        // Removes the placeholder because onPostExecute is skipped after a cancel; swipe and fab
        // are not touched.
        postAdapter.removePost();
        postAdapter.setLoaded();
    }
}
