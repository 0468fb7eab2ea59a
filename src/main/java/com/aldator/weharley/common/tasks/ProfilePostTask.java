/*
 * Loads one page of a user's profile posts in the background and appends it to a
 * ProfileTimelineAdapter. onPreExecute adds a null footer item and marks the adapter as loading.
 * doInBackground waits for connectivity, then repeats the HTTP request until a JSON object is
 * built or the task is cancelled. onPostExecute either treats a 503 as maintenance and sends the
 * user back to login, or swaps the footer for the new posts. onCancelled removes the footer and
 * clears loading, so the adapter ends in the same state as after a normal result.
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
import com.aldator.weharley.common.ProfileActivity;
import com.aldator.weharley.common.adapters.ProfileTimelineAdapter;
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
 * Expects three params: the user id, the offset and the limit, in that order.
 */
public class ProfilePostTask extends AsyncTask<String, Void, JSONObject>{

    SharedPreferences prefs;
    ProfileTimelineAdapter profileTimelineAdapter;
    Context context;

    public ProfilePostTask(Context context, ProfileTimelineAdapter profileTimelineAdapter) {
        this.context = context;
        this.profileTimelineAdapter = profileTimelineAdapter;
        // Preferences are opened once here and read later on the background thread to get the user
        // token.
        this.prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The null item is a loading footer; exactly one of onPostExecute or onCancelled removes
        // it again.
        profileTimelineAdapter.addLastItem(null);
        profileTimelineAdapter.setLoading();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject jsonResponse = null;
        // Retry until a response is parsed or the task is cancelled
        while (jsonResponse == null && !isCancelled()) {
            // Polls connectivity every CONSTANTS.REQUEST.WAIT ms; an interrupt is only logged, so
            // polling goes on until connected or cancelled.
            while (!ConnectivityHelper.isConnected(context) && !isCancelled()) {
                try {
                    Thread.sleep(CONSTANTS.REQUEST.WAIT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                // Values are concatenated without encoding, e.g. params "42", "20", "10" give base
                // + "user/42/profile/posts/?offset=20&limit=10".
                URL url = new URL(context.getString(R.string.backend_base_url) + "user/" + params[0] +
                        "/profile/posts/?offset="+params[1]+"&limit="+params[2]);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // Sends the bearer prefix plus the stored token, or the literal "empty" when no
                // token is stored.
                urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), context.getString(R.string.backend_bearer) + " " + prefs.getString(context.getString(R.string.backend_key_user_token), "empty"));
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                // Any non-200 status leaves the body as "{}", so a JSON object still gets built
                // and the retry loop ends; only thrown exceptions cause another attempt.
                boolean isError = urlConnection.getResponseCode() != 200;

                String response = "{}";
                if(!isError) {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    response = Utility.readStreamToString(in);
                }

                jsonResponse = new JSONObject(response);
                // The status is stored under "response" so onPostExecute can branch on it; for a
                // non-200 status this is the object's only key.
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
        // Stays null only when the task was cancelled, and in that case AsyncTask calls
        // onCancelled instead of onPostExecute.
        return jsonResponse;
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        super.onPostExecute(response);

        try {
            // The toast is shown MAINTENANCE_TOAST_LENGTH times to lengthen its display;
            // finishAffinity needs the context to be an Activity.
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
                // Drops the footer added in onPreExecute before the new items are appended.
                profileTimelineAdapter.removeLastItem();
                profileTimelineAdapter.setLoaded();

                List<Post> posts = new ArrayList<>();

                try {
                    // A page counts as the last one when it is empty or not a multiple of LIMIT,
                    // e.g. with LIMIT 10: 7 items gives 7 % 10 = 7 > 0 (last), but 10 items gives
                    // 0 (more may follow).
                    profileTimelineAdapter.setIsLastItem(response.getJSONArray("data").length() % CONSTANTS.REQUEST.LIMIT > 0
                            || response.getJSONArray("data").length() == 0 ? true : false);

                    // A response without "data" (any non-200) throws here, so posts stays empty
                    // and the last-item flag keeps its earlier value.
                    posts = Post.fromJson(response.getJSONArray("data"), context);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

                profileTimelineAdapter.addList(posts);

                if (profileTimelineAdapter.getIsLastItem()) {
                    // On the last page a null item is added again as an end-of-list marker.
                    profileTimelineAdapter.addLastItem(null);
                }

                // The context must be a ProfileActivity; a missing or zero "notifications" count
                // reports false.
                if (response.has("notifications") && response.getInt("notifications") != 0) {
                    ((ProfileActivity)context).onRefreshNotificationsCallback(true);
                }
                else {
                    ((ProfileActivity)context).onRefreshNotificationsCallback(false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // Undoes onPreExecute, since onPostExecute will not run after a cancel.
        profileTimelineAdapter.removeLastItem();
        profileTimelineAdapter.setLoaded();
    }
}
