/*
 * Asks the backend whether a post with the given id exists and hands back the raw reply text. It
 * sends a bearer-authorized request to the post's exists endpoint and returns the response body on
 * success or the error body otherwise, or "" if the connection fails.
 */
package com.aldator.weharley.common.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.facebook.internal.Utility;
import com.aldator.weharley.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Run as execute(postId); the task defines no onPostExecute, so the returned String is left to
 * whoever consumes the task's result.
 */
public class PostExistTask extends AsyncTask<String, Void, String> {

    Context context;
    SharedPreferences prefs;

    public PostExistTask(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    @Override
    protected String doInBackground(String... params) {
        boolean isError = false;
        String response = "";
        try {
            // No request method is set, so HttpURLConnection sends its default GET.
            URL url = new URL(context.getString(R.string.backend_base_url) + "post/" + params[0] + "/exists/");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), context.getString(R.string.backend_bearer) + " " + prefs.getString(context.getString(R.string.backend_key_user_token), "empty"));
            // Unlike the login task, a non-200 reply still yields a body, the error stream's text,
            // so callers must tell a refusal apart from a normal answer by its content.
            if (urlConnection.getResponseCode() != 200 ) {
                isError = true;
            }
            if (!isError) {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                response = Utility.readStreamToString(in);
            } else {
                InputStream in = new BufferedInputStream(urlConnection.getErrorStream());
                response = Utility.readStreamToString(in);
            }
            urlConnection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }
}
