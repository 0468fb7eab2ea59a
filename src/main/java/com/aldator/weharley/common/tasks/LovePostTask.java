/*
 * Toggles the current user's love on a post and updates the heart, counter and like/likes label,
 * with a white-styled variant when shown in PhotoZoomActivity. onPreExecute swaps the heart for a
 * spinner, and doInBackground sends a love or unlove PUT, flipping post.isLiked only on HTTP 200.
 * onPostExecute uses the flipped flag to set post.loves from the displayed count, style the icon
 * and play the burst. It then writes the final count and label, or shows a failure toast when the
 * flag was left unchanged.
 */
package com.aldator.weharley.common.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aldator.weharley.R;
import com.aldator.weharley.common.PhotoZoomActivity;
import com.aldator.weharley.common.domain.Post;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import xyz.hanks.library.SmallBang;
import xyz.hanks.library.SmallBangListener;

/**
 * Run as execute(postId); the Post is changed in place, both its liked flag and its love count.
 */
public class LovePostTask extends AsyncTask<String, Void, Boolean> {

    Context context;

    TextView tvLikeCount;
    TextView tvLikeText;

    ImageView ivLike;
    ProgressBar pbLike;

    Post post;

    SmallBang mSmallBang;

    View view;

    SharedPreferences prefs;

    public LovePostTask(Context context, View view, Post post, SmallBang mSmallBang) {
        this.context = context;
        tvLikeCount = (TextView) view.findViewById(R.id.tv_likeCount);
        tvLikeText = (TextView) view.findViewById(R.id.tv_likeText);
        ivLike = (ImageView) view.findViewById(R.id.iv_like);
        pbLike = (ProgressBar) view.findViewById(R.id.pb_like);
        this.post = post;
        this.mSmallBang = mSmallBang;
        this.view = view;
        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Inside the photo zoom screen the spinner is tinted white before it is shown; elsewhere
        // it keeps its default color.
        if (context instanceof PhotoZoomActivity) {
            pbLike.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
            pbLike.setVisibility(View.VISIBLE);
            ivLike.setVisibility(View.GONE);
        } else {
            pbLike.setVisibility(View.VISIBLE);
            ivLike.setVisibility(View.GONE);
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        boolean success = false;
        try {
            URL url;
            // The request always reverses the current state: a liked post is sent "unlove", an
            // unliked one "love".
            if (post.getIsLiked()) {
                url = new URL(context.getString(R.string.backend_base_url) + "post/" + params[0] + "/unlove/");
            } else {
                url = new URL(context.getString(R.string.backend_base_url) + "post/" + params[0] + "/love/");
            }
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // The bearer token comes from the preferences written at login; if none is saved, the
            // literal "empty" is sent.
            urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), context.getString(R.string.backend_bearer) + " " + prefs.getString(context.getString(R.string.backend_key_user_token), "empty"));
            urlConnection.setRequestMethod("PUT");
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            // Only 200 counts as success, and any IOException also leaves success false.
            if (urlConnection.getResponseCode() == 200) {
                success = true;
            } else {
                success = false;
            }
            if (success) {
                // This flip runs before onPostExecute, which then reads the new state to decide
                // the icon and count direction.
                post.setIsLiked(post.getIsLiked() ? false : true);
            }
            urlConnection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        pbLike.setVisibility(View.GONE);
        ivLike.setVisibility(View.VISIBLE);
        if (success) {
            if (post.getIsLiked()) {
                // post.setLoves reads the displayed count before the PhotoZoom branch rewrites the
                // text. For example, display "4" gives loves = 5; the branch then shows 5 and the
                // final write below shows 5 again. The order matters: moving setLoves below the
                // likeCount update would count twice.
                post.setLoves(Integer.parseInt(tvLikeCount.getText().toString()) + 1);
                // The photo zoom variant tints the filled heart white and bursts in white at
                // radius 40; elsewhere the burst uses the accent color at radius 50.
                if (context instanceof PhotoZoomActivity) {
                    ivLike.setImageResource(R.drawable.ic_favorite_black_24dp);
                    ivLike.setColorFilter(context.getResources().getColor(R.color.white));
                    int[] colors = new int[]{context.getResources().getColor(R.color.white), context.getResources().getColor(R.color.white)};
                    mSmallBang.setColors(colors);
                    // At this point the text still shows the old count, so display "4" gives
                    // likeCount 5, the same value just stored in post.loves.
                    int likeCount = Integer.parseInt(tvLikeCount.getText().toString());
                    likeCount = likeCount+1;
                    tvLikeCount.setText(Integer.toString(likeCount));
                    // The label is plural above 1 and singular otherwise, so a count of 1 reads
                    // "like".
                    if (likeCount>1){
                        tvLikeText.setText(context.getString(R.string.text_likes));
                    } else {
                        tvLikeText.setText(context.getString(R.string.text_like));
                    }
                    mSmallBang.bang(ivLike, 40f, new SmallBangListener() {
                        @Override
                        public void onAnimationStart() {
                        }
                        @Override
                        public void onAnimationEnd() {
                        }
                    });
                } else {
                    ivLike.setImageResource(R.drawable.ic_favorite_black_24dp);
                    int[] colors = new int[]{context.getResources().getColor(R.color.colorAccent), context.getResources().getColor(R.color.colorAccent)};
                    mSmallBang.setColors(colors);
                    mSmallBang.bang(ivLike, 50f, new SmallBangListener() {
                        @Override
                        public void onAnimationStart() {
                        }
                        @Override
                        public void onAnimationEnd() {
                        }
                    });
                }
            } else {
                // Unloving from display "5" sets loves to 4; in photo zoom the text is first set
                // to 4 from the same old text, then overwritten with 4 below.
                post.setLoves(Integer.parseInt(tvLikeCount.getText().toString()) - 1);
                ivLike.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                if (context instanceof PhotoZoomActivity) {
                    ivLike.setColorFilter(context.getResources().getColor(R.color.white));
                    int likeCount = Integer.parseInt(tvLikeCount.getText().toString());
                    likeCount = likeCount-1;
                    tvLikeCount.setText(Integer.toString(likeCount));
                }
            }
            // Whatever the branches wrote, the final text on every success path is post.getLoves.
            tvLikeCount.setText(Integer.toString(post.getLoves()));
            // Both 0 and 1 show the singular label, and only 2 or more use the plural.
            if (post.getLoves()>1){
                tvLikeText.setText(context.getString(R.string.text_likes));
            } else {
                tvLikeText.setText(context.getString(R.string.text_like));
            }
        } else {
            // On failure the flag still holds the old state, so true means the unlove failed.
            if (post.getIsLiked()) {
                Toast toast = Toast.makeText(context, context.getString(R.string.message_fail_unlike), Toast.LENGTH_SHORT);
                TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                if ( v != null) v.setGravity(Gravity.CENTER);
                toast.show();
            } else {
                Toast toast = Toast.makeText(context, context.getString(R.string.message_fail_like), Toast.LENGTH_SHORT);
                TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                if ( v != null) v.setGravity(Gravity.CENTER);
                toast.show();
            }
        }
    }
}
