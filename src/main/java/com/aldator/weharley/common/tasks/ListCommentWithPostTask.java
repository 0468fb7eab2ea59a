/*
 * Loads a post together with its comments and fills a comment list adapter with the post first and
 * its comments after it. onPreExecute disables the input and adds a null loading row.
 * doInBackground waits for connectivity and retries until a JSON object is parsed or the task is
 * cancelled, storing the HTTP status under "response". onPostExecute either logs out on 503 or
 * replaces the loading row with the loaded entries. Because the post takes the first slot, the
 * end-of-list check counts only the entries after it.
 */
package com.aldator.weharley.common.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.EditText;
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

public class ListCommentWithPostTask extends AsyncTask<String, Void, JSONObject> {
    Context context;
    SharedPreferences prefs;
    EditText editText;
    PostCommentAdapter postCommentAdapter;

    public ListCommentWithPostTask(Context context, PostCommentAdapter postCommentAdapter, EditText editText) {
        this.context = context;
        this.postCommentAdapter = postCommentAdapter;
        this.editText = editText;
        // prefs is kept so every request attempt can read the current token under
        // backend_key_user_token.
        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        editText.setEnabled(false);
        editText.setClickable(false);
        // The null loading row is removed again by onPostExecute or onCancelled, whichever runs.
        postCommentAdapter.addLastItem(null);
        postCommentAdapter.setLoading();
    }

    @Override
    protected JSONObject doInBackground(String... props) {
        JSONObject result = null;

        // Repeats only when an exception left result null; any HTTP answer, even an error code,
        // ends the loop.
        while (result == null && !isCancelled()) {
            while (!ConnectivityHelper.isConnected(context) && !isCancelled()) {
                //Wait for connectivity
                try {
                    // Sleeps CONSTANTS.REQUEST.WAIT milliseconds between connectivity checks, and
                    // stops early if the task is cancelled.
                    Thread.sleep(CONSTANTS.REQUEST.WAIT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                URL url;

                // props[0] is the post id; for example "9" requests post/9/?comments=true. No
                // offset or limit is sent, so the server sets how many comments come back.
                url = new URL(context.getString(R.string.backend_base_url) + "post/" + props[0] + "/?comments=true");

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Uses the literal "empty" as the token when none is stored.
                urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), (context.getString(R.string.backend_bearer) + " " + prefs.getString(context.getString(R.string.backend_key_user_token), "empty")));
                urlConnection.setConnectTimeout(30 * 1000);
                urlConnection.setReadTimeout(30 * 1000);

                boolean isError = false;
                // A non-200 answer keeps "{}", so the object still parses and carries only the
                // status code.
                String jsonResult = "{}";
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    isError = true;
                }
                if (!isError) {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    jsonResult = Utility.readStreamToString(in);
                }
                result = new JSONObject(jsonResult);
                result.put("response", urlConnection.getResponseCode());
                urlConnection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    @Override
    protected void onPostExecute(JSONObject response) {
        super.onPostExecute(response);
        try {
            // Cancelled tasks go to onCancelled instead, so this branch sees only finished
            // requests.
            if (response.getInt("response") == 503) {
                for (int i = 0; i < CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH; i++) {
                    ToastHelper.showToast(context, context.getString(R.string.message_maintenance) + " 😘", Toast.LENGTH_LONG);
                }

                FacebookSdk.sdkInitialize(context);
                LoginManager.getInstance().logOut();

                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                ((Activity) context).finishAffinity();
            } else {
                postCommentAdapter.removeLastItem();
                postCommentAdapter.setLoaded();

                List<Post> posts = new ArrayList<>();
                try {
                    // If "data" or "post" is missing, the exception fires before anything is added
                    // and posts stays empty. If only "comments" is missing, the post alone is
                    // kept.
                    posts.add(new Post(response.getJSONObject("data").getJSONObject("post"), context));
                    posts.addAll(Post.fromJson(response.getJSONObject("data").getJSONArray("comments"), context));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                postCommentAdapter.addList(posts);
                postCommentAdapter.notifyDataSetChanged();
                // posts.size() - 1 is the comment count. With LIMIT 10, 10 comments (size 11) keep
                // paging open, while 4 comments (size 5) or none (size 1) end it. An empty list
                // gives -1 % LIMIT, which is not above 0 in Java, so paging stays open.
                postCommentAdapter.setIsLastItem(posts.size() == 1 || (posts.size() - 1) % CONSTANTS.REQUEST.LIMIT > 0);

                // The end marker is added without the getLastComment check that the comment-only
                // task makes, because the post is always at the front once loaded.
                if (postCommentAdapter.getIsLastItem())
                    postCommentAdapter.addLastItem(null);

                editText.setEnabled(true);
                editText.setClickable(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Undoes the loading row and loading state when the task is cancelled; the input field is
        // not re-enabled here.
        postCommentAdapter.removeLastItem();
        postCommentAdapter.setLoaded();
    }
}
