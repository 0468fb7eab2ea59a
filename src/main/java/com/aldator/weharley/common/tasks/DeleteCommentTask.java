/*
 * Deletes one comment by id with an HTTP DELETE and returns true only when the server answers 200.
 * params[0] is the comment id, placed between "comment/" and a trailing slash, and params[1] is
 * the token sent after the bearer prefix. A malformed URL or an I/O error leaves isError at its
 * initial true, so the result is false.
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

public class DeleteCommentTask extends AsyncTask<String, Void, Boolean> {

    Context context;
    SharedPreferences prefs;

    public DeleteCommentTask(Context context) {
        this.context = context;
    }


    @Override
    protected Boolean doInBackground(String[] params) {
        boolean isError = true;

        prefs = this.context.getSharedPreferences(this.context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
        try {
            URL url = new URL(context.getString(R.string.backend_base_url) + "comment/" + params[0] + "/");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty(this.context.getString(R.string.backend_header_maeguru), this.context.getString(R.string.backend_bearer) + " " + params[1]);
            urlConnection.setRequestMethod("DELETE");


            if (urlConnection.getResponseCode() != 200) {
                isError = true;
            } else {
                isError = false;
            }

            urlConnection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return !isError;
    }
}
