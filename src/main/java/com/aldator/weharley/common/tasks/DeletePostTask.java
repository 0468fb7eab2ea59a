/*
 * Deletes one post with an authorised HTTP DELETE on a background thread and yields true only when
 * the server answers 200. params[0] is the post id, placed before a trailing slash in the path,
 * and params[1] is the bearer token.
 */
package com.aldator.weharley.common.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.aldator.weharley.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DeletePostTask extends AsyncTask<String, Void, Boolean>{

    Context context;
    SharedPreferences prefs;

    public DeletePostTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        boolean isError = true;
        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);

        try {
            URL url = new URL(context.getString(R.string.backend_base_url) + "post/" + params[0] + "/");
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setRequestProperty(
                    context.getString(R.string.backend_header_maeguru),
                    context.getString(R.string.backend_bearer) + " " + params[1]);
            urlConnection.setRequestMethod("DELETE");

            // Any other status, or an exception before this line, leaves isError true, so 404,
            // 500, a dropped connection and a bad URL all yield false alike.
            isError = !(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK);

            urlConnection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return !isError;
    }
}
