/*
 * Hosts LikesPostFragment in its container; the fragment is added only when none with its tag
 * exists, so a recreated screen does not stack a second list.
 */
package com.aldator.weharley.common;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.aldator.weharley.R;
import com.aldator.weharley.common.fragments.LikesPostFragment;

/**
 * The people who loved the post named by the "postId" extra.
 */
public class LikesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_likes);

        if (getSupportFragmentManager().findFragmentByTag("likesFrag") == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.rl_fragment_container, new LikesPostFragment(), "likesFrag").commit();
        }
    }
}
