/*
 * Loads one page of a post's comments and appends them to a comment list adapter. onPreExecute
 * disables the input field and adds a null loading row to the adapter. doInBackground waits for
 * connectivity and retries until it has a parsed JSON object or the task is cancelled.
 * onPostExecute removes the loading row, adds the parsed comments and decides whether more pages
 * remain. The HTTP status is stored in the returned object under "response", and a 503 logs the
 * user out instead. onCancelled removes the loading row again, so a cancelled load does not leave
 * the adapter in its loading state.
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

public class ListCommentTask extends AsyncTask<String, Void, JSONObject> {
    Context context;
    SharedPreferences prefs;
    EditText editText;
    PostCommentAdapter postCommentAdapter;

    /**
     * The token is read from these preferences under backend_key_user_token on every request
     * attempt, not once here.
     */
    public ListCommentTask(Context context, PostCommentAdapter postCommentAdapter, EditText editText) {
        this.context = context;
        this.postCommentAdapter = postCommentAdapter;
        this.editText = editText;
        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        editText.setEnabled(false);
        editText.setClickable(false);
        // The null entry is the loading row; onPostExecute's normal path and onCancelled both take
        // it off with removeLastItem.
        postCommentAdapter.addLastItem(null);
        postCommentAdapter.setLoading();
    }

    @Override
    protected JSONObject doInBackground(String... props) {
        JSONObject result = null;

        // Loops again only when an exception left result null; any HTTP answer, even an error
        // code, produces a non-null result and ends the loop.
        while (result == null && !isCancelled()) {
            // Sleeps CONSTANTS.REQUEST.WAIT milliseconds between checks until the device is
            // connected or the task is cancelled.
            while (!ConnectivityHelper.isConnected(context) && !isCancelled()) {
                //Wait for connectivity
                try {
                    Thread.sleep(CONSTANTS.REQUEST.WAIT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                URL url;

                // Expects execute(postId, offset, limit); for example ("9", "20", "10") requests
                // comment/9/?offset=20&limit=10.
                url = new URL(context.getString(R.string.backend_base_url) + "comment/" + props[0] + "/?offset=" + props[1] + "&limit=" + props[2]);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Falls back to the literal token "empty" when no token is stored.
                urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), (context.getString(R.string.backend_bearer) + " " + prefs.getString(context.getString(R.string.backend_key_user_token), "empty")));
                urlConnection.setConnectTimeout(30 * 1000);
                urlConnection.setReadTimeout(30 * 1000);

                boolean isError = false;
                // A non-200 answer keeps "{}", so parsing still succeeds and the object carries
                // only the status code.
                String jsonResult = "{}";
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    isError = true;
                }
                if (!isError) {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    jsonResult = Utility.readStreamToString(in);
                }
                result = new JSONObject(jsonResult);
                // The status is stored next to the payload so onPostExecute can test for 503 from
                // the single returned object.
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
            // A cancelled task does not get here, because AsyncTask calls onCancelled instead of
            // onPostExecute.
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

                List<Post> comments = new ArrayList<>();
                try {
                    // An error response has no "data" array, so the exception leaves comments as
                    // the empty list.
                    comments = Post.fromJson(response.getJSONArray("data"), context);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                postCommentAdapter.addList(comments);
                postCommentAdapter.notifyDataSetChanged();
                // An empty page or one shorter than LIMIT marks the end. With LIMIT 10, a page of
                // 10 keeps paging open and a page of 7 ends it.
                postCommentAdapter.setIsLastItem(comments == null || comments.size() == 0 || comments.size() % CONSTANTS.REQUEST.LIMIT > 0);

                // After the last page a null item is added again, but only while the adapter holds
                // at least one comment.
                if (postCommentAdapter.getIsLastItem() && postCommentAdapter.getLastComment() != null)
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
        // Cancellation can happen while the task waits for connectivity, so the loading row and
        // loading state are undone here; the input field is not re-enabled on this path.
        postCommentAdapter.removeLastItem();
        postCommentAdapter.setLoaded();
    }
}
