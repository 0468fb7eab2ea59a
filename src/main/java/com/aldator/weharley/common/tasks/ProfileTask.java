/*
 * Loads a user's profile header and first page of posts, then fills both the
 * ProfileTimelineAdapter and the hosting ProfileActivity. The background loop and 503 handling
 * match the other tasks: wait for connectivity, retry until a JSON object is built, and treat a
 * 503 as maintenance by logging out to the login screen. Only a 200 status fills the screen. The
 * parsed Profile goes to the adapter, its name, biography, photo and notifications go to the
 * activity, and its posts are appended with an end marker if this is the last page. Any other
 * status just removes the loading footer.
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
import com.aldator.weharley.common.domain.Profile;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.extras.ConnectivityHelper;
import com.aldator.weharley.common.extras.ToastHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects one param, the user id.
 */
public class ProfileTask extends AsyncTask<String, Void, JSONObject>{

    SharedPreferences prefs;
    ProfileTimelineAdapter profileTimelineAdapter;
    Context context;

    public ProfileTask(Context context, ProfileTimelineAdapter profileTimelineAdapter) {
        this.context = context;
        this.profileTimelineAdapter = profileTimelineAdapter;
        this.prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The null footer is removed in onPostExecute (non-503 path) or onCancelled.
        profileTimelineAdapter.addLastItem(null);
        profileTimelineAdapter.setLoading();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject jsonResponse = null;
        // Retry until a response is parsed or the task is cancelled
        while (jsonResponse == null && !isCancelled()) {
            // Sleeps CONSTANTS.REQUEST.WAIT ms between connectivity checks; interrupts are logged
            // and ignored.
            while (!ConnectivityHelper.isConnected(context) && !isCancelled()) {
                try {
                    Thread.sleep(CONSTANTS.REQUEST.WAIT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                // Builds base + "user/<id>/profile/" from params[0], without encoding.
                URL url = new URL(context.getString(R.string.backend_base_url) + "user/" + params[0] + "/profile/");

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), context.getString(R.string.backend_bearer) + " " + prefs.getString(context.getString(R.string.backend_key_user_token), "empty"));
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                // A non-200 status still yields a "{}" object, ending the retry loop; only
                // exceptions trigger another attempt.
                boolean isError = urlConnection.getResponseCode() != 200;

                String response = "{}";
                if(!isError) {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    response = Utility.readStreamToString(in);
                }

                jsonResponse = new JSONObject(response);
                // The HTTP status is added under "response" for onPostExecute to branch on.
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
            // A null result reaches here only when the loop ended without a parsed object; then
            // nothing is touched.
            if (response != null) {

                // The 503 path logs out of Facebook, opens LoginActivity and closes every activity
                // in the task.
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
                    profileTimelineAdapter.removeLastItem();
                    profileTimelineAdapter.setLoaded();

                    // A status other than 200 and 503 only clears the footer and loading state;
                    // the notifications callback is not invoked.
                    if (response.getInt("response") == 200) {
                        // The whole response object is handed to Profile.fromJson, and the posts
                        // list comes from the parsed profile, not from a separate parse.
                        Profile profile = Profile.fromJson(response, context);
                        profileTimelineAdapter.setProfile(profile);
                        List<Post> posts = profile.getPosts();

                        ((ProfileActivity)context).setProfileParams(profile.getUserName(), profile.getBiography(), profile.getPhoto());
                        ((ProfileActivity)context).setNotifications(profile.getNotifications());

                        ((ProfileActivity)context).setIsLoaded(true);

                        try {
                            // The last-page rule reads data.posts: empty or not a multiple of
                            // LIMIT means no more pages, e.g. 3 posts with LIMIT 10 gives 3 > 0.
                            profileTimelineAdapter.setIsLastItem(response.getJSONObject("data").getJSONArray("posts").length() % CONSTANTS.REQUEST.LIMIT > 0
                                    || response.getJSONObject("data").getJSONArray("posts").length() == 0 ? true : false);
                        }
                        catch (JSONException e){
                            e.printStackTrace();
                        }

                        profileTimelineAdapter.addList(posts);

                        if (profileTimelineAdapter.getIsLastItem()) {
                            // The end marker is appended straight to the adapter's list, so the
                            // notifyDataSetChanged below is needed for the view to show it.
                            profileTimelineAdapter.getListPosts().add(null);
                        }

                        profileTimelineAdapter.notifyDataSetChanged();

                        // A missing or zero "notifications" value reports false to the activity.
                        if (response.has("notifications") && response.getInt("notifications") != 0) {
                            ((ProfileActivity)context).onRefreshNotificationsCallback(true);
                        }
                        else {
                            ((ProfileActivity)context).onRefreshNotificationsCallback(false);
                        }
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

        // Reverses onPreExecute, because onPostExecute is skipped after a cancel.
        profileTimelineAdapter.removeLastItem();
        profileTimelineAdapter.setLoaded();
    }
}
