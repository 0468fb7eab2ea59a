/*
 * Sends the user's profile, UserInfo as JSON, to the backend's user/addinfo endpoint, using PUT
 * when editing and POST otherwise, with a progress bar shown meanwhile. doInBackground returns
 * only the HTTP status, or 0 when the request fails. On 200, onPostExecute copies the profile
 * fields into the backend preferences and moves on according to the activity that hosts the view.
 * On 503 it logs out and restarts at LoginActivity; any other status only hides the progress bar.
 */
package com.aldator.weharley.common.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.aldator.weharley.R;
import com.aldator.weharley.common.LoginActivity;
import com.aldator.weharley.common.TutorialActivity;
import com.aldator.weharley.common.TutorialSuggestionsActivity;
import com.aldator.weharley.common.UserInfoActivity;
import com.aldator.weharley.common.domain.UserInfo;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.extras.ToastHelper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class RegisterUserInfoTask extends AsyncTask<String, Void, Integer> {

    Context context;
    View view;
    UserInfo userInfo;
    boolean isEditing;
    ProgressBar progressBar;
    SharedPreferences prefs;

    public RegisterUserInfoTask(View view, UserInfo userInfo, boolean isEditing) {
        this.view = view;
        this.userInfo = userInfo;
        this.context = view.getContext();
        this.isEditing = isEditing;
        // The progress bar is found in the view's parent, so the view must already sit in a parent
        // View that contains R.id.progressBar when the task is built.
        progressBar = (ProgressBar)((View)view.getParent()).findViewById(R.id.progressBar);
    }

    @Override
    protected void onPreExecute() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected Integer doInBackground(String... params) {

        // Stays 0 when the connection fails, and onPostExecute treats 0 like any other unhandled
        // status.
        int response = 0;

        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);

        try {
            URL url = new URL(context.getString(R.string.backend_base_url)+"user/addinfo");
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            // params[0] is the bearer token; the body comes from userInfo, not from params.
            urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru),context.getString(R.string.backend_bearer)+" "+params[0]);
            urlConnection.setRequestProperty("content-type", "application/json");
            if (isEditing)
                urlConnection.setRequestMethod("PUT");
            else
                urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            OutputStream os = urlConnection.getOutputStream();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(userInfo.toJson().toString());
            writer.flush();
            writer.close();

            os.close();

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

        if (response!=503) {
            if (response == 200) {

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(context.getString(R.string.backend_key_user_info_moment), userInfo.getMotherPhase());
                // Only the year is stored under the birthday key; a year of 1990 is saved as
                // "1990".
                editor.putString(context.getString(R.string.backend_key_user_info_birthday), String.valueOf(userInfo.getYear()));
                editor.putString(context.getString(R.string.backend_key_user_info_city), userInfo.getCity());
                editor.putString(context.getString(R.string.backend_key_user_info_state), userInfo.getState());
                editor.putString(context.getString(R.string.backend_key_user_info_country), userInfo.getCountry());
                editor.putString(context.getString(R.string.backend_key_user_info_formatted_place), userInfo.getFormattedPlace());
                editor.putString(context.getString(R.string.backend_key_user_info_place_id), userInfo.getPlaceId());
                editor.apply();


                // The hosting activity decides navigation. From UserInfoActivity, a first-time
                // entry opens TutorialSuggestionsActivity, while an edit just closes the screen.
                // From TutorialActivity, the suggestions screen always follows. Any other context
                // stays where it is.
                if (context instanceof UserInfoActivity) {
                    if (!isEditing) {
                        Intent intent = new Intent(context, TutorialSuggestionsActivity.class);
                        context.startActivity(intent);
                    }
                    ((UserInfoActivity) context).finish();
                } else if (context instanceof TutorialActivity) {
                    Intent intent = new Intent(context, TutorialSuggestionsActivity.class);
                    context.startActivity(intent);

                    ((TutorialActivity) context).finish();
                }
            }
            // Reached for every non-503 status, including the 0 from a failed request.
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            // Maintenance path: repeated long toasts, Facebook logout, the login screen, then
            // finishAffinity, which needs the context to be an Activity.
            for (int i=0;i<CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH;i++)
                ToastHelper.showToast(context, context.getString(R.string.message_maintenance)+" 😘", Toast.LENGTH_LONG);
            FacebookSdk.sdkInitialize(context);
            LoginManager.getInstance().logOut();

            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
            ((Activity) context).finishAffinity();
        }
    }
}
