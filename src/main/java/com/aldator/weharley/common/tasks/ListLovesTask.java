/*
 * Loads a page of posts loved by a user into a PostAdapter. onPreExecute adds a null loading post.
 * doInBackground retries until it has a JSON result or the task is cancelled, and on the way
 * records whether this is the first page. Apart from a 503 logout, onPostExecute uses that flag to
 * decide between removing the loading post and clearing the whole list. It then appends the page
 * and puts one null post at the end once no more pages are expected.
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
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//get all posts loved by user

public class ListLovesTask extends AsyncTask<String, Void, JSONObject> {

    Context context;
    PostAdapter postAdapter;
    SharedPreferences prefs;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes that write visible on
     * the main thread.
     */
    boolean hasPost;

    public ListLovesTask(Context context, PostAdapter postAdapter){
        this.context = context;
        this.postAdapter = postAdapter;
        // The bearer token for the request is read from this preference file.
        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // This null post is the loading row that onPostExecute or onCancelled removes.
        postAdapter.addPost(null);
        postAdapter.setLoading();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject jsonResponse=null;

        // A request that throws leaves jsonResponse null and is repeated; only cancellation ends
        // the loop without a result.
        while(jsonResponse==null&&!isCancelled()) {
            while (!ConnectivityHelper.isConnected(context) && !isCancelled()) {
                try {
                    Thread.sleep(CONSTANTS.REQUEST.WAIT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                // params[0] is the user id, params[1] the offset and params[2] the page size sent
                // to the server.
                URL url = new URL(context.getString(R.string.backend_base_url) + "user/" + params[0] + "/loves/?offset="+params[1]+"&limit="+params[2]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), context.getString(R.string.backend_bearer) + " " + prefs.getString(context.getString(R.string.backend_key_user_token), "empty"));
                //0 = first page (init) - else = after first page
                hasPost = !params[1].equals("0");
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                // A status other than 200 skips the body and parses "{}", so the loop still ends.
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
            else {
                // A later page only removes the loading post; the first page (offset "0") clears
                // the whole list, so a reload replaces earlier posts.
                if (hasPost) {
                    postAdapter.removePost();
                    postAdapter.setLoaded();
                } else {
                    postAdapter.getListPosts().clear();
                    postAdapter.setLoaded();
                }
                List<Post> posts = new ArrayList<>();
                try {
                    // A non-503 error status lands here too: "{}" has no "data", so the exception
                    // is caught, posts stays empty and the list is marked complete.
                    posts = Post.fromJson(response.getJSONArray("data"), context);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                postAdapter.addListPost(posts);
                // The check uses CONSTANTS.REQUEST.LIMIT; for example, with 10, a page of 10 posts
                // expects more, while 3 or 0 ends the list.
                postAdapter.setIsLastItem(posts == null || posts.size() == 0 || posts.size() % CONSTANTS.REQUEST.LIMIT > 0);
                if (postAdapter.getIsLastItem()) {
                    // All null posts are removed first, so exactly one null ends up at the end of
                    // a complete list.
                    postAdapter.getListPosts().removeAll(Collections.singleton(null));
                    postAdapter.addPost(null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Removes the loading post and resets the flag set in onPreExecute.
        postAdapter.removePost();
        postAdapter.setLoaded();
    }

}
