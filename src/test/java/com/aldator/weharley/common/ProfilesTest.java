/*
 * Robolectric tests that drive the profile, followers and following lists, loved-posts list,
 * profile editor and Facebook-friends screens against BackendServer, reached through TestHost.
 * Each test seeds accounts, posts, comments, loves and follows through TestHost.api. It then
 * launches a screen, taps views and waits until the private find helpers spot the expected text in
 * the window's view tree. token() and prefs() read the stored user token from the app's backend
 * preferences, so whoever signed up or logged in last is the acting user. setUp clears the
 * Facebook SDK's static current token so one test's login cannot carry into the next.
 */
package com.aldator.weharley.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.aldator.weharley.R;
import com.aldator.weharley.backend.BackendServer;
import com.aldator.weharley.common.adapters.PostAdapter;
import com.aldator.weharley.common.domain.Post;
import com.facebook.AccessToken;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profiles, their lists and editing one's own; Facebook friends. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ProfilesTest {

    /**
     * Robolectric's application for the test; its string resources supply the preference keys and
     * button titles compared below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestHost.setUp();
        // The SDK keeps the current Facebook token in a static across tests.
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void profileShowsPostsFollowsListsAndEditsOwnInfo() throws Exception {
        // Each signUp returns the new user's id. token() is read right after Bruno's sign-up
        // because Carla's and Ana's sign-ups replace the stored token, which leaves Ana as the
        // acting user from here on.
        String bruno = TestHost.signUp("Bruno", "bruno@mail.com", "segredo");
        String brunoToken = token();
        String carla = TestHost.signUp("Carla", "carla@mail.com", "segredo");
        String ana = TestHost.signUp("Ana", "ana@mail.com", "segredo");
        // Bruno writes a post, comments on it and follows Carla, all with his saved token; the
        // profile below is awaited on that comment's text.
        String post = TestHost.api(brunoToken, "POST", "post", "{\"content\":\"Primeiro passeio\",\"postType\":\"text\"}")
                .getJSONObject("data").getString("id");
        TestHost.api(brunoToken, "POST", "comment/" + post, "{\"content\":\"Foi ótimo\"}");
        TestHost.api(brunoToken, "PUT", "user/" + carla + "/follow", null);
        // The love goes out with the current token, which is Ana's, so the post later appears in
        // Ana's loved list.
        TestHost.api(token(), "PUT", "post/" + post + "/love", null);

        Activity profile = TestHost.launch(new Intent(app, ProfileActivity.class).putExtra("user_id", bruno));
        TestHost.waitFor(() -> find(profile, "Foi ótimo") != null);
        assertEquals("Bruno", profile.getTitle());
        assertTrue(find(profile, "Primeiro passeio") != null);
        // On another user's profile the header row starts nothing, and getNextStartedActivity
        // returning null proves it.
        profile.findViewById(R.id.rl_profile).performClick();
        assertNull(shadowOf(profile).getNextStartedActivity());

        // Following Bruno flips the button to the unfollow title. His followers list then holds
        // Ana, the follower just added, and his following list holds Carla, whom he followed while
        // seeding.
        profile.findViewById(R.id.follow_button).performClick();
        TestHost.waitFor(() -> find(profile, app.getString(R.string.title_unfollow)) != null);
        profile.findViewById(R.id.rl_followers).performClick();
        Activity followers = TestHost.next(profile);
        TestHost.waitFor(() -> find(followers, "Ana") != null);
        profile.findViewById(R.id.rl_following).performClick();
        Activity following = TestHost.next(profile);
        TestHost.waitFor(() -> find(following, "Carla") != null);

        // A second tap unfollows, and the server's follower list for Bruno must then be empty, so
        // the button text reflects a finished server call and not only a local toggle.
        profile.findViewById(R.id.follow_button).performClick();
        TestHost.waitFor(() -> find(profile, app.getString(R.string.title_follow)) != null);
        assertEquals(0, TestHost.api(token(), "GET", "user/" + bruno + "/followers", null).getJSONArray("data").length());

        // Ana is the acting user, so this is her own profile; its loved-posts row lists the post
        // she loved.
        Activity mine = TestHost.launch(new Intent(app, ProfileActivity.class).putExtra("user_id", ana));
        TestHost.waitFor(() -> find(mine, "Ana") != null);
        mine.findViewById(R.id.rl_myLikes).performClick();
        Activity loves = TestHost.next(mine);
        TestHost.waitFor(() -> find(loves, "Primeiro passeio") != null);

        // Tapping the name opens the editor, prefilled with the current name.
        mine.findViewById(R.id.tv_fp_name).performClick();
        Activity edit = TestHost.next(mine);
        assertEquals("Ana", ((EditText) edit.findViewById(R.id.et_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.et_name)).setText("Ana Lima");
        ((EditText) edit.findViewById(R.id.et_bio)).setText("Estrada e café");
        // The photo picker never runs. An 8x8 PNG is encoded in memory and registered with the
        // shadow content resolver under a media URI, and the picker's started intent is then
        // answered with that URI, so the editor reads real image bytes.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        edit.findViewById(R.id.iv_photo).performClick();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        // Saving finishes the editor once done. The stored photo URL must then sit under the
        // backend's files/ path, showing the image was uploaded, and a fresh profile shows the new
        // bio and name.
        edit.findViewById(R.id.tv_save).performClick();
        TestHost.waitFor(edit::isFinishing);

        assertTrue(prefs().getString(app.getString(R.string.backend_key_photo), "").startsWith(app.getString(R.string.backend_base_url) + "files/"));
        Activity again = TestHost.launch(new Intent(app, ProfileActivity.class).putExtra("user_id", ana));
        TestHost.waitFor(() -> find(again, "Estrada e café") != null);
        assertEquals("Ana Lima", again.getTitle());
    }

    @Test
    public void facebookFriendsWhoUseTheAppAreListedAndFollowed() throws Exception {
        // Two Facebook users are set up on the server, with Ana's entry naming fb-bia. Both log in
        // so each has an app account, and Bia's id is kept to count her followers later.
        BackendServer.setFacebookUser("fb-ana", "Ana", "fb-bia");
        BackendServer.setFacebookUser("fb-bia", "Bia");
        String bia = TestHost.facebookLogIn("fb-bia").getJSONObject("data").getString("id");
        JSONObject ana = TestHost.facebookLogIn("fb-ana");
        // Ana's account gets a city, then her token and id go into the preferences so the screen
        // starts signed in as Ana.
        TestHost.api(ana.getString("token"), "POST", "user/addinfo", "{\"city\":\"Recife\"}");
        prefs().edit().putString(app.getString(R.string.backend_key_user_token), ana.getString("token"))
                .putString(app.getString(R.string.backend_key_user_id), ana.getJSONObject("data").getString("id")).commit();

        // setup() runs create, start and resume; the controller is kept so that the pause and
        // resume around the login result can be replayed.
        ActivityController<FacebookFriendsActivity> screen = Robolectric.buildActivity(FacebookFriendsActivity.class).setup();
        Activity friends = screen.get();
        View loginButton = friends.findViewById(R.id.btn_login_facebook);
        // The login button shows because no Facebook token is set; clicking it starts the SDK's
        // login for a result.
        TestHost.waitFor(() -> loginButton.getVisibility() == View.VISIBLE);
        loginButton.performClick();
        // Facebook's login screen covers this one and hands back the person's token.
        ShadowActivity.IntentForResult login = shadowOf(friends).getNextStartedActivityForResult();
        // The result is delivered between pause and resume, as when the login screen closes over
        // this one; facebookResult builds the data the SDK expects back.
        screen.pause();
        shadowOf(friends).receiveResult(login.intent, Activity.RESULT_OK, facebookResult(login.intent, "fb-ana"));
        screen.resume();

        // The wait ends once Bia is listed and the stored token differs from Ana's earlier one,
        // meaning the screen logged in again with the Facebook token. At that point the login
        // button is hidden.
        TestHost.waitFor(() -> find(friends, "Bia") != null && !token().equals(ana.optString("token")));
        assertEquals(View.GONE, loginButton.getVisibility());
        // Bia's text view sits two levels below her row, and the row's rlFollow view toggles the
        // follow. Each toggle is checked on screen and then against Bia's follower count on the
        // server: 1, then 0.
        View follow = ((View) find(friends, "Bia").getParent().getParent()).findViewById(R.id.rlFollow);
        follow.performClick();
        TestHost.waitFor(() -> find(friends, app.getString(R.string.title_unfollow)) != null);
        assertEquals(1, TestHost.api(token(), "GET", "user/" + bia + "/followers", null).getJSONArray("data").length());
        follow.performClick();
        TestHost.waitFor(() -> find(friends, app.getString(R.string.title_follow)) != null);
        assertEquals(0, TestHost.api(token(), "GET", "user/" + bia + "/followers", null).getJSONArray("data").length());
    }

    @Test
    public void noFacebookFriendInTheAppShowsTheEmptyMessage() throws Exception {
        // Ana's Facebook entry names fb-bia, but Bia never logs in, so none of Ana's friends has
        // an app account; Ana's Facebook token is set directly instead of through the login
        // button.
        BackendServer.setFacebookUser("fb-ana", "Ana", "fb-bia");
        TestHost.signUp("Ana", "ana@mail.com", "segredo");
        AccessToken.setCurrentAccessToken(new AccessToken("fb-ana", app.getString(R.string.facebook_app_id), "fb-ana", null, null, null, null, null));

        Activity friends = TestHost.launch(new Intent(app, FacebookFriendsActivity.class));
        // Once the content area shows, the friends list is GONE, leaving only the empty message.
        TestHost.waitFor(() -> friends.findViewById(R.id.friends_content).isShown());
        assertEquals(View.GONE, friends.findViewById(R.id.rl_friends).getVisibility());
    }

    @Test
    public void anEditedPostReplacesItsTextOnTheProfileAndInTheLovedList() throws Exception {
        // Ana writes and loves one post, so it is both on her profile and in her loved list.
        String me = TestHost.signUp("Ana", "ana@mail.com", "segredo");
        String post = TestHost.api(token(), "POST", "post", "{\"content\":\"Primeiro passeio\",\"postType\":\"text\"}")
                .getJSONObject("data").getString("id");
        TestHost.api(token(), "PUT", "post/" + post + "/love", null);

        Activity profile = TestHost.launch(new Intent(app, ProfileActivity.class).putExtra("user_id", me));
        TestHost.waitFor(() -> find(profile, "Primeiro passeio") != null);
        // The edit result only updates the shown row, since the editor never runs. The server
        // keeps "Primeiro passeio", so the loved list, loaded afresh, shows that text before its
        // own edit.
        editTo(profile, "Novo passeio");
        profile.findViewById(R.id.rl_myLikes).performClick();
        Activity loves = TestHost.next(profile);
        TestHost.waitFor(() -> find(loves, "Primeiro passeio") != null);
        editTo(loves, "Outro passeio");
    }

    @Test
    public void aCommentDeletedOnTheProfileGoesOnceTheServerHasDeletedIt() throws Exception {
        // One post and one comment, both by Ana, shown on her own profile.
        String me = TestHost.signUp("Ana", "ana@mail.com", "segredo");
        String post = TestHost.api(token(), "POST", "post", "{\"content\":\"Primeiro passeio\",\"postType\":\"text\"}")
                .getJSONObject("data").getString("id");
        TestHost.api(token(), "POST", "comment/" + post, "{\"content\":\"Foi ótimo\"}");
        Activity profile = TestHost.launch(new Intent(app, ProfileActivity.class).putExtra("user_id", me));
        TestHost.waitFor(() -> find(profile, "Foi ótimo") != null);
        // The row count is taken before deleting so the check is relative: a list of 3 rows must
        // end with 2.
        RecyclerView list = (RecyclerView) profile.findViewById(R.id.rv_profile_list);
        int rows = list.getAdapter().getItemCount();
        // The options icon is looked up inside the comment's own row via findContainingItemView,
        // and the popup's delete item is then fired directly through the shadow's listener.
        list.findContainingItemView(find(profile, "Foi ótimo")).findViewById(R.id.c_iv_options).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_delete));
        // The tap returns before the server answers; the row goes once it has.
        assertEquals(rows, list.getAdapter().getItemCount());
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == rows - 1);
        // The server must also hold no comment on the post.
        assertEquals(0, TestHost.api(token(), "GET", "comment/" + post + "/?offset=0&limit=10", null).getJSONArray("data").length());
    }

    @Test
    public void anEditOfTheLastOfTenLovedPostsShows() throws Exception {
        // Ten posts are written and loved; once all are loaded, index 9 is the tenth and last,
        // which is the case checked.
        String me = TestHost.signUp("Ana", "ana@mail.com", "segredo");
        for (int i = 0; i < 10; i++) {
            String post = TestHost.api(token(), "POST", "post", "{\"content\":\"passeio " + i + "\",\"postType\":\"text\"}")
                    .getJSONObject("data").getString("id");
            TestHost.api(token(), "PUT", "post/" + post + "/love", null);
        }
        // The Tab extra 2 opens Ana's loved-posts list.
        ProfileInfoActivity loves = (ProfileInfoActivity) TestHost.launch(new Intent(app, ProfileInfoActivity.class)
                .putExtra("user_id", me).putExtra("Tab", 2));
        // The adapter's own list object is held, so the size wait and the edit check below both
        // read its live contents.
        List<Post> posts = ((PostAdapter) ((RecyclerView) loves.findViewById(R.id.rv_list)).getAdapter()).getListPosts();
        TestHost.waitFor(() -> posts.size() == 10);
        // onActivityResult is called directly with request code 3, the code the editor's result
        // uses, naming the tenth post's id; that post's content must change in place.
        loves.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("SUCCESS", true)
                .putExtra("postText", "editado").putExtra("postId", posts.get(9).getId()));
        assertEquals("editado", posts.get(9).getContent());
    }

    /** Edits the shown post through its menu; the editor hands back the new text under request code 3. */
    private static void editTo(Activity activity, String text) {
        // findViewById returns the first options icon in the tree, so the first shown post is the
        // one edited; the edit item is fired through the popup shadow's listener.
        activity.findViewById(R.id.iv_options).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_edit));
        // The started editor intent carries the post id, which the result repeats back. The helper
        // returns only once the new text is shown.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("SUCCESS", true)
                .putExtra("postText", text).putExtra("postId", edit.getStringExtra("postId")));
        TestHost.waitFor(() -> find(activity, text) != null);
    }

    /** What Facebook's login screen hands back: the request it was given, with the person's token. */
    private static Intent facebookResult(Intent request, String facebookToken) throws Exception {
        // The SDK's login intent carries its request as a parcelable under "request". The
        // createTokenResult factory of LoginClient.Result is looked up by the request's runtime
        // class and invoked statically, with setAccessible letting the call through whatever its
        // access.
        Parcelable loginRequest = request.getParcelableExtra("request");
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", loginRequest.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        // The token string also serves as the Facebook user id, so "fb-ana" names the server's
        // fb-ana user; only public_profile is granted.
        AccessToken token = new AccessToken(facebookToken, RuntimeEnvironment.getApplication().getString(R.string.facebook_app_id),
                facebookToken, Collections.singleton("public_profile"), null, null, null, null);
        // The result goes under the extra key from which the SDK's login fragment reads it back.
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, loginRequest, token));
    }

    private android.content.SharedPreferences prefs() {
        // The backend's private preference file, which holds the user token, user id and photo URL
        // read by these tests.
        return app.getSharedPreferences(app.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    private String token() {
        // Returns "empty" when no user token is stored.
        return prefs().getString(app.getString(R.string.backend_key_user_token), "empty");
    }

    /** The shown text view with exactly this text, or null. */
    private static View find(Activity activity, String text) {
        // Starts the search from the activity window's decor view.
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        // Depth-first in child order, returning the first match. Only shown views count, so a view
        // that is hidden or has a GONE ancestor is skipped, and the text must match exactly.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
