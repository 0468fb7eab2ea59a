/*
 * Fetches the signed-in user's additional profile info and routes the app by status code, with the
 * context type deciding what follows. doInBackground folds the status into the returned JSON under
 * "response", and onPostExecute branches on it. On 200, UserInfoActivity starts
 * RegisterUserInfoTask, while SplashScreenActivity caches the info in preferences and opens the
 * suggestions tutorial. On 404, the splash opens UserInfoActivity and UserInfoActivity starts
 * RegisterUserInfoTask with the other flag; 503 logs out and restarts at login.
 */
package com.aldator.weharley.common.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.internal.Utility;
import com.facebook.login.LoginManager;
import com.aldator.weharley.R;
import com.aldator.weharley.common.LoginActivity;
import com.aldator.weharley.common.SplashScreenActivity;
import com.aldator.weharley.common.TutorialSuggestionsActivity;
import com.aldator.weharley.common.UserInfoActivity;
import com.aldator.weharley.common.domain.UserInfo;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.extras.ToastHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserInfoTask extends AsyncTask<String, Void, JSONObject> {

    Context context;
    UserInfo userInfo;
    View view;
    SharedPreferences prefs;

    public GetUserInfoTask(Context context, UserInfo userInfo, View view) {
        this.context = context;
        this.userInfo = userInfo;
        this.view = view;

        // Opened in the constructor, so the token lookup and the later preference writes share
        // this one instance.
        prefs = this.context.getSharedPreferences(
                context.getString(R.string.backend_prefs),
                Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject jsonResponse = null;

        try {
            URL url = new URL(context.getString(R.string.backend_base_url) + "user/addinfo");
            // No method is set, so HttpURLConnection sends its default GET.
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestProperty(
                    context.getString(R.string.backend_header_maeguru),
                    context.getString(R.string.backend_bearer) + " " + prefs.getString(context.getString(R.string.backend_key_user_token), "empty")
            );

            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            // Default body used when the status is not 200, so a 404 yields {"response":404} and
            // onPostExecute can still branch on the code.
            String response = "{}";
            boolean isError;

            isError = urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK;

            if (!isError) {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                response = Utility.readStreamToString(in);
            }

            jsonResponse = new JSONObject(response);
            // getResponseCode is called again; the connection keeps the status it already read, so
            // this is the same value.
            jsonResponse.put("response", urlConnection.getResponseCode());
            urlConnection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Null after any exception, including a 200 body that is not valid JSON; onPostExecute
        // then does nothing.
        return jsonResponse;
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        super.onPostExecute(response);

        if (response != null) {
            try {
                if (response.getInt("response") != 503) {
                    if (response.getInt("response") == HttpURLConnection.HTTP_OK) {
                        if (context instanceof UserInfoActivity) {
                            // Hands the constructor's userInfo and the same stored token to
                            // RegisterUserInfoTask, with the flag true here after a 200 and false
                            // in the 404 branch.
                            new RegisterUserInfoTask(view, userInfo, true).execute(prefs.getString(context.getString(
                                    R.string.backend_key_user_token), "empty"));
                        } else if (context instanceof SplashScreenActivity) {

                            // Shadows the field: the splash branch builds its own object from the
                            // "data" object and keeps an empty UserInfo if parsing fails, whose
                            // getter values are then written below.
                            UserInfo userInfo = new UserInfo();

                            try {
                                userInfo = UserInfo.singleObjectFromJson(response.getJSONObject("data"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(context.getString(R.string.backend_key_user_info_moment),
                                    userInfo.getMotherPhase());
                            editor.putString(context.getString(R.string.backend_key_user_info_birthday),
                                    String.valueOf(userInfo.getYear()));
                            editor.putString(context.getString(R.string.backend_key_user_info_city),
                                    userInfo.getCity());
                            editor.putString(context.getString(R.string.backend_key_user_info_state),
                                    userInfo.getState());
                            editor.putString(context.getString(R.string.backend_key_user_info_country),
                                    userInfo.getCountry());
                            editor.putString(context.getString(R.string.backend_key_user_info_formatted_place),
                                    userInfo.getFormattedPlace());
                            editor.putString(context.getString(R.string.backend_key_user_info_place_id),
                                    userInfo.getPlaceId());
                            editor.apply();

                            Intent intent = new Intent(context, TutorialSuggestionsActivity.class);
                            // The splash screen is not finished here, unlike in the 404 path
                            // below.
                            context.startActivity(intent);
                        }
                    } else if (response.getInt("response") == HttpURLConnection.HTTP_NOT_FOUND) {
                        if (context instanceof SplashScreenActivity) {
                            Intent intent = new Intent(context, UserInfoActivity.class);
                            // Marks the launch with a true "splashScreen" extra; finishing the
                            // splash afterwards removes it from the back stack.
                            intent.putExtra("splashScreen", true);
                            context.startActivity(intent);
                            ((Activity) context).finish();
                        } else if (context instanceof UserInfoActivity) {
                            new RegisterUserInfoTask(view, userInfo, false).execute(prefs.getString(context.getString(
                                    R.string.backend_key_user_token), "empty"));
                        }
                    }
                } else {
                    // Shows the maintenance toast MAINTENANCE_TOAST_LENGTH times in a row, then
                    // clears the Facebook login and the whole task stack so the app restarts at
                    // login.
                    for (int i = 0; i < CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH; i++) {
                        ToastHelper.showToast(context, context.getString(R.string.message_maintenance) + " \uD83D\uDE18", Toast.LENGTH_LONG);
                    }

                    FacebookSdk.sdkInitialize(context);
                    LoginManager.getInstance().logOut();
                    Intent intent = new Intent(context, LoginActivity.class);
                    context.startActivity(intent);
                    ((Activity)context).finishAffinity();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
