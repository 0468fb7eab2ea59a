/*
 * Posts a JSON profile update for the user id in strings[0], with strings[1] as the body, then
 * refreshes the profile screen on the UI thread. Unlike the search tasks, the request is made
 * once, with no retry or connectivity wait. Any exception returns null, and onPostExecute then
 * does nothing. A response carrying "data" updates the ProfileTimelineAdapter's profile and post
 * list, and ProfileActivity is told whether notifications are pending. A 503 status logs the user
 * out instead. context must be a ProfileActivity for the callback cast.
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
import com.aldator.weharley.common.extras.ToastHelper;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfileTask extends AsyncTask<String, Void, JSONObject> {
    Context context;
    ProfileTimelineAdapter profileTimelineAdapter;
    SharedPreferences prefs;

    public UpdateProfileTask(Context context,
                             ProfileTimelineAdapter profileTimelineAdapter) {
        this.context = context;
        this.profileTimelineAdapter = profileTimelineAdapter;
        this.prefs = context.getSharedPreferences(
                context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    @Override
    protected JSONObject doInBackground(String... strings) {
        JSONObject jsonResponse = null;

        try {
            URL url = new URL(context.getString(R.string.backend_base_url) + "user/" + strings[0] + "/profile/update/");

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), context.getString(R.string.backend_bearer) + " " + prefs.getString(context.getString(R.string.backend_key_user_token), "empty"));
            // strings[1] is sent as given and declared as JSON, with no validation here.
            urlConnection.setRequestProperty("content-type", "application/json");
            urlConnection.setRequestMethod("POST");
            // setDoOutput is required before getOutputStream can be used for the request body.
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(strings[1]);
            // The body is flushed and both streams closed before getResponseCode, which completes
            // the request and reads the status.
            writer.flush();
            writer.close();
            os.close();

            boolean isError = urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK;

            // A non-200 status parses "{}", so no "data" key exists and the profile is left
            // unchanged.
            String data = "{}";
            if (!isError) {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                data = Utility.readStreamToString(in);
            }

            jsonResponse = new JSONObject(data);
            jsonResponse.put("response", urlConnection.getResponseCode());
            urlConnection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonResponse;
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        super.onPostExecute(response);

        // A null result, from any caught exception, skips every UI update, including the
        // notification callback.
        if (response != null) {
            try {
                // 503 means the backend is in maintenance: log the user out
                if (response.getInt("response") != 503) {

                    if (response.has("data")) {
                        // Profile.fromJson is given the whole response object, not only its "data"
                        // field.
                        Profile profile = Profile.fromJson(response, context);
                        profileTimelineAdapter.setProfile(profile);

                        List<Post> list = new ArrayList<>();
                        // If parsing yields no profile, an empty list is passed to updateList.
                        if (profile != null)
                            list = profile.getPosts();

                        profileTimelineAdapter.updateList(list);
                    }

                    // Runs for every non-503 response, errors included. A missing or zero
                    // "notifications" value reports false, and any other number reports true.
                    if (response.has("notifications") && response.getInt("notifications") != 0) {
                        ((ProfileActivity) context).onRefreshNotificationsCallback(true);
                    } else {
                        ((ProfileActivity) context).onRefreshNotificationsCallback(false);
                    }
                } else {
                    // Shows the maintenance toast MAINTENANCE_TOAST_LENGTH times, then logs out,
                    // opens LoginActivity and finishes the task's activities.
                    for (int i = 0; i < CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH; i++) {
                        ToastHelper.showToast(context, context.getString(R.string.message_maintenance) + " \uD83D\uDE18", Toast.LENGTH_LONG);
                    }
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
    }
}
