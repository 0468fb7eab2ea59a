/*
 * Shared setup and plumbing for the Robolectric tests. It gives each test an empty in-process
 * backend, a device without the ad-identifier service and an initialised Facebook SDK. It offers
 * HTTP helpers that act on the server at the app's own base URL as a user would, a wait loop that
 * keeps running the main looper, and launchers that turn a started intent into a live activity.
 * signUp writes the same prefs keys the app reads, so a test can begin logged in without going
 * through the UI. setUp should run before any other method in a test.
 */
package com.aldator.weharley.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.aldator.weharley.R;
import com.aldator.weharley.backend.BackendServer;
import com.facebook.FacebookSdk;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: the replacement server on loopback, a device without Google Play services,
 * the Facebook SDK set up, and the launching of the activities the app starts.
 */
public final class TestHost {

    private TestHost() {
    }

    public static void setUp() {
        // start comes before reset, so whether or not the server is already running, the test
        // begins with no accounts or posts.
        BackendServer.start();
        BackendServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        // Binding to this action fails, as on a phone without that service, so the SDK's lookup
        // gets no answer.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // The SDK needs this before any screen that uses Facebook login is built.
        FacebookSdk.sdkInitialize(app);
    }

    /** Registers through the server and keeps the session as LoginAccountTask does; returns the user id. */
    public static String signUp(String name, String email, String password) {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // The confirmation is the same as the password, so the server's match check always
            // passes here.
            String body = new JSONObject().put("name", name).put("email", email)
                    .put("password", password).put("confirmPassword", password).toString();
            JSONObject response = api(null, "POST", "account/register", body);
            JSONObject data = response.getJSONObject("data");
            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
            // commit writes synchronously, so an activity built right after this call already
            // reads the session.
            prefs.edit()
                    .putString(context.getString(R.string.backend_key_user_token), response.getString("token"))
                    .putString(context.getString(R.string.backend_key_user_id), data.getString("id"))
                    .putString(context.getString(R.string.backend_key_user_name), data.optString("name", ""))
                    .putString(context.getString(R.string.backend_key_photo), data.optString("photo", ""))
                    .putString(context.getString(R.string.backend_key_base_url), context.getString(R.string.backend_base_url))
                    .commit();
            return data.getString("id");
        } catch (Exception e) {
            throw new AssertionError("sign-up failed", e);
        }
    }

    /** What a user does on the server by hand, with the user's token (or none); fails unless answered 200. */
    public static JSONObject api(String token, String method, String path, String body) {
        // A null token sends no Authorization header at all; otherwise the header holds "Bearer "
        // and the token.
        return request(method, path, body, token == null ? null : "Authorization", token == null ? null : "Bearer " + token);
    }

    /** Logs in on the server as the Facebook identity that the token stands for. */
    public static JSONObject facebookLogIn(String facebookToken) {
        // The identity travels only in the facebook-token header; the request has no body.
        return request("POST", "login", null, "facebook-token", facebookToken);
    }

    private static JSONObject request(String method, String path, String body, String header, String value) {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // The path is added to the base URL as is, so paths are given without a leading slash.
            HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.backend_base_url) + path).openConnection();
            connection.setRequestMethod(method);
            if (header != null) {
                connection.setRequestProperty(header, value);
            }
            if (body != null) {
                // Only a request with a body gets the JSON content type and output mode; GET and
                // bodyless PUT requests send neither.
                connection.setRequestProperty("content-type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(body.getBytes("UTF-8"));
                }
            }
            // Any status other than 200 fails here, before the body is read.
            if (connection.getResponseCode() != 200) {
                throw new AssertionError(method + " " + path + " answered " + connection.getResponseCode());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Copies the body in 4 KB chunks until read returns no more bytes.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // The body must be a JSON object; an array or plain text fails in the catch below.
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            // The non-200 AssertionError is an Error, not an Exception, so it passes this catch
            // unchanged; only I/O and JSON failures are wrapped.
            throw new AssertionError(method + " " + path + " failed", e);
        }
    }

    /** Lets background tasks and the main looper run until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // The 15-second limit is wall-clock time, because the background tasks that are waited on
        // run on real threads.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The main looper runs once before each check, so even a condition that already holds
            // costs one pass of posted main-thread work.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 15 s");
            }
            try {
                // The short sleep gives background threads time to post their results before the
                // next pass.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches the activity that the given one started, as the phone would. */
    public static Activity next(Activity from) {
        // Takes the intent off the list, so each started activity is launched at most once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity was started by " + from.getClass().getSimpleName());
        }
        return launch(intent);
    }

    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The intent is passed in so that its extras reach the new activity, and setup() runs
            // it through create, start and resume.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
