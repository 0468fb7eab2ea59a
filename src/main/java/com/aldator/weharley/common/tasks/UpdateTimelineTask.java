/*
 * The task runs as a timeline refresh. doInBackground posts the id list with the stored user
 * token, reads the body only on HTTP 200, and returns a JSONObject with the status added under
 * "response". onPostExecute, on the UI thread, then either runs the maintenance logout for 503 or
 * passes the "data" array to PostAdapter.updateList and the "notifications" count to
 * TimelineActivity.
 */
package com.aldator.weharley.common.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.facebook.internal.Utility;
import com.aldator.weharley.R;
import com.aldator.weharley.common.TimelineActivity;
import com.aldator.weharley.common.adapters.PostAdapter;
import com.aldator.weharley.common.domain.Post;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the ids of the loaded timeline posts (strings[0], as {"ids":[...]}) and replaces those
 * posts with their current versions, then refreshes the notification badge.
 */
public class UpdateTimelineTask extends AsyncTask<String, Void, JSONObject> {
    Context context;
    PostAdapter postAdapter;
    SharedPreferences prefs;

    public UpdateTimelineTask(Context context, PostAdapter postAdapter) {
        this.context = context;
        this.postAdapter = postAdapter;
        // Only the preferences object is kept; the token is read at request time, so a token saved
        // after construction is still used.
        this.prefs = context.getSharedPreferences(
                context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    @Override
    protected JSONObject doInBackground(String... strings) {
        JSONObject jsonResponse = null;

        try {
            URL url = new URL(context.getString(R.string.backend_base_url) + "post/timeline/update/");

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // With no stored token, the header carries the literal fallback "empty" after the
            // bearer prefix.
            urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), context.getString(R.string.backend_bearer) + " " + prefs.getString(context.getString(R.string.backend_key_user_token), "empty"));
            urlConnection.setRequestProperty("content-type", "application/json");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(strings[0]);
            writer.flush();
            writer.close();
            os.close();

            // Any code other than 200, such as 401 or 503, skips reading the body.
            boolean isError = urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK;

            // When the body is skipped, "{}" leaves an object holding only "response", so
            // onPostExecute finds no "data" and no "notifications".
            String data = "{}";
            if (!isError) {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                data = Utility.readStreamToString(in);
            }

            jsonResponse = new JSONObject(data);
            // The second getResponseCode call returns the code already received; no new request is
            // made.
            jsonResponse.put("response", urlConnection.getResponseCode());
            urlConnection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Null on any IO or JSON failure; the poll runs again in a minute.
        return jsonResponse;
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        super.onPostExecute(response);

        if (response != null) {
            try {
                // 503 leads to maintenance; every other code, errors included, falls through to
                // the checks below, which for a "{}" body only clear the badge.
                if (response.getInt("response") != 503) {

                    // A 200 answer without a data array leaves the loaded posts as they are.
                    if (response.has("data")) {
                        postAdapter.updateList(Post.fromJson(response.getJSONArray("data"), context));
                    }

                    // Only TimelineActivity has the badge callback; from other contexts the count
                    // is ignored. A missing or zero count passes false, while "notifications": 3
                    // passes true.
                    if (context instanceof TimelineActivity) {
                        ((TimelineActivity) context).onRefreshNotificationsCallback(response.has("notifications") && response.getInt("notifications") != 0);
                    }
                } else {
                    JsonRequest.maintenance(context);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
