package com.aldator.weharley.common;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import com.aldator.weharley.R;
import com.aldator.weharley.common.fragments.PushNotificationSettingsFragment;
import com.aldator.weharley.common.fragments.SettingsFragment;

/**
 * Settings screen: the general push switch, the six push switches under it and the app
 * preferences. Both fragments are platform PreferenceFragments.
 */
public class SettingsActivity extends AppCompatActivity {

    private static final int[] PUSH_KEYS = {R.string.preferences_push_notification_comment,
            R.string.preferences_push_notification_love_post, R.string.preferences_push_notification_love_comment,
            R.string.preferences_push_notification_new_friend, R.string.preferences_push_notification_follow,
            R.string.preferences_push_notification_post_comment};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.push_settings_container, new PushNotificationSettingsFragment())
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
            // The switches only exist once the fragment has been created.
            getFragmentManager().executePendingTransactions();
        }
        final PushNotificationSettingsFragment pushFragment = (PushNotificationSettingsFragment) getFragmentManager().findFragmentById(R.id.push_settings_container);
        final SharedPreferences prefs = getSharedPreferences(getString(R.string.backend_prefs), MODE_PRIVATE);

        boolean enabled = prefs.getString(getString(R.string.preferences_push_notification_general), "empty").equals("enabled");
        pushFragment.setGeneralSettings(enabled);
        SwitchCompat generalSwitch = (SwitchCompat) findViewById(R.id.sw_push_general);
        generalSwitch.setChecked(enabled);
        generalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Like a new login, the general switch turns every kind on or off together.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(getString(R.string.preferences_push_notification_general), isChecked ? "enabled" : "disabled");
                for (int key : PUSH_KEYS) {
                    editor.putBoolean(getString(key), isChecked);
                }
                editor.apply();
                pushFragment.setGeneralSettings(isChecked);
                pushFragment.setEverySwitch(isChecked);
            }
        });
    }
}
