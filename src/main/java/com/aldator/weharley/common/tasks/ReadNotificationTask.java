/*
 * Marks one notification as read with a single request to "notification/<id>/read/". Unlike the
 * other tasks it makes no connectivity wait, does no retry and has no UI callbacks. The token
 * comes from params[1], not from preferences, and the raw response body is returned as a string.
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
import java.net.MalformedURLException;
import java.net.URL;

public class ReadNotificationTask extends AsyncTask<String, Void, String>{

    SharedPreferences prefs;
    Context context;

    public ReadNotificationTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        String response = "";

        boolean isError;

        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);

        try {
            URL url = new URL(context.getString(R.string.backend_base_url) + "notification/"+params[0]+"/read/");

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            // params[0] is the notification id and params[1] the token, sent after the bearer
            // prefix.
            urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), context.getString(R.string.backend_bearer) + " " + params[1]);

            isError = (urlConnection.getResponseCode() != 200);

            if(!isError) {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                response = Utility.readStreamToString(in);
            }
            else {
                // For a non-200 status the error stream is read, so the returned text alone does
                // not show whether the call succeeded.
                InputStream in = new BufferedInputStream(urlConnection.getErrorStream());
                response = Utility.readStreamToString(in);
            }

            urlConnection.disconnect();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns "" when an exception occurs before the body is read.
        return response;
    }
}
