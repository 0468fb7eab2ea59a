package com.aldator.weharley.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.aldator.weharley.R;
import com.aldator.weharley.common.fragments.FriendsFragment;

/**
 * The user's Facebook friends who use the app. FriendsFragment logs in to Facebook through its own
 * button; the login result reaches the fragment because it started the login.
 */
public class FacebookFriendsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_friends);

        // After a recreation the manager restores "mainFrag", so no second FriendsFragment is
        // added. FriendsActivity inherits this.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("mainFrag");
        if (fragment == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.rl_fragment_container, new FriendsFragment(), "mainFrag").commit();
        }
    }
}
