/*
 * Drives the app's start flow under Robolectric: splash routing by the stored session, email
 * sign-up and log-in, Facebook log-in, the three-page user-info pager and the suggested-groups
 * screen. Each test begins with TestHost.setUp, which starts the in-process backend and empties
 * it, and then checks the backend prefs file the app writes its session into. Screens are chained
 * by taking the intent one activity started and launching it with TestHost.next, while started()
 * only reports which class was started. fillUserInfo and page walk the pager one page at a time
 * and wait between steps, because the app answers from background tasks. The geocoder shadow gives
 * exactly one city an address, so the city page can fill in a state.
 */
package com.aldator.weharley.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.aldator.weharley.R;
import com.aldator.weharley.backend.BackendServer;
import com.aldator.weharley.common.tasks.LoginTask;
import com.facebook.AccessToken;
import com.facebook.login.LoginResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, sign-up and log-in, the user info and the suggested groups. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.PhoneGeocoder.class)
public class StartTest {

    /** The phone's geocoder service, which Robolectric leaves unanswered: it knows Curitiba. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        /**
         * Robolectric puts this in place of Geocoder.getFromLocationName for every test in the
         * class. Only the exact string "Curitiba" gets the one address; any other name, including
         * a different case, gets an empty list, and the unknown-city test depends on that. The max
         * count is not read.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            Address address = new Address(Locale.getDefault());
            address.setAdminArea("Paraná");
            address.setCountryName("Brasil");
            return name.equals("Curitiba") ? Collections.singletonList(address) : Collections.<Address>emptyList();
        }
    }

    /**
     * Set again in setUp before each test, so no test sees the previous test's context or prefs.
     */
    Context context;
    /**
     * The app keeps its session and user info in this file. Tests clear it to act like a
     * logged-out phone while the server still keeps the account.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // Must run first: it starts the server and empties it, so an account made by an earlier
        // test is gone.
        TestHost.setUp();
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    @Test
    public void startRoutesByTheStoredSession() {
        // With nothing stored, the splash sends the user to the login screen.
        assertEquals(LoginActivity.class, started(Robolectric.buildActivity(SplashScreenActivity.class).setup().get()));
        // Stores a token but no user-info moment, so the next splash has to ask for the user info.
        TestHost.signUp("Ana", "ana@example.com", "segredo");
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // peekNextStartedActivity leaves the intent in place, so the extra can be read here and
        // started() can still take the intent afterwards.
        TestHost.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertTrue(shadowOf(splash).peekNextStartedActivity().getBooleanExtra("splashScreen", false));
        assertEquals(UserInfoActivity.class, started(splash));
        // commit writes synchronously, so the splash built on the next line already sees the
        // moment and routes to the timeline.
        prefs.edit().putString(context.getString(R.string.backend_key_user_info_moment), "touring").commit();
        assertEquals(TimelineActivity.class, started(Robolectric.buildActivity(SplashScreenActivity.class).setup().get()));
    }

    @Test
    public void signUpWithEmail() {
        // The password and its confirmation match, so the only check left to the server is the
        // account itself.
        LoginActivity login = signUpForm("Ana", "ana@example.com", "segredo", "segredo");
        assertEquals(SplashScreenActivity.class, started(login));
        // The default is the empty string, so a missing token key fails the length check.
        assertTrue(prefs.getString(context.getString(R.string.backend_key_user_token), "").length() > 0);
        assertEquals("Ana", prefs.getString(context.getString(R.string.backend_key_user_name), ""));
    }

    @Test
    public void logInWithEmail() {
        String id = TestHost.signUp("Ana", "ana@example.com", "segredo");
        // Clears the local session only; the server keeps the account that the log-in below uses.
        prefs.edit().clear().commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_email, "ana@example.com");
        type(login, R.id.et_password, "segredo");
        login.findViewById(R.id.btn_login_email).performClick();
        assertEquals(SplashScreenActivity.class, started(login));
        // The id stored by the log-in must be the one the server gave at sign-up.
        assertEquals(id, prefs.getString(context.getString(R.string.backend_key_user_id), ""));
    }

    @Test
    public void refusedLogInAndSignUpSayWhy() {
        TestHost.signUp("Ana", "ana@example.com", "segredo");
        prefs.edit().clear().commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_email, "ana@example.com");
        // Wrong password for an existing account.
        type(login, R.id.et_password, "errada");
        login.findViewById(R.id.btn_login_email).performClick();
        // Besides waiting for the message, waitForText lets five seconds pass so the snackbar goes
        // away before the next one is expected.
        waitForText(login, R.string.error_message_username_password_incorrect);

        // Same email as the existing account, with a different name.
        waitForText(signUpForm("Bia", "ana@example.com", "outra", "outra"), R.string.error_message_username_already_in_use);
        // An empty name gets only the generic error, not a specific one.
        waitForText(signUpForm("", "bia@example.com", "outra", "outra"), R.string.error_message_something_went_wrong);
        // The prefs were cleared above, so the "empty" default proves that none of the three
        // refused attempts stored a token.
        assertEquals("empty", prefs.getString(context.getString(R.string.backend_key_user_token), "empty"));

        // Without the server the log-in says so.
        BackendServer.stop();
        // Clicks again on the same screen with the same typed fields; only the stopped server has
        // changed.
        login.findViewById(R.id.btn_login_email).performClick();
        waitForText(login, R.string.message_fail_connection_problem);
    }

    @Test
    public void aFacebookLogInTheServerCannotAnswerLetsTheUserTryAgain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Both views are hidden first so that the wait below can see the failed task show them
        // again.
        login.loginButton.setVisibility(View.GONE);
        login.termsOfUse.setVisibility(View.GONE);
        // As the region setting logs in again; this base URL's server has no login path (404).
        new LoginTask(login.root).execute(context.getString(R.string.backend_base_url) + "pt/", "fb-ana");
        // The user can try again only once both the button and the terms are visible again.
        TestHost.waitFor(() -> login.loginButton.getVisibility() == View.VISIBLE && login.termsOfUse.getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.message_login_failed_man), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logInWithFacebook() {
        // A Facebook identity the server has never seen goes straight to the user-info screen.
        UserInfoActivity info = (UserInfoActivity) TestHost.next(facebookLogin("fb-ana"));
        assertEquals(TutorialSuggestionsActivity.class, started(fillUserInfo(info, R.id.tutorial_option_touring, "Curitiba")));
        // The server keeps the user info sent above, so after the local session is cleared, a
        // second log-in with the same identity goes through the splash to the timeline.
        prefs.edit().clear().commit();
        Activity splash = TestHost.next(facebookLogin("fb-ana"));
        assertEquals(SplashScreenActivity.class, splash.getClass());
        assertEquals(TimelineActivity.class, started(splash));
    }

    @Test
    public void fillInAndEditTheUserInfo() {
        TestHost.signUp("Ana", "ana@example.com", "segredo");
        // A fresh account has no user-info moment, so the splash starts the user-info screen.
        UserInfoActivity info = (UserInfoActivity) TestHost.next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
        assertEquals(TutorialSuggestionsActivity.class, started(fillUserInfo(info, R.id.tutorial_option_touring, "Curitiba")));
        assertEquals("touring", prefs.getString(context.getString(R.string.backend_key_user_info_moment), ""));
        // The year is stored as a string, taken from the spinner item that fillUserInfo picked.
        assertEquals("1990", prefs.getString(context.getString(R.string.backend_key_user_info_birthday), ""));
        assertEquals("Curitiba", prefs.getString(context.getString(R.string.backend_key_user_info_city), ""));
        // The state comes from the shadow geocoder's address for this city.
        assertEquals("Paraná", prefs.getString(context.getString(R.string.backend_key_user_info_state), ""));

        // The timeline opens the same screen to edit; the stored values are filled in.
        TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
        // The timeline's menu item opens the same user-info screen in edit mode.
        shadowOf(timeline).clickMenuItem(R.id.action_user_info);
        UserInfoActivity edit = (UserInfoActivity) TestHost.next(timeline);
        // Changes only the type. The other pages keep their stored values, which is why Next is
        // already enabled on each of them.
        page(edit, 0).findViewById(R.id.tutorial_option_xr).performClick();
        // For each of the three pages, waits until that page is current and its Next is enabled,
        // then clicks Next.
        for (int i = 0; i < 3; i++) {
            final int p = i;
            TestHost.waitFor(() -> page(edit, p) != null && page(edit, p).findViewById(R.id.next).isEnabled());
            page(edit, i).findViewById(R.id.next).performClick();
        }
        // When editing, the screen finishes instead of starting the suggestions screen.
        TestHost.waitFor(edit::isFinishing);
        assertEquals("xr", prefs.getString(context.getString(R.string.backend_key_user_info_moment), ""));
        // The city was not touched in the edit, so the stored value stays.
        assertEquals("Curitiba", prefs.getString(context.getString(R.string.backend_key_user_info_city), ""));
    }

    @Test
    public void joinASuggestedGroupAndGoOnToTheTimeline() {
        TestHost.signUp("Ana", "ana@example.com", "segredo");
        UserInfoActivity info = (UserInfoActivity) TestHost.next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
        Activity suggestions = TestHost.next(fillUserInfo(info, R.id.tutorial_option_touring, "Curitiba"));
        final android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) suggestions.findViewById(R.id.rv_list);
        // The rows are bound only after the suggestions load. Two or more children and a bound
        // name in the first row mean the list has data.
        TestHost.waitFor(() -> list.getChildCount() > 1 && list.getChildAt(0).findViewById(R.id.tvGroupName) != null);
        // The group name is the type and the city joined by " - ".
        assertEquals("touring - Curitiba", ((TextView) list.getChildAt(0).findViewById(R.id.tvGroupName)).getText().toString());
        list.getChildAt(0).findViewById(R.id.rl_group).performClick();
        final TextView action = (TextView) list.getChildAt(0).findViewById(R.id.tvAction);
        // The join has gone through when the row's action text turns into the member label.
        TestHost.waitFor(() -> action.getText().toString().equals(context.getString(R.string.users_member)));
        suggestions.findViewById(R.id.next).performClick();
        assertEquals(TimelineActivity.class, started(suggestions));
    }

    @Test
    public void theTutorialSendsTheYearPicked() {
        TestHost.signUp("Ana", "ana@example.com", "segredo");
        // The tutorial uses the same pager pages and section arguments, so fillUserInfo and page
        // work on it unchanged.
        FragmentActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        assertEquals(TutorialSuggestionsActivity.class, started(fillUserInfo(tutorial, R.id.tutorial_option_touring, "Curitiba")));
        assertEquals("1990", prefs.getString(context.getString(R.string.backend_key_user_info_birthday), ""));
    }

    @Test
    public void aCityTheGeocoderDoesNotKnowIsSentAsPicked() {
        TestHost.signUp("Ana", "ana@example.com", "segredo");
        UserInfoActivity info = (UserInfoActivity) TestHost.next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
        // The geocoder knows no address for this city, yet the name is still sent and stored as
        // typed.
        assertEquals(TutorialSuggestionsActivity.class, started(fillUserInfo(info, R.id.tutorial_option_touring, "Salvador")));
        assertEquals("Salvador", prefs.getString(context.getString(R.string.backend_key_user_info_city), ""));
    }

    private LoginActivity facebookLogin(String facebookToken) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A Facebook token built by hand from the given string, with the optional fields left
        // null.
        AccessToken token = new AccessToken(facebookToken, context.getString(R.string.facebook_app_id), facebookToken,
                null, null, null, null, null);
        // Calls the screen's callback directly, as the SDK would after a successful login, so no
        // real Facebook exchange takes place.
        login.facebookCallback.onSuccess(new LoginResult(token, null, null));
        // The helper returns only once the screen has started its next activity.
        TestHost.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    private LoginActivity signUpForm(String name, String email, String password, String confirmation) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Two clicks on the register button: the first comes before the fields are filled, the
        // second after them.
        login.findViewById(R.id.btn_register).performClick();
        type(login, R.id.et_name, name);
        type(login, R.id.et_email, email);
        type(login, R.id.et_password, password);
        type(login, R.id.et_confirm_password, confirmation);
        login.findViewById(R.id.btn_register).performClick();
        return login;
    }

    /** Picks the type, the year 1990 and the city (Next waits for a pick), and sends them; returns the screen. */
    private <T extends FragmentActivity> T fillUserInfo(T info, int type, String city) {
        // Page 0: picks the given type option, then Next.
        page(info, 0).findViewById(type).performClick();
        page(info, 0).findViewById(R.id.next).performClick();
        TestHost.waitFor(() -> page(info, 1) != null);
        Spinner years = (Spinner) page(info, 1).findViewById(R.id.spinner);
        // Looks through the spinner items for "1990". If it is missing, the selection stays as it
        // was and the wait for Next below times out.
        for (int i = 0; i < years.getCount(); i++) {
            if (years.getItemAtPosition(i).equals("1990")) years.setSelection(i);
        }
        TestHost.waitFor(() -> page(info, 1).findViewById(R.id.next).isEnabled());
        page(info, 1).findViewById(R.id.next).performClick();
        TestHost.waitFor(() -> page(info, 2) != null);
        final AutoCompleteTextView location = (AutoCompleteTextView) page(info, 2).findViewById(R.id.myLocation);
        // Typing the city and then clearing it checks that Next turns off again when the field is
        // empty.
        location.setText(city);
        location.setText("");
        assertFalse(page(info, 2).findViewById(R.id.next).isEnabled());
        location.setText(city);
        // Waits for the autocomplete adapter to have at least one entry, then puts the first entry
        // into the field.
        TestHost.waitFor(() -> location.getAdapter().getCount() > 0);
        location.setText(location.getAdapter().getItem(0).toString());
        // The dropdown is never shown, so the item-click listener is called directly with position
        // 0, the entry just typed in.
        location.getOnItemClickListener().onItemClick(null, null, 0, 0);
        TestHost.waitFor(() -> page(info, 2).findViewById(R.id.next).isEnabled());
        page(info, 2).findViewById(R.id.next).performClick();
        // Either a started screen (first fill) or a finishing screen (edit) ends the flow.
        TestHost.waitFor(() -> shadowOf(info).peekNextStartedActivity() != null || info.isFinishing());
        return info;
    }

    /** The view of the pager's page (0-2), once the pager has made it. */
    private static View page(FragmentActivity info, int position) {
        // Section numbers start at 1, so position 0 matches the fragment whose ARG_SECTION_NUMBER
        // is 1.
        for (Fragment f : info.getSupportFragmentManager().getFragments()) {
            // Also requires the pager to be showing that position. Until both hold this returns
            // null, which is what callers wait on.
            if (f != null && f.getView() != null && f.getArguments().getInt(UserInfoActivity.ARG_SECTION_NUMBER) == position + 1
                    && ((ViewPager) info.findViewById(R.id.pager)).getCurrentItem() == position) {
                return f.getView();
            }
        }
        return null;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The class of the activity that the given one starts next (taken off the host's list). */
    private static Class<?> started(Activity from) {
        // getNextStartedActivity takes the intent off the list, so a second call on the same
        // activity sees the next one it started, if any.
        TestHost.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        try {
            return Class.forName(shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void waitForText(Activity activity, int text) {
        // The string is resolved once, so the tree search compares against the text shown on
        // screen.
        String wanted = activity.getString(text);
        TestHost.waitFor(() -> shows(activity.getWindow().getDecorView(), wanted));
        // The snackbar times out and leaves, so that the next one can show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /**
     * Searches the view tree depth-first and compares each TextView's whole text for an exact
     * match; a view that contains the text inside longer text does not count.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
