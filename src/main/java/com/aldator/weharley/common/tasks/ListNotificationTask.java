/*
 * Loads one page of notifications into a NotificationAdapter. A null placeholder is shown before
 * the request, and the request is retried in the background until it has produced a JSON object
 * holding the HTTP status under "response". The parsed result then replaces the placeholder.
 * Paging and the token arrive as params[0] offset, params[1] limit and params[2] bearer token, all
 * three required. A 503 answer instead logs the user out and returns to LoginActivity.
 */
package com.aldator.weharley.common.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.internal.Utility;
import com.facebook.login.LoginManager;
import com.aldator.weharley.R;
import com.aldator.weharley.common.LoginActivity;
import com.aldator.weharley.common.adapters.NotificationAdapter;
import com.aldator.weharley.common.domain.Notification;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.extras.ConnectivityHelper;
import com.aldator.weharley.common.extras.ToastHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ListNotificationTask extends AsyncTask<String, Void, JSONObject> {
    Context context;
    NotificationAdapter notificationAdapter;
    SharedPreferences prefs;

    public ListNotificationTask(Context context, NotificationAdapter notificationAdapter) {
        this.context = context;
        this.notificationAdapter = notificationAdapter;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        notificationAdapter.addNotification(null);
        notificationAdapter.setLoading();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject jsonResponse = null;
        // prefs is filled here, on the worker thread, but the token sent below comes from
        // params[2], not from these preferences.
        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
        // Retries until a JSON object is built or the task is cancelled, so onPostExecute never
        // sees null; failed attempts are only logged and tried again at once.
        while (jsonResponse == null && !isCancelled()) {
            while (!ConnectivityHelper.isConnected(context) && !isCancelled()) {
                try {
                    Thread.sleep(CONSTANTS.REQUEST.WAIT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                // For example, params "20", "10" and a token request offset=20&limit=10.
                URL url = new URL(context.getString(R.string.backend_base_url) + "user/notifications/?offset="+params[0]+"&limit="+params[1]);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), context.getString(R.string.backend_bearer)+ " " +params[2]);

                // Set before getResponseCode, which opens the connection.
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);

                boolean isError = false;

                if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK){
                    isError = true;
                }

                // A non-200 status leaves the body as {}, so the result holds only the status.
                String response = "{}";
                if(!isError){
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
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
        }

        return jsonResponse;
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        super.onPostExecute(response);

        try {
            // On 503 the toast repeats MAINTENANCE_TOAST_LENGTH times, the Facebook session is
            // logged out, and LoginActivity replaces the task's activities; the placeholder stays,
            // and context must be an Activity.
            if(response.getInt("response") == 503){

                for(int i=0; i<CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH; i++)
                    ToastHelper.showToast(context, context.getString(R.string.message_maintenance) + " \uD83D\uDE18", Toast.LENGTH_LONG);

                FacebookSdk.sdkInitialize(context);
                LoginManager.getInstance().logOut();

                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                ((Activity)context).finishAffinity();
            }
            else{
                // Every non-503 status reaches here, including errors. With no "data" key,
                // getJSONArray throws, the list stays empty and the end marker is added, so a
                // failed page also ends paging.
                notificationAdapter.removeListItem();
                notificationAdapter.setLoaded();
                List<Notification> notifications = new ArrayList<>();
                try
                {
                    notifications = Notification.fromJson(response.getJSONArray("data"));
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }
                notificationAdapter.addListNotifications(notifications);
                // A short page ends the list. Say LIMIT is 10: 10 items give 10 % 10 = 0 and
                // paging continues, while 3 items give 3 and paging stops.
                notificationAdapter.setIsLastItem(notifications == null || notifications.size() == 0 || notifications.size()%CONSTANTS.REQUEST.LIMIT > 0 ? true : false);
                // Existing null entries are not stripped before this marker is appended.
                if (notificationAdapter.getIsLastItem())
                    notificationAdapter.addNotification(null);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }



    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Removes the placeholder added in onPreExecute, since onPostExecute does not run after a
        // cancel.
        notificationAdapter.removeListItem();
        notificationAdapter.setLoaded();
    }
}
