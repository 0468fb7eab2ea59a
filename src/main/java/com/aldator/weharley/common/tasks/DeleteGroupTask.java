/*
 * Sends an authorised HTTP DELETE for one chat group on a background thread while a modal progress
 * dialog blocks the screen, then acts on the status code on the UI thread. The group id comes from
 * the constructor and the bearer token from params[0]. A 200 removes the group's entry from the
 * backend preferences and closes the editing screen, and a 403 shows a permission toast. A 503
 * treats the backend as down, logs the Facebook session out and restarts at the login screen.
 */
package com.aldator.weharley.common.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.aldator.weharley.R;
import com.aldator.weharley.common.EditGroupActivity;
import com.aldator.weharley.common.LoginActivity;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.extras.ToastHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DeleteGroupTask extends AsyncTask<String, Void, Integer> {

    Context context;
    ProgressDialog progressDialog;
    String groupId;
    SharedPreferences prefs;

    public DeleteGroupTask(Context context, String groupId, View view) {
        this.context = context;
        this.groupId = groupId;
        // The dialog is built from the view's context, so it attaches to the window hosting that
        // view rather than to the context argument.
        progressDialog = new ProgressDialog(view.getContext());
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setTitle(context.getString(R.string.message_loading));
        progressDialog.setMessage(context.getString(R.string.message_wait_a_moment));
        // Not cancelable, so the user cannot dismiss it with back and each branch of onPostExecute
        // dismisses it itself.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Stays 0 if the URL is malformed or the request throws, which matches neither 200, 403
        // nor 503, so onPostExecute only dismisses the dialog.
        int response = 0;

        // Set here and read in onPostExecute's 200 branch; AsyncTask runs onPostExecute only after
        // this method returns, so the field is ready by then.
        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);

        try {
            URL url = new URL(context.getString(R.string.backend_base_url) + "chatroom/" + groupId);
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setRequestProperty(
                    context.getString(R.string.backend_header_maeguru),
                    context.getString(R.string.backend_bearer) + " " + params[0]);
            urlConnection.setRequestMethod("DELETE");
            response = urlConnection.getResponseCode();
            urlConnection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    @Override
    protected void onPostExecute(Integer response) {
        if (response != 503) {
            progressDialog.dismiss();
            if (response == 403) ToastHelper.showToast(context, "Parece que você não tem permissão pra realizar essa ação!");
            else if (response == 200) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                // The group id is used as the preference key, so only that one entry is dropped.
                prefsEditor.remove(groupId);
                prefsEditor.apply();
                ((EditGroupActivity)context).finish();
            }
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
