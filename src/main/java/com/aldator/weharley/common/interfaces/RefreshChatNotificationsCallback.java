/*
 * Declares two refresh callbacks, each taking a boolean flag chosen by whoever invokes them.
 */
package com.aldator.weharley.common.interfaces;

public interface RefreshChatNotificationsCallback {
    void onRefreshChatNotificationsCallback(boolean getFirstElements);
    void onRefreshNotificationsCallback(boolean refreshNotifications);
}
