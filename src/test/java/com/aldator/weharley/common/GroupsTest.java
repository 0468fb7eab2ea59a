/*
 * Drives the group and chat screens under Robolectric against the replacement server, which
 * TestHost.setUp prepares before each test. Each test first builds server state with the helpers.
 * user signs someone up and makes that person the app's session, so the last user created is the
 * one the screens act as. group and TestHost.api create or change rooms with a chosen token. The
 * tests then open screens, find rows with list and row, and click them. TestHost.waitFor polls
 * until the asynchronous results arrive, and only then do the tests assert on the views or on
 * fresh reads from the server.
 */
package com.aldator.weharley.common;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldator.weharley.R;
import com.aldator.weharley.backend.BackendServer;
import com.aldator.weharley.common.adapters.ChatMessageAdapter;
import com.aldator.weharley.common.adapters.MyGroupsAdapter;
import com.aldator.weharley.common.adapters.PendingUsersAdapter;
import com.aldator.weharley.common.domain.Group;
import com.aldator.weharley.common.domain.Message;
import com.aldator.weharley.common.fragments.ChatFragment;
import com.aldator.weharley.common.fragments.EveryGroupFragment;
import com.aldator.weharley.common.fragments.InvitedUsersFragment;
import com.aldator.weharley.common.fragments.ListGroupUsersFragment;
import com.aldator.weharley.common.fragments.MyGroupsFragment;
import com.aldator.weharley.common.fragments.PendingUsersFragment;
import com.aldator.weharley.common.services.MyGcmListenerService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Groups and chat, through the app's screens against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    @Before
    public void setUp() {
        TestHost.setUp();
    }

    @Test
    public void seeMyAndEveryGroupJoinAnOpenOneAndAskToJoinAClosedOne() throws Exception {
        String bob = user("Bob");
        group(bob, "Estrada", false);
        group(bob, "Clube", true);
        // Ana signs up last, so the screens act as Ana, who belongs to neither of Bob's groups.
        user("Ana");
        ActivityController<GroupsActivity> controller = Robolectric.buildActivity(GroupsActivity.class).setup();
        GroupsActivity activity = controller.get();
        RecyclerView every = list(activity, EveryGroupFragment.class, R.id.rv_list);
        // The two groups give a count of 3 because these lists end with one null row after their
        // items.
        TestHost.waitFor(() -> every.getAdapter().getItemCount() == 3);

        // Row 1 is the closed Clube. Tapping a closed group only sends a join request, and its
        // action text changes to Aguardando.
        View closed = row(every, 1);
        closed.findViewById(R.id.rl_group).performClick();
        TestHost.waitFor(() -> text(closed, R.id.tvAction).equals("Aguardando"));

        // Row 0 is the open Estrada. Tapping it joins directly and starts ChatActivity, whose
        // groupId is checked below.
        row(every, 0).findViewById(R.id.rl_group).performClick();
        TestHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());

        // Pausing and resuming the screen starts the reload that the next broadcast races against.
        controller.pause().resume();
        // An unread count that arrives while the list reloads finds no row to move.
        activity.sendBroadcast(new Intent(MyGcmListenerService.SEND_NEW_MESSAGE_NUMBER).putExtra("groupId", chat.getStringExtra("groupId")));
        RecyclerView mine = list(activity, MyGroupsFragment.class, R.id.rv_list);
        List<Group> groups = ((MyGroupsAdapter) mine.getAdapter()).getListGroups();
        // Two entries: Estrada, now joined, followed by the trailing null row. Clube is still only
        // requested, so it is not listed.
        TestHost.waitFor(() -> groups.size() == 2 && groups.get(0) != null);
        assertEquals("Estrada", groups.get(0).getName());
        assertEquals(chat.getStringExtra("groupId"), groups.get(0).getId());
        // An unread count for a group arrives while the list ends with its null row.
        activity.sendBroadcast(new Intent(MyGcmListenerService.SEND_NEW_MESSAGE_NUMBER).putExtra("groupId", groups.get(0).getId()));
        // After the broadcast, the first entry must still be the group and must not have been
        // replaced by null.
        TestHost.waitFor(() -> groups.get(0) != null);
    }

    @Test
    public void anInvitationIsDeclinedOrAcceptedIntoTheChat() throws Exception {
        String bob = user("Bob");
        String ana = user("Ana");
        // myId is read right after Ana signs up, so both of Bob's groups invite Ana.
        String road = group(bob, "Estrada", false, myId());
        group(bob, "Clube", true, myId());
        GroupsActivity activity = Robolectric.setupActivity(GroupsActivity.class);
        RecyclerView mine = list(activity, MyGroupsFragment.class, R.id.rv_list);
        List<Group> groups = ((MyGroupsAdapter) mine.getAdapter()).getListGroups();
        // The two invitations plus the null row.
        TestHost.waitFor(() -> groups.size() == 3);
        assertEquals("Bob convidou você para o grupo.", text(row(mine, 0), R.id.tvContentName));

        // Clube, the invitation created later, comes first. Declining it leaves Estrada at row 0,
        // and accepting Estrada must open its chat.
        row(mine, 0).findViewById(R.id.iv_cancel_invite).performClick();
        TestHost.waitFor(() -> groups.size() == 2);
        row(mine, 0).findViewById(R.id.tvGroupInvite).performClick();
        TestHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(road, shadowOf(activity).getNextStartedActivity().getStringExtra("groupId"));
        // Read from the server as Ana: only the accepted room is left, and her status in it is
        // participant.
        JSONArray now = TestHost.api(ana, "GET", "chatroom?all=false", null).getJSONArray("data");
        assertEquals(1, now.length());
        assertEquals("participant", now.getJSONObject(0).getString("status"));
    }

    @Test
    public void aJoinRequestToMyGroupIsAcceptedOrRefused() throws Exception {
        String bob = user("Bob");
        // Each id has to be read while that user's session is current, because the next user call
        // replaces the session.
        String bobId = myId();
        String carla = user("Carla");
        String carlaId = myId();
        String ana = user("Ana");
        String club = group(ana, "Clube", true);
        // Bob and Carla ask to join Ana's closed club directly on the server, before Ana's screen
        // opens.
        TestHost.api(bob, "PUT", "chatroom/" + club + "/participant/" + bobId, null);
        TestHost.api(carla, "PUT", "chatroom/" + club + "/participant/" + carlaId, null);
        GroupsActivity activity = Robolectric.setupActivity(GroupsActivity.class);
        RecyclerView pending = list(activity, MyGroupsFragment.class, R.id.rv_pending);
        // The two requests plus the null row.
        TestHost.waitFor(() -> pending.getAdapter().getItemCount() == 3);
        assertEquals("Bob", text(row(pending, 0), R.id.tvUserName));
        assertEquals("quer entrar no grupo Clube", text(row(pending, 0), R.id.tv_content));

        // Accepting Bob removes his row. Carla then moves up to row 0 and is refused.
        row(pending, 0).findViewById(R.id.tvUserInvited).performClick();
        TestHost.waitFor(() -> pending.getAdapter().getItemCount() == 2);
        assertEquals("Pedido aceito.", ShadowToast.getTextOfLatestToast());
        row(pending, 0).findViewById(R.id.iv_cancel_invite).performClick();
        TestHost.waitFor(() -> pending.getAdapter().getItemCount() == 1);
        assertEquals("Pedido recusado.", ShadowToast.getTextOfLatestToast());
        // Ana and Bob remain as participants, with Bob listed second.
        JSONArray members = TestHost.api(ana, "GET", "chatroom/" + club, null).getJSONObject("data").getJSONArray("participants");
        assertEquals(2, members.length());
        assertEquals("Bob", members.getJSONObject(1).getString("name"));
    }

    @Test
    public void createAGroupWithChosenMembersOnceItsNameIsFree() throws Exception {
        String bob = user("Bob");
        group(bob, "Estrada", false);
        user("Ana");
        CreateGroupActivity create = Robolectric.setupActivity(CreateGroupActivity.class);
        EditText name = (EditText) create.findViewById(R.id.et_group_name);
        name.setText("Estrada");
        // Bob already owns a group named Estrada, so create marks the name field with an error and
        // does not create anything.
        create.findViewById(R.id.tv_create).performClick();
        TestHost.waitFor(() -> name.getError() != null);
        assertEquals("Este nome de grupo já existe.", name.getError().toString());

        create.findViewById(R.id.tv_add_members).performClick();
        // TestHost.next gives back the activity that the create screen started, which here is the
        // user picker.
        ListGroupUsersActivity picker = (ListGroupUsersActivity) TestHost.next(create);
        RecyclerView users = list(picker, ListGroupUsersFragment.class, R.id.rv_users);
        TestHost.waitFor(() -> users.getAdapter().getItemCount() == 2);
        // Choosing Bob shows Aguardando immediately, with no wait, so this selection is made
        // locally and not on the server.
        row(users, 0).findViewById(R.id.rlStatus).performClick();
        assertEquals("Aguardando", text(row(users, 0), R.id.tvStatus));
        picker.findViewById(R.id.tv_done).performClick();
        // Robolectric does not return a finished activity's result by itself, so the picker's code
        // and intent are delivered to the create screen by hand.
        shadowOf(create).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        RecyclerView members = list(create, InvitedUsersFragment.class, R.id.rv_users);
        assertEquals("Bob", text(row(members, 0), R.id.tvUserName));
        // Once a member is chosen, the members heading becomes visible.
        assertEquals(View.VISIBLE, create.findViewById(R.id.tv_members).getVisibility());

        name.setText("Garagem");
        // Garagem is a free name, so create succeeds and the screen finishes.
        create.findViewById(R.id.tv_create).performClick();
        TestHost.waitFor(create::isFinishing);
        GroupsActivity activity = Robolectric.setupActivity(GroupsActivity.class);
        List<Group> groups = ((MyGroupsAdapter) list(activity, MyGroupsFragment.class, R.id.rv_list).getAdapter()).getListGroups();
        // Ana's only group, Garagem, plus the null row.
        TestHost.waitFor(() -> groups.size() == 2);
        assertEquals("Garagem", groups.get(0).getName());
        // Bob was chosen in the picker, so the server lists him as invited to Garagem.
        assertEquals("invited", TestHost.api(bob, "GET", "chatroom?all=false", null).getJSONArray("data").getJSONObject(0).getString("status"));
    }

    @Test
    public void theAdminInvitesRemovesAMemberRenamesAndDeletesTheGroup() throws Exception {
        // Carla exists only so she can be invited later in this test.
        user("Carla");
        String bob = user("Bob");
        String bobId = myId();
        String ana = user("Ana");
        String road = group(ana, "Estrada", false, bobId);
        // Bob accepts on the server, so he is already a member when Ana, the admin, opens the
        // chat.
        TestHost.api(bob, "PUT", "chatroom/" + road + "/userReply/" + bobId + "?accepted=true", null);
        ChatActivity chat = chat(road);
        shadowOf(chat).clickMenuItem(R.id.action_group_details);
        // The edit screen is built from the intent that the chat's details menu started, which
        // keeps its extras.
        ActivityController<EditGroupActivity> controller = Robolectric.buildActivity(EditGroupActivity.class, shadowOf(chat).getNextStartedActivity()).setup();
        EditGroupActivity edit = controller.get();
        RecyclerView members = list(edit, InvitedUsersFragment.class, R.id.rv_users);
        TestHost.waitFor(() -> members.getAdapter().getItemCount() == 2);
        // Delete is shown because Ana is the group's admin.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.tv_delete).getVisibility());

        edit.findViewById(R.id.tv_invite).performClick();
        ListGroupUsersActivity picker = (ListGroupUsersActivity) TestHost.next(edit);
        RecyclerView users = list(picker, ListGroupUsersFragment.class, R.id.rv_users);
        TestHost.waitFor(() -> users.getAdapter().getItemCount() == 3);
        // Row 1 is Bob, already a member, and row 0 is Carla, who can be invited.
        assertEquals("Membro", text(row(users, 1), R.id.tvStatus));
        row(users, 0).findViewById(R.id.rlStatus).performClick();
        // Inviting Carla goes through the server, so the status change has to be awaited here,
        // unlike the local choice made in the create screen.
        TestHost.waitFor(() -> text(row(users, 0), R.id.tvStatus).equals("Aguardando"));
        // Pausing and resuming makes the edit screen reload, so Carla appears among the pending
        // invitations.
        controller.pause().resume();
        RecyclerView invited = list(edit, PendingUsersFragment.class, R.id.rv_users);
        // The second condition waits until the row is bound and not merely counted.
        TestHost.waitFor(() -> invited.getAdapter().getItemCount() == 1 && row(invited, 0).findViewById(R.id.tvUserName) != null);
        assertEquals("Carla", text(row(invited, 0), R.id.tvUserName));

        // Tapping Bob's card opens a popup menu, and item 1 of its list removes him from the
        // group.
        row(members, 1).findViewById(R.id.rl_card).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 1, 1);
        TestHost.waitFor(() -> members.getAdapter().getItemCount() == 1);

        ((EditText) edit.findViewById(R.id.et_group_name)).setText("Estrada Real");
        edit.findViewById(R.id.tv_save).performClick();
        TestHost.waitFor(edit::isFinishing);
        JSONObject details = TestHost.api(ana, "GET", "chatroom/" + road, null).getJSONObject("data");
        assertEquals("Estrada Real", details.getString("name"));
        // The rename was saved and only Ana is left as a participant.
        assertEquals(1, details.getJSONArray("participants").length());

        // The first edit screen has finished, so a new one is built from the same intent to reach
        // delete.
        edit = Robolectric.buildActivity(EditGroupActivity.class, edit.getIntent()).setup().get();
        edit.findViewById(R.id.tv_delete).performClick();
        TestHost.waitFor(edit::isFinishing);
        assertEquals(0, TestHost.api(ana, "GET", "chatroom?all=false", null).getJSONArray("data").length());
    }

    @Test
    public void theAdminCannotLeaveAMemberLeavesAndTheChatCloses() throws Exception {
        // Ana creates the group and stays signed in, which makes her its admin.
        String road = group(user("Ana"), "Estrada", false);
        Intent details = new Intent(RuntimeEnvironment.getApplication(), EditGroupActivity.class).putExtra("groupId", road);
        EditGroupActivity edit = Robolectric.buildActivity(EditGroupActivity.class, details).setup().get();
        // Once delete is visible, the group details have loaded and the admin checks apply.
        TestHost.waitFor(() -> edit.findViewById(R.id.tv_delete).getVisibility() == View.VISIBLE);
        edit.findViewById(R.id.tv_leave).performClick();
        TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("O admin não pode sair do grupo.", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // A rename after the refused leave keeps the chat open.
        ((EditText) edit.findViewById(R.id.et_group_name)).setText("Estrada Real");
        edit.findViewById(R.id.tv_save).performClick();
        TestHost.waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());

        String bob = user("Bob");
        // Bob joins the open group on the server and stays signed in for the rest of the test.
        TestHost.api(bob, "PUT", "chatroom/" + road + "/participant/" + myId(), null);
        ChatActivity chat = chat(road);
        shadowOf(chat).clickMenuItem(R.id.action_group_details);
        details = shadowOf(chat).getNextStartedActivity();
        EditGroupActivity member = Robolectric.buildActivity(EditGroupActivity.class, details).setup().get();
        member.findViewById(R.id.tv_leave).performClick();
        TestHost.waitFor(member::isFinishing);
        // The member screen's result code is delivered to the chat by hand, and the chat finishes
        // on it.
        shadowOf(chat).receiveResult(details, shadowOf(member).getResultCode(), null);
        assertTrue(chat.isFinishing());
        assertEquals(0, TestHost.api(bob, "GET", "chatroom?all=false", null).getJSONArray("data").length());
    }

    @Test
    public void chatReadSendATextAndAPhotoOpenThePhotoAndReceiveAMessage() throws Exception {
        String bob = user("Bob");
        String bobId = myId();
        String ana = user("Ana");
        String road = group(ana, "Estrada", false, bobId);
        TestHost.api(bob, "PUT", "chatroom/" + road + "/userReply/" + bobId + "?accepted=true", null);
        // Bob posts the first message, with an empty file string.
        TestHost.api(bob, "POST", "chatroom/" + road + "/message", "{\"content\":\"Oi, Ana\",\"messageType\":\"text\",\"file\":\"\"}");
        ChatActivity chat = chat(road);
        RecyclerView messages = list(chat, ChatFragment.class, R.id.rv_list);
        List<Message> shown = ((ChatMessageAdapter) messages.getAdapter()).getList();
        // Index 0 holds the newest message.
        assertEquals("Oi, Ana", shown.get(0).getContent());

        ((EditText) chat.findViewById(R.id.et_comment)).setText("Olá, Bob");
        chat.findViewById(R.id.rl_send).performClick();
        TestHost.waitFor(() -> "Olá, Bob".equals(shown.get(0).getContent()));

        File jpeg = new File(chat.getCacheDir(), "moto.jpg");
        // A 1280 by 960 JPEG is written to the cache directory, to be returned as the picked
        // photo.
        ImageIO.write(new BufferedImage(1280, 960, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // Read access to storage is granted in advance so the chat can open the picked file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The text box is empty after the earlier send, and the button then opens a dialog whose
        // first item starts a gallery pick.
        chat.findViewById(R.id.rl_send).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick result, carrying the file's URI, is delivered by hand.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        TestHost.waitFor(() -> "photo".equals(shown.get(0).getMessageType()));
        // A photo larger than the chat's size is scaled down before it is sent.
        assertTrue(shown.get(0).getBitmap().getWidth() < 1280);
        JSONObject sent = TestHost.api(bob, "GET", "chatroom/" + road + "/message", null).getJSONObject("data").getJSONArray("messages").getJSONObject(0);
        // The server stores the upload and answers with a URL under its files path.
        assertTrue(sent.getString("photo").startsWith("http://127.0.0.1:8089/files/"));

        // Tapping the photo opens PhotoZoomChatActivity, whose first content child must be an
        // ImageView with a drawable set.
        row(messages, 0).findViewById(R.id.message_photo).performClick();
        Activity zoom = TestHost.next(chat);
        assertTrue(zoom instanceof PhotoZoomChatActivity);
        assertTrue(((ImageView) ((ViewGroup) zoom.findViewById(android.R.id.content)).getChildAt(0)).getDrawable() != null);

        Context app = RuntimeEnvironment.getApplication();
        // The push listener is given general notifications enabled and ChatActivity on top of the
        // task list, so an incoming message can reach the open chat.
        app.getSharedPreferences(app.getString(R.string.backend_prefs), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.preferences_push_notification_general), "enabled").commit();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, ChatActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        Bundle push = new Bundle();
        push.putString("title", "Estrada");
        push.putString("message", "Bob: Chegando!");
        // additionalData is a JSON string, and its Photo field is the text null.
        push.putString("additionalData", new JSONObject().put("Type", "message").put("Id", road).put("ChatRoomId", road)
                .put("ChatRoomName", "Estrada").put("UserId", bobId).put("UserName", "Bob").put("Content", "Chegando!")
                .put("MessageType", "text").put("Photo", "null").toString());
        Robolectric.setupService(MyGcmListenerService.class).onMessageReceived("gcm", push);
        // The pushed text must become the newest message in the open chat.
        TestHost.waitFor(() -> "Chegando!".equals(shown.get(0).getContent()));
    }

    @Test
    public void aRefusedSessionLeavesTheGroupListsIdleAndRefreshable() {
        user("Ana");
        // The server forgot the session: every list answers 401.
        BackendServer.reset();
        GroupsActivity activity = Robolectric.setupActivity(GroupsActivity.class);
        // Both group lists must end empty, with pull-to-refresh enabled and not spinning.
        for (Class<? extends Fragment> type : Arrays.asList(MyGroupsFragment.class, EveryGroupFragment.class)) {
            RecyclerView groups = list(activity, type, R.id.rv_list);
            View parent = groups;
            while (!(parent instanceof SwipeRefreshLayout)) parent = (View) parent.getParent();
            SwipeRefreshLayout swipe = (SwipeRefreshLayout) parent;
            TestHost.waitFor(() -> groups.getAdapter().getItemCount() == 0 && swipe.isEnabled() && !swipe.isRefreshing());
        }
        RecyclerView pending = list(activity, MyGroupsFragment.class, R.id.rv_pending);
        // The pending list must also end with no rows.
        TestHost.waitFor(() -> pending.getAdapter().getItemCount() == 0);
    }

    @Test
    public void tenJoinRequestsAreAllOfThePendingList() throws Exception {
        String[][] riders = new String[10][];
        // Each rider's token and id are read right after that rider signs up.
        for (int i = 0; i < 10; i++) riders[i] = new String[]{user("Piloto" + i), myId()};
        // Ana signs up last, so she owns the club and is the user of the screens.
        String club = group(user("Ana"), "Clube", true);
        for (String[] rider : riders) TestHost.api(rider[0], "PUT", "chatroom/" + club + "/participant/" + rider[1], null);
        GroupsActivity activity = Robolectric.setupActivity(GroupsActivity.class);
        List<?> pending = ((PendingUsersAdapter) list(activity, MyGroupsFragment.class, R.id.rv_pending).getAdapter()).getListUsers();
        TestHost.waitFor(() -> pending.size() >= 10 && pending.get(0) != null);
        // All ten requests are listed, with the null row after them, which makes 11 entries.
        assertEquals(11, pending.size());
        assertEquals(null, pending.get(10));
    }

    @Test
    public void theChatOfADeletedGroupStoresNoGroup() throws Exception {
        String ana = user("Ana");
        String club = group(ana, "Clube", false);
        // The room is deleted before its chat is opened.
        TestHost.api(ana, "DELETE", "chatroom/" + club, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("groupId", club);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        ChatMessageAdapter messages = (ChatMessageAdapter) list(chat, ChatFragment.class, R.id.rv_list).getAdapter();
        // Waits until loading ends: either no messages or the last item has been reached.
        TestHost.waitFor(() -> messages.getItemCount() == 0 || messages.getIsLastItem());
        assertEquals(0, messages.getItemCount());
        Context app = RuntimeEnvironment.getApplication();
        // Opening the deleted room must not store any preference under a null key.
        assertFalse(app.getSharedPreferences(app.getString(R.string.backend_prefs), Context.MODE_PRIVATE).getAll().containsKey(null));
    }

    @Test
    public void withoutTheServerAChatKeepsTheTypedTextAndOpensEmpty() throws Exception {
        ChatActivity chat = chat(group(user("Ana"), "Estrada", false));
        EditText box = (EditText) chat.findViewById(R.id.et_comment);
        box.setText("Olá");
        // With the server stopped, the send fails with the no-connection toast.
        BackendServer.stop();
        chat.findViewById(R.id.rl_send).performClick();
        View sending = chat.findViewById(R.id.pb_send);
        // The send's progress indicator going to GONE marks the attempt as finished.
        TestHost.waitFor(() -> sending.getVisibility() == View.GONE);
        assertEquals("Olá", box.getText().toString());
        assertEquals("Sem conexão. Verifique sua internet.", ShadowToast.getTextOfLatestToast());

        // A new chat screen on the same intent, still with no server, opens with no messages.
        ActivityController<ChatActivity> again = Robolectric.buildActivity(ChatActivity.class, chat.getIntent()).setup();
        RecyclerView messages = list(again.get(), ChatFragment.class, R.id.rv_list);
        TestHost.waitFor(() -> messages.getAdapter().getItemCount() == 0);

        // Left while a send runs, the chat gives the box back with its text.
        EditText left = (EditText) again.get().findViewById(R.id.et_comment);
        left.setText("Oi");
        again.get().findViewById(R.id.rl_send).performClick();
        // The pause arrives while the send is still running.
        again.pause();
        // A non-null key listener means the box can be edited again.
        TestHost.waitFor(() -> left.getKeyListener() != null);
        assertEquals("Oi", left.getText().toString());
        assertEquals(View.GONE, again.get().findViewById(R.id.pb_send).getVisibility());
    }

    // ---- helpers ----

    /** Signs a user up; the app's session is now theirs. Returns their token. */
    static String user(String name) {
        // Every user gets the same password and an email made from the lower-cased name, so names
        // must differ within a test.
        TestHost.signUp(name, name.toLowerCase() + "@example.com", "segredo1");
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE)
                .getString(context.getString(R.string.backend_key_user_token), null);
    }

    /**
     * Returns the id of whoever signed up last, so it must be called before the next user signs
     * up.
     */
    static String myId() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE)
                .getString(context.getString(R.string.backend_key_user_id), null);
    }

    /**
     * Given members are sent as participants and become invitations; with none, the array is
     * empty. Returns the new room's id, read from data.
     */
    static String group(String token, String name, boolean closed, String... members) throws Exception {
        JSONObject body = new JSONObject().put("name", name).put("isClosed", closed).put("participants", new JSONArray(Arrays.asList(members)));
        return TestHost.api(token, "POST", "chatroom", body.toString()).getJSONObject("data").getString("id");
    }

    /** Opens a group's chat and waits for its messages. */
    static ChatActivity chat(String groupId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("groupId", groupId);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // Waits for the title to load. This works only for groups whose name starts with Estrada,
        // which every caller passes.
        TestHost.waitFor(() -> chat.getTitle().toString().startsWith("Estrada"));
        return chat;
    }

    static RecyclerView list(FragmentActivity activity, Class<? extends Fragment> type, int id) {
        // The first fragment of the given type wins, and its view must already exist.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment)) return (RecyclerView) fragment.getView().findViewById(id);
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** Lays the list out as the screen would and returns the row at that position. */
    static View row(RecyclerView list, int position) {
        // Without a measure and layout pass the RecyclerView binds no rows and
        // findViewHolderForAdapterPosition returns null. A 1080 by 4000 pixel area leaves room for
        // the rows these tests ask for.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        // The view with that id must be a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
