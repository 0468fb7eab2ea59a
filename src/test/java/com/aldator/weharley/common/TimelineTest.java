/*
 * Exercises the timeline and its post, love, comment, follow and notification flows against the
 * in-process backend. setUp registers two accounts; the app is left logged in as the second, while
 * the first acts only through TestHost.api with its token. post() and timeline() put data on the
 * server and read it back directly, without the UI. Screens are driven by laying out RecyclerViews
 * to bind rows, clicking views and picking popup-menu items, with waits for the background tasks
 * in between. returnResult hands a finished child's result to its host, and tearDown puts back the
 * static NotificationCount fields that some tests change.
 */
package com.aldator.weharley.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.aldator.weharley.R;
import com.aldator.weharley.backend.BackendServer;
import com.aldator.weharley.common.adapters.FriendAdapter;
import com.aldator.weharley.common.adapters.NotificationAdapter;
import com.aldator.weharley.common.adapters.PostAdapter;
import com.aldator.weharley.common.adapters.PostCommentAdapter;
import com.aldator.weharley.common.domain.Post;
import com.aldator.weharley.common.extras.NotificationCount;
import com.aldator.weharley.common.fragments.PostFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The timeline, posts, loves, comments and notifications, against the in-process server.
 * Ana is the user of the app; Bia acts through the server.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    Context context;
    /**
     * Ids and tokens of the two accounts; the A pair is the session the app itself runs with.
     */
    String idA, idB, tokenA, tokenB;

    @Before
    public void setUp() {
        TestHost.setUp();
        context = RuntimeEnvironment.getApplication();
        // Order matters: each token is read right after its own sign-up, before the next sign-up
        // replaces the stored session, so the app ends logged in as the A user.
        idB = TestHost.signUp("Bia", "bia@example.com", "segredo1");
        tokenB = token();
        idA = TestHost.signUp("Ana", "ana@example.com", "segredo1");
        tokenA = token();
    }

    @After
    public void tearDown() {
        // The counters are static, so values set by one test would otherwise still be there in the
        // next.
        NotificationCount.notificationCount = 1;
        NotificationCount.notificationChatCount = 1;
    }

    // Newest first, next page, pull to refresh, the periodic update, the unread badges.
    @Test
    public void timelineListsPagesRefreshesUpdatesAndShowsBadges() throws Exception {
        // One of the app user's posts and ten from the other user. The love on the app user's post
        // creates the notification that sets the badge checked below.
        String mine = post(tokenA, "primeiro", null);
        for (int i = 1; i <= 10; i++) post(tokenB, "p" + i, null);
        TestHost.api(tokenB, "PUT", "post/" + mine + "/love/", null);

        TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
        final PostAdapter adapter = adapter(timeline, 0);
        // The first page holds the ten newest posts, and the wait also requires the last of them
        // to be bound.
        TestHost.waitFor(() -> adapter.getItemCount() == 10 && adapter.getListPosts().get(9) != null);
        assertEquals("p10", adapter.getListPosts().get(0).getContent());
        // The dot on the notifications tab marks the unread love notification.
        assertEquals("Notificações ●", tab(timeline, 2));

        ((PostFragment) timeline.fragments[0]).getPosts();
        TestHost.waitFor(() -> adapter.getItemCount() == 12);
        assertEquals("primeiro", adapter.getListPosts().get(10).getContent());
        assertNull(adapter.getListPosts().get(11));

        // After the pull the new post is prepended, 12 + 1 = 13, and the app user's post moves
        // from index 10 to 11.
        post(tokenB, "novo", null);
        pull(timeline);
        // A pull to refresh waits a second before reloading, so virtual time is moved past it
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestHost.waitFor(() -> adapter.getItemCount() == 13);
        assertEquals("novo", adapter.getListPosts().get(0).getContent());

        // A minute later the loaded posts are fetched again, and the chat count shows on Groups.
        TestHost.api(tokenA, "PUT", "post/" + mine + "/", "{\"content\":\"editado\",\"isAnonymous\":false}");
        NotificationCount.notificationChatCount = 2;
        // Sixty seconds of virtual time trigger the periodic fetch of the posts already loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        TestHost.waitFor(() -> "editado".equals(adapter.getListPosts().get(11).getContent()));
        // The menu is built and prepared by hand, as the framework would, so the Groups title can
        // be read with the chat count of 2.
        Menu menu = new RoboMenu(timeline);
        timeline.onCreateOptionsMenu(menu);
        timeline.onPrepareOptionsMenu(menu);
        assertEquals("Grupos ●", menu.findItem(R.id.action_groups).getTitle().toString());
    }

    // Back pressed within the second a pull to refresh waits: the wait ends with the screen gone.
    @Test
    public void leavingRightAfterAPullToRefreshIsQuiet() throws Exception {
        post(tokenB, "p1", null);
        ActivityController<TimelineActivity> controller = Robolectric.buildActivity(TimelineActivity.class).setup();
        // Two items: the single post and the trailing null.
        TestHost.waitFor(() -> adapter(controller.get(), 0).getItemCount() == 2);
        pull(controller.get());
        // The screen is destroyed before the one-second wait ends. The test passes if the delayed
        // reload then finds the screen gone without throwing.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // Create a post with text and with a photo, edit it, delete it.
    @Test
    public void createEditAndDeleteAPost() throws Exception {
        TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
        final PostAdapter adapter = adapter(timeline, 0);
        // An empty timeline holds only the trailing null.
        TestHost.waitFor(() -> adapter.getItemCount() == 1);

        timeline.fragments[0].getView().findViewById(R.id.fab).performClick();
        // The floating button starts the create-post screen, which is launched here as the phone
        // would do.
        CreatePostActivity create = (CreatePostActivity) TestHost.next(timeline);
        ((EditText) create.findViewById(R.id.et_post)).setText("Olá #estrada");
        create.findViewById(R.id.tv_send).performClick();
        // The host gets the child's result only when returnResult passes it on; until then the
        // list is not updated.
        returnResult(timeline, create);
        TestHost.waitFor(() -> adapter.getItemCount() == 2);
        assertEquals("Olá #estrada", adapter.getListPosts().get(0).getContent());

        timeline.fragments[0].getView().findViewById(R.id.fab).performClick();
        create = (CreatePostActivity) TestHost.next(timeline);
        // The photo button starts a picker. The picker's result is faked below with the URI of a
        // temporary PNG made from the app icon.
        create.findViewById(R.id.tv_photo).performClick();
        File photo = File.createTempFile("foto", ".png");
        try (OutputStream out = new FileOutputStream(photo)) {
            out.write(icon());
        }
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        create.findViewById(R.id.tv_send).performClick();
        returnResult(timeline, create);
        TestHost.waitFor(() -> adapter.getItemCount() == 3);
        assertEquals("photo", adapter.getListPosts().get(0).getPostType());
        // The photo URL points at the local test server, which means the upload reached it.
        assertTrue(adapter.getListPosts().get(0).getUrlPhoto().startsWith("http://127.0.0.1:8089/"));

        // Edit the text post from its menu; the result reaches the list through the activity.
        menu(row(timeline, 0, 1), R.id.iv_options, R.id.action_edit);
        CreatePostActivity edit = (CreatePostActivity) TestHost.next(timeline);
        assertEquals("Olá #estrada", ((EditText) edit.findViewById(R.id.et_post)).getText().toString());
        ((EditText) edit.findViewById(R.id.et_post)).setText("Olá de novo");
        edit.findViewById(R.id.tv_send).performClick();
        returnResult(timeline, edit);
        TestHost.waitFor(() -> "Olá de novo".equals(adapter.getListPosts().get(1).getContent()));

        menu(row(timeline, 0, 1), R.id.iv_options, R.id.action_delete);
        // The row is removed from the adapter at once, 3 - 1 = 2, before the server has answered.
        assertEquals(2, adapter.getItemCount());
        // The server's copy then drops to the photo post alone.
        TestHost.waitFor(() -> timeline().length() == 1);
    }

    // A row's menu acts on where the row is now: two deletes in a row, a comment edit after a delete.
    @Test
    public void aDeleteOrAnEditAfterADeleteActsOnTheRowChosen() throws Exception {
        String postId = post(tokenB, "da Bia", null);
        post(tokenA, "um", null);
        post(tokenA, "dois", null);
        TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
        final PostAdapter adapter = adapter(timeline, 0);
        TestHost.waitFor(() -> adapter.getItemCount() == 4);
        // Two deletes at row 0, one after the other: the first removes "dois", the second "um",
        // because each acts on the row now at position 0.
        menu(row(timeline, 0, 0), R.id.iv_options, R.id.action_delete);
        menu(row(timeline, 0, 0), R.id.iv_options, R.id.action_delete);
        assertEquals("da Bia", adapter.getListPosts().get(0).getContent());
        // Only the other user's post is left on the server.
        TestHost.waitFor(() -> timeline().length() == 1);

        TestHost.api(tokenA, "POST", "comment/" + postId + "/", "{\"content\":\"c1\",\"isAnonymous\":false}");
        TestHost.api(tokenA, "POST", "comment/" + postId + "/", "{\"content\":\"c2\",\"isAnonymous\":false}");
        PostActivity postActivity = Robolectric.buildActivity(PostActivity.class,
                new Intent().putExtra("Post_ID", postId).putExtra("IsAuthor", false).putExtra("IsAnonymous", false)).setup().get();
        final RecyclerView list = (RecyclerView) postActivity.findViewById(R.id.rv_list_Post);
        final PostCommentAdapter comments = (PostCommentAdapter) list.getAdapter();
        // Header row, two comments and the trailing null make four items.
        TestHost.waitFor(() -> comments.getItemCount() == 4);
        // Deletes the first comment. c2 then moves into row 1, and the edit below has to act on
        // c2, not on the deleted one.
        menu(layout(list, 1), R.id.c_iv_options, R.id.action_delete);
        TestHost.waitFor(() -> comments.getItemCount() == 3);
        menu(layout(list, 1), R.id.c_iv_options, R.id.action_edit);
        ((EditText) postActivity.findViewById(R.id.et_comment)).setText("c2 editado");
        postActivity.findViewById(R.id.rl_send).performClick();
        TestHost.waitFor(() -> "c2 editado".equals(comments.getListPosts().get(1).getContent()));
    }

    // A post edited from its own screen shows the new text there; deleted there, the screen closes once the server has deleted it.
    @Test
    public void editAndDeleteAPostFromItsScreen() {
        String postId = post(tokenA, "antes", null);
        PostActivity postActivity = Robolectric.buildActivity(PostActivity.class,
                new Intent().putExtra("Post_ID", postId).putExtra("IsAuthor", true)).setup().get();
        final RecyclerView list = (RecyclerView) postActivity.findViewById(R.id.rv_list_Post);
        // The post row and the trailing null.
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 2);

        menu(layout(list, 0), R.id.iv_options, R.id.action_edit);
        CreatePostActivity edit = (CreatePostActivity) TestHost.next(postActivity);
        ((EditText) edit.findViewById(R.id.et_post)).setText("depois");
        edit.findViewById(R.id.tv_send).performClick();
        returnResult(postActivity, edit);
        // The screen's list shows the new text as soon as the result arrives, with no reload.
        assertEquals("depois", ((PostCommentAdapter) list.getAdapter()).getListPosts().get(0).getContent());
        assertEquals("depois", timeline().optJSONObject(0).optString("content"));

        menu(layout(list, 0), R.id.iv_options, R.id.action_delete);
        // The delete tap returns before the server answers; the screen finishes only after the
        // answer.
        assertFalse(postActivity.isFinishing());
        TestHost.waitFor(postActivity::isFinishing);
        // The finished screen returns RESULT_OK to whoever opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(postActivity).getResultCode());
        assertEquals(0, timeline().length());
    }

    // The edit result carries the incoming extras back with SUCCESS and the new text; a comment is
    // edited with the anonymity it was given.
    @Test
    public void editingACommentReturnsTheResultContract() throws Exception {
        String postId = post(tokenB, "post", null);
        String commentId = TestHost.api(tokenA, "POST", "comment/" + postId + "/", "{\"content\":\"velho\",\"isAnonymous\":false}")
                .getJSONObject("data").getString("id");

        // These extras open CreatePostActivity in comment-edit mode; tab is passed in only so that
        // it comes back in the result.
        Intent intent = new Intent().putExtra("postId", commentId).putExtra("postText", "velho")
                .putExtra("comment", true).putExtra("isAnonymous", false).putExtra("tab", 1);
        CreatePostActivity edit = Robolectric.buildActivity(CreatePostActivity.class, intent).setup().get();
        // The anonymity checkbox is hidden when editing a comment; the anonymity given in the
        // extras is sent as it is.
        assertEquals(View.GONE, edit.findViewById(R.id.cb_anonymous).getVisibility());
        ((EditText) edit.findViewById(R.id.et_post)).setText("novo");
        edit.findViewById(R.id.tv_send).performClick();
        TestHost.waitFor(edit::isFinishing);

        Intent result = shadowOf(edit).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(result.getBooleanExtra("SUCCESS", false));
        assertEquals("novo", result.getStringExtra("postText"));
        assertEquals(commentId, result.getStringExtra("postId"));
        assertEquals(1, result.getIntExtra("tab", 0));
        // The server's copy of the comment has the new text.
        assertEquals("novo", TestHost.api(tokenA, "GET", "comment/" + postId + "/?offset=0&limit=10", null)
                .getJSONArray("data").getJSONObject(0).getString("content"));
    }

    // Love and unlove on the timeline and in the photo view, and see who loved it.
    @Test
    public void loveAPostAndSeeWhoLovedIt() throws Exception {
        String postId = post(tokenB, "foto", icon());
        TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
        final PostAdapter adapter = adapter(timeline, 0);
        // The photo post and the trailing null.
        TestHost.waitFor(() -> adapter.getItemCount() == 2);

        final View card = row(timeline, 0, 0);
        card.findViewById(R.id.rl_like).performClick();
        // The count on the card follows the love on and off, and the post's isLiked field follows
        // it too.
        TestHost.waitFor(() -> text(card, R.id.tv_likeCount).equals("1"));
        assertTrue(adapter.getListPosts().get(0).getIsLiked());
        card.findViewById(R.id.rl_like).performClick();
        TestHost.waitFor(() -> text(card, R.id.tv_likeCount).equals("0"));
        // The server agrees that the unlove went through.
        assertEquals(0, timeline().getJSONObject(0).getInt("lovesCount"));

        card.findViewById(R.id.iv_photoPost).performClick();
        // Tapping the photo starts a zoomed view with its own like button and count.
        final Activity zoom = TestHost.next(timeline);
        assertEquals("0", text(zoom.getWindow().getDecorView(), R.id.tv_likeCount));
        zoom.findViewById(R.id.rl_like).performClick();
        TestHost.waitFor(() -> text(zoom.getWindow().getDecorView(), R.id.tv_likeCount).equals("1"));
        assertEquals(1, timeline().getJSONObject(0).getInt("lovesCount"));

        // Tapping the count starts the list of who loved the post, which holds only the app user.
        card.findViewById(R.id.rl_likeCount).performClick();
        Activity likes = TestHost.next(timeline);
        final FriendAdapter lovers = (FriendAdapter) ((RecyclerView) likes.findViewById(R.id.rv_friends)).getAdapter();
        TestHost.waitFor(() -> lovers.getItemCount() > 0 && lovers.getListFriends().get(0) != null);
        assertEquals("Ana", lovers.getListFriends().get(0).name);
    }

    // The follow button on a lover's row works in LikesActivity as on the other people lists.
    @Test
    public void followSomeoneFromTheLovesList() throws Exception {
        String postId = post(tokenA, "meu", null);
        TestHost.api(tokenB, "PUT", "post/" + postId + "/love/", null);
        Activity likes = Robolectric.buildActivity(LikesActivity.class, new Intent().putExtra("postId", postId)).setup().get();
        final RecyclerView list = (RecyclerView) likes.findViewById(R.id.rv_friends);
        TestHost.waitFor(() -> list.getAdapter().getItemCount() > 0 && ((FriendAdapter) list.getAdapter()).getListFriends().get(0) != null);

        final View row = layout(list, 0);
        // The follow button on the lover's row follows that user, and its label turns into the
        // unfollow text.
        row.findViewById(R.id.rlFollow).performClick();
        TestHost.waitFor(() -> text(row, R.id.tvFriendFollow).equals(context.getString(R.string.title_unfollow)));
        // The followed user gets a follow notification on the server.
        JSONArray notifications = TestHost.api(tokenB, "GET", "user/notifications/?offset=0&limit=10", null).getJSONArray("data");
        assertEquals("follow", notifications.getJSONObject(0).getString("actionType"));
    }

    // Scrolled, the row that showed one's own name gives the follow button back to the next person on it.
    @Test
    public void theFollowButtonShowsOnEveryLoverButOneself() {
        String postId = post(tokenB, "meu", null);
        // Seven extra accounts, each registered and loving the post with its own new token.
        for (int i = 0; i < 7; i++) {
            String body = "{\"name\":\"U" + i + "\",\"email\":\"u" + i + "@example.com\",\"password\":\"segredo1\",\"confirmPassword\":\"segredo1\"}";
            TestHost.api(TestHost.api(null, "POST", "account/register", body).optString("token"), "PUT", "post/" + postId + "/love/", null);
        }
        TestHost.api(tokenA, "PUT", "post/" + postId + "/love/", null);
        Activity likes = Robolectric.buildActivity(LikesActivity.class, new Intent().putExtra("postId", postId)).setup().get();
        final RecyclerView list = (RecyclerView) likes.findViewById(R.id.rv_friends);
        // Eight lovers (seven extra plus the app user) and the trailing null make nine items.
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 9);
        // A 100-pixel-tall list shows only a few rows, so scrolling 40 × 20 = 800 pixels makes the
        // list reuse rows that were bound before.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100);
        for (int i = 0; i < 40; i++) {
            list.scrollBy(0, 20);
            for (int c = 0; c < list.getChildCount(); c++) {
                View row = list.getChildAt(c);
                // Every bound row except the app user's own must show the follow button, even when
                // it reuses the row that showed that user.
                if (row.findViewById(R.id.tvFriendFollow) != null && !text(row, R.id.tvFriendName).equals("Ana")) {
                    assertEquals(View.VISIBLE, row.findViewById(R.id.tvFriendFollow).getVisibility());
                }
            }
        }
    }

    // A session the server no longer knows (401) ends the loading of the loves list.
    @Test
    public void aRefusedSessionEndsTheLoadingOfTheLovesList() throws Exception {
        String postId = post(tokenB, "meu", null);
        // Resetting the server drops every session, so the stored token now gets a 401.
        BackendServer.reset();
        Activity likes = Robolectric.buildActivity(LikesActivity.class, new Intent().putExtra("postId", postId)).setup().get();
        final RecyclerView list = (RecyclerView) likes.findViewById(R.id.rv_friends);
        // After the refusal the list holds nothing, not even the trailing null.
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 0);
    }

    // A post with its comments; comment, edit and delete a comment, love a comment.
    @Test
    public void commentEditLoveAndDeleteAComment() throws Exception {
        String postId = post(tokenB, "comentem", null);
        TestHost.api(tokenB, "POST", "comment/" + postId + "/", "{\"content\":\"da Bia\",\"isAnonymous\":false}");
        PostActivity postActivity = Robolectric.buildActivity(PostActivity.class,
                new Intent().putExtra("Post_ID", postId).putExtra("IsAuthor", false).putExtra("IsAnonymous", false)).setup().get();
        final RecyclerView list = (RecyclerView) postActivity.findViewById(R.id.rv_list_Post);
        final PostCommentAdapter adapter = (PostCommentAdapter) list.getAdapter();
        // Header row, one comment and the trailing null.
        TestHost.waitFor(() -> adapter.getItemCount() == 3);
        assertEquals("da Bia", adapter.getListPosts().get(1).getContent());

        EditText input = (EditText) postActivity.findViewById(R.id.et_comment);
        input.setText("da Ana");
        postActivity.findViewById(R.id.rl_send).performClick();
        // The new comment goes in before the trailing null, at index 2, and the header's comment
        // count goes up to 2.
        TestHost.waitFor(() -> adapter.getItemCount() == 4 && adapter.getListPosts().get(3) == null);
        assertEquals("da Ana", adapter.getListPosts().get(2).getContent());
        assertEquals(2, adapter.getListPosts().get(0).getCommentsCount());
        // The input is cleared after a send.
        assertEquals("", input.getText().toString());

        // The edit option puts the comment into the input, and the next send edits it instead of
        // adding one.
        menu(layout(list, 2), R.id.c_iv_options, R.id.action_edit);
        input.setText("da Ana, editado");
        postActivity.findViewById(R.id.rl_send).performClick();
        TestHost.waitFor(() -> "da Ana, editado".equals(adapter.getListPosts().get(2).getContent()));
        // After the edit is sent, the clear icon is hidden again.
        assertEquals(View.GONE, postActivity.findViewById(R.id.iv_clear).getVisibility());

        final View bia = layout(list, 1);
        bia.findViewById(R.id.c_rl_like).performClick();
        // Loves the other user's comment, at row 1.
        TestHost.waitFor(() -> text(bia, R.id.c_tv_likeCount).equals("1"));

        // The tap returns before the server answers; the row goes once it has.
        menu(layout(list, 2), R.id.c_iv_options, R.id.action_delete);
        // The row is still there right after the tap.
        assertEquals(4, adapter.getItemCount());
        TestHost.waitFor(() -> adapter.getItemCount() == 3);
        // On the server, one comment is left, the loved one, with its love.
        JSONArray comments = TestHost.api(tokenA, "GET", "comment/" + postId + "/?offset=0&limit=10", null).getJSONArray("data");
        assertEquals(1, comments.length());
        assertEquals(1, comments.getJSONObject(0).getInt("lovesCount"));
    }

    // The notifications list; opening one marks it read and opens its post or profile.
    @Test
    public void notificationsOpenTheirPostOrProfileAndAreMarkedRead() throws Exception {
        String postId = post(tokenA, "meu", null);
        TestHost.api(tokenB, "POST", "comment/" + postId + "/", "{\"content\":\"oi\",\"isAnonymous\":false}");
        // The comment and the follow each create a notification for the app user.
        TestHost.api(tokenB, "PUT", "user/" + idA + "/follow/", null);

        TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
        // Switches the pager to the notifications page.
        timeline.pager.setCurrentItem(2);
        // The timeline's first page, which may reload the notifications, has come.
        TestHost.waitFor(() -> adapter(timeline, 0).getItemCount() == 2);
        final NotificationAdapter adapter = (NotificationAdapter) ((RecyclerView) timeline.fragments[2].getView().findViewById(R.id.rv_notifications)).getAdapter();
        TestHost.waitFor(() -> adapter.getListNotifications().size() >= 2 && adapter.getListNotifications().get(1) != null);
        // Newest first: the follow is at index 0 and the comment at index 1.
        assertEquals("follow", adapter.getListNotifications().get(0).getActionType());
        assertEquals("comment", adapter.getListNotifications().get(1).getActionType());

        // Opening the comment notification starts the post screen for its post.
        row(timeline, 2, 1).findViewById(R.id.rlItem).performClick();
        Intent post = shadowOf(timeline).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(postId, post.getStringExtra("Post_ID"));
        // Marking it read is a separate server call, so this polls the server until that
        // notification stops being new.
        TestHost.waitFor(() -> {
            try {
                return !TestHost.api(tokenA, "GET", "user/notifications/?offset=0&limit=10", null)
                        .getJSONArray("data").getJSONObject(1).getBoolean("isNew");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // Opening the follow notification starts the profile of the user who followed.
        row(timeline, 2, 0).findViewById(R.id.rlItem).performClick();
        Intent profile = shadowOf(timeline).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(idB, profile.getStringExtra("user_id"));
    }

    // A notification made while the timeline is open shows in its list after the minute's poll.
    @Test
    public void aNotificationMadeWhileTheTimelineIsOpenShowsAfterThePoll() {
        String postId = post(tokenA, "meu", null);
        TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
        final NotificationAdapter adapter = (NotificationAdapter) ((RecyclerView) timeline.fragments[2].getView().findViewById(R.id.rv_notifications)).getAdapter();
        // Waits for the timeline's first page and for the notifications list to report it has
        // loaded to the end.
        TestHost.waitFor(() -> adapter(timeline, 0).getItemCount() == 2 && adapter.getIsLastItem());

        TestHost.api(tokenB, "PUT", "post/" + postId + "/love/", null);
        // The love is made on the server, and sixty seconds of virtual time let the notification
        // poll fetch it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        TestHost.waitFor(() -> adapter.getListNotifications().size() == 2 && adapter.getListNotifications().get(0) != null);
        assertEquals("love-post", adapter.getListNotifications().get(0).getActionType());
        // The notifications tab shows the dot for the new notification.
        assertEquals("Notificações ●", tab(timeline, 2));

        // Back pressed while the poll that a resume starts is answering: the answer finds the screen gone.
        ActivityController<TimelineActivity> left = Robolectric.buildActivity(TimelineActivity.class).setup();
        TestHost.waitFor(() -> adapter(left.get(), 0).getItemCount() == 2);
        // Resuming again starts the poll, which is still running when the screen is closed.
        left.pause().resume();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        // Tasks run one after another, so this one ends after the poll's answer is posted.
        AtomicBoolean answered = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> answered.set(true));
        TestHost.waitFor(answered::get);
        // Runs the posted answer against the destroyed screen; the test passes if nothing throws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A push opens the timeline with extras naming the screen to show; a tapped push starts its count again.
    @Test
    public void pushesOpenWhatTheirExtrasName() {
        // The count is set above 1 first, so its reset is visible.
        NotificationCount.notificationCount = 4;
        TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class,
                new Intent().putExtra("Push", "post").putExtra("Post_ID", "7").putExtra("IsAuthor", true)).setup().get();
        // A "post" push makes the timeline start the post screen while it is being created,
        // passing on Post_ID and IsAuthor.
        Intent post = shadowOf(timeline).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("7", post.getStringExtra("Post_ID"));
        assertTrue(post.getBooleanExtra("IsAuthor", false));
        assertEquals(1, NotificationCount.notificationCount);

        // A "notification" push only switches to the notifications page and starts nothing.
        timeline.onNewIntent(new Intent().putExtra("Push", "notification"));
        assertEquals(2, timeline.pager.getCurrentItem());
        assertNull(shadowOf(timeline).getNextStartedActivity());

        NotificationCount.notificationChatCount = 4;
        // A message push starts the chat for its group and resets the chat count; the started
        // intent carries no Push extra.
        timeline.onNewIntent(new Intent().putExtra("message", true).putExtra("groupId", "3"));
        assertEquals(1, NotificationCount.notificationChatCount);
        Intent chat = shadowOf(timeline).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("3", chat.getStringExtra("groupId"));
        assertFalse(chat.hasExtra("Push"));
    }

    // ---- helpers ----

    private String token() {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
        // Returns "empty" if no session is stored.
        return prefs.getString(context.getString(R.string.backend_key_user_token), "empty");
    }

    /** Creates a post through the server as the token's owner; returns its id. */
    private String post(String token, String content, byte[] photo) {
        // A text post is sent with an empty byte array instead of a photo, and its type follows
        // from whether a photo was given.
        Post post = new Post().setContent(content).setPostType(photo != null ? "photo" : "text").setFile(photo != null ? photo : new byte[0]);
        // optString gives an empty string if the answer has no id.
        return TestHost.api(token, "POST", "post/", post.toJson().toString()).optJSONObject("data").optString("id");
    }

    /** The posts of Ana's timeline, as the server holds them. */
    private JSONArray timeline() {
        // The request has no paging parameters, so it returns whatever the server gives by
        // default.
        return TestHost.api(tokenA, "GET", "post/timeline/paginationById", null).optJSONArray("data");
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies the stream in 4 KB chunks until read returns no more bytes, then closes it.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private byte[] icon() throws Exception {
        // The app's icon resource serves as the image for photo posts.
        return read(context.getResources().openRawResource(R.drawable.icon));
    }

    /** Pulls the timeline's first page to refresh. */
    private static void pull(TimelineActivity timeline) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) timeline.fragments[0].getView().findViewById(R.id.swipeRefreshLayout);
        // The refresh listener is a private field of SwipeRefreshLayout. It is read by reflection
        // so a refresh fires as a swipe would, without a touch gesture; a rename of that field
        // breaks this helper.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static PostAdapter adapter(TimelineActivity timeline, int page) {
        // fragments holds one fragment per timeline page, and the first two pages show posts in
        // rv_list.
        return (PostAdapter) ((RecyclerView) timeline.fragments[page].getView().findViewById(R.id.rv_list)).getAdapter();
    }

    /** The bound row at the position of the list on the given page of the timeline. */
    private static View row(TimelineActivity timeline, int page, int position) {
        View root = timeline.fragments[page].getView();
        // The notifications page uses a different list id from the post pages.
        return layout((RecyclerView) root.findViewById(page == 2 ? R.id.rv_notifications : R.id.rv_list), position);
    }

    private static View layout(RecyclerView list, int position) {
        // A tall list of fixed size lays out many rows at once, so
        // findViewHolderForAdapterPosition finds the row. If the position is not bound, the line
        // below throws a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the options popup of a row and picks the item. */
    private static void menu(View row, int optionsId, int itemId) {
        row.findViewById(optionsId).performClick();
        // The popup is never shown, so its click listener is called directly with the chosen menu
        // item.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String tab(TimelineActivity timeline, int index) {
        return ((TabLayout) timeline.findViewById(R.id.tabs)).getTabAt(index).getText().toString();
    }

    /** Lets the started activity finish and hands its result to the host, as the phone would. */
    private static void returnResult(Activity host, final Activity child) {
        // The child must have set its result before it is read.
        TestHost.waitFor(child::isFinishing);
        // The child's own starting intent goes back with the result, as receiveResult needs it to
        // match the request.
        shadowOf(host).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }
}
