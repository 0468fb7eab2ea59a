/*
 * Checks whether the stored token still opens a session, then routes to the timeline or the login
 * screen. doInBackground calls the backend's logged/ endpoint and retries while it answers 401,
 * within a shared try budget. onPostExecute chooses the next activity from that status and from
 * the stored token. startSession, which can also be called on its own, records this run, starts
 * the CheckRecentRun service and registers the device for pushes. The context must be an Activity,
 * since both outcomes finish it.
 */
package com.aldator.weharley.common.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.aldator.weharley.R;
import com.aldator.weharley.common.LoginActivity;
import com.aldator.weharley.common.TimelineActivity;
import com.aldator.weharley.common.domain.Register;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.extras.ConnectivityHelper;
import com.aldator.weharley.common.services.CheckRecentRun;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class LoggedTask extends AsyncTask<Void, Void, Integer> {

    SharedPreferences prefs;
    Context context;
    View view;
    /**
     * Shared by connectivity waits and request attempts, and counted against
     * CONSTANTS.REQUEST.NUMBER_OF_TRIES.
     */
    int tryCount = 0;


    public LoggedTask(Context context, View view) {

        this.context = context;
        this.view = view;

        this.prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The Facebook SDK is initialised before LoginManager is used in the later steps.
        FacebookSdk.sdkInitialize(context);
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        // Starting at 401 enters the loop. A failed request also leaves 401, so exceptions and
        // real 401 replies are retried alike.
        int response = 401;

        while (response == 401 && !isCancelled()) {
            if (tryCount < CONSTANTS.REQUEST.NUMBER_OF_TRIES) {
                // Each wait while offline spends one try, so a long outage can use up the budget
                // before any request is sent.
                while (!ConnectivityHelper.isConnected(context) && !isCancelled() && tryCount < CONSTANTS.REQUEST.NUMBER_OF_TRIES) {
                    try {
                        tryCount++;
                        Thread.sleep(CONSTANTS.REQUEST.WAIT);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // With a NUMBER_OF_TRIES of 3 and no waits, three requests are sent; if all of
                // them return 401, the else branch logs out and 401 is returned.
                tryCount++;
                try {
                    URL url = new URL(context.getString(R.string.backend_base_url) + "logged/");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), context.getString(R.string.backend_bearer) + " " + prefs.getString(context.getString(R.string.backend_key_user_token), "empty"));
                    response = urlConnection.getResponseCode();
                    urlConnection.disconnect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                LoginManager.getInstance().logOut();
                break;
            }
        }

        return response;
    }

    @Override
    protected void onPostExecute(Integer response) {
        super.onPostExecute(response);


        // The token counts as missing when it is the "empty" default or the empty string that
        // LoginAccountTask stores when the login reply lacks one.
        if (prefs.getString(context.getString(R.string.backend_key_user_token), "empty").equals("empty") || prefs.getString(context.getString(R.string.backend_key_user_token), "empty").equals("") || response != 200) {
            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
            LoginManager.getInstance().logOut();
            ((Activity) context).finish();
        } else {
            startSession(context);
            Intent timelineIntent = new Intent(context, TimelineActivity.class);
            context.startActivity(timelineIntent);
            ((Activity) context).finish();
        }

    }

    /**
     * What a valid session does as the timeline opens: notes this run for the reminder, starts the
     * reminder, and registers this device for pushes.
     */
    public static void startSession(Context context) {
        // Written before the service starts, so the stored lastRun already reflects this run.
        context.getSharedPreferences("PrefsFile", Context.MODE_PRIVATE).edit().putLong("lastRun", System.currentTimeMillis()).apply();
        context.startService(new Intent(context, CheckRecentRun.class));

        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
        String appVersion = "";
        try {
            // Falls back to an empty version string if the package lookup fails.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String gcmToken = InstanceID.getInstance(context).getToken();
        Register register = new Register().setPlatform("android").setToken(gcmToken).setApplicationVersion(appVersion)
                .setDeviceModel(Build.MODEL).setManufacturer(Build.MANUFACTURER)
                .setSystemVersion(Build.VERSION.RELEASE).setSdkVersion(Build.VERSION.SDK_INT);
        // Besides the Register JSON, the user token, version strings, SDK level and push token are
        // passed as separate parameters, in this order.
        new RegisterDevicePostTask(context).execute(prefs.getString(context.getString(R.string.backend_key_user_token), "empty"),
                register.toJson().toString(), appVersion, Build.VERSION.RELEASE, String.valueOf(Build.VERSION.SDK_INT), gcmToken);
    }
}
