/*
 * Registers this device for push notifications at the backend's notification/register/ endpoint
 * and stores the result. The caller passes six strings: user token, JSON body, app version,
 * Android version, SDK version as a decimal integer, and GCM token. doInBackground sends the body
 * with the bearer header and an optional registration-id header, and keeps the token and version
 * values in fields. It returns the body of either the success or the error stream, tagged with its
 * status. onPostExecute saves the registration on 200, and on 410 hands the returned
 * registrationId and the token to DeleteDeviceTask.
 */
package com.aldator.weharley.common.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.facebook.internal.Utility;
import com.aldator.weharley.R;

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

public class RegisterDevicePostTask extends AsyncTask<String, Void, JSONObject> {

    Context context;
    SharedPreferences prefs;
    String userToken;
    String appVersion;
    String androidVersion;
    int sdkVersion;
    String gcmToken;


    public RegisterDevicePostTask(Context context) {
        this.context = context;
        // Prefs are loaded in the constructor because doInBackground reads the saved registration
        // id before it sends anything.
        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);

    }

    @Override
    protected JSONObject doInBackground(String... params) {

        JSONObject jsonResponse = null;

        try {
            URL url = new URL(context.getString(R.string.backend_base_url)+"notification/register/");
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            // params[0] is the user token, sent as a bearer value under the header name from
            // backend_header_maeguru.
            urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru),context.getString(R.string.backend_bearer)+" "+params[0]);
            urlConnection.setRequestProperty("content-type", "application/json");
            // The header is added only when a registration id was saved earlier; the default
            // "empty" marks that none exists.
            if (!prefs.getString(context.getString(R.string.backend_key_push_registration_id), "empty").equals("empty"))
                urlConnection.setRequestProperty("registration-id",prefs.getString(context.getString(R.string.backend_key_push_registration_id), "empty"));
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            OutputStream os = urlConnection.getOutputStream();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(params[1]);
            writer.flush();
            writer.close();

            os.close();

            // Kept in fields for onPostExecute. They are set only after the body is written, so a
            // failed write leaves them null, but jsonResponse is then null too and onPostExecute
            // does nothing.
            userToken = params[0];

            appVersion = params[2];
            androidVersion = params[3];
            // params[4] must be a decimal integer string, e.g. "23" becomes 23.
            sdkVersion = Integer.parseInt(params[4]);
            gcmToken = params[5];


            boolean isError = true;
            if(urlConnection.getResponseCode() == 200){
                isError = false;
            }

            String response;
            if(!isError){
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                response = Utility.readStreamToString(in);
            } else {
                // Non-200 bodies are read from the error stream, so a 410 still carries the
                // registrationId that onPostExecute needs.
                InputStream in = new BufferedInputStream(urlConnection.getErrorStream());
                response = Utility.readStreamToString(in);
            }

            jsonResponse = new JSONObject(response);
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
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);

        if (jsonObject != null) {
            try {
                // A 410 is answered by deleting that registration on the backend with the user's
                // token; nothing is stored locally.
                if (jsonObject.getInt("response")==410) {
                    String[] params = new String[2];
                    params[0] = jsonObject.getString("registrationId");
                    params[1] = userToken;
                    new DeleteDeviceTask(context).execute(params);
                } else if (jsonObject.getInt("response")==200) {
                    SharedPreferences.Editor editor = prefs.edit();
                    try {
                        // A missing registrationId throws before any put runs, so the apply below
                        // then writes nothing.
                        editor.putString(context.getString(R.string.backend_key_push_registration_id), jsonObject.getString("registrationId"));
                        editor.putString(context.getString(R.string.backend_key_device_app_version), appVersion);
                        editor.putString(context.getString(R.string.backend_key_device_system_version), androidVersion);
                        editor.putInt(context.getString(R.string.backend_key_device_sdk_version), sdkVersion);
                        editor.putString(context.getString(R.string.backend_key_push_gcm_token), gcmToken);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    editor.apply();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
