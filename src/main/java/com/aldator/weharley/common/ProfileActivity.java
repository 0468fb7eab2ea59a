package com.aldator.weharley.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.aldator.weharley.R;
import com.aldator.weharley.common.fragments.ProfileTimelineFragment;
import com.aldator.weharley.common.interfaces.RefreshNotificationsCallback;

/**
 * A user's profile: the header and the user's posts and comments, for the "user_id" extra.
 */
public class ProfileActivity extends AppCompatActivity implements RefreshNotificationsCallback {

    private ProfileTimelineFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // The fragment reads the user id from its arguments, not from this intent.
        fragment = (ProfileTimelineFragment) getSupportFragmentManager().findFragmentByTag("mainFrag");
        if (fragment == null) {
            fragment = new ProfileTimelineFragment();
            Bundle arguments = new Bundle();
            arguments.putString("user_id", getIntent().getStringExtra("user_id"));
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.rl_fragment_container, fragment, "mainFrag").commit();
        }
    }

    public void setProfileParams(String userName, String biography, String photo) {
        setTitle(userName);
    }

    /**
     * This screen shows no notification badge, so the counts that the profile tasks report are not
     * used here.
     */
    public void setNotifications(int notifications) {
    }

    public void setIsLoaded(boolean isLoaded) {
    }

    @Override
    public void onRefreshNotificationsCallback(boolean getFirstElements) {
    }

    /**
     * Post and comment edits started from the list come back here under request code 3.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3 && resultCode == RESULT_OK && data.getBooleanExtra("SUCCESS", false)) {
            fragment.setEditedPost(data.getStringExtra("postText"), data.getStringExtra("postId"));
        }
    }
}
