/*
 * Logs in with credentials sent as a JSON body and, on success, stores the returned profile and
 * token in the backend preferences. onPreExecute shows a blocking progress dialog, and
 * doInBackground posts once to account/login with no retry. onPostExecute reports the result on
 * the given view and saves the session under the same token key that LoggedTask checks. A 503
 * reply logs out of Facebook and returns to LoginActivity instead, which needs the view's context
 * to be an Activity.
 */
package com.aldator.weharley.common.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.internal.Utility;
import com.facebook.login.LoginManager;
import com.aldator.weharley.R;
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

public class LoginAccountTask extends AsyncTask<String, Void, JSONObject> {

    SharedPreferences prefs;
    Context context;
    ProgressDialog progressDialog;
    View view;

    /**
     * The context comes from the view, so the dialog and the snackbars all attach to that view's
     * window.
     */
    public LoginAccountTask(View view) {
        this.view = view;
        this.context = view.getContext();

        progressDialog = new ProgressDialog(view.getContext());

    }

    @Override
    protected void onPreExecute() {
        progressDialog.setTitle(context.getString(R.string.message_loading));
        progressDialog.setMessage(context.getString(R.string.message_wait_a_moment));
        // The dialog is not cancelable, so the user cannot dismiss it; only onPostExecute closes
        // it.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }


    @Override
    protected JSONObject doInBackground(String... params) {
        boolean isError = true;

        JSONObject jsonResponse = null;

        // prefs is assigned here rather than in the constructor, so onPostExecute and
        // setNotifications depend on this method having run first.
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.backend_prefs), Context.MODE_PRIVATE);


        String response = "{}";
        try {
            URL url = new URL(context.getString(R.string.backend_base_url) + "account/login");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestProperty("content-type", "application/json");

            // Sending a body requires POST with output enabled. params[0] must already be the JSON
            // text, and it is written as UTF-8.
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

            writer.write(params[0]);
            writer.flush();
            writer.close();
            os.close();

            // A non-200 status skips the body, so the object holds only "response". Any exception
            // returns null, which onPostExecute treats as a connection failure.
            isError = urlConnection.getResponseCode() != 200;

            if (!isError) {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                response = Utility.readStreamToString(in);
            }
            // The status code is added to the parsed body under "response", so onPostExecute can
            // branch on it even when the body was skipped.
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
    protected void onPostExecute(JSONObject jsonResponse) {
        try {
            // The null check comes first, so a failed request falls through to the snackbar branch
            // instead of throwing.
            if (jsonResponse != null && jsonResponse.getInt("response") == 503) {
                for (int i = 0; i < CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH; i++) {
                    ToastHelper.showToast(context, context.getString(R.string.message_maintenance), Toast.LENGTH_LONG);
                }
                FacebookSdk.sdkInitialize(context);
                LoginManager.getInstance().logOut();

                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                ((Activity) context).finishAffinity();

            } else {

                if (jsonResponse == null) {
                    // The request failed, as without a network.
                    Snackbar.make(view, context.getString(R.string.message_fail_connection_problem), Snackbar.LENGTH_LONG).show();
                } else if (jsonResponse.getInt("response") == 200) {

                    // Each field from the data object is saved if present. Absent fields default
                    // to "" for name, photo, token and id, to "false" for hasFriends, and to
                    // "empty" for the profile info keys.
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putString(context.getString(R.string.backend_key_user_name), jsonResponse.getJSONObject("data").has("name") ? jsonResponse.getJSONObject("data").getString("name") : "");
                    prefsEditor.putString(context.getString(R.string.backend_key_photo), jsonResponse.getJSONObject("data").has("photo") ? jsonResponse.getJSONObject("data").getString("photo") : "");
                    // The token sits at the top level of the reply, beside data rather than inside
                    // it.
                    prefsEditor.putString(context.getString(R.string.backend_key_user_token), jsonResponse.has("token") ? jsonResponse.getString("token") : "");
                    prefsEditor.putString(context.getString(R.string.backend_key_user_id), jsonResponse.getJSONObject("data").has("id") ? jsonResponse.getJSONObject("data").getString("id") : "");
                    prefsEditor.putString(context.getString(R.string.backend_key_has_friends), jsonResponse.getJSONObject("data").has("hasFriends") ? jsonResponse.getJSONObject("data").getString("hasFriends") : "false");
                    prefsEditor.putString(context.getString(R.string.backend_key_user_info_moment), jsonResponse.getJSONObject("data").has("motherPhase") ? jsonResponse.getJSONObject("data").getString("motherPhase") : "empty");
                    prefsEditor.putString(context.getString(R.string.backend_key_user_info_birthday), jsonResponse.getJSONObject("data").has("dateOfBirth") ? jsonResponse.getJSONObject("data").getString("dateOfBirth") : "empty");
                    prefsEditor.putString(context.getString(R.string.backend_key_user_info_city), jsonResponse.getJSONObject("data").has("city") ? jsonResponse.getJSONObject("data").getString("city") : "empty");
                    prefsEditor.putString(context.getString(R.string.backend_key_user_info_formatted_place), jsonResponse.getJSONObject("data").has("formattedPlace") ? jsonResponse.getJSONObject("data").getString("formattedPlace") : "empty");
                    prefsEditor.putString(context.getString(R.string.backend_key_user_info_state), jsonResponse.getJSONObject("data").has("state") ? jsonResponse.getJSONObject("data").getString("state") : "empty");
                    prefsEditor.putString(context.getString(R.string.backend_key_user_info_country), jsonResponse.getJSONObject("data").has("country") ? jsonResponse.getJSONObject("data").getString("country") : "empty");
                    prefsEditor.putString(context.getString(R.string.backend_key_user_info_place_id), jsonResponse.getJSONObject("data").has("placeId") ? jsonResponse.getJSONObject("data").getString("placeId") : "empty");

                    // Records which backend base URL this session was created against.
                    prefsEditor.putString(context.getString(R.string.backend_key_base_url), context.getString(R.string.backend_base_url));

                    // apply writes asynchronously; setNotifications then opens its own editor on
                    // the same preferences.
                    prefsEditor.apply();
                    setNotifications();


                } else if (jsonResponse.getInt("response") == 400 || jsonResponse.getInt("response") == 404) {
                    Snackbar.make(view, context.getString(R.string.error_message_username_password_incorrect), Snackbar.LENGTH_LONG).show();
                }

                // Reached by every branch except 503, which finishes the activities instead.
                progressDialog.dismiss();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns every push notification category on after a successful login. The general switch is
     * stored as the string "enabled" while the others are booleans, so readers must use the
     * matching getter for each key.
     */
    private void setNotifications() {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(context.getString(R.string.preferences_push_notification_general), "enabled");
        prefsEditor.putBoolean(context.getString(R.string.preferences_push_notification_comment), true);
        prefsEditor.putBoolean(context.getString(R.string.preferences_push_notification_love_post), true);
        prefsEditor.putBoolean(context.getString(R.string.preferences_push_notification_love_comment), true);
        prefsEditor.putBoolean(context.getString(R.string.preferences_push_notification_new_friend), true);
        prefsEditor.putBoolean(context.getString(R.string.preferences_push_notification_follow), true);
        prefsEditor.putBoolean(context.getString(R.string.preferences_push_notification_post_comment), true);
        prefsEditor.apply();
    }
}
