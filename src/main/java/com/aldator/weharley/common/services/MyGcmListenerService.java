/*
 * Turns incoming push messages into notifications or in-app broadcasts. onMessageReceived first
 * checks a general push preference. It then calls bindData, which fills instance fields from the
 * bundle and its additionalData JSON: type, id, title, message text, chat room and, for chat
 * types, a Message. sendNotification reads those fields to filter by per-type preferences, pick
 * the activity to open and choose one path: a broadcast to an open chat screen, a single or
 * stacked chat notification, or a single or stacked general notification. The static counters in
 * NotificationCount decide between single and stacked, and the static previousText supplies the
 * second line of a stacked view. For chat messages from others, it also updates a per-room JSON
 * entry in preferences and broadcasts that the count changed.
 */
package com.aldator.weharley.common.services;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.aldator.weharley.R;
import com.aldator.weharley.common.GroupsActivity;
import com.aldator.weharley.common.TimelineActivity;
import com.aldator.weharley.common.domain.Group;
import com.aldator.weharley.common.domain.Message;
import com.aldator.weharley.common.domain.PushNotification;
import com.aldator.weharley.common.extras.NotificationCount;
import com.aldator.weharley.common.extras.Photo;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {
    private static final String TAG = "MyGcmListenerService";

    /**
     * Action broadcast instead of a notification when a chat screen is in front, the device is
     * unlocked and the sender is someone else. It carries the messageObject and groupId extras.
     */
    public static final String SEND_NEW_MESSAGE = "SEND_NEW_MESSAGE";
    /**
     * Action broadcast after a chat message from someone else has bumped the room's stored count.
     * It carries the groupId extra.
     */
    public static final String SEND_NEW_MESSAGE_NUMBER = "SEND_NEW_MESSAGE_NUMBER";

    /**
     * All four notification builders share this group key, and each marks its notification as the
     * group summary.
     */
    static final String GROUP_KEY_LIKES = "group_key_likes";
    private static final String NOTIFICATION_DELETED_ACTION = "NOTIFICATION_DELETED";

    /**
     * This field is static, so it survives across service instances. It holds the text of the last
     * push that passed the type filter and becomes the second line of the stacked inbox views.
     */
    private static String previousText;
    private static String previousTitle;

    /**
     * These per-push fields are written by bindData and read by sendNotification and the builders,
     * so bindData must run first for each push.
     */
    private String id;
    private Photo photo;
    private String type;
    private String title;
    private String message;
    /**
     * Target activity chosen in sendNotification. Each builder posts nothing while this is null.
     */
    private Intent intent;
    private boolean isAuthor;
    private boolean isAnonymous;
    private Date lastMessageCreatedAt;
    private Message newMessage;
    private PushNotification pushNotification;
    private SharedPreferences prefs;
    private String chatRoomId;
    private String chatRoomName;

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *               For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // prefs is assigned here before bindData runs, because bindData reads the stored user id
        // through it.
        prefs = getSharedPreferences(getString(R.string.backend_prefs), MODE_PRIVATE);
        // The "empty" default means pushes are ignored unless the setting was explicitly stored as
        // "enabled".
        if (prefs.getString(getString(R.string.preferences_push_notification_general), "empty").equals("enabled")) {
            bindData(data);
            sendNotification(message);
        }
    }

    private void sendNotification(String message) {
        final int CHAT_NOTIFICATION_ID = 2;

        // Check if the preferences where corrently set
        if (type != null) {
            // Seven types (comment, love-post, love-comment, new-friend, follow, post-comment,
            // new-post-follower) each pass only if their own boolean preference is on, which
            // defaults to true. The other eight listed types always pass. Any unlisted type
            // produces no notification, no broadcast and no update of previousText.
            if (((type.equals("comment") && prefs.getBoolean(getString(R.string.preferences_push_notification_comment), true)) ||
                    (type.equals("love-post") && prefs.getBoolean(getString(R.string.preferences_push_notification_love_post), true)) ||
                    (type.equals("love-comment") && prefs.getBoolean(getString(R.string.preferences_push_notification_love_comment), true)) ||
                    (type.equals("new-friend") && prefs.getBoolean(getString(R.string.preferences_push_notification_new_friend), true)) ||
                    (type.equals("follow") && prefs.getBoolean(getString(R.string.preferences_push_notification_follow), true)) ||
                    (type.equals("post-comment") && prefs.getBoolean(getString(R.string.preferences_push_notification_post_comment), true)) ||
                    (type.equals("new-post-follower") && prefs.getBoolean(getString(R.string.preferences_push_notification_new_post_follower), true)) ||
                    (type.equals("new-post")) || (type.equals("message")) || (type.equals("chatroom-invite")) ||
                    (type.equals("chatroom-approved")) || (type.equals("chatroom-request")) || type.equals("new-post-admin")
                    || type.equals("new-post-ambassador") || type.equals("chatroom-enter"))) {

                // Picks the activity and extras opened by tapping the notification. Follow and
                // friend pushes carry the user id, while post pushes carry the post id with the
                // author and anonymous flags.
                if (type.equals("follow") || type.equals("new-friend")) {
                    // Create intent
                    intent = new Intent(this, TimelineActivity.class);
                    intent.putExtra("Push", "user");
                    intent.putExtra("user_id", id);
                } else if (type.equals("comment") || type.equals("love-post") || type.equals("love-comment")
                        || type.equals("post-comment") || type.equals("new-post") || type.equals("new-post-follower")) {
                    // Create intent
                    intent = new Intent(this, TimelineActivity.class);
                    intent.putExtra("Push", "post");
                    intent.putExtra("Post_ID", id);
                    intent.putExtra("IsAuthor", isAuthor);
                    intent.putExtra("IsAnonymous", isAnonymous);
                } else if (type.equals("new-post-admin") || type.equals("new-post-ambassador")) {
                    intent = new Intent(this, TimelineActivity.class);
                    intent.putExtra("Push", "post");
                    intent.putExtra("Post_ID", id);
                    intent.putExtra("IsAuthor", isAuthor);
                    intent.putExtra("IsAnonymous", isAnonymous);
                } else if (type.equals("message") || type.equals("chatroom-approved") || type.equals("chatroom-enter")) {
                    intent = new Intent(this, TimelineActivity.class);
                    intent.putExtra("message", true);
                    intent.putExtra("groupId", id);
                } else if (type.equals("chatroom-invite")) {
                    intent = new Intent(this, GroupsActivity.class);
                    intent.putExtra("chatRoomInvite", true);
                } else if (type.equals("chatroom-request")) {
                    intent = new Intent(this, TimelineActivity.class);
                    intent.putExtra("message", true);
                    intent.putExtra("chatRoomRequest", true);
                    intent.putExtra("groupName", chatRoomName);
                    intent.putExtra("groupId", id);
                }

                // Reads the class name of the top activity in the most recent task, to tell
                // whether a chat screen is currently showing.
                ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
                String cn = taskInfo.get(0).topActivity.getClassName();
                KeyguardManager myKM = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);

                // The first matching branch wins. If a chat screen is showing, the message is from
                // someone else and the keyguard is not restricting input, the Message is handed to
                // the screen by broadcast and no notification is posted.
                if ((type.equals("chatroom-enter") || type.equals("message")) && (cn.equals("com.aldator.weharley.common.ChatActivity") || cn.equals("com.aldator.weharley.common.EditGroupActivity")) &&
                        newMessage.getUserId() != Integer.valueOf(prefs.getString(getString(R.string.backend_key_user_id), "empty")) && !myKM.inKeyguardRestrictedInputMode()) {
                    Intent intent = new Intent(SEND_NEW_MESSAGE);
                    intent.putExtra("messageObject", newMessage);
                    intent.putExtra("groupId", chatRoomId);
                    this.sendBroadcast(intent);
                } else if (type.equals("chatroom-enter") && NotificationCount.notificationChatCount == 1) {
                    sendChatNotification();
                } else if (type.equals("chatroom-enter") && NotificationCount.notificationChatCount > 1) {
                    sendGroupChatNotification();
                } else if (type.equals("message") && NotificationCount.notificationChatCount == 1 && newMessage.getUserId() != Integer.valueOf(prefs.getString(getString(R.string.backend_key_user_id), "empty"))) {
                    sendChatNotification();
                } else if ((type.equals("chatroom-invite") || type.equals("chatroom-request") || type.equals("chatroom-approved") ) && NotificationCount.notificationChatCount == 1) {
                    sendChatNotification();
                } else if(type.equals("message") && NotificationCount.notificationChatCount > 1 && newMessage.getUserId() != Integer.valueOf(prefs.getString(getString(R.string.backend_key_user_id), "empty"))) {
                    sendGroupChatNotification();
                } else if ((type.equals("chatroom-invite") || type.equals("chatroom-request") || type.equals("chatroom-approved")) && NotificationCount.notificationChatCount > 1) {
                    sendGroupChatNotification();
                } else if ((type.equals("new-post-admin") || type.equals("new-post-ambassador")) && !isAuthor) {
                    sendSingleNotification();
                } else if (!type.equals("message") && !type.equals("new-post-admin") && !type.equals("new-post-ambassador") && NotificationCount.notificationCount == 1) {
                    sendSingleNotification();
                } else if (!type.equals("message") && !type.equals("new-post-admin") && !type.equals("new-post-ambassador") && NotificationCount.notificationCount > 1) {
                    // The stacked general notification overrides the per-type target and opens the
                    // notification list instead.
                    intent = new Intent(this, TimelineActivity.class);
                    intent.putExtra("Push", "notification");
                    sendGroupNotification();
                }

                // For chat pushes from someone else, whether or not a notification was shown, this
                // updates the room's stored summary and then announces the change.
                if ((type.equals("message") || type.equals("chatroom-enter")) && newMessage.getUserId() != Integer.valueOf(prefs.getString(getString(R.string.backend_key_user_id), "empty"))) {
                    Intent intent = new Intent(SEND_NEW_MESSAGE_NUMBER);
                    intent.putExtra("groupId", chatRoomId);

                    // Get the value from sharedPrefs that contains all the info for the current group message
                    Gson gson = new Gson();
                    // The room's entry is stored under its chatRoomId as the key. For a missing
                    // key the default is "", which Gson turns into null, and that case is handled
                    // just below.
                    String json = prefs.getString(chatRoomId, "");
                    Group prefsObj = gson.fromJson(json, Group.class);

                    // If value is null create a new param
                    if (prefsObj == null) {
                        prefsObj = new Group();
                    }

                    // Build the updated group entry stored in the preferences
                    Group group = new Group();
                    group.setId(chatRoomId);
                    group.setName(chatRoomName);
                    // The unread count grows by one per push. For example, a stored count of 3 is
                    // saved as 4.
                    group.setNotificationCount(prefsObj.getNotificationCount() + 1);
                    group.setLastMessageAuthor(message);
                    group.setLastMessageTime(lastMessageCreatedAt);

                    // For chatroom-enter the saved text is cut just after the word "group", so the
                    // room name that follows it is dropped.
                    if (type.equals("chatroom-enter")) {
                        group.setLastMessageAuthor(cutAfterGroup(message));
                    } else {
                        group.setLastMessageAuthor(message);
                    }

                    // Overwrites the whole stored entry, so only the fields set on this new Group
                    // remain.
                    addGroupPrefs(group);

                    // apply in addGroupPrefs has already updated the in-memory preferences, so a
                    // receiver that reads the entry now sees the new count.
                    sendBroadcast(intent);
                }

                // This is recorded for every push that passed the filter, including ones that were
                // only broadcast. The next stacked view then shows it as its older line.
                previousText = message;
            }
        }
    }

    /**
     * Serializes the Group to JSON and saves it under its own id. The write to disk is
     * asynchronous through apply.
     */
    public void addGroupPrefs(Group group) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(group);
        prefsEditor.putString(group.getId(), json);
        prefsEditor.apply();
    }

    /**
     * Request code 2 and notification id 2 are shared with the stacked chat version, so each chat
     * notification replaces the previous one. Raising the counter afterwards makes the next chat
     * push take the stacked path.
     */
    private void sendChatNotification() {
        if(message != null && intent != null) {
            // Create an instant for this intent action
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.icon_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
                    .setContentTitle(chatRoomName != null ? chatRoomName : getString(R.string.app_title))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)
                    .setVibrate(new long[]{0, 500, 0, 0, 0})
                    .setLights(Color.WHITE, 2000, 2000)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setGroup(GROUP_KEY_LIKES)
                    .setGroupSummary(true);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(2, notificationBuilder.build());
            NotificationCount.notificationChatCount++;
        }
    }
    
    /**
     * The text shows the counter before it is incremented. For example, with notificationChatCount
     * at 3 it reads "3" plus the new-notifications string, and the counter then becomes 4. The
     * inbox lists the current text first and the previous one second.
     */
    private void sendGroupChatNotification() {
        if(message != null && intent != null) {
            // Create an instant for this intent action
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.icon_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
                    .setContentTitle(chatRoomName != null ? chatRoomName : getString(R.string.app_title))
                    .setContentText(NotificationCount.notificationChatCount + " " + getString(R.string.new_notifications))
                    .setStyle(new NotificationCompat.InboxStyle()
                            .addLine(message)
                            .addLine(previousText)
                            .setBigContentTitle(chatRoomName)
                            .setSummaryText(NotificationCount.notificationChatCount + " " + getString(R.string.new_notifications)))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setVibrate(new long[]{0, 500, 0, 0, 0})
                    .setLights(Color.WHITE, 2000, 2000)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setGroup(GROUP_KEY_LIKES)
                    .setGroupSummary(true);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(2, notificationBuilder.build());
            NotificationCount.notificationChatCount++;
        }
    }


    /**
     * Notification id 0 and request code 0 are shared with the stacked general version, which
     * replaces this one. The title falls back to the app title when the push has none.
     */
    private void sendSingleNotification() {
        if(message != null && intent != null) {
            // Create an instant for this intent action
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.icon_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
                    .setContentTitle(title != null ? title : getString(R.string.app_title))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)
                    .setVibrate(new long[]{0, 500, 0, 0, 0})
                    .setLights(Color.WHITE, 2000, 2000)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setGroup(GROUP_KEY_LIKES)
                    .setGroupSummary(true);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(0, notificationBuilder.build());
            NotificationCount.notificationCount++;
        }
    }

    /**
     * Mirrors the stacked chat builder but uses notificationCount and the push title. It posts
     * under id 0, so it takes over the single general notification.
     */
    private void sendGroupNotification() {
        if(message != null && intent != null) {
            // Create an instant for this intent action
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.icon_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
                    .setContentTitle(title != null ? title : getString(R.string.app_title))
                    .setContentText(NotificationCount.notificationCount + " " + getString(R.string.new_notifications))
                    .setStyle(new NotificationCompat.InboxStyle()
                            .addLine(message)
                            .addLine(previousText)
                            .setBigContentTitle(title)
                            .setSummaryText(NotificationCount.notificationCount + " " + getString(R.string.new_notifications)))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setVibrate(new long[]{0, 500, 0, 0, 0})
                    .setLights(Color.WHITE, 2000, 2000)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setGroup(GROUP_KEY_LIKES)
                    .setGroupSummary(true);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(0, notificationBuilder.build());
            NotificationCount.notificationCount++;
        }
    }

    /**
     * Fills the per-push fields. A JSONException from any field skips the rest of that try block,
     * leaving later fields with their earlier values.
     */
    private void bindData(Bundle data) {
        // Copy the bundle into a json object
        JSONObject json = new JSONObject();
        Set<String> keys = data.keySet();
        for (String key : keys) {
            try {
                json.put(key, data.get(key));
            } catch (JSONException ignored) {
            }
        }

        JSONObject additionalDataJson = new JSONObject();

        // Get Additional Data
        try {
            // If additionalData is missing or malformed the JSON stays empty, so the push has no
            // type and shows nothing.
            additionalDataJson = new JSONObject(data.getString("additionalData", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Built from additionalData, which also supplies the type, id, chat room, anonymous flag
        // and sender id read below.
        pushNotification = PushNotification.fromJson(additionalDataJson);

        try {
            title = data.getString("title");

            // When additionalData has a Photo other than the literal string "null", the photo
            // string resource is appended to the message text.
            if (additionalDataJson.has("Photo") && !additionalDataJson.getString("Photo").equals("null")) {
                message = data.getString("message") + getString(R.string.photo);
            } else {
                message = data.getString("message");
            }

            type = pushNotification.getType();
            id = pushNotification.getId();
            chatRoomId = pushNotification.getChatRoomId();
            chatRoomName = pushNotification.getChatRoomName();
            isAnonymous = pushNotification.getIsAnonymous();

            // True only when the stored user id string equals the push's user id. With no stored
            // id, the "empty" default never matches a real id.
            isAuthor = prefs.getString(getString(R.string.backend_key_user_id), "empty").equals(pushNotification.getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A chat message becomes a Message for the open chat screen. A missing UserId becomes -1,
        // and a missing or unparsable CreatedAt becomes null.
        if ("message".equals(type)) {
            try {
                newMessage = new Message();
                newMessage.setUserName(additionalDataJson.has("UserName") ? additionalDataJson.getString("UserName") : null);
                newMessage.setPhoto(additionalDataJson.has("Photo") ? additionalDataJson.getString("Photo") : null);
                newMessage.setUserPhoto(additionalDataJson.has("UserPhoto") ? additionalDataJson.getString("UserPhoto") : null);
                newMessage.setIsAmbassador(additionalDataJson.has("UserIsAmbassador") && additionalDataJson.getBoolean("UserIsAmbassador"));
                newMessage.setIsAdmin(additionalDataJson.has("UserIsAdmin") && additionalDataJson.getBoolean("UserIsAdmin"));
                newMessage.setContent(additionalDataJson.has("Content") ? additionalDataJson.getString("Content") : null);
                newMessage.setMessageType(additionalDataJson.has("MessageType") ? additionalDataJson.getString("MessageType") : null);
                newMessage.setCreatedAt(additionalDataJson.has("CreatedAt") ? stringToDate(additionalDataJson.getString("CreatedAt")) : null);
                newMessage.setUserId(additionalDataJson.has("UserId") ? Integer.valueOf(additionalDataJson.getString("UserId")) : -1);

                lastMessageCreatedAt = additionalDataJson.has("CreatedAt") ? stringToDate(additionalDataJson.getString("CreatedAt")) : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } if ("chatroom-enter".equals(type)) {
            try {
                newMessage = new Message();
                newMessage.setMessageType("notification");
                newMessage.setContent(cutAfterGroup(data.getString("message")));
                chatRoomId = additionalDataJson.has("Id") ? additionalDataJson.getString("Id") : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the zone-free "yyyy-MM-dd'T'HH:mm:ss" form as GMT and returns null when parsing
     * fails. A new formatter is made on each call, so no SimpleDateFormat instance is shared.
     */
    private Date stringToDate(String date) {
        SimpleDateFormat dateFormatGMT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dateFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date createdAt = null;

        try {
            createdAt = dateFormatGMT.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return createdAt;
    }

    /**
     * Cuts the text just after the first "group" (5 letters), e.g. "Ann entered the group Riders"
     * gives "Ann entered the group"; a text without it is kept whole.
     */
    private static String cutAfterGroup(String message) {
        // For example, in "Ann entered the group Riders" indexOf returns 16, so substring(0, 21)
        // is kept. A match inside a longer word such as "groups" also cuts there.
        int group = message.indexOf("group");
        return group < 0 ? message : message.substring(0, group + 5);
    }

}
