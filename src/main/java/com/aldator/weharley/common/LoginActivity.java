/*
 * Offers three ways in, which all end at SplashScreenActivity. A Facebook login's activity result
 * is forwarded from onActivityResult to callbackManager, which calls facebookCallback; on success
 * it hides the Facebook controls and starts LoginTask with the backend URL and the access token.
 * E-mail login and registration build JSON bodies and run their tasks as anonymous subclasses,
 * whose onPostExecute lets the task finish its own handling and then calls goOn. callbackManager
 * is created and the callback registered in onCreate, before any login result can arrive.
 */
package com.aldator.weharley.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.aldator.weharley.R;
import com.aldator.weharley.common.domain.RegisterAccount;
import com.aldator.weharley.common.domain.json.FIELDS;
import com.aldator.weharley.common.domain.json.JsonHelper;
import com.aldator.weharley.common.extras.ConnectivityHelper;
import com.aldator.weharley.common.extras.ToastHelper;
import com.aldator.weharley.common.tasks.LoginAccountTask;
import com.aldator.weharley.common.tasks.LoginTask;
import com.aldator.weharley.common.tasks.RegisterAccountTask;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import org.json.JSONObject;

/**
 * Log in with Facebook (LoginTask), or with e-mail and password (LoginAccountTask), or create an
 * account (RegisterAccountTask). The e-mail tasks only store the session, so after their 200 the
 * splash screen routes it, as LoginTask does after a Facebook login.
 */
public class LoginActivity extends AppCompatActivity {

    View root;
    LoginButton loginButton;
    TextView termsOfUse;
    EditText etName, etEmail, etPassword, etConfirmPassword;
    /**
     * Receives the activity results forwarded from onActivityResult and dispatches them to
     * facebookCallback.
     */
    CallbackManager callbackManager;

    FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            // LoginTask shows the button and the terms again only when the login fails.
            loginButton.setVisibility(View.GONE);
            termsOfUse.setVisibility(View.GONE);
            // LoginTask gets the backend base URL and the Facebook access token string.
            new LoginTask(root).execute(getString(R.string.backend_base_url), loginResult.getAccessToken().getToken());
        }

        @Override
        public void onCancel() {
            // A cancelled login counts as a failed one; the controls were not hidden, so the user
            // can try again at once.
            ToastHelper.showToast(LoginActivity.this, R.string.message_fail_login_facebook, Toast.LENGTH_LONG);
        }

        @Override
        public void onError(FacebookException e) {
            // The toast tells a missing connection apart from any other Facebook error.
            if (!ConnectivityHelper.isConnected(LoginActivity.this)) {
                ToastHelper.showToast(LoginActivity.this, R.string.message_fail_connection_problem, Toast.LENGTH_LONG);
            } else {
                ToastHelper.showToast(LoginActivity.this, R.string.message_fail_login_facebook, Toast.LENGTH_LONG);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK must be initialised before the LoginButton in the layout is inflated.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_login);

        root = findViewById(R.id.login_root);
        loginButton = (LoginButton) findViewById(R.id.btn_login_facebook);
        termsOfUse = (TextView) findViewById(R.id.txt_terms_of_use);
        etName = (EditText) findViewById(R.id.et_name);
        etEmail = (EditText) findViewById(R.id.et_email);
        etPassword = (EditText) findViewById(R.id.et_password);
        etConfirmPassword = (EditText) findViewById(R.id.et_confirm_password);

        callbackManager = CallbackManager.Factory.create();
        // Ties the button's login flow to facebookCallback through the manager.
        loginButton.registerCallback(callbackManager, facebookCallback);

        findViewById(R.id.btn_login_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String body = new JsonHelper()
                        .addString(FIELDS.LOGIN.EMAIL, etEmail.getText().toString())
                        .addString(FIELDS.LOGIN.PASSWORD, etPassword.getText().toString())
                        .getJSON().toString();
                // The anonymous subclass keeps LoginAccountTask's own result handling and only
                // adds the move on to the splash screen.
                new LoginAccountTask(root) {
                    @Override
                    protected void onPostExecute(JSONObject response) {
                        // The task's own handling runs first, so the session is stored before goOn
                        // leaves this screen.
                        super.onPostExecute(response);
                        goOn(response);
                    }
                }.execute(body);
            }
        });

        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap shows the name and confirmation fields; the next one signs up.
                if (etName.getVisibility() != View.VISIBLE) {
                    etName.setVisibility(View.VISIBLE);
                    etConfirmPassword.setVisibility(View.VISIBLE);
                    return;
                }
                // The confirmation is sent along with the password; this screen compares neither
                // field.
                String body = new RegisterAccount()
                        .setUserName(etName.getText().toString())
                        .setEmail(etEmail.getText().toString())
                        .setPassword(etPassword.getText().toString())
                        .setConfirmPassword(etConfirmPassword.getText().toString())
                        .toJson().toString();
                // Built like the login task above, so a successful sign-up also goes on through
                // goOn.
                new RegisterAccountTask(root) {
                    @Override
                    protected void onPostExecute(JSONObject response) {
                        super.onPostExecute(response);
                        goOn(response);
                    }
                }.execute(body);
            }
        });
    }

    /**
     * After a stored session the splash screen routes the user, as after LoginTask.
     */
    private void goOn(JSONObject response) {
        // optInt gives 0 when "response" is missing or not a number, so a null response or any
        // code but 200, such as 401, keeps the user here.
        if (response != null && response.optInt("response") == 200) {
            // The splash screen is started fresh and routes the user once the session is stored.
            startActivity(new Intent(this, SplashScreenActivity.class));
            // finishAffinity closes this activity and those below it in the task, so back from the
            // splash screen does not lead back to login.
            finishAffinity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded, and the Facebook SDK picks out its own login request among
        // them.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
