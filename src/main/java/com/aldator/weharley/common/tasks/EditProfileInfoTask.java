/*
 * Uploads the edited profile as a JSON body with an authorised PUT to the user endpoint, showing
 * an inline progress bar and a modal dialog meanwhile. params[0] is the bearer token and params[1]
 * the JSON text. On the UI thread the reply is parsed; when it parses and has no "error" key, the
 * returned user id, token, name and photo replace the values in the given preferences, and the
 * editing screen finishes. A reply of "503" instead logs the Facebook session out and restarts at
 * the login screen.
 */
package com.aldator.weharley.common.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.internal.Utility;
import com.facebook.login.LoginManager;
import com.aldator.weharley.R;
import com.aldator.weharley.common.EditProfileActivity;
import com.aldator.weharley.common.LoginActivity;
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

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileInfoTask extends AsyncTask<String, Void, String> {

    Context context;
    View view;
    ProgressBar progressBar;
    SharedPreferences prefs;
    ProgressDialog progressDialog;

    public EditProfileInfoTask(View view, Context context, SharedPreferences prefs) {
        this.prefs = prefs;
        this.context = context;
        this.view = view;
        // Overwrites the context argument with the view's context, so the later casts to
        // EditProfileActivity and Activity depend on the view living in that activity.
        this.context = view.getContext();
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        progressDialog = new ProgressDialog(view.getContext());
    }

    @Override
    protected void onPreExecute() {
        progressBar.setVisibility(View.VISIBLE);
        progressDialog.setTitle(context.getString(R.string.message_loading));
        progressDialog.setMessage(context.getString(R.string.message_wait_a_moment));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        boolean isError = true;
        // Stays empty when the request throws; the empty string then fails JSON parsing in
        // onPostExecute, the exception is caught, and the screen still finishes.
        String response = "";

        try {
            URL url = new URL(context.getString(R.string.backend_base_url) + "user/");
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setRequestProperty(
                    context.getString(R.string.backend_header_maeguru),
                    context.getString(R.string.backend_bearer) + " " + params[0]);
            urlConnection.setRequestMethod("PUT");
            urlConnection.setRequestProperty ( "content-type", "application/json" );
            urlConnection.setDoOutput(true);

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer =
                    new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            // The body has to be written and the stream closed before getResponseCode, which
            // completes the request and waits for the reply.
            writer.write(params[1]);
            writer.flush();
            writer.close();
            os.close();
            isError = urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK;

            if (!isError) {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                response = Utility.readStreamToString(in);
            } else {
                // A failing status is returned as its digits, e.g. "403" or "503"; only "503" is
                // matched later, and any other code ends in a caught JSONException.
                response = Integer.toString(urlConnection.getResponseCode());
            }

            urlConnection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (!result.equals("503")) {
            try {
                JSONObject jsonResponse = new JSONObject(result);
                // An "error" key in a 200 body skips the preference update, but the screen is
                // still closed below.
                if (!jsonResponse.has("error")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(context.getString(R.string.backend_key_user_id),
                            jsonResponse.getJSONObject("data").getString("id"));
                    editor.putString(context.getString(R.string.backend_key_user_token),
                            jsonResponse.getString("token"));
                    editor.putString(context.getString(R.string.backend_key_user_name),
                            jsonResponse.getJSONObject("data").getString("name"));
                    editor.putString(context.getString(R.string.backend_key_photo),
                            jsonResponse.getJSONObject("data").getString("photo"));
                    editor.apply();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            progressBar.setVisibility(View.INVISIBLE);
            progressDialog.dismiss();
            ((EditProfileActivity)context).finish();
        } else {
            progressDialog.dismiss();
            for (int i = 0; i < CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH; i++) {
                ToastHelper.showToast(context, context.getString(R.string.message_maintenance) + " \uD83D\uDE18", Toast.LENGTH_LONG);
            }

            FacebookSdk.sdkInitialize(context);
            LoginManager.getInstance().logOut();
            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
            ((Activity)context).finishAffinity();
        }
    }
}
