package com.aldator.weharley.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.aldator.weharley.R;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.fragments.PostCommentFragment;

/**
 * One post with its comments. The intent carries "Post_ID", "IsAuthor" and "IsAnonymous", which
 * the fragment reads.
 */
public class PostActivity extends AppCompatActivity {

    private PostCommentFragment postCommentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        // A retained fragment is reused on recreation rather than added again.
        postCommentFragment = (PostCommentFragment) getSupportFragmentManager().findFragmentByTag("postFrag");
        if (postCommentFragment == null) {
            postCommentFragment = new PostCommentFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.rl_fragment_container, postCommentFragment, "postFrag").commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A post edit started from the post's options menu comes back here.
        if (requestCode == CONSTANTS.POST_ACTION.EDIT && resultCode == RESULT_OK && data.getBooleanExtra("SUCCESS", false)) {
            postCommentFragment.setEditedPost(data.getStringExtra("postText"));
        }
    }
}
