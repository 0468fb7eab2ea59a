/*
 * Toggles the current user's love on a comment and keeps the on-screen heart and counter in step
 * with the server. The constructor resolves the heart, spinner and container from the given row
 * view and the counter from its parent. onPreExecute swaps the heart for the spinner, and
 * doInBackground sends a love or unlove request, flipping post.isLiked only on HTTP 200.
 * onPostExecute reads that flipped flag to choose the new icon, count and burst animation, or a
 * failure toast.
 */
package com.aldator.weharley.common.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aldator.weharley.R;
import com.aldator.weharley.common.domain.Post;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import xyz.hanks.library.SmallBang;
import xyz.hanks.library.SmallBangListener;

/**
 * Run as execute(commentId); the Post passed in carries the comment's liked state and count and is
 * changed in place.
 */
public class LoveCommentTask extends AsyncTask<String, Void, Boolean> {

    Context context;

    TextView tvLikeCount;

    ImageView ivLike;
    ProgressBar pbLike;
    RelativeLayout rlLike;

    Post post;

    SmallBang mSmallBang;

    SharedPreferences prefs;

    public LoveCommentTask(Context context, View view, Post post, SmallBang mSmallBang) {
        this.context = context;
        // The counter is looked up in the parent of the given view, so the like control and the
        // count must be siblings under one parent.
        tvLikeCount = (TextView) ((View) view.getParent()).findViewById(R.id.c_tv_likeCount);
        ivLike = (ImageView) view.findViewById(R.id.c_iv_like);
        pbLike = (ProgressBar) view.findViewById(R.id.c_pb_like);
        rlLike = (RelativeLayout) view.findViewById(R.id.c_rl_like);
        this.post = post;
        this.mSmallBang = mSmallBang;
        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pbLike.setVisibility(View.VISIBLE);
        ivLike.setVisibility(View.GONE);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        boolean success = false;
        try {
            URL url;
            // The current flag picks the opposite action: a liked comment gets "unlove", an
            // unliked one gets "love".
            if (post.getIsLiked()) {
                url = new URL(context.getString(R.string.backend_base_url) + "comment/" + params[0] + "/unlove/");
            } else {
                url = new URL(context.getString(R.string.backend_base_url) + "comment/" + params[0] + "/love/");
            }
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // The token saved at login is sent as a bearer header; without a saved token the
            // literal "empty" is sent and the server decides.
            urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), context.getString(R.string.backend_bearer) + " " + prefs.getString(context.getString(R.string.backend_key_user_token), "empty"));
            urlConnection.setRequestMethod("PUT");
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            if (urlConnection.getResponseCode() == 200) {
                success = true;
            } else {
                success = false;
            }
            if (success) {
                // The flag is flipped here in the background, before onPostExecute, so from then
                // on getIsLiked reports the new state.
                post.setIsLiked(post.getIsLiked() ? false:true);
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
                // The new count comes from the displayed text rather than post.getLoves, so "7"
                // becomes 8; the text must parse as a plain integer.
                post.setLoves(Integer.parseInt(tvLikeCount.getText().toString()) + 1);
                ivLike.setImageResource(R.drawable.ic_favorite_black_24dp);

                int[] colors = new int[]{context.getResources().getColor(R.color.colorAccent), context.getResources().getColor(R.color.colorAccent)};

                mSmallBang.setColors(colors);
                mSmallBang.bang(ivLike, 30f, new SmallBangListener() {
                    @Override
                    public void onAnimationStart() {
                    }
                    @Override
                    public void onAnimationEnd() {
                    }
                });
            } else {
                post.setLoves(Integer.parseInt(tvLikeCount.getText().toString()) - 1);
                ivLike.setImageResource(R.drawable.ic_favorite_border_black_24dp);
            }
            tvLikeCount.setText(Integer.toString(post.getLoves()));
        } else {
            // On failure the flag was never flipped, so a true value means the unlove request
            // failed and the matching message is chosen.
            if (post.getIsLiked()) {
                Toast toast = Toast.makeText(context, context.getString(R.string.message_fail_unlike), Toast.LENGTH_SHORT);
                TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                // The message is centered only when the toast's text view can be found.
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
