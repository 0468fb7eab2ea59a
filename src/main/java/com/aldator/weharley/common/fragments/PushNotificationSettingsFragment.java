/*
 * Ties six notification switches from push_notifications_preferences to boolean flags in the
 * backend prefs file, the same file the profile timeline reads its user id from. onCreate inflates
 * the XML. initializeSwitches then looks each switch up by its XML key. setSwitchesListeners sets
 * every switch it finds from its stored flag, defaulting to true, and installs a listener that
 * writes each later toggle back with apply(). The storage keys come from string resources and
 * differ from the XML keys, so each pair must be kept matched by hand. setGeneralSettings and
 * setEverySwitch act on all six at once through the switches array.
 */
package com.aldator.weharley.common.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.facebook.FacebookSdk;
import com.aldator.weharley.R;

public class PushNotificationSettingsFragment extends PreferenceFragment {
    /**
     * Every listener below writes its flag into this file.
     */
    SharedPreferences prefs;
    SwitchPreference commentSwitch;
    SwitchPreference lovePostSwitch;
    SwitchPreference loveCommentSwitch;
    SwitchPreference newFriendSwitch;
    SwitchPreference followSwitch;
    SwitchPreference postCommentSwitch;
    SwitchPreference[] switches;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        addPreferencesFromResource(R.xml.push_notifications_preferences);
        // MODE_PRIVATE keeps the file to this app; the name comes from the backend_prefs string,
        // the same resource the profile timeline opens.
        prefs = getActivity().getSharedPreferences(getString(R.string.backend_prefs), Context.MODE_PRIVATE);

        // initializeSwitches must run first: setSwitchesListeners null-checks the fields it fills.
        // A switch whose key is missing from the XML stays null and gets no state or listener.
        initializeSwitches();
        setSwitchesListeners();
    }

    /**
     * Each of the six blocks follows one pattern: read the stored flag into the switch, then
     * mirror every later toggle back into prefs under that same key.
     */
    private void setSwitchesListeners() {
        if (commentSwitch != null) {
            // Set the switch's state from settings. The boolean value is the
            // default in case one cannot be found in the settings.
            commentSwitch.setChecked(prefs.getBoolean(getString(R.string.preferences_push_notification_comment), true));
            // The listener keeps the backend flag in step with the switch, so other code reading
            // this key sees the user's latest choice.
            commentSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference arg0, Object newValue) {
                    // newValue is the switch's new checked state as a Boolean; both branches store
                    // it, true or false, under the comment key.
                    if ((Boolean) newValue) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(getString(R.string.preferences_push_notification_comment), true);
                        editor.apply();
                    } else {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(getString(R.string.preferences_push_notification_comment), false);
                        editor.apply();
                    }
                    // Returning true accepts the toggle; returning false would leave the switch at
                    // its old state.
                    return true;
                }
            });
        }

        if (lovePostSwitch != null) {
            // Set the switch's state from settings. The boolean value is the
            // default in case one cannot be found in the settings.
            lovePostSwitch.setChecked(prefs.getBoolean(getString(R.string.preferences_push_notification_love_post), true));
            // Same pattern as the comment switch: the new value goes under the love-post key that
            // was read just above.
            lovePostSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference arg0, Object newValue) {
                    if ((Boolean) newValue) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(getString(R.string.preferences_push_notification_love_post), true);
                        editor.apply();
                    } else {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(getString(R.string.preferences_push_notification_love_post), false);
                        editor.apply();
                    }
                    return true;
                }
            });
        }

        if (loveCommentSwitch != null) {
            // Set the switch's state from settings. The boolean value is the
            // default in case one cannot be found in the settings.
            loveCommentSwitch.setChecked(prefs.getBoolean(getString(R.string.preferences_push_notification_love_comment), true));
            // Same pattern, writing under the love-comment key read just above.
            loveCommentSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference arg0, Object newValue) {
                    if ((Boolean) newValue) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(getString(R.string.preferences_push_notification_love_comment), true);
                        editor.apply();
                    } else {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(getString(R.string.preferences_push_notification_love_comment), false);
                        editor.apply();
                    }
                    return true;
                }
            });
        }

        if (newFriendSwitch != null) {
            // Set the switch's state from settings. The boolean value is the
            // default in case one cannot be found in the settings.
            newFriendSwitch.setChecked(prefs.getBoolean(getString(R.string.preferences_push_notification_new_friend), true));
            // Same pattern, writing under the new-friend key read just above.
            newFriendSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference arg0, Object newValue) {
                    if ((Boolean) newValue) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(getString(R.string.preferences_push_notification_new_friend), true);
                        editor.apply();
                    } else {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(getString(R.string.preferences_push_notification_new_friend), false);
                        editor.apply();
                    }
                    return true;
                }
            });
        }

        if (followSwitch != null) {
            // Set the switch's state from settings. The boolean value is the
            // default in case one cannot be found in the settings.
            followSwitch.setChecked(prefs.getBoolean(getString(R.string.preferences_push_notification_follow), true));
            // Same pattern, writing under the follow key read just above.
            followSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference arg0, Object newValue) {
                    if ((Boolean) newValue) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(getString(R.string.preferences_push_notification_follow), true);
                        editor.apply();
                    } else {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(getString(R.string.preferences_push_notification_follow), false);
                        editor.apply();
                    }
                    return true;
                }
            });
        }

        if (postCommentSwitch != null) {
            // Set the switch's state from settings. The boolean value is the
            // default in case one cannot be found in the settings.
            postCommentSwitch.setChecked(prefs.getBoolean(getString(R.string.preferences_push_notification_post_comment), true));
            // Same pattern, writing under the post-comment key read just above.
            postCommentSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference arg0, Object newValue) {
                    if ((Boolean) newValue) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(getString(R.string.preferences_push_notification_post_comment), true);
                        editor.apply();
                    } else {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(getString(R.string.preferences_push_notification_post_comment), false);
                        editor.apply();
                    }
                    return true;
                }
            });
        }
    }

    private void initializeSwitches() {
        // The XML key "push_settings_post_comment" belongs to commentSwitch, whose flag is stored
        // under preferences_push_notification_comment.
        commentSwitch = (SwitchPreference) findPreference("push_settings_post_comment");
        lovePostSwitch = (SwitchPreference) findPreference("push_settings_love_post");
        loveCommentSwitch = (SwitchPreference) findPreference("push_settings_love_comment");
        newFriendSwitch = (SwitchPreference) findPreference("push_settings_new_friend");
        followSwitch = (SwitchPreference) findPreference("push_settings_follow");
        // postCommentSwitch is looked up as "push_settings_commented_post" and stored under
        // preferences_push_notification_post_comment. Each cast assumes the key names a
        // SwitchPreference in the XML.
        postCommentSwitch = (SwitchPreference) findPreference("push_settings_commented_post");
        //Set the position of the switches in array
        switches = new SwitchPreference[]{commentSwitch, lovePostSwitch, loveCommentSwitch, newFriendSwitch, followSwitch, postCommentSwitch};
    }

    /**
     * Enables or greys out all six switches together; their checked state and stored flags are
     * left as they are. Each array slot must be non-null here.
     */
    public void setGeneralSettings(boolean input) {
        if (input) {
            for (SwitchPreference item : switches) {
                item.setEnabled(true);
            }
        } else {
            for (SwitchPreference item : switches) {
                item.setEnabled(false);
            }
        }
    }

    /**
     * setChecked called from code does not run the change listeners, so this changes the switches
     * shown but not the backend flags they were loaded from.
     */
    public void setEverySwitch(boolean input) {
        if (input) {
            for (SwitchPreference item : switches) {
                item.setChecked(true);
            }
        } else {
            for (SwitchPreference item : switches) {
                item.setChecked(false);
            }
        }
    }
}
