package com.crashlytics.android.answers;

/**
 * Stand-in for Crashlytics Answers' SignUpEvent, which no package registry serves; Answers records
 * nothing, so the event keeps nothing.
 */
public class SignUpEvent {

    public SignUpEvent putSuccess(boolean success) {
        return this;
    }
}
