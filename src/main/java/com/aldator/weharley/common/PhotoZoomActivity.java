package com.aldator.weharley.common;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldator.weharley.R;
import com.aldator.weharley.common.domain.Post;
import com.aldator.weharley.common.tasks.LovePostTask;
import com.squareup.picasso.Picasso;

import xyz.hanks.library.SmallBang;

/**
 * A post's photo shown large, with its loves. The photo comes from the "PhotoURL" extra, since the
 * parcelled "PostObject" carries no photo.
 */
public class PhotoZoomActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_zoom);

        final Post post = getIntent().getParcelableExtra("PostObject");

        Picasso.with(this).load(getIntent().getStringExtra("PhotoURL"))
                .placeholder(R.drawable.placeholder_photo)
                .into((ImageView) findViewById(R.id.iv_photo));

        // LovePostTask reads and rewrites these views, so the count must be a plain number.
        ((TextView) findViewById(R.id.tv_likeCount)).setText(Integer.toString(post.getLoves()));
        ((TextView) findViewById(R.id.tv_likeText)).setText(getString(post.getLoves() > 1 ? R.string.text_likes : R.string.text_like));
        final ImageView ivLike = (ImageView) findViewById(R.id.iv_like);
        ivLike.setImageResource(post.getIsLiked() ? R.drawable.ic_favorite_black_24dp : R.drawable.ic_favorite_border_black_24dp);
        ivLike.setColorFilter(getResources().getColor(R.color.white));

        final SmallBang smallBang = SmallBang.attach2Window(this);
        findViewById(R.id.rl_like).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only send the love while the like icon is shown
                if (ivLike.getVisibility() == View.VISIBLE) {
                    new LovePostTask(PhotoZoomActivity.this, (View) v.getParent(), post, smallBang).execute(post.getId());
                }
            }
        });
    }
}
