package com.aldator.weharley.common;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.aldator.weharley.R;
import com.aldator.weharley.common.domain.UserInfo;
import com.aldator.weharley.common.tasks.GetUserInfoTask;
import com.aldator.weharley.common.tasks.LoggedTask;

import org.json.JSONObject;

/**
 * The launcher, and the router after a login. A session whose user info was never filled asks
 * GetUserInfoTask (404 opens UserInfoActivity, 200 the suggested groups); everything else goes
 * through LoggedTask (no or refused token opens LoginActivity, a valid one TimelineActivity).
 */
public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        final View root = findViewById(R.id.rl_splash);

        SharedPreferences prefs = getSharedPreferences(getString(R.string.backend_prefs), MODE_PRIVATE);
        String token = prefs.getString(getString(R.string.backend_key_user_token), "empty");
        // "empty" is what the login tasks store for a profile field the server did not send.
        if (!token.equals("empty") && !token.equals("")
                && prefs.getString(getString(R.string.backend_key_user_info_moment), "empty").equals("empty")) {
            new GetUserInfoTask(this, new UserInfo(), root) {
                @Override
                protected void onPostExecute(JSONObject response) {
                    super.onPostExecute(response);
                    // The 200 branch leaves the splash open; a refused token (401) or a failed
                    // request routes nowhere, so LoggedTask decides then.
                    if (response != null && response.optInt("response") == 200) {
                        SplashScreenActivity.this.finish();
                    } else if (!isFinishing()) {
                        new LoggedTask(SplashScreenActivity.this, root).execute();
                    }
                }
            }.execute();
        } else {
            new LoggedTask(this, root).execute();
        }
    }
}
