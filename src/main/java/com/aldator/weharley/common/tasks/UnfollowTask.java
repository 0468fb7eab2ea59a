/*
 * Sends an unfollow request as a PUT to the backend for the user id in strings[0] and reports true
 * only when the status is 200.
 */
package com.aldator.weharley.common.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.aldator.weharley.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class UnfollowTask extends AsyncTask<String, Void, Boolean> {
    Context context;
    SharedPreferences prefs;

    public UnfollowTask(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(
                context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        // Stays true if an IOException occurs before a status is read, so a network failure returns
        // false.
        boolean isError = true;

        try {
            // strings[0] is placed in the path without encoding.
            URL url = new URL(context.getString(R.string.backend_base_url) + "user/" + strings[0] + "/unfollow/");

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty(context.getResources().getString(R.string.backend_header_maeguru), context.getResources().getString(R.string.backend_bearer) + " " + prefs.getString(context.getString(R.string.backend_key_user_token), "empty"));
            // The PUT sends no body. Reading the response code sends the request.
            urlConnection.setRequestMethod("PUT");
            isError = urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK;

            urlConnection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Any non-200 status or network failure returns false.
        return !isError;
    }
}
