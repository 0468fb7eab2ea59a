/*
 * Keeps two mutable static counters, shared by all callers, both starting at 1.
 */
package com.aldator.weharley.common.extras;

public class NotificationCount {

    public static int notificationCount = 1;
    public static int notificationChatCount = 1;
}
