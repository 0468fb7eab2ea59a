package com.aldator.weharley.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.aldator.weharley.R;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.fragments.FollowersFragment;
import com.aldator.weharley.common.fragments.FollowingFragment;
import com.aldator.weharley.common.fragments.LovesFragment;

/**
 * One of a user's lists, picked by the "Tab" extra: 0 followers, 1 following, 2 loved posts. The
 * fragments read the "user_id" extra themselves.
 */
public class ProfileInfoActivity extends AppCompatActivity {

    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setTitle(getIntent().getStringExtra("userName"));

        fragment = getSupportFragmentManager().findFragmentByTag("mainFrag");
        if (fragment == null) {
            int tab = getIntent().getIntExtra("Tab", 0);
            fragment = tab == 0 ? new FollowersFragment() : tab == 1 ? new FollowingFragment() : new LovesFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.rl_fragment_container, fragment, "mainFrag").commit();
        }
    }

    /**
     * Only the loved-posts list opens the post editor, whose result comes back under request code 3.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CONSTANTS.POST_ACTION.EDIT && resultCode == RESULT_OK && data.getBooleanExtra("SUCCESS", false)) {
            ((LovesFragment) fragment).setEditedPost(data.getStringExtra("postText"), data.getStringExtra("postId"));
        }
    }
}
