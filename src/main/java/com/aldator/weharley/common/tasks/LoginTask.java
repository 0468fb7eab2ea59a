/*
 * Signs the user in to the backend with a Facebook access token, then turns the reply into stored
 * session data and the next screen. The constructor picks up the widgets of the screen that
 * launched it: the login screen's button, progress bar and terms text, or a blocking dialog for
 * the settings screen. onPreExecute shows progress, and doInBackground posts to the login endpoint
 * and returns either the body or the status code as text. onPostExecute branches on that text; a
 * good body is written to the backend preferences with default notification switches before
 * navigating on, and most failure paths log out of Facebook so the user can retry.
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
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.facebook.internal.Utility;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;
import com.aldator.weharley.R;
import com.aldator.weharley.common.LoginActivity;
import com.aldator.weharley.common.SettingsActivity;
import com.aldator.weharley.common.SplashScreenActivity;
import com.aldator.weharley.common.UserInfoActivity;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.extras.ToastHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Run as execute(baseUrl, facebookToken); the request URL is baseUrl + "login" with nothing in
 * between, so baseUrl must already end with its path separator.
 */
public class LoginTask extends AsyncTask<String, Void, String> {

    Context context;
    SharedPreferences prefs;
    /**
     * The three login-screen widgets stay null unless the context is a LoginActivity, which is why
     * every use sits behind the same instanceof check.
     */
    TextView termsOfUse;
    ProgressBar progressBar;
    LoginButton loginButton;
    /**
     * Created only for a SettingsActivity context; it is shown in onPreExecute and dismissed only
     * in the final block of onPostExecute.
     */
    ProgressDialog progressDialog;

    public LoginTask(View view) {
        this.context = view.getContext();
        // The same private preferences file that the love and post tasks read the user token from,
        // so the token written here is what authorizes their requests.
        this.prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
        if (context instanceof LoginActivity) {
            this.termsOfUse = (TextView) view.findViewById(R.id.txt_terms_of_use);
            this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            this.loginButton = (LoginButton) view.findViewById(R.id.btn_login_facebook);
        }
        if (context instanceof SettingsActivity) {
            this.progressDialog = new ProgressDialog(view.getContext());
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (context instanceof LoginActivity) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (context instanceof SettingsActivity) {
            progressDialog.setTitle(context.getString(R.string.message_loading));
            progressDialog.setMessage(context.getString(R.string.message_wait_a_moment));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // Starts as an error so that only an explicit 200 counts as success.
        boolean isError = true;
        // Stays "" when an IOException occurs, including when the connection or status read fails,
        // and onPostExecute treats "" the same as a 503.
        String response = "";
        try {
            URL url = new URL(params[0] + "login");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // The Facebook token travels only in this header; no request body is ever written.
            urlConnection.setRequestProperty(context.getString(R.string.backend_header_facebook), params[1]);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // Reading the status code is what actually sends the request.
            if (urlConnection.getResponseCode() == 200) {
                isError = false;
            }
            if (!isError) {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                response = Utility.readStreamToString(in);
            } else {
                InputStream in = new BufferedInputStream(urlConnection.getErrorStream());
                // On a non-200 reply the body is never read; the status becomes decimal text, so a
                // 500 yields "500", which is exactly what onPostExecute matches on.
                response = Integer.toString(urlConnection.getResponseCode());
            }
            urlConnection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result.equals("500")) {
            Answers.getInstance().logLogin(new LoginEvent().putSuccess(false).putCustomAttribute("error", "Servidor indisponível"));
            for (int i = 0; i < CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH; i++) {
                ToastHelper.showToast(context, context.getString(R.string.message_maintenance), Toast.LENGTH_LONG);
            }
            // Logging out of Facebook after a rejected login makes the Facebook button start a
            // fresh login instead of reusing the same token.
            LoginManager.getInstance().logOut();
            if (context instanceof LoginActivity) {
                progressBar.setVisibility(View.GONE);
                loginButton.setVisibility(View.VISIBLE);
                termsOfUse.setVisibility(View.VISIBLE);
            }
        } else if (result.equals("400")) {
            // A 400 gets the generic login-failed message, shown twice, and no analytics event.
            for (int i = 0; i < 2; i++) {
                ToastHelper.showToast(context, context.getString(R.string.message_login_failed_man), Toast.LENGTH_LONG);
            }
            LoginManager.getInstance().logOut();
            if (context instanceof LoginActivity) {
                progressBar.setVisibility(View.GONE);
                loginButton.setVisibility(View.VISIBLE);
                termsOfUse.setVisibility(View.VISIBLE);
            }
        } else if (result.equals("") || result.equals("503")) {
            // An empty result, meaning the request never completed, is reported the same way as a
            // 503, with the maintenance message.
            Answers.getInstance().logLogin(new LoginEvent().putSuccess(false).putCustomAttribute("error", "Servidor indisponível"));
            for (int i = 0; i < CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH; i++) {
                ToastHelper.showToast(context, context.getString(R.string.message_maintenance) + " 😘", Toast.LENGTH_LONG);
            }
            LoginManager.getInstance().logOut();
            if (context instanceof LoginActivity) {
                progressBar.setVisibility(View.GONE);
                loginButton.setVisibility(View.VISIBLE);
                termsOfUse.setVisibility(View.VISIBLE);
            }
        } else {
            try {
                JSONObject jsonResponse = new JSONObject(result);
                // A JSON body with an "error" key shows the server's own text; unlike the other
                // failure paths, the Facebook session is kept.
                if (jsonResponse.has("error")) {
                    ToastHelper.showToast(context, jsonResponse.getString("error"), Toast.LENGTH_LONG);
                    if (context instanceof LoginActivity) {
                        progressBar.setVisibility(View.GONE);
                        loginButton.setVisibility(View.VISIBLE);
                        termsOfUse.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Every value comes from the "data" object; if it is missing, the first
                    // getJSONObject throws before apply, so nothing from this reply is stored.
                    SharedPreferences.Editor editor = prefs.edit();
                    // Defaults differ by field: identity fields fall back to "", hasFriends to the
                    // string "false", and profile fields to "empty", and every value is stored as
                    // a string.
                    editor.putString(context.getString(R.string.backend_key_user_name), jsonResponse.getJSONObject("data").has("name") ? jsonResponse.getJSONObject("data").getString("name") : "");
                    editor.putString(context.getString(R.string.backend_key_photo), jsonResponse.getJSONObject("data").has("photo") ? jsonResponse.getJSONObject("data").getString("photo") : "");
                    editor.putString(context.getString(R.string.backend_key_user_token), jsonResponse.has("token") ? jsonResponse.getString("token") : "");
                    editor.putString(context.getString(R.string.backend_key_user_id), jsonResponse.getJSONObject("data").has("id") ? jsonResponse.getJSONObject("data").getString("id") : "");
                    editor.putString(context.getString(R.string.backend_key_has_friends), jsonResponse.getJSONObject("data").has("hasFriends") ? jsonResponse.getJSONObject("data").getString("hasFriends") : "false");
                    editor.putString(context.getString(R.string.backend_key_user_info_moment), jsonResponse.getJSONObject("data").has("motherPhase") ? jsonResponse.getJSONObject("data").getString("motherPhase") : "empty");
                    editor.putString(context.getString(R.string.backend_key_user_info_birthday), jsonResponse.getJSONObject("data").has("dateOfBirth") ? jsonResponse.getJSONObject("data").getString("dateOfBirth") : "empty");
                    editor.putString(context.getString(R.string.backend_key_user_info_city), jsonResponse.getJSONObject("data").has("city") ? jsonResponse.getJSONObject("data").getString("city") : "empty");
                    editor.putString(context.getString(R.string.backend_key_user_info_formatted_place), jsonResponse.getJSONObject("data").has("formattedPlace") ? jsonResponse.getJSONObject("data").getString("formattedPlace") : "empty");
                    editor.putString(context.getString(R.string.backend_key_user_info_state), jsonResponse.getJSONObject("data").has("state") ? jsonResponse.getJSONObject("data").getString("state") : "empty");
                    editor.putString(context.getString(R.string.backend_key_user_info_country), jsonResponse.getJSONObject("data").has("country") ? jsonResponse.getJSONObject("data").getString("country") : "empty");
                    editor.putString(context.getString(R.string.backend_key_user_info_place_id), jsonResponse.getJSONObject("data").has("placeId") ? jsonResponse.getJSONObject("data").getString("placeId") : "empty");
                    // The base URL saved for later requests comes from resources, not from the
                    // params[0] this task was run with.
                    editor.putString(context.getString(R.string.backend_key_base_url), context.getString(R.string.backend_base_url));
                    editor.apply();

                    // Every successful login resets all notification preferences to on,
                    // overwriting any earlier choices.
                    setNotifications();

                    // firstLogin has no default. If it is absent, getBoolean throws and the catch
                    // shows a failure and logs out, even though the profile was already saved by
                    // apply above.
                    if (jsonResponse.getJSONObject("data").getBoolean("firstLogin")) {
                        Answers.getInstance().logSignUp(new SignUpEvent().putSuccess(true));
                        // A first login opens the profile form from either launching screen, and
                        // finishAffinity clears the rest of the task so Back cannot return to
                        // login.
                        Intent intent = new Intent(context, UserInfoActivity.class);
                        context.startActivity(intent);
                        ((Activity) context).finishAffinity();
                    } else {
                        // A returning user is only navigated from the login screen; from settings
                        // the screen stays and only the dialog closes below.
                        if (context instanceof LoginActivity) {
                            Answers.getInstance().logLogin(new LoginEvent().putSuccess(true));
                            Intent intent = new Intent(context, SplashScreenActivity.class);
                            context.startActivity(intent);
                            ((Activity) context).finishAffinity();
                        }
                    }
                }
            } catch (JSONException e) {
                Answers.getInstance().logLogin(new LoginEvent().putSuccess(false).putCustomAttribute("error", "try/catch LoginTask"));
                e.printStackTrace();
                // Any other answer, such as 401 or 404, or a body that is not the session.
                ToastHelper.showToast(context, context.getString(R.string.message_login_failed_man), Toast.LENGTH_LONG);
                LoginManager.getInstance().logOut();
                // The progress bar is not touched here because the block after the branches hides
                // it on every path.
                if (context instanceof LoginActivity) {
                    loginButton.setVisibility(View.VISIBLE);
                    termsOfUse.setVisibility(View.VISIBLE);
                }
            }
        }
        // Runs after every branch, and it is the only place the settings dialog is dismissed, so
        // no earlier branch may return early.
        if (context instanceof LoginActivity) {
            progressBar.setVisibility(View.GONE);
        } else if (context instanceof SettingsActivity) {
            progressDialog.dismiss();
        }
    }

    /**
     * Writes the default notification switches into the same backend preferences in a separate
     * apply after the session data.
     */
    private void setNotifications() {
        SharedPreferences.Editor editor = prefs.edit();
        // The general switch is stored as the string "enabled" while the others are booleans, so
        // readers must use getString for this key.
        editor.putString(context.getString(R.string.preferences_push_notification_general), "enabled");
        editor.putBoolean(context.getString(R.string.preferences_push_notification_comment), true);
        editor.putBoolean(context.getString(R.string.preferences_push_notification_love_post), true);
        editor.putBoolean(context.getString(R.string.preferences_push_notification_love_comment), true);
        editor.putBoolean(context.getString(R.string.preferences_push_notification_new_friend), true);
        editor.putBoolean(context.getString(R.string.preferences_push_notification_follow), true);
        editor.putBoolean(context.getString(R.string.preferences_push_notification_post_comment), true);
        editor.apply();
    }
}
