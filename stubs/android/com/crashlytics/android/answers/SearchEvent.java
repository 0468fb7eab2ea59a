package com.crashlytics.android.answers;

/**
 * Stand-in for Crashlytics Answers' SearchEvent, which no package registry serves; Answers records
 * nothing, so the event keeps nothing.
 */
public class SearchEvent {

    public SearchEvent putQuery(String query) {
        return this;
    }

    public SearchEvent putCustomAttribute(String key, String value) {
        return this;
    }
}
