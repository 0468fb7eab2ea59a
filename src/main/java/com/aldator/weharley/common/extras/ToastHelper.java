package com.aldator.weharley.common.extras;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows a toast with its text centred, like the toasts built inline elsewhere. A toast shown
 * while another is up queues after it, so showing one twice makes it last twice as long.
 */
public class ToastHelper {

    public static void showToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int messageId, int duration) {
        showToast(context, context.getString(messageId), duration);
    }

    public static void showToast(Context context, String message, int duration) {
        Toast toast = Toast.makeText(context, message, duration);
        View view = toast.getView();
        // On newer Android, text toasts give no view here and getView returns null. The toast then
        // shows with its text uncentred.
        TextView v = view == null ? null : (TextView) view.findViewById(android.R.id.message);
        if (v != null) {
            v.setGravity(Gravity.CENTER);
        }
        toast.show();
    }
}
