package com.crashlytics.android.answers;

/**
 * Stand-in for Crashlytics Answers' LoginEvent, which no package registry serves; Answers records
 * nothing, so the event keeps nothing.
 */
public class LoginEvent {

    public LoginEvent putSuccess(boolean success) {
        return this;
    }

    public LoginEvent putCustomAttribute(String key, String value) {
        return this;
    }
}
