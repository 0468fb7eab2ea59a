/*
 * Toggles whether the current user follows another user, using an authorised PUT to either the
 * follow or the unfollow path, and updates the follow control in place. The context type picks one
 * of two layouts: a friend row in the ProfileInfo, Friends, SearchResults, FacebookFriends or
 * Likes activities, backed by a Friend, or the profile header in ProfileActivity, backed by a
 * Profile. The constructor binds only the views of the matching layout, and each later method
 * repeats the same type test to pick them. params[0] is the bearer token.
 */
package com.aldator.weharley.common.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldator.weharley.R;
import com.aldator.weharley.common.FacebookFriendsActivity;
import com.aldator.weharley.common.FriendsActivity;
import com.aldator.weharley.common.LikesActivity;
import com.aldator.weharley.common.ProfileActivity;
import com.aldator.weharley.common.ProfileInfoActivity;
import com.aldator.weharley.common.SearchResultsActivity;
import com.aldator.weharley.common.domain.Friend;
import com.aldator.weharley.common.domain.Profile;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class FollowTask extends AsyncTask<String, Void, Boolean> {
    Context context;
    View view;
    TextView tvFriendFollow, tv_follow_text;
    ProgressBar pbFollow;
    Profile profile;
    Friend friend;

    LinearLayout follow_button;

    SharedPreferences prefs;

    public FollowTask(Context context, View view, Profile profile, Friend friend) {
        this.context = context;
        this.view = view;
        prefs = context.getSharedPreferences(
                context.getString(R.string.backend_prefs),
                Context.MODE_PRIVATE);

        // The spinner id is shared by both layouts, so it is bound whatever the context.
        pbFollow = (ProgressBar) view.findViewById(R.id.pb_follow);

        // Only the object for the matching layout is stored and the other stays null; a context of
        // neither kind binds no label at all.
        if (context instanceof ProfileInfoActivity || context instanceof FriendsActivity || context instanceof SearchResultsActivity || context instanceof FacebookFriendsActivity || context instanceof LikesActivity) {
            this.friend = friend;
            tvFriendFollow = (TextView) view.findViewById(R.id.tvFriendFollow);
        } else if (context instanceof ProfileActivity) {
            this.profile = profile;
            tv_follow_text = (TextView) view.findViewById(R.id.follow_text);
            follow_button = (LinearLayout) view.findViewById(R.id.follow_button);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (context instanceof ProfileInfoActivity || context instanceof FriendsActivity || context instanceof SearchResultsActivity || context instanceof FacebookFriendsActivity || context instanceof LikesActivity) {
            tvFriendFollow.setVisibility(View.GONE);
            pbFollow.setVisibility(View.VISIBLE);
        } else if (context instanceof ProfileActivity) {
            pbFollow.setVisibility(View.VISIBLE);
            // The header button is blanked to white while loading; only a successful toggle in
            // onPostExecute gives it a new background colour.
            follow_button.setBackgroundColor(view.getResources().getColor(R.color.white));
            tv_follow_text.setVisibility(View.GONE);
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        boolean success = false;

        try {
            URL url;

            // The direction comes from the model flag: a profile or friend already followed is
            // sent to unfollow, otherwise to follow, e.g. friend.isFollow true with id 42 gives
            // "user/42/unfollow/".
            if (context instanceof ProfileActivity) {
                if (profile.getFollowing()){
                    url = new URL(context.getString(R.string.backend_base_url) + "user/" + profile.getID() + "/unfollow/");
                } else {
                    url = new URL(context.getString(R.string.backend_base_url) + "user/" + profile.getID() + "/follow/");
                }
            } else {
                if (friend.isFollow) {
                    url = new URL(context.getString(R.string.backend_base_url) + "user/" + friend.id + "/unfollow/");
                } else {
                    url = new URL(context.getString(R.string.backend_base_url) + "user/" + friend.id + "/follow/");
                }
            }

            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

            urlConnection.setRequestProperty(
                    context.getResources().getString(R.string.backend_header_maeguru),
                    context.getResources().getString(R.string.backend_bearer) + " " + params[0]
            );

            urlConnection.setRequestMethod("PUT");
            // Both timeouts are 30 seconds; a timeout surfaces as an IOException and yields false.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            success = urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
            urlConnection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (context instanceof ProfileInfoActivity || context instanceof FriendsActivity || context instanceof SearchResultsActivity || context instanceof FacebookFriendsActivity || context instanceof LikesActivity) {
            // Here the direction is read from the label text rather than the model: a label
            // showing the follow title means a follow was just sent. On success the flag and label
            // flip together, keeping them in step for the next tap; on failure neither changes.
            if (tvFriendFollow.getText().toString().equals(context.getString(R.string.title_follow))) {
                if (success) {
                    friend.isFollow = true;
                    tvFriendFollow.setText(context.getString(R.string.title_unfollow));
                    tvFriendFollow.setTextColor(view.getResources().getColor(R.color.main_disable_button));
                }
            } else {
                if (success) {
                    friend.isFollow = false;
                    tvFriendFollow.setText(R.string.title_follow);
                    tvFriendFollow.setTextColor(view.getResources()
                            .getColor(R.color.main_header));
                }
            }
            tvFriendFollow.setVisibility(View.VISIBLE);
            pbFollow.setVisibility(View.GONE);
        } else if (context instanceof ProfileActivity) {
            // Same label-driven choice as the friend row, also recolouring the button: the disable
            // colour once following, the header colour once not.
            if (tv_follow_text.getText().equals(context.getString(R.string.title_follow))) {
                if (success) {
                    profile.setFollowing(true);
                    tv_follow_text.setText(context.getString(R.string.title_unfollow));
                    tv_follow_text.setTextColor(view.getResources().getColor(R.color.white));
                    follow_button.setBackgroundColor(view.getResources().getColor(R.color.main_disable_button));
                }
            } else {
                if (success) {
                    profile.setFollowing(false);
                    tv_follow_text.setText(context.getString(R.string.title_follow));
                    tv_follow_text.setTextColor(view.getResources().getColor(R.color.white));
                    follow_button.setBackgroundColor(view.getResources().getColor(R.color.main_header));
                }
            }
            // The spinner is hidden and the label restored whether or not the request succeeded.
            pbFollow.setVisibility(View.GONE);
            tv_follow_text.setVisibility(View.VISIBLE);
        }
    }
}
