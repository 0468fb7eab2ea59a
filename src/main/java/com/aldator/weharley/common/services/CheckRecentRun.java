/*
 * Reminds the user to come back, and reschedules itself each time. On each start, onCreate reads
 * an enabled flag and a last-run timestamp from private preferences and posts a reminder if that
 * timestamp is more than five days old. It then sets a wake-up alarm that starts the service again
 * five days later, and stops itself. Because all the work happens in onCreate and ends with
 * stopSelf, every start is one check followed by one rescheduling, and nothing binds to the
 * service.
 */
package com.aldator.weharley.common.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.aldator.weharley.R;
import com.aldator.weharley.common.TimelineActivity;

public class CheckRecentRun extends Service {

    private static final String TAG = "CheckRecentPlay";

    // Constants specifying 24 hr days and
    // 1-minute-long time intervals in ms:
    private static Long MILLISECS_PER_DAY   = 1000L * 60L * 60L * 24L;
    private static Long MILLISECS_PER_MIN = 1000L * 60L;
    private static int notificationId = 1;
    /**
     * This is five days, or 5 × 86,400,000 = 432,000,000 ms. It serves both as the age that counts
     * as stale and as the wait before the next alarm.
     */
    private static long delay = 5 * MILLISECS_PER_DAY; // 5 days in milliseconds
    static final String GROUP_KEY_LIKES = "group_key_likes";

    @Override
    public void onCreate() {
        super.onCreate();
        android.util.Log.v(TAG, "Service started");

        // Get the last time the user run the program:
        SharedPreferences prefs = getSharedPreferences("PrefsFile", MODE_PRIVATE);

        if (prefs.getBoolean("enabled", true)) {
            // A missing lastRun falls back to Long.MAX_VALUE, which is never below now minus the
            // delay. So no reminder is sent until a timestamp has been stored.
            long lastRun = prefs.getLong("lastRun", Long.MAX_VALUE); // time in ms
            // For example, with now at 1,000,000,000 ms the cutoff is 568,000,000. A lastRun of
            // 500,000,000 is older than that, so it triggers the reminder.
            if (lastRun < (System.currentTimeMillis() - delay)) {
                sendNotification();
            }
        } else {
            android.util.Log.i(TAG, "Notifications are disabled");
        }

        // Schedule the next check and stop the Service:
        setAlarm();
        android.util.Log.v(TAG, "Service stopped");
        // The alarm is set before stopping, even when notifications are disabled, so the chain of
        // checks keeps going and picks up a later re-enable.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // not used
    }

    // Set an alarm so this Service will run again later:
    public void setAlarm() {
        Intent i = new Intent(getApplicationContext(), CheckRecentRun.class);
        // Request code 1 with FLAG_CANCEL_CURRENT cancels any earlier matching pending intent. The
        // alarm from a previous run is therefore replaced rather than joined by a second one.
        PendingIntent pi = PendingIntent.getService(this, 1, i, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE); // WAKEUP wakes up phone
        // This alarm fires only once. Repetition comes only from each new run calling setAlarm
        // again.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pi);

        android.util.Log.v(TAG, "Alarm set");
    }

    public void sendNotification() {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent mainIntent = new Intent(getApplicationContext(), TimelineActivity.class);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_statusbar)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_notification))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(PendingIntent.getActivity(this, notificationId, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setContentTitle(getString(R.string.we_miss_you_title))
                .setContentText(getString(R.string.we_miss_you_content))
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setVibrate(new long[]{0, 500, 0, 0, 0})
                .setLights(Color.CYAN, 3000, 3000);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 1 makes a new reminder replace one that is still showing, instead of
        // stacking beside it.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
