/*
 * Declares one refresh callback taking a boolean flag chosen by its caller.
 */
package com.aldator.weharley.common.interfaces;

public interface RefreshNotificationsCallback {
    void onRefreshNotificationsCallback(boolean getFirstElements);
}
