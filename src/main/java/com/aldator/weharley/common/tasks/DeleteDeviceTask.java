/*
 * Removes a push registration from the backend with an HTTP DELETE and, on success, clears the id
 * kept in preferences. params[0] goes after "notification/register/" and params[1] is the token
 * sent after the bearer prefix. doInBackground returns the status code, or 0 when building the URL
 * or the request throws.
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

public class DeleteDeviceTask extends AsyncTask<String, Void, Integer> {

    Context context;
    SharedPreferences prefs;
    String userToken;
    String registerObject;

    public DeleteDeviceTask(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(this.context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    @Override
    protected Integer doInBackground(String[] params) {
        int responseCode = 0;

        try {
            URL url = new URL(context.getString(R.string.backend_base_url) + "notification/register/" + params[0]);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty(this.context.getString(R.string.backend_header_maeguru), this.context.getString(R.string.backend_bearer) + " " + params[1]);
            urlConnection.setRequestProperty("content-type", "application/json");
            urlConnection.setRequestMethod("DELETE");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            responseCode = urlConnection.getResponseCode();

            urlConnection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return responseCode;
    }

    @Override
    protected void onPostExecute(Integer responseCode) {
        super.onPostExecute(responseCode);
        // Only a 200 resets the stored registration id to the literal "empty". Any other code,
        // including 0, keeps the stored value. apply updates the preferences in memory at once and
        // writes them to disk in the background.
        if (responseCode == 200) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putString(context.getString(R.string.backend_key_push_registration_id), "empty");
            prefEditor.apply();
        }
    }
}
