/*
 * send builds the URL from backend_base_url plus path, puts the token after the backend_bearer
 * prefix in the header named by backend_header_maeguru, writes the body as UTF-8 and returns the
 * status code. Any IOException leaves the result at 0, which callers treat as a failure.
 * maintenance is the shared response to 503: it shows the maintenance toast, logs out of Facebook,
 * and sends the user to LoginActivity after finishing the current activities.
 */
package com.aldator.weharley.common.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.aldator.weharley.R;
import com.aldator.weharley.common.LoginActivity;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.extras.ToastHelper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The request shared by the tasks that send a JSON body (params[1]) with the token (params[0]) to a
 * path under backend_base_url and read only the status code (0 when the connection fails), and
 * the maintenance answer they share.
 */
public class JsonRequest {

    /**
     * params needs at least two entries, token then body; the call blocks on the network, so it
     * must run off the main thread.
     */
    public static int send(Context context, String method, String path, String... params) {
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
            // getResponseCode waits for the server's answer; the response body is never read.
            response = urlConnection.getResponseCode();
            urlConnection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    public static void maintenance(Context context) {
        // The toasts play back to back, so the loop count sets how long the message stays on
        // screen.
        for (int i = 0; i < CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH; i++) {
            ToastHelper.showToast(context, context.getString(R.string.message_maintenance) + " \uD83D\uDE18", Toast.LENGTH_LONG);
        }
        // LoginManager needs the Facebook SDK initialized, and this method can be reached from any
        // screen.
        FacebookSdk.sdkInitialize(context);
        LoginManager.getInstance().logOut();
        // The context must be an Activity; finishAffinity closes it together with the activities
        // below it that share its affinity, so Back does not return past the login screen.
        context.startActivity(new Intent(context, LoginActivity.class));
        ((Activity) context).finishAffinity();
    }
}
