/*
 * Posts an account-registration JSON body to the backend's account/register endpoint on a
 * background thread, then turns the HTTP status into app state on the UI thread. The constructor
 * takes a View whose context supplies strings, preferences and a modal progress dialog, which
 * onPreExecute shows. doInBackground loads prefs and returns the parsed reply tagged with a
 * "response" status key, or null on failure, and onPostExecute reads that object. A 200 copies
 * user and profile fields into the backend preferences and turns on the push-notification
 * defaults, 400 and 409 show a Snackbar, and 503 logs out of Facebook and restarts at
 * LoginActivity.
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

public class RegisterAccountTask extends AsyncTask<String, Void, JSONObject> {

    /**
     * Taken from the view in the constructor; the 503 path casts it to Activity, so the view must
     * belong to an Activity.
     */
    Context context;
    ProgressDialog progressDialog;
    View view;
    /**
     * Assigned only in doInBackground, so onPostExecute and setNotifications rely on the
     * background step having run first.
     */
    SharedPreferences prefs;

    public RegisterAccountTask(View view) {

        this.view = view;
        this.context = view.getContext();
        progressDialog = new ProgressDialog(view.getContext());
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setTitle(context.getString(R.string.message_loading));
        progressDialog.setMessage(context.getString(R.string.message_wait_a_moment));
        // The back button cannot close it; onPostExecute dismisses it once a result arrives,
        // except on the 503 path, which finishes the activities instead.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    @Override
    protected JSONObject doInBackground(String... params) {

        // Stays true for every status other than 200, so the reply body is read only on success.
        boolean isError = true;
        JSONObject jsonResponse = null;

        // Loaded on the background thread and kept in the field for the UI-thread callbacks that
        // write to it.
        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);

        try {
            // The base URL string resource is joined directly to the relative path, so the base
            // must end with a slash.
            URL url = new URL(context.getString(R.string.backend_base_url)+"account/register");
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setRequestProperty("content-type", "application/json");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            OutputStream os = urlConnection.getOutputStream();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            // params[0] is the complete JSON request body, sent as UTF-8; any further params are
            // ignored.
            writer.write(params[0]);
            writer.flush();
            writer.close();

            os.close();

            if(urlConnection.getResponseCode() == 200){
                isError = false;
            }

            // Non-200 replies keep this empty object, so a 400, 409 or 503 reaches onPostExecute
            // as only {"response": code}, with no server message.
            String response = "{}";
            if(!isError){
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                response = Utility.readStreamToString(in);
            }

            jsonResponse = new JSONObject(response);
            // The status code is merged into the body under "response"; put replaces any
            // "response" key the server sent.
            jsonResponse.put("response", urlConnection.getResponseCode());

            urlConnection.disconnect();
        } catch (MalformedURLException e) {
            // A failure before the body is parsed, such as a network error or a non-JSON 200 body,
            // is only logged and leaves jsonResponse null.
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

        // request failed before any response could be read
        if (jsonResponse == null) {
            progressDialog.dismiss();
            return;
        }

        try {
            // 503 is tested first because maintenance skips the usual dialog dismissal and logs
            // the user out instead.
            if (jsonResponse.getInt("response")!=503) {
                if (jsonResponse.getInt("response")==200) {
                    // The token is read from the top level of the body, while every profile field
                    // comes from the nested "data" object. Missing fields fall back to "" for
                    // name, photo, token and id, "false" for hasFriends and "empty" for profile
                    // details. Example: {"token":"t","data":{"id":"7"}} stores token "t", id "7",
                    // name "", hasFriends "false" and city "empty". A missing "data" object throws
                    // JSONException here, and nothing is applied.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(context.getString(R.string.backend_key_user_name),
                            jsonResponse.getJSONObject("data").has("name")
                                    ? jsonResponse.getJSONObject("data").getString("name")
                                    : "");
                    editor.putString(context.getString(R.string.backend_key_photo),
                            jsonResponse.getJSONObject("data").has("photo")
                                    ? jsonResponse.getJSONObject("data").getString("photo")
                                    : "");
                    editor.putString(context.getString(R.string.backend_key_user_token),
                            jsonResponse.has("token")
                                    ? jsonResponse.getString("token")
                                    : "");
                    editor.putString(context.getString(R.string.backend_key_user_id),
                            jsonResponse.getJSONObject("data").has("id")
                                    ? jsonResponse.getJSONObject("data").getString("id")
                                    : "");
                    editor.putString(context.getString(R.string.backend_key_has_friends),
                            jsonResponse.getJSONObject("data").has("hasFriends")
                                    ? jsonResponse.getJSONObject("data").getString("hasFriends")
                                    : "false");
                    editor.putString(context.getString(R.string.backend_key_user_info_moment),
                            jsonResponse.getJSONObject("data").has("motherPhase")
                                    ? jsonResponse.getJSONObject("data").getString("motherPhase")
                                    : "empty");
                    editor.putString(context.getString(R.string.backend_key_user_info_birthday),
                            jsonResponse.getJSONObject("data").has("dateOfBirth")
                                    ? jsonResponse.getJSONObject("data").getString("dateOfBirth")
                                    : "empty");
                    editor.putString(context.getString(R.string.backend_key_user_info_city),
                            jsonResponse.getJSONObject("data").has("city")
                                    ? jsonResponse.getJSONObject("data").getString("city")
                                    : "empty");
                    editor.putString(context.getString(R.string.backend_key_user_info_formatted_place),
                            jsonResponse.getJSONObject("data").has("formattedPlace")
                                    ? jsonResponse.getJSONObject("data").getString("formattedPlace")
                                    : "empty");
                    editor.putString(context.getString(R.string.backend_key_user_info_state),
                            jsonResponse.getJSONObject("data").has("state")
                                    ? jsonResponse.getJSONObject("data").getString("state")
                                    : "empty");
                    editor.putString(context.getString(R.string.backend_key_user_info_country),
                            jsonResponse.getJSONObject("data").has("country")
                                    ? jsonResponse.getJSONObject("data").getString("country")
                                    : "empty");
                    editor.putString(context.getString(R.string.backend_key_user_info_place_id),
                            jsonResponse.getJSONObject("data").has("placeId")
                                    ? jsonResponse.getJSONObject("data").getString("placeId")
                                    : "empty");
                    // Records which backend base URL the stored session belongs to.
                    editor.putString(context.getString(R.string.backend_key_base_url),
                            context.getString(R.string.backend_base_url));
                    // apply writes asynchronously; setNotifications then opens its own editor on
                    // the same preferences.
                    editor.apply();

                    setNotifications();
                } else if (jsonResponse.getInt("response")==400) {
                    Snackbar.make(view, context.getString(R.string.error_message_something_went_wrong), Snackbar.LENGTH_LONG).show();
                } else if (jsonResponse.getInt("response")==409) {
                    Snackbar.make(view, context.getString(R.string.error_message_username_already_in_use), Snackbar.LENGTH_LONG).show();
                }
                // Other non-503 statuses, such as 500, show no message and only close the dialog.
                progressDialog.dismiss();
            } else {
                // Each pass queues another long toast, so the maintenance message stays up
                // MAINTENANCE_TOAST_LENGTH times as long.
                for (int i=0;i<CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH;i++)
                    ToastHelper.showToast(context, context.getString(R.string.message_maintenance), Toast.LENGTH_LONG);

                // The Facebook SDK is initialized so that LoginManager can log out of the Facebook
                // session.
                FacebookSdk.sdkInitialize(context);
                LoginManager.getInstance().logOut();

                Intent intent = new Intent(context, LoginActivity.class);
                // Starts the login screen, then finishAffinity closes this activity and those
                // below it in the task, so back cannot return to the old session.
                context.startActivity(intent);
                ((Activity) context).finishAffinity();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches on every push-notification category after a successful registration: the general
     * setting is stored as the string "enabled", the other six as booleans.
     */
    private void setNotifications() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getString(R.string.preferences_push_notification_general),"enabled");
        editor.putBoolean(context.getString(R.string.preferences_push_notification_comment),true);
        editor.putBoolean(context.getString(R.string.preferences_push_notification_love_post),true);
        editor.putBoolean(context.getString(R.string.preferences_push_notification_love_comment),true);
        editor.putBoolean(context.getString(R.string.preferences_push_notification_new_friend),true);
        editor.putBoolean(context.getString(R.string.preferences_push_notification_follow),true);
        editor.putBoolean(context.getString(R.string.preferences_push_notification_post_comment),true);
        editor.apply();
    }
}
