package com.aldator.weharley.common.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.aldator.weharley.R;
import com.aldator.weharley.common.domain.json.JsonHelper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Sends a feedback message: params are the user token, the user id, the user name and the
 * message. The caller confirms at once, so the answer is not handled.
 */
public class FeedbackTask extends AsyncTask<String, Void, Void> {

    Context context;

    public FeedbackTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            URL url = new URL(context.getString(R.string.backend_base_url) + "feedback/");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), context.getString(R.string.backend_bearer) + " " + params[0]);
            urlConnection.setRequestProperty("content-type", "application/json");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);

            String body = new JsonHelper()
                    .addString("userId", params[1])
                    .addString("userName", params[2])
                    .addString("message", params[3])
                    .getJSON().toString();

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(body);
            writer.flush();
            writer.close();
            os.close();

            urlConnection.getResponseCode();
            urlConnection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
