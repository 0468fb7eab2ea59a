package com.aldator.weharley.common.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.aldator.weharley.R;
import com.aldator.weharley.common.LoginActivity;
import com.aldator.weharley.common.extras.ToastHelper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Creates a group: params[0] is the bearer token, params[1] the NewGroup JSON. The view is the
 * form that CheckNameTask read; on success the create screen closes and the groups list reloads.
 */
public class CreateGroupTask extends AsyncTask<String, Void, Integer> {

    Context context;
    EditText groupName;

    public CreateGroupTask(View view) {
        this.context = view.getContext();
        groupName = (EditText) view.findViewById(R.id.et_group_name);
    }

    @Override
    protected Integer doInBackground(String... params) {
        return GroupRequest.send(context, "POST", "chatroom", params);
    }

    @Override
    protected void onPostExecute(Integer response) {
        if (response == 200) {
            ((Activity) context).finish();
        } else if (response == 400) {
            groupName.requestFocus();
            groupName.setError(context.getString(R.string.message_edit_profile_group_name_error));
        } else if (response == 503) {
            GroupRequest.maintenance(context);
        } else {
            ToastHelper.showToast(context, context.getString(R.string.error_message_something_went_wrong), Toast.LENGTH_LONG);
        }
    }

    /**
     * The request shared by CreateGroupTask and EditGroupTask: a JSON body sent with the token,
     * answered by a status code only (0 when the connection fails).
     */
    static class GroupRequest {

        static int send(Context context, String method, String path, String... params) {
            int response = 0;
            try {
                URL url = new URL(context.getString(R.string.backend_base_url) + path);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), context.getString(R.string.backend_bearer) + " " + params[0]);
                urlConnection.setRequestProperty("content-type", "application/json");
                urlConnection.setRequestMethod(method);
                urlConnection.setDoOutput(true);
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(params[1]);
                writer.close();
                response = urlConnection.getResponseCode();
                urlConnection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        static void maintenance(Context context) {
            for (int i = 0; i < 2; i++) {
                ToastHelper.showToast(context, context.getString(R.string.message_maintenance) + " \uD83D\uDE18", Toast.LENGTH_LONG);
            }
            FacebookSdk.sdkInitialize(context);
            LoginManager.getInstance().logOut();
            context.startActivity(new Intent(context, LoginActivity.class));
            ((Activity) context).finishAffinity();
        }
    }
}
