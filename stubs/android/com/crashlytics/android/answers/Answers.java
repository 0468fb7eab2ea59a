package com.crashlytics.android.answers;

/**
 * Stand-in for Crashlytics Answers, the analytics service that no package registry serves. It
 * takes the events the app logs and records nothing.
 */
public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logLogin(LoginEvent event) {
    }

    public void logSignUp(SignUpEvent event) {
    }

    public void logSearch(SearchEvent event) {
    }
}
