/*
 * Robolectric tests for the push-notification settings, device registration, handling of incoming
 * pushes and the idle-day reminder. setUp signs up Ana, resets the static NotificationCount
 * counters and marks general pushes as enabled in the backend preferences. The push helpers fake
 * the foreground task and hand a data bundle to a freshly created MyGcmListenerService. opens()
 * then reads the intent behind the notification posted under a given id: 0 for most kinds, 2 for
 * chat kinds and 1 for the reminder.
 */
package com.aldator.weharley.common;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.SwitchPreference;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;

import com.aldator.weharley.R;
import com.aldator.weharley.common.domain.Message;
import com.aldator.weharley.common.extras.NotificationCount;
import com.aldator.weharley.common.fragments.PushNotificationSettingsFragment;
import com.aldator.weharley.common.services.CheckRecentRun;
import com.aldator.weharley.common.services.MyGcmListenerService;
import com.google.android.gms.iid.InstanceID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The push settings, device registration, pushes and the reminder. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Application app;
    private SharedPreferences prefs;
    private NotificationManager notifications;
    private String me;

    @Before
    public void setUp() {
        TestHost.setUp();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The counters are static and outlive a test, so each test starts them at 1. From there
        // the next push is shown on its own, and a second one is summed up as "2 new
        // notifications".
        NotificationCount.notificationCount = 1;
        NotificationCount.notificationChatCount = 1;
        me = TestHost.signUp("Ana", "ana@example.com", "segredo1");
        // What the login tasks write on every log-in.
        prefs.edit().putString(key(R.string.preferences_push_notification_general), "enabled").commit();
    }

    private String key(int id) {
        return app.getString(id);
    }

    /** The push host hands a message to the app's listener, with the given activity in front. */
    private void push(String type, String id, String message, String top, JSONObject data) throws Exception {
        // The ActivityManager shadow reports one task with the given activity on top, which
        // decides whether a chat counts as open.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, top);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        Bundle bundle = new Bundle();
        bundle.putString("title", "Bia");
        bundle.putString("message", message);
        // Type and Id are put into the caller's own JSON object. A null type removes the Type key,
        // as org.json's put does with null values.
        bundle.putString("additionalData", data.put("Type", type).put("Id", id).toString());
        // A fresh service is created for each push and given the bundle as coming from the sender
        // "server".
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("server", bundle);
    }

    private void push(String type, String id, String message) throws Exception {
        push(type, id, message, TimelineActivity.class.getName(), new JSONObject());
    }

    private Intent opens(int notificationId) {
        Notification notification = shadowOf(notifications).getNotification(notificationId);
        // Null when no notification has that id; otherwise the intent saved in its content
        // PendingIntent.
        return notification == null ? null : shadowOf(notification.contentIntent).getSavedIntent();
    }

    private SettingsActivity openSettings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private PushNotificationSettingsFragment pushFragment(SettingsActivity activity) {
        // The push settings are a platform preference fragment, found in its container by id.
        return (PushNotificationSettingsFragment) activity.getFragmentManager().findFragmentById(R.id.push_settings_container);
    }

    @Test
    public void pushSwitchesAreShownKeptAndHonoured() throws Exception {
        SettingsActivity activity = openSettings();
        SwitchCompat general = (SwitchCompat) activity.findViewById(R.id.sw_push_general);
        SwitchPreference lovePost = (SwitchPreference) pushFragment(activity).findPreference("push_settings_love_post");
        // Defaults: general on, and love-post both on and enabled.
        assertTrue(general.isChecked() && lovePost.isChecked() && lovePost.isEnabled());

        // The user turns love-post pushes off on the screen.
        ListView list = (ListView) pushFragment(activity).getView().findViewById(android.R.id.list);
        // Item 1 of the preference list is the love-post switch. Clicking it turns the saved flag
        // off, and a freshly opened settings screen shows it off.
        list.performItemClick(null, 1, 0);
        assertFalse(prefs.getBoolean(key(R.string.preferences_push_notification_love_post), true));
        lovePost = (SwitchPreference) pushFragment(openSettings()).findPreference("push_settings_love_post");
        assertFalse(lovePost.isChecked());
        // With love-post off, a love push posts nothing at id 0, while a follow push still does.
        push("love-post", "7", "Bia amou seu post");
        assertNull(opens(0));
        push("follow", me, "Bia seguiu você");
        assertNotNull(opens(0));
        notifications.cancelAll();

        // The general switch turns every kind off, and on again.
        general.setChecked(false);
        // The general switch is saved as the string "disabled" and leaves the follow switch
        // unchecked and disabled, so the new-post push is dropped.
        assertEquals("disabled", prefs.getString(key(R.string.preferences_push_notification_general), null));
        SwitchPreference follow = (SwitchPreference) pushFragment(activity).findPreference("push_settings_follow");
        assertFalse(follow.isChecked() || follow.isEnabled());
        push("new-post", "8", "Novo post");
        assertNull(opens(0));
        // A fresh screen shows the kept state. Turning general back on sets the love-post flag to
        // true again even though it was turned off earlier, so the love push shows once more.
        activity = openSettings();
        assertFalse(((SwitchCompat) activity.findViewById(R.id.sw_push_general)).isChecked());
        assertFalse(pushFragment(activity).findPreference("push_settings_follow").isEnabled());
        ((SwitchCompat) activity.findViewById(R.id.sw_push_general)).setChecked(true);
        assertTrue(prefs.getBoolean(key(R.string.preferences_push_notification_love_post), false));
        push("love-post", "7", "Bia amou seu post");
        assertNotNull(opens(0));
    }

    @Test
    public void deviceIsRegisteredAfterLogInAndAStaleRegistrationIsDeleted() {
        // A new user's first session begins as the tutorial ends.
        Robolectric.buildActivity(TutorialSuggestionsActivity.class).setup().get().findViewById(R.id.next).performClick();
        // The registration id starts at the default "empty"; after the tutorial's next button it
        // holds a registration, and the stored GCM token equals InstanceID's token.
        TestHost.waitFor(() -> !prefs.getString(key(R.string.backend_key_push_registration_id), "empty").equals("empty"));
        assertEquals(InstanceID.getInstance(app).getToken(), prefs.getString(key(R.string.backend_key_push_gcm_token), null));

        // Another user logs in on this phone and the launcher checks the session (the user info was
        // filled): the registration held is stale (410) and is deleted.
        TestHost.signUp("Bia", "bia@example.com", "segredo2");
        // Bia signs up and a filled user info moment lets the splash screen check the session; the
        // stored registration id then returns to "empty".
        prefs.edit().putString(key(R.string.backend_key_user_info_moment), "moto").commit();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        TestHost.waitFor(() -> prefs.getString(key(R.string.backend_key_push_registration_id), "").equals("empty"));
    }

    @Test
    public void postPushBecomesANotificationThatOpensThePost() throws Exception {
        // The IsAnonymous flag from the data is copied into the notification's intent, alongside
        // the kind "post" and the post id.
        push("love-post", "7", "Bia amou seu post", TimelineActivity.class.getName(), new JSONObject().put("IsAnonymous", true));
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Bia amou seu post", shadowOf(notification).getContentText());
        // The intent is copied now because the second push replaces notification 0.
        Intent intent = new Intent(opens(0));
        assertEquals("post", intent.getStringExtra("Push"));
        assertEquals("7", intent.getStringExtra("Post_ID"));
        assertTrue(intent.getBooleanExtra("IsAnonymous", false));
        // A second one is summed up, and opens the notifications list.
        push("comment", "7", "Bia comentou seu post");
        assertEquals("2 " + key(R.string.new_notifications), shadowOf(shadowOf(notifications).getNotification(0)).getContentText());
        assertEquals("notification", opens(0).getStringExtra("Push"));
        // The first one opens its post.
        Intent post = shadowOf(TestHost.launch(intent)).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("7", post.getStringExtra("Post_ID"));
    }

    @Test
    public void eachKindOpensItsScreen() throws Exception {
        // The same JSON object goes to every push, with each call overwriting Type and Id, so the
        // row's kind is the only thing that changes.
        JSONObject fromBia = new JSONObject().put("UserId", "999").put("ChatRoomId", "5").put("ChatRoomName", "Estrada");
        // Each row gives the push kind, the notification id it must use, the screen its intent
        // opens, and an extra that intent must carry.
        Object[][] kinds = {
                {"follow", 0, TimelineActivity.class, "user_id"},
                {"new-post-admin", 0, TimelineActivity.class, "Post_ID"},
                {"message", 2, TimelineActivity.class, "groupId"},
                {"chatroom-request", 2, TimelineActivity.class, "groupName"},
                {"chatroom-invite", 2, GroupsActivity.class, "chatRoomInvite"}};
        for (Object[] kind : kinds) {
            // Counters are reset and notifications cleared so that each kind is the first of its
            // group and opens its own screen rather than a summary.
            NotificationCount.notificationCount = 1;
            NotificationCount.notificationChatCount = 1;
            notifications.cancelAll();
            push((String) kind[0], "5", "Bia: oi", TimelineActivity.class.getName(), fromBia);
            Intent intent = opens((Integer) kind[1]);
            assertEquals(kind[0].toString(), ((Class<?>) kind[2]).getName(), intent.getComponent().getClassName());
            assertTrue(kind[0].toString(), intent.hasExtra((String) kind[3]));
        }
        // A post the user wrote as an admin is not notified to the user.
        notifications.cancelAll();
        // UserId here is Ana's own id, the signed-in user.
        push("new-post-admin", "5", "Aviso", TimelineActivity.class.getName(), new JSONObject().put("UserId", me));
        assertNull(opens(0));
        // Nor is a push without a kind.
        push(null, "5", "Bia: oi");
        assertNull(opens(0));
    }

    @Test
    public void chatMessageReachesAnOpenChatInstead() throws Exception {
        // With ChatActivity on top, nothing is posted at id 2. Instead two broadcasts go out,
        // first the message with its group id and then the unread-count change, and the preference
        // keyed by room id 5 records a count of 1.
        push("message", "5", "Bia: oi", ChatActivity.class.getName(),
                new JSONObject().put("UserId", "999").put("ChatRoomId", "5").put("Content", "oi"));
        assertNull(opens(2));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent sent = broadcasts.get(0);
        assertEquals(MyGcmListenerService.SEND_NEW_MESSAGE, sent.getAction());
        assertEquals("oi", ((Message) sent.getParcelableExtra("messageObject")).getContent());
        assertEquals("5", sent.getStringExtra("groupId"));
        // The unread count of the group goes up for the groups list.
        assertEquals(MyGcmListenerService.SEND_NEW_MESSAGE_NUMBER, broadcasts.get(1).getAction());
        assertTrue(prefs.getString("5", "").contains("\"notificationCount\":1"));
    }

    @Test
    public void reminderFiresAfterFiveIdleDaysAndNotBefore() {
        // A filled user info moment lets the splash screen go on; it writes lastRun into PrefsFile
        // and starts CheckRecentRun, whose intent is reused below to run the service by hand.
        prefs.edit().putString(key(R.string.backend_key_user_info_moment), "moto").commit();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        SharedPreferences run = app.getSharedPreferences("PrefsFile", Context.MODE_PRIVATE);
        TestHost.waitFor(() -> run.contains("lastRun"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CheckRecentRun.class.getName(), started.getComponent().getClassName());

        // The service runs with lastRun just set, then set 4 days back, and posts no reminder at
        // id 1. At 6 days back it shows the reminder with its title, opening the timeline, so the
        // limit lies between 4 and 6 days.
        Robolectric.buildService(CheckRecentRun.class, started).create();
        assertNull(shadowOf(notifications).getNotification(1));
        run.edit().putLong("lastRun", System.currentTimeMillis() - 4 * DAY).commit();
        Robolectric.buildService(CheckRecentRun.class, started).create();
        assertNull(shadowOf(notifications).getNotification(1));
        run.edit().putLong("lastRun", System.currentTimeMillis() - 6 * DAY).commit();
        Robolectric.buildService(CheckRecentRun.class, started).create();
        Notification reminder = shadowOf(notifications).getNotification(1);
        assertEquals(key(R.string.we_miss_you_title), shadowOf(reminder).getContentTitle());
        assertEquals(TimelineActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
