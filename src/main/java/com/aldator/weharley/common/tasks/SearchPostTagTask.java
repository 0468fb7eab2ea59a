/*
 * Fetches one page of posts matching a search query from the backend and appends them to a
 * PostAdapter for paginated scrolling. onPreExecute adds a null placeholder row and marks the
 * adapter as loading. doInBackground waits for connectivity and repeats the request until it
 * builds a JSON response or is cancelled. onPostExecute then removes the placeholder, appends the
 * parsed posts and decides whether more pages remain, or logs the user out on status 503.
 * onCancelled removes the placeholder instead, since onPostExecute does not run after
 * cancellation.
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
import com.aldator.weharley.common.adapters.PostAdapter;
import com.aldator.weharley.common.domain.Post;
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

public class SearchPostTagTask extends AsyncTask<String, Void, JSONObject> {

    /**
     * Holds the backend preferences file, read for the user token on every request.
     */
    SharedPreferences prefs;
    Context context;
    PostAdapter postAdapter;

    public SearchPostTagTask(Context context, PostAdapter postAdapter) {
        this.context = context;
        this.postAdapter = postAdapter;
        this.prefs = context.getSharedPreferences(
                context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The placeholder must be in the list before doInBackground runs, because the request
        // offset subtracts one for it.
        postAdapter.addPost(null);
        postAdapter.setLoading();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject jsonResponse = null;
        // jsonResponse stays null after an IOException or JSONException, so the whole request is
        // repeated. A non-200 status does not repeat: it still produces a response object.
        while (jsonResponse == null && !isCancelled()) {
            // Polls connectivity every CONSTANTS.REQUEST.WAIT ms. An interrupted sleep is logged
            // and the polling goes on.
            while (!ConnectivityHelper.isConnected(context) && !isCancelled()) {
                try {
                    Thread.sleep(CONSTANTS.REQUEST.WAIT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            try {
                // params[1] is the query text, encoded as UTF-8, while params[0] goes into the
                // path without encoding.
                String query = URLEncoder.encode(params[1], "utf-8");
                // The offset excludes the loading placeholder added in onPreExecute
                URL url = new URL(context.getString(R.string.backend_base_url) + "search/" + params[0] + "/?query=" + query +
                        "&offset=" + (postAdapter.getListPosts().size() - 1) + "&limit=" + CONSTANTS.REQUEST.LIMIT);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // If no token is stored, the literal "empty" is sent after the bearer prefix.
                urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), context.getString(R.string.backend_bearer) + " " + prefs.getString(context.getString(R.string.backend_key_user_token), "empty"));

                boolean isError = urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK;

                // On a non-200 status the body stays "{}" so that parsing still succeeds and only
                // the status key is present.
                String data = "{}";
                if (!isError) {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    data = Utility.readStreamToString(in);
                }

                jsonResponse = new JSONObject(data);
                // Storing the status under "response" lets onPostExecute detect 503. It replaces
                // any "response" key sent in the body.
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

                // The placeholder is removed before the results are added, so it never sits among
                // them.
                postAdapter.removePost();
                postAdapter.setLoaded();

                List<Post> posts = new ArrayList<>();
                try {
                    // A missing "data" array, as with the "{}" body of an error status, leaves
                    // posts empty and the page ends as the last one.
                    posts = Post.fromJson(response.getJSONArray("data"), context);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                postAdapter.addListPost(posts);
                postAdapter.notifyDataSetChanged();

                // A short page ends paging. If LIMIT were 20, a page of 7 posts sets the last-item
                // flag. A page of exactly 20 leaves it clear, and if nothing is left, the next
                // request returns 0 posts and ends paging.
                if (posts == null || posts.size() == 0 || posts.size() % CONSTANTS.REQUEST.LIMIT > 0)
                    postAdapter.setIsLastItem(true);
                else
                    postAdapter.setIsLastItem(false);

                if (postAdapter.getIsLastItem()) {
                    // When no more pages remain, a null entry is appended after the last post.
                    postAdapter.addPost(null, postAdapter.getListPosts().size());
                }
            } else {
                // The toast is shown MAINTENANCE_TOAST_LENGTH times in a row, each for
                // Toast.LENGTH_LONG.
                for (int i = 0; i < CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH; i++) {
                    ToastHelper.showToast(context, context.getString(R.string.message_maintenance) + " \uD83D\uDE18", Toast.LENGTH_LONG);
                }
                // The SDK is initialized before LoginManager is used. finishAffinity then closes
                // the task's activities, which requires context to be an Activity.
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

        // Cancellation skips onPostExecute, so the placeholder and loading state are undone here.
        postAdapter.removePost();
        postAdapter.setLoaded();
    }
}
