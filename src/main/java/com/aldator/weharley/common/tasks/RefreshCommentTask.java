/*
 * Fetches comments newer than the last one shown for a post and appends them to a
 * PostCommentAdapter. The adapter list holds the post at index 0, then its comments, then a
 * trailing footer item. onPreExecute removes that footer so new comments land after the existing
 * ones, and onPostExecute or onCancelled adds it back. The background loop waits for connectivity
 * and retries until a JSON object is built. A 503 sends the user to the login screen after logging
 * out.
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
import com.aldator.weharley.common.adapters.PostCommentAdapter;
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

/**
 * Takes no params; the post id and the last comment id are read from the adapter.
 */
public class RefreshCommentTask extends AsyncTask<Void, Void, JSONObject>{

    SharedPreferences prefs;
    PostCommentAdapter postCommentAdapter;
    Context context;

    public RefreshCommentTask(Context context, PostCommentAdapter postCommentAdapter) {
        this.context = context;
        this.postCommentAdapter = postCommentAdapter;
        this.prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Removing the trailing footer first lets addListEnd place comments directly after the
        // last existing comment.
        postCommentAdapter.removeLastItem();

        postCommentAdapter.notifyDataSetChanged();
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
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
                // Reads both ids from the adapter on the background thread, giving base +
                // "comment/<postId>/after/<commentId>".
                URL url = new URL(context.getString(R.string.backend_base_url) + "comment/" +
                        postCommentAdapter.getFirstIdPost() + "/after/" + postCommentAdapter.getLastCommentId());

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), context.getString(R.string.backend_bearer) + " " + prefs.getString(context.getString(R.string.backend_key_user_token), "empty"));
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                // A non-200 status yields a "{}" object, which stops the loop; exceptions alone
                // cause a retry.
                boolean isError = urlConnection.getResponseCode() != 200;

                String response = "{}";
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
            }
        }
        return jsonResponse;
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        super.onPostExecute(response);

        try {
            // A 503 leaves the footer removed and hands control to LoginActivity.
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
                    // Comments are parsed as Post objects; a non-200 response lacks "data", so the
                    // list stays empty.
                    posts = Post.fromJson(response.getJSONArray("data"), context);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

                postCommentAdapter.addListEnd(posts);
                // Item count minus the post at index 0 is the comment count, taken before the
                // footer is re-added, e.g. one post and 5 comments give 6 items, so the count is
                // 5.
                postCommentAdapter.getListPosts().get(0).setCommentsCount(postCommentAdapter.getItemCount()-1);
                // Flags the post as commented even when no new comments arrived.
                postCommentAdapter.getListPosts().get(0).setIsCommented(true);

                postCommentAdapter.addLastItem(null);
                postCommentAdapter.notifyDataSetChanged();

                // Scrolls to the last index, which is the footer just re-added, below the newest
                // comment.
                postCommentAdapter.goTo(postCommentAdapter.getItemCount() - 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // Restores the footer removed in onPreExecute, since onPostExecute does not run after a
        // cancel.
        postCommentAdapter.addLastItem(null);
        postCommentAdapter.notifyDataSetChanged();
    }
}
