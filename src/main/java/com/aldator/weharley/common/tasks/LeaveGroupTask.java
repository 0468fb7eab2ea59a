/*
 * Leaves a chat room through a DELETE request while a non-cancellable progress dialog covers the
 * screen. doInBackground returns the HTTP status, or 0 on failure. onPostExecute turns that status
 * into a toast and, for most codes, closes the hosting screen. On 200 the group's id key is
 * removed from the backend preferences before the screen closes. A 503 logs out and sends the user
 * to the login screen. The 400, 404 and 200 branches cast context to EditGroupActivity, so the
 * task must be started from that screen.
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

public class LeaveGroupTask extends AsyncTask<String, Void, Integer> {
    Context context;
    ProgressDialog progressDialog;
    SharedPreferences prefs;
    String groupId;

    /**
     * The dialog is built from the view's context, while strings and activity calls go through
     * context.
     */
    public LeaveGroupTask(Context context, String groupId, View view) {
        this.context = context;
        this.groupId = groupId;
        progressDialog = new ProgressDialog(view.getContext());
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setTitle(context.getString(R.string.message_loading));
        progressDialog.setMessage(context.getString(R.string.message_wait_a_moment));
        // The user cannot dismiss the dialog while the request runs; it is closed only by dismiss
        // in onPostExecute.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }


    @Override
    protected Integer doInBackground(String... props) {
        int response = 0;

        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
        try {
            // The group id comes from the constructor, so props[0] carries only the bearer token.
            URL url = new URL(context.getString(R.string.backend_base_url) + "chatroom/" + groupId + "/leave");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), (context.getString(R.string.backend_bearer) + " " + props[0]));
            urlConnection.setRequestMethod("DELETE");

            // Stays 0 when the URL is malformed or the connection fails, and 0 matches none of the
            // branches below.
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
        // This branch does not call dismiss; finishAffinity closes the activity that holds the
        // dialog.
        if (response == 503) {
            for (int i = 0; i < CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH; i++) {
                ToastHelper.showToast(context, context.getString(R.string.message_maintenance) + " 😘", Toast.LENGTH_LONG);
            }

            FacebookSdk.sdkInitialize(context);
            LoginManager.getInstance().logOut();

            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
            ((Activity) context).finishAffinity();
        } else {
            // Any code not listed below, such as 0 or 500, only dismisses the dialog and leaves
            // the screen open without a message.
            progressDialog.dismiss();
            // A 403 keeps the screen open and only shows the admin-cannot-leave toast.
            if (response == 403) {
                ToastHelper.showToast(context, context.getString(R.string.message_group_admin_cannot_leave));
            } else if (response == 400) {
                ToastHelper.showToast(context, context.getString(R.string.message_group_not_a_member));
                ((EditGroupActivity) context).finish();
            } else if (response == 404) {
                ToastHelper.showToast(context, context.getString(R.string.message_group_not_found));
                ((EditGroupActivity) context).finish();
            } else if (response == 200) {
                // prefs was loaded in doInBackground, so it is set by the time this branch runs.
                // The entry keyed by this group's id is removed, and apply writes the change in
                // the background while the screen finishes.
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.remove(this.groupId);
                prefsEditor.apply();
                ((EditGroupActivity) context).finish();
            }
        }
    }
}
