package com.aldator.weharley.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.aldator.weharley.R;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.fragments.PostFragment;

/**
 * The posts of one topic: PostFragment reads the topic from the "title" extra and ListPostTask
 * filters by it in this activity only.
 */
public class SubjectSearchActivity extends AppCompatActivity {

    PostFragment postFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject_search);
        setTitle(getIntent().getStringExtra("title"));

        postFragment = (PostFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (postFragment == null) {
            postFragment = new PostFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, postFragment).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The edit of a post from the list is started by the adapter through this
        // activity, so the fragment only gets it from here.
        if (requestCode == CONSTANTS.POST_ACTION.EDIT)
            postFragment.onActivityResult(requestCode, resultCode, data);
    }
}
