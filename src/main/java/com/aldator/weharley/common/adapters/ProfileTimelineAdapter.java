/*
 * Feeds a RecyclerView that shows one user's profile. Row 0 is a header card drawn from the
 * Profile in perfil, later rows are posts and comments, and any null entry past row 0 is drawn as
 * a progress row, or as the end row once isLastItem is set. getItemViewType picks the row kind,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder fills it and wires clicks
 * that open other activities or start background tasks for follow, love and delete. A scroll
 * listener set up in the constructor calls OnLoadMoreListener near the end of the list and sets
 * loading, which the caller must clear with setLoaded before another page can be requested.
 * mContext is cast to ProfileActivity and Activity in several places, so the adapter has to be
 * built with a ProfileActivity.
 */
package com.aldator.weharley.common.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aldator.weharley.R;
import com.aldator.weharley.common.CreatePostActivity;
import com.aldator.weharley.common.EditProfileActivity;
import com.aldator.weharley.common.PhotoZoomActivity;
import com.aldator.weharley.common.PostActivity;
import com.aldator.weharley.common.ProfileActivity;
import com.aldator.weharley.common.ProfileInfoActivity;
import com.aldator.weharley.common.domain.Post;
import com.aldator.weharley.common.domain.Profile;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.extras.ConnectivityHelper;
import com.aldator.weharley.common.extras.Hashtag;
import com.aldator.weharley.common.provider.CircleTransform;
import com.aldator.weharley.common.provider.SquareTransform;
import com.aldator.weharley.common.tasks.DeleteCommentTask;
import com.aldator.weharley.common.tasks.DeletePostTask;
import com.aldator.weharley.common.tasks.FollowTask;
import com.aldator.weharley.common.tasks.LoveCommentTask;
import com.aldator.weharley.common.tasks.LovePostTask;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xyz.hanks.library.SmallBang;

/**
 * Rows come in five kinds with different holder classes, so onBindViewHolder dispatches on the
 * holder's class with instanceof rather than on the view-type code.
 */
public class ProfileTimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private Context mContext;
    /**
     * Row data in display order. The constructor puts a null at index 0 for the header. Any other
     * null marks a progress or end row, and a non-null entry's type string decides whether it is
     * drawn as a post card or a comment card.
     */
    private List<Post> mList;
    /**
     * Profile drawn in the header. It starts as an empty Profile, so binding before setProfile has
     * an object to read. The header controls are enabled only once its getID is non-null.
     */
    private Profile perfil;
    /**
     * Passed unchanged to ProfileInfoActivity under the "profileID" extra by the followers,
     * following and likes rows.
     */
    private String profileID;
    /**
     * Read for the user token that is sent with follow and delete requests. The default "empty" is
     * used when no token is stored.
     */
    SharedPreferences prefs;

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder. Any code
     * not matched there, VIEW_PROG included, gets the progress layout.
     */
    private final int VIEW_LAST = 4;
    private final int VIEW_PROFILE = 2;
    private final int VIEW_ITEM = 1;
    private final int VIEW_COMMENT = 3;
    private final int VIEW_PROG = 0;
    /**
     * When true, the header hides the follow button, and tapping the photo, name or bio opens
     * EditProfileActivity.
     */
    private boolean isMyProfile;

    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Rows of slack before the end. With 20 rows, loading fires once the last visible position
     * reaches 18, since 20 <= 18 + 2.
     */
    private int visibleThreshold = 2;
    /**
     * Refreshed on every scroll callback. lastVisibleItem is also what isLastVisibleItem compares
     * against, so it reflects the most recent scroll, not the current layout.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * Blocks repeated load requests. The scroll listener sets it, and setLoaded clears it.
     */
    private boolean loading;
    /**
     * Chooses between the end row and the progress row for null entries. getItemViewType reads it
     * only when a row is bound.
     */
    private boolean isLastItem;
    private RecyclerView recyclerView;
    private int commentsCount;

    private int position;

    public ProfileTimelineAdapter(Context context, String profileID, RecyclerView recyclerView, boolean isMyProfile) {
        this.mContext = context;
        mList = new ArrayList<>();
        // Reserves position 0, so the header row exists and getItemViewType returns VIEW_PROFILE
        // there even before any post is added.
        mList.add(null);
        perfil = new Profile();

        this.profileID = profileID;

        // Preferences file named by R.string.backend_prefs, opened in private mode. It is read
        // later for the user token.
        prefs = mContext.getSharedPreferences(mContext.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
        this.isMyProfile = isMyProfile;

        this.recyclerView = recyclerView;

        // Only a LinearLayoutManager gets the load-more listener. With any other layout manager,
        // scrolling never calls onLoadMore.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                    .getLayoutManager();

            recyclerView
                    .addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView,
                                               int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                            // Both values are re-read on each scroll, so the check below always
                            // uses the current item count and the current last visible position.
                            totalItemCount = linearLayoutManager.getItemCount();
                            lastVisibleItem = linearLayoutManager
                                    .findLastVisibleItemPosition();
                            // Fires once per page. If loading is false and, for example,
                            // totalItemCount is 12 and the last visible position is 10, then 12 <=
                            // 10 + 2 holds, so onLoadMore runs and loading is set so further
                            // scrolling does nothing until setLoaded.
                            if (!loading
                                    && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                                // End has been reached
                                if (onLoadMoreListener != null) {
                                    onLoadMoreListener.onLoadMore();
                                }
                                // loading is set even when no listener is registered. In that case
                                // it stays true until the caller calls setLoaded.
                                loading = true;
                            }
                        }
                    });
        }
    }

    /**
     * Each view type inflates its own layout without attaching it to the parent, which lets
     * RecyclerView handle attachment. The default branch covers VIEW_PROG and any unknown code.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case VIEW_ITEM:
                View v1 = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_post_card, parent, false);
                holder = new CardViewHolder(v1);
                break;
            case VIEW_COMMENT:
                View v3 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_post_comment_card, parent, false);
                holder = new CommentCardViewHolder(v3);
                break;
            case VIEW_PROFILE:
                View v2 = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.profile_first_post, parent, false);
                holder = new FirstCardViewHolder(v2);
                break;
            case VIEW_LAST:
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.last_item, parent, false);
                holder = new LastViewHolder(v);
                break;
            default:
                View v4 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.progress_item, parent, false);
                holder = new ProgressViewHolder(v4);
        }
        return holder;
    }

    /**
     * The checks run in order. Position 0 is always the header whatever mList holds there. A
     * non-null entry of type "comment" becomes VIEW_COMMENT, and any other non-null entry, such as
     * "post" or "commented", becomes VIEW_ITEM. A null becomes VIEW_LAST when isLastItem is set
     * and VIEW_PROG otherwise. Non-null entries need a non-null type, since equals is called on
     * it.
     */
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_PROFILE :
                mList.get(position) != null && mList.get(position).getType().equals("comment") ? VIEW_COMMENT :
                        mList.get(position) != null ? VIEW_ITEM : isLastItem ? VIEW_LAST : VIEW_PROG;
    }


    /**
     * Listeners are replaced on every bind. Each one captures this bind's post and position, so a
     * recycled holder always acts on the row it was last bound to.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Header branch. It reads only perfil and the adapter fields, never mList.
        if (holder instanceof FirstCardViewHolder) {
            ((FirstCardViewHolder) holder).tvId.setText(perfil.getID());
            // The profile photo is cropped to a circle, and the placeholder drawable is shown both
            // while loading and when loading fails.
            Picasso.with(mContext).load(perfil.getPhoto())
                    .placeholder(R.drawable.placeholder_profile)
                    .transform(new CircleTransform())
                    .error(R.drawable.placeholder_profile)
                    .into(((FirstCardViewHolder) holder).iv_fp_user);

            ((FirstCardViewHolder) holder).tv_fp_name.setText(perfil.getUserName());
            ((FirstCardViewHolder) holder).tv_bio.setText(perfil.getBiography());
            ((FirstCardViewHolder) holder).tv_myFollowersCount.setText(Integer.toString(perfil.getFollowersCount()));
            ((FirstCardViewHolder) holder).tv_myFollowingCount.setText(Integer.toString(perfil.getFollowingCount()));
            ((FirstCardViewHolder) holder).tv_myLikesCount.setText(Integer.toString(perfil.getLovesCount()));

            // The ambassador badge is set to VISIBLE or GONE on every bind, so a recycled header
            // never keeps the previous state.
            if (perfil.getIsAmbassador())
                ((FirstCardViewHolder) holder).iv_user_status.setVisibility(View.VISIBLE);
            else
                ((FirstCardViewHolder) holder).iv_user_status.setVisibility(View.GONE);

            if(((FirstCardViewHolder) holder).tv_bio.getText() == "")
                ((FirstCardViewHolder) holder).tv_bio.setVisibility(View.GONE);
            else
                ((FirstCardViewHolder) holder).tv_bio.setVisibility(View.VISIBLE);


            // The follow button is hidden on the user's own profile.
            if(isMyProfile)
                ((FirstCardViewHolder) holder).follow_button.setVisibility(View.GONE);

            // The follow button's label and background follow perfil's following flag: the
            // unfollow label on the disabled-button colour when following, and the follow label on
            // the header colour otherwise.
            if(perfil.getFollowing()) {
                ((FirstCardViewHolder) holder).follow_text.setText(R.string.title_unfollow);
                ((FirstCardViewHolder) holder).follow_text.setTextColor(mContext.getResources().getColor(R.color.white));
                ((FirstCardViewHolder) holder).follow_button.setBackgroundColor(mContext.getResources().getColor(R.color.main_disable_button));
            } else {
                ((FirstCardViewHolder) holder).follow_text.setText(R.string.title_follow);
                ((FirstCardViewHolder) holder).follow_text.setTextColor(mContext.getResources().getColor(R.color.white));
                ((FirstCardViewHolder) holder).follow_button.setBackgroundColor(mContext.getResources().getColor(R.color.main_header));
            }

            // The holder's constructor disabled every header control, so taps do nothing until a
            // profile with an ID has been set and bound.
            if(perfil.getID() != null)
                ((FirstCardViewHolder) holder).enableAll();

            // On the user's own profile, the photo, name and bio each open EditProfileActivity,
            // pre-filled with the current name, biography and photo URL.
            if(isMyProfile) {
                ((FirstCardViewHolder) holder).iv_fp_user.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, EditProfileActivity.class);
                        intent.putExtra("userName", perfil.getUserName());
                        intent.putExtra("biography", perfil.getBiography());
                        intent.putExtra("photo", perfil.getPhoto());
                        mContext.startActivity(intent);
                    }
                });


                ((FirstCardViewHolder) holder).tv_fp_name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, EditProfileActivity.class);
                        intent.putExtra("userName", perfil.getUserName());
                        intent.putExtra("biography", perfil.getBiography());
                        intent.putExtra("photo", perfil.getPhoto());
                        mContext.startActivity(intent);
                    }
                });

                ((FirstCardViewHolder) holder).tv_bio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, EditProfileActivity.class);
                        intent.putExtra("userName", perfil.getUserName());
                        intent.putExtra("biography", perfil.getBiography());
                        intent.putExtra("photo", perfil.getPhoto());
                        mContext.startActivity(intent);
                    }
                });
            }

            ((FirstCardViewHolder) holder).rl_followers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ProfileInfoActivity.class);
                    // The Tab extra chooses the ProfileInfoActivity page: 0 here for followers,
                    // and 1 and 2 for the following and likes rows below.
                    intent.putExtra("Tab", 0);
                    intent.putExtra("user_id", perfil.getID());
                    intent.putExtra("userName", perfil.getUserName());
                    intent.putExtra("profileID", profileID);
                    intent.putExtra("isMyProfile", isMyProfile);
                    mContext.startActivity(intent);
                }
            });


            ((FirstCardViewHolder) holder).rl_following.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ProfileInfoActivity.class);
                    intent.putExtra("Tab", 1);
                    intent.putExtra("user_id", perfil.getID());
                    intent.putExtra("userName", perfil.getUserName());
                    intent.putExtra("profileID", profileID);
                    intent.putExtra("isMyProfile", isMyProfile);
                    mContext.startActivity(intent);
                }
            });

            ((FirstCardViewHolder) holder).rl_myLikes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ProfileInfoActivity.class);
                    intent.putExtra("Tab", 2);
                    intent.putExtra("user_id", perfil.getID());
                    intent.putExtra("userName", perfil.getUserName());
                    intent.putExtra("profileID", profileID);
                    intent.putExtra("isMyProfile", isMyProfile);
                    mContext.startActivity(intent);
                }
            });

            ((FirstCardViewHolder) holder).follow_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The token falls back to "empty" when none is stored. FollowTask receives the
                    // clicked view and perfil, and the token is its only execute parameter.
                    String token = prefs.getString(
                            mContext.getResources().getString(R.string.backend_key_user_token), "empty");

                    String[] params = {token};
                    new FollowTask(mContext, v, perfil, null).execute(params);
                }
            });

        } else if (holder instanceof CardViewHolder) {
            // Post-card branch. position is the bind-time index, and it is what the PostActivity
            // intents below send as "Position".
            final Post post = mList.get(position);
            // Needs mContext to be a ProfileActivity. The SmallBang attached to its window is
            // handed to LovePostTask on each like.
            final SmallBang mSmallBang = SmallBang.attach2Window((ProfileActivity) mContext);
            ((CardViewHolder) holder).tvId.setText(post.getId());
            ((CardViewHolder) holder).tvName.setText(post.getUserName());

            // Text that is null or empty hides the text view, so photo-only posts show no blank
            // line.
            if (post.getContent()!= null && !post.getContent().equals("")) {
                // Each hashtag range becomes a Hashtag span. For "ride #route66 now", getSpans
                // returns [5, 13], which covers "#route66".
                ArrayList<int[]> hashtagSpans = getSpans(post.getContent(), '#');

                SpannableString commentsContent = new SpannableString(post.getContent());
                for (int i = 0; i < hashtagSpans.size(); i++) {
                    int[] span = hashtagSpans.get(i);
                    int hashTagStart = span[0];
                    int hashTagEnd = span[1];
                    commentsContent.setSpan(new Hashtag(mContext), hashTagStart, hashTagEnd, 0);
                }

                ((CardViewHolder) holder).tvPostText.setMovementMethod(LinkMovementMethod.getInstance());
                ((CardViewHolder) holder).tvPostText.setVisibility(View.VISIBLE);
                ((CardViewHolder) holder).tvPostText.setText(commentsContent);

                ((CardViewHolder) holder).tvPostText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, PostActivity.class);
                        intent.putExtra("Post_ID", post.getId());
                        intent.putExtra("IsAuthor", post.getIsAuthor());
                        intent.putExtra("IsAnonymous", post.getIsAnonymous());
                        intent.putExtra("Position", position);
                        mContext.startActivity(intent);
                    }
                });
            } else {
                ((CardViewHolder) holder).tvPostText.setVisibility(View.GONE);
            }

            // The author's avatar is cropped to a circle, with the profile placeholder shown while
            // loading and on error.
            Picasso.with(mContext).load(post.getUserPhoto())
                    .placeholder(R.drawable.placeholder_profile)
                    .error(R.drawable.placeholder_profile)
                    .transform(new CircleTransform())
                    .into(((CardViewHolder) holder).ivUser);

            if (post.getIsAmbassador())
                ((CardViewHolder) holder).iv_user_status.setVisibility(View.VISIBLE);
            else
                ((CardViewHolder) holder).iv_user_status.setVisibility(View.GONE);

            ((CardViewHolder) holder).tvTimeCount.setText(getRelativeTime(post.getCreatedAt()));

            ((CardViewHolder) holder).tvCommentCount.setText(Integer.toString(post.getCommentsCount()));
            ((CardViewHolder) holder).tvLikeCount.setText(Integer.toString(post.getLoves()));

            ((CardViewHolder) holder).ivPhotoPost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((CardViewHolder) holder).ivPhotoPost.getDrawable() != null) {

                        Intent intent = new Intent(mContext, PhotoZoomActivity.class);
                        //Pasar datos a nuevo activity
                        intent.putExtra("PhotoURL", post.getUrlPhoto());
                        intent.putExtra("PostObject", post);
                        mContext.startActivity(intent);
                    }
                }
            });

            // Only posts whose type is "photo" show the image, square-cropped. Every other type
            // hides the image view, so recycled cards don't keep an old photo.
            if (post.getPostType().equals("photo")) {
                ((CardViewHolder) holder).ivPhotoPost.setVisibility(View.VISIBLE);

                Picasso.with(mContext).load(post.getUrlPhoto())
                        .transform(new SquareTransform())
                        .placeholder(R.drawable.placeholder_photo)
                        .into(((CardViewHolder) holder).ivPhotoPost);
            } else {
                ((CardViewHolder) holder).ivPhotoPost.setVisibility(View.GONE);
            }

            // The options menu appears only for the author's own posts, which is what
            // showPopupMenu relies on.
            if (!post.getIsAuthor()) {
                ((CardViewHolder) holder).ivOptions.setVisibility(View.GONE);
            } else {
                ((CardViewHolder) holder).ivOptions.setVisibility(View.VISIBLE);
            }

            ((CardViewHolder) holder).rlCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                Intent intent = new Intent(mContext, PostActivity.class);
                //Pasar datos a nuevo activity
                intent.putExtra("Post_ID", post.getId());
                intent.putExtra("IsAuthor", post.getIsAuthor());
                intent.putExtra("IsAnonymous", post.getIsAnonymous());
                intent.putExtra("Position", position);
                mContext.startActivity(intent);
                }
            });

            commentsCount =  post.getCommentsCount();

            ((CardViewHolder) holder).rlProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Compares the post's author with the "user_id" extra that opened the hosting
                    // ProfileActivity. A new profile screen is pushed only when the author
                    // differs, so tapping the current profile's own avatar does nothing.
                    Bundle bundle = ((ProfileActivity) mContext).getIntent().getExtras();

                    if(!post.getUserID().equals(bundle.getString("user_id"))) {
                        Intent intent = new Intent(mContext, ProfileActivity.class);
                        intent.putExtra("user_id", post.getUserID());
                        mContext.startActivity(intent);
                    }
                }
            });

            ((CardViewHolder) holder).rlLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A like is sent only while the heart icon is visible. The post ID is read
                    // back from the hidden tvId text, and LovePostTask gets the parent of the
                    // tapped view.
                    if(((CardViewHolder) holder).ivLike.getVisibility() == View.VISIBLE) {
                        String[] params = {((CardViewHolder) holder).tvId.getText().toString()};
                        new LovePostTask(v.getContext(), (View) v.getParent(), post, mSmallBang).execute(params);
                    }
                }
            });

            // The filled heart is shown for posts the user has liked and the outline heart
            // otherwise, set on every bind so recycled cards are correct.
            if (post.getIsLiked()) {
                ((CardViewHolder) holder).ivLike.setImageResource(R.drawable.ic_favorite_black_24dp);
            } else {
                ((CardViewHolder) holder).ivLike.setImageResource(R.drawable.ic_favorite_border_black_24dp);
            }

            // Only a count of exactly 1 uses the singular label. Both 0 and 2 or more use the
            // plural.
            if(post.getLoves() != 1)
                ((CardViewHolder) holder).tvLikeText.setText(mContext.getString(R.string.text_likes));
                else
            ((CardViewHolder) holder).tvLikeText.setText(mContext.getString(R.string.text_like));

            if(post.getCommentsCount() != 1)
                ((CardViewHolder) holder).tvCommentText.setText(mContext.getString(R.string.text_comments));
            else
                ((CardViewHolder) holder).tvCommentText.setText(mContext.getString(R.string.text_comment));

            ((CardViewHolder) holder).ivOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the holder's current adapter position, not the bind-time one, so a
                    // delete removes the row where the card sits now, even after earlier inserts
                    // or removals.
                    showPopupMenu(v, holder.getAdapterPosition(), post);
                }
            });
        } else if (holder instanceof CommentCardViewHolder){
            // Comment-card branch. It shows the same author, time and like data as a post card but
            // never a photo.
            final Post post = mList.get(position);
            final SmallBang mSmallBang = SmallBang.attach2Window((ProfileActivity) mContext);
            ((CommentCardViewHolder) holder).tvId.setText(post.getId());
            ((CommentCardViewHolder) holder).tvName.setText(post.getUserName());

            ((CommentCardViewHolder) holder).tvPostText.setText(post.getContent());

            Picasso.with(mContext).load(post.getUserPhoto())
                    .placeholder(R.drawable.placeholder_profile)
                    .error(R.drawable.placeholder_profile)
                    .transform(new CircleTransform())
                    .into(((CommentCardViewHolder) holder).ivUser);

            if (post.getIsAmbassador())
                ((CommentCardViewHolder) holder).iv_user_status.setVisibility(View.VISIBLE);
            else
                ((CommentCardViewHolder) holder).iv_user_status.setVisibility(View.GONE);

            ((CommentCardViewHolder) holder).tvTimeCount.setText(getRelativeTime(post.getCreatedAt()));

            ((CommentCardViewHolder) holder).tvLikeCount.setText(Integer.toString(post.getLoves()));

            ((CommentCardViewHolder) holder).ivPhotoPost.setVisibility(View.GONE);

            if (!post.getIsAuthor()) {
                ((CommentCardViewHolder) holder).ivOptions.setVisibility(View.GONE);
            } else {
                ((CommentCardViewHolder) holder).ivOptions.setVisibility(View.VISIBLE);
            }

            ((CommentCardViewHolder) holder).ivOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // As with post cards, the menu gets the holder's current position so a later
                    // delete removes the right row.
                    showCommentPopupMenu(v, holder.getAdapterPosition(), post);
                }
            });

            ((CommentCardViewHolder) holder).rlLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                if(((CommentCardViewHolder) holder).ivLike.getVisibility() == View.VISIBLE) {
                    String[] params = {((CommentCardViewHolder) holder).tvId.getText().toString()};
                    // Unlike post likes, LoveCommentTask receives the tapped view itself rather
                    // than its parent.
                    new LoveCommentTask(v.getContext(), v, post, mSmallBang).execute(params);
                }
                }
            });

            ((CommentCardViewHolder) holder).rlCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        Intent intent = new Intent(mContext, PostActivity.class);
                        // Walk back to the post this comment belongs to
                        int i = position;
                        // Starts at the comment's bind-time position and steps back until an entry
                        // of type "commented" is found. For [null, A(commented), c1, c2], tapping
                        // c2 at 3 checks 3, then 2, then 1 and opens A with Position 1. Index 0 is
                        // never checked, and if no "commented" entry comes first, nothing opens.
                        while (i > 0) {
                            if (mList.get(i).getType().equals("commented")) {
                                //Pasar datos a nuevo activity
                                intent.putExtra("Post_ID", mList.get(i).getId());
                                intent.putExtra("IsAuthor", mList.get(i).getIsAuthor());
                                intent.putExtra("IsAnonymous", mList.get(i).getIsAnonymous());
                                intent.putExtra("Position", i);
                                mContext.startActivity(intent);
                                break;
                            } else {
                                i--;
                            }
                        }
                }
            });

            if (post.getIsLiked()) {
                ((CommentCardViewHolder) holder).ivLike.setImageResource(R.drawable.ic_favorite_black_24dp);
            } else {
                ((CommentCardViewHolder) holder).ivLike.setImageResource(R.drawable.ic_favorite_border_black_24dp);
            }

            if(post.getLoves() != 1)
                ((CommentCardViewHolder) holder).tvLikeText.setText(mContext.getString(R.string.text_likes));
            else
                ((CommentCardViewHolder) holder).tvLikeText.setText(mContext.getString(R.string.text_like));
        }

    }

    /**
     * The options icon is shown only for the author's own posts, so this menu is reached only for
     * those. Edit results come back to the activity under request code POST_ACTION.EDIT.
     */
    public void showPopupMenu(View view , final int position, final Post post) {
        // inflate menu
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        MenuInflater inflater = popup.getMenuInflater();
        // Post and comment rows share one menu resource. Only the delete and edit item IDs are
        // handled, and any other item returns false.
        inflater.inflate(R.menu.menu_post_options, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_delete:
                        if (ConnectivityHelper.isConnected(mContext)) {
                            String token = prefs.getString(mContext.getString(R.string.backend_key_user_token), "empty");
                            String[] params = {post.getId(),token};
                            new DeletePostTask(mContext).execute(params);
                            // The rows are removed right away, without waiting for
                            // DeletePostTask's result. The extra removals at the same index take
                            // out the comments that follow. For a post at 4 with 2 comments,
                            // remove(4) shifts them to 4 and 5, and two more remove(4) calls
                            // delete both.
                            removeListItem(position);

                            // The post's comments follow it in the list
                            if(post.getCommentsCount()>0)
                                for(int i=0; i< post.getCommentsCount(); i++)
                                    removeListItem(position);
                        } else {
                            // When offline, a short centred toast is shown instead. The null check
                            // covers a toast layout without the standard message view.
                            Toast toast = Toast.makeText(mContext, mContext.getString(R.string.message_fail_connection_problem), Toast.LENGTH_SHORT);
                            TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                            if (v != null) v.setGravity(Gravity.CENTER);
                            toast.show();
                        }
                        // Returning true marks the click as handled, so the menu takes no further
                        // action.
                        return true;
                    case R.id.action_edit:
                        if (ConnectivityHelper.isConnected(mContext)) {
                            // The edit result comes back through the host Activity's
                            // onActivityResult, which is why mContext is cast to Activity here.
                            Intent intent = new Intent(mContext, CreatePostActivity.class);
                            intent.putExtra("postId", post.getId());
                            intent.putExtra("postText", post.getContent());
                            ((Activity)mContext).startActivityForResult(intent, CONSTANTS.POST_ACTION.EDIT);
                        } else {
                            Toast toast = Toast.makeText(mContext, mContext.getString(R.string.message_fail_connection_problem), Toast.LENGTH_SHORT);
                            TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                            if (v != null) v.setGravity(Gravity.CENTER);
                            toast.show();
                        }
                        return true;
                    default:
                }
                return false;
            }
        });
        popup.show();
    }

    /**
     * Same menu as post rows. Here the delete waits for the server result, and the edit tells
     * CreatePostActivity it is editing a comment.
     */
    private void showCommentPopupMenu(View view , final int position, final Post post) {
        // inflate menu
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_post_options, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_delete:
                        if (ConnectivityHelper.isConnected(mContext)) {
                            String token = prefs.getString(mContext.getString(R.string.backend_key_user_token), "empty");
                            String[] params = {post.getId(),token};

                            // The row is removed only when DeleteCommentTask reports success,
                            // once it has finished; otherwise the row is kept.
                            new DeleteCommentTask(mContext) {
                                @Override
                                protected void onPostExecute(Boolean deletedComment) {
                                    if(deletedComment) {
                                        // On success, the header row at 0 is rebound along with
                                        // removing the comment. position is the value captured
                                        // when the menu was opened.
                                        notifyItemChanged(0);
                                        removeListItem(position);
                                    }
                                }
                            }.execute(params);
                        } else {
                            Toast toast = Toast.makeText(mContext, mContext.getString(R.string.message_fail_connection_problem), Toast.LENGTH_SHORT);
                            TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                            if (v != null) v.setGravity(Gravity.CENTER);
                            toast.show();
                        }
                        return true;
                    case R.id.action_edit:
                        if (ConnectivityHelper.isConnected(mContext)) {
                            Intent intent = new Intent(mContext, CreatePostActivity.class);
                            intent.putExtra("postId", post.getId());
                            intent.putExtra("postText", post.getContent());
                            // The comment flag and the comment's anonymity are passed so
                            // CreatePostActivity can tell a comment edit from a post edit.
                            intent.putExtra("comment", true);
                            intent.putExtra("isAnonymous", post.getIsAnonymous());
                            ((Activity)mContext).startActivityForResult(intent, 3);
                        } else {
                            Toast toast = Toast.makeText(mContext, mContext.getString(R.string.message_fail_connection_problem), Toast.LENGTH_SHORT);
                            TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                            if (v != null) v.setGravity(Gravity.CENTER);
                            toast.show();
                        }
                        return true;
                    default:
                }
                return false;
            }
        });
        popup.show();
    }

    /**
     * Both times are cut to whole minutes before subtracting, and each unit uses integer division,
     * which truncates. A 45-minute gap gives "45" plus the minutes suffix, 150 minutes gives 2
     * hours, 3000 minutes gives 2 days, and 20000 minutes gives 1 week. A date in the future makes
     * diff negative, which falls under the seconds text. date must not be null.
     */
    private String getRelativeTime(Date date) {
        long min = 1;
        long start = date.getTime() / 1000 / 60;
        long end = new Date().getTime() / 1000 / 60;
        long diff = end - start;

        if (diff < min) {
            return mContext.getResources().getString(R.string.segundos);
        } else {
            if (diff < 60 * min) {
                // Math.round receives an already truncated whole number, so 119 minutes shows as 1
                // hour, not 2.
                return Math.round(diff) + mContext.getResources().getString(R.string.minutos);
            } else if (diff < 60 * min * 24) {
                return Math.round(diff / 60) + mContext.getResources().getString(R.string.horas);
            } else if (diff < 60 * min * 24 * 7) {
                return Math.round(diff / 60 / 24) + mContext.getResources().getString(R.string.dias);
            } else
                return Math.round(diff / 60 / 24 / 7) + mContext.getResources().getString(R.string.semanas);
        }
    }

    /**
     * Holder for post cards. It looks up all views once and sets the fonts once when created, and
     * onBindViewHolder only fills them in.
     */
    public class CardViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView tvId;
        public ImageView ivUser;
        public ImageView ivLike;
        public ImageView ivPhotoPost;
        public ImageView ivOptions;
        public ImageView iv_user_status;
        public TextView tvName;
        public TextView tvPostText;
        public TextView tvTimeCount;
        public TextView tvCommentCount;
        public TextView tvLikeCount;
        public RelativeLayout rlLike;
        public RelativeLayout rlComment;
        public RelativeLayout rlProfile;
        public RelativeLayout rlCard;
        public TextView tvCommentText;
        public TextView tvLikeText;

        public CardViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            tvId = (TextView) itemView.findViewById(R.id.tv_id);
            ivUser = (ImageView) itemView.findViewById(R.id.iv_user);
            ivLike = (ImageView) itemView.findViewById(R.id.iv_like);
            ivPhotoPost = (ImageView) itemView.findViewById(R.id.iv_photoPost);
            ivOptions = (ImageView) itemView.findViewById(R.id.iv_options);
            iv_user_status = (ImageView) itemView.findViewById(R.id.iv_user_status);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvPostText = (TextView) itemView.findViewById(R.id.tv_posttext);
            tvTimeCount = (TextView) itemView.findViewById(R.id.tv_timeCount);
            tvCommentCount = (TextView) itemView.findViewById(R.id.tv_commentCount);
            tvLikeCount = (TextView) itemView.findViewById(R.id.tv_likeCount);
            rlLike = (RelativeLayout) itemView.findViewById(R.id.rl_like);
            rlComment = (RelativeLayout) itemView.findViewById(R.id.rl_comment);
            rlProfile = (RelativeLayout) itemView.findViewById(R.id.rl_profile);
            rlCard = (RelativeLayout) itemView.findViewById(R.id.rl_card);
            tvCommentCount = (TextView) itemView.findViewById(R.id.tv_commentCount);
            tvCommentText = (TextView) itemView.findViewById(R.id.tv_commentText);
            tvLikeCount = (TextView) itemView.findViewById(R.id.tv_likeCount);
            tvLikeText = (TextView) itemView.findViewById(R.id.tv_likeText);

            // Typefaces are built from the asset fonts each time a holder is created, not shared
            // between holders.
            Typeface tfMedium = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/roboto-medium.ttf");
            Typeface tfRegular = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/roboto-regular.ttf");
            Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/roboto-bold.ttf");

            tvName.setTypeface(tfMedium);
            tvPostText.setTypeface(tfRegular);
            tvTimeCount.setTypeface(tfMedium);
            tvLikeCount.setTypeface(tfRegular);
            tvLikeText.setTypeface(tfRegular);
            tvCommentCount.setTypeface(tfRegular);
            tvCommentText.setTypeface(tfRegular);
        }
    }

    /**
     * Holder for comment cards. Most views use the c_-prefixed IDs of the comment layout, but
     * rlCard and iv_user_status use the same IDs as the post card.
     */
    public class CommentCardViewHolder extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener{
        public View view;
        public TextView tvId;
        public ImageView ivUser;
        public ImageView ivLike;
        public ImageView ivPhotoPost;
        public ImageView ivOptions;
        public ImageView iv_user_status;
        public TextView tvName;
        public TextView tvPostText;
        public TextView tvTimeCount;
        public TextView tvLikeCount;
        public TextView tvLikeText;
        public RelativeLayout rlLike;
        public RelativeLayout rlProfile;
        public RelativeLayout rlCard;
        public boolean isLoved;

        public CommentCardViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            tvId = (TextView) itemView.findViewById(R.id.c_tv_id);
            ivUser = (ImageView) itemView.findViewById(R.id.c_iv_user);
            ivLike = (ImageView) itemView.findViewById(R.id.c_iv_like);
            ivPhotoPost = (ImageView) itemView.findViewById(R.id.c_iv_photoPost);
            ivOptions = (ImageView) itemView.findViewById(R.id.c_iv_options);
            iv_user_status = (ImageView) itemView.findViewById(R.id.iv_user_status);
            tvName = (TextView) itemView.findViewById(R.id.c_tv_name);
            tvPostText = (TextView) itemView.findViewById(R.id.c_tv_posttext);
            tvTimeCount = (TextView) itemView.findViewById(R.id.c_tv_timeCount);
            tvLikeCount = (TextView) itemView.findViewById(R.id.c_tv_likeCount);
            tvLikeText = (TextView) itemView.findViewById(R.id.c_tv_likeText);
            rlLike = (RelativeLayout) itemView.findViewById(R.id.c_rl_like);
            rlProfile = (RelativeLayout) itemView.findViewById(R.id.c_rl_profile);
            rlCard = (RelativeLayout) itemView.findViewById(R.id.rl_card);

            Typeface tfMedium = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/roboto-medium.ttf");
            Typeface tfRegular = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/roboto-regular.ttf");
            Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/roboto-bold.ttf");

            tvName.setTypeface(tfMedium);
            tvPostText.setTypeface(tfRegular);
            tvTimeCount.setTypeface(tfMedium);
            tvLikeCount.setTypeface(tfRegular);
            tvLikeText.setTypeface(tfRegular);
        }

        /**
         * Comment menu clicks go through the listener set in showCommentPopupMenu. This method
         * handles nothing and returns false.
         */
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return false;
        }
    }

    /**
     * Holder for the header row. Its constructor leaves every tappable control disabled.
     */
    public class FirstCardViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView tvId;
        public ImageView iv_fp_user;
        public ImageView iv_user_status;
        public TextView tv_fp_name;
        public TextView tv_bio;
        public TextView tv_myFollowersCount;
        public TextView tv_myFollowers;
        public TextView tv_myFollowingCount;
        public TextView tv_following;
        public TextView tv_myLikesCount;
        public TextView tv_myLikes;
        public TextView follow_text;
        public LinearLayout follow_button;
        public RelativeLayout rl_bottom;
        public RelativeLayout rl_followers;
        public RelativeLayout rl_following;
        public RelativeLayout rl_myLikes;

        public FirstCardViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            tvId = (TextView) itemView.findViewById(R.id.tv_id);
            iv_fp_user = (ImageView) itemView.findViewById(R.id.iv_fp_user);
            iv_user_status = (ImageView) itemView.findViewById(R.id.iv_user_status);
            tv_fp_name = (TextView) itemView.findViewById(R.id.tv_fp_name);
            tv_bio = (TextView) itemView.findViewById(R.id.tv_bio);

            tv_myFollowersCount = (TextView) itemView.findViewById(R.id.tv_myFollowersCount);
            tv_myFollowers = (TextView) itemView.findViewById(R.id.tv_myFollowers);

            tv_myFollowingCount = (TextView) itemView.findViewById(R.id.tv_myFollowingCount);
            tv_following = (TextView) itemView.findViewById(R.id.tv_following);

            tv_myLikesCount = (TextView) itemView.findViewById(R.id.tv_myLikesCount);
            tv_myLikes = (TextView) itemView.findViewById(R.id.tv_myLikes);

            follow_text = (TextView) itemView.findViewById(R.id.follow_text);
            follow_button = (LinearLayout) itemView.findViewById(R.id.follow_button);

            rl_bottom = (RelativeLayout) itemView.findViewById(R.id.rl_bottom);
            rl_followers = (RelativeLayout) itemView.findViewById(R.id.rl_followers);
            rl_following = (RelativeLayout) itemView.findViewById(R.id.rl_following);
            rl_myLikes = (RelativeLayout) itemView.findViewById(R.id.rl_myLikes);

            Typeface tfMedium = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/roboto-medium.ttf");
            Typeface tfRegular = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/roboto-regular.ttf");
            Typeface tfBold = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/roboto-bold.ttf");

            tv_fp_name.setTypeface(tfRegular);
            tv_bio.setTypeface(tfRegular);

            follow_text.setTypeface(tfBold);

            tv_myFollowersCount.setTypeface(tfMedium);
            tv_myFollowers.setTypeface(tfMedium);
            tv_myFollowingCount.setTypeface(tfMedium);
            tv_following.setTypeface(tfMedium);
            tv_myLikesCount.setTypeface(tfMedium);
            tv_myLikes.setTypeface(tfMedium);

            // The controls start disabled, so taps on an empty header do nothing. onBindViewHolder
            // calls enableAll once perfil has an ID.
            disableAll();

        }

        /**
         * Turns the same seven controls back on that disableAll turns off. Nothing in this adapter
         * calls disableAll again after construction.
         */
        public void enableAll() {
            iv_fp_user.setEnabled(true);
            tv_fp_name.setEnabled(true);
            tv_bio.setEnabled(true);
            rl_followers.setEnabled(true);
            rl_following.setEnabled(true);
            rl_myLikes.setEnabled(true);
            follow_button.setEnabled(true);
        }

        public void disableAll() {
            iv_fp_user.setEnabled(false);
            tv_fp_name.setEnabled(false);
            tv_bio.setEnabled(false);
            rl_followers.setEnabled(false);
            rl_following.setEnabled(false);
            rl_myLikes.setEnabled(false);
            follow_button.setEnabled(false);
        }
    }

    public class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);

            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            // Tints the spinner with the header colour. SRC_IN keeps the drawable's shape and
            // replaces its colour.
            progressBar.getIndeterminateDrawable().setColorFilter(mContext.getResources().getColor
                    (R.color.main_header), PorterDuff.Mode.SRC_IN);
        }
    }

    public class LastViewHolder extends RecyclerView.ViewHolder {
        public TextView tvFinalItem;

        public LastViewHolder(View v) {
            super(v);
            tvFinalItem = (TextView) v.findViewById(R.id.final_text);
            // Hides final_text, so this view shows nothing in the end row.
            tvFinalItem.setVisibility(View.GONE);
        }
    }

    /**
     * For each incoming post, scans mList for an entry with the same ID and replaces it in place.
     * Posts that are not found are ignored, never appended. Afterwards it pushes perfil's name,
     * bio and photo to the hosting ProfileActivity and redraws everything. A null argument does
     * nothing at all, including the profile push.
     */
    public void updateList(List<Post> posts) {
        if (posts != null) {
            for(Post post : posts) {
                for (int i=0; i<mList.size(); i++) {
                    if(mList.get(i) != null) {
                        if (post.getId().equals(mList.get(i).getId())) {
                            mList.set(i, post);
                            notifyItemChanged(i);
                            break;
                        }
                    }
                }
            }
            ((ProfileActivity)mContext).setProfileParams(perfil.getUserName(),perfil.getBiography(),perfil.getPhoto());
            notifyDataSetChanged();
        }
    }

    public void enableView() {}

    /**
     * Returns [start, end) pairs for each prefix followed by word characters. For '#' and "a #b1
     * c#d", that gives [2, 5] and [7, 9]. A lone '#' gives no span. \w matches only ASCII letters,
     * digits and underscore here, so an accented letter ends a tag.
     */
    public ArrayList<int[]> getSpans(String body, char prefix) {
        ArrayList<int[]> spans = new ArrayList<int[]>();

        // Concatenating the char with the string produces the pattern text. '#' is literal in a
        // Java regex without the COMMENTS flag.
        Pattern pattern = Pattern.compile(prefix + "\\w+");
        Matcher matcher = pattern.matcher(body);
        int[] currentSpan;

        // Check all occurrences
        while (matcher.find()) {
            currentSpan = new int[2];
            currentSpan[0] = matcher.start();
            currentSpan[1] = matcher.end();
            spans.add(currentSpan);
        }

        return spans;
    }

    @Override
    public int getItemCount() {
        // Counts every row, the header and null rows included.
        return mList != null ? mList.size() : 0;
    }


    /**
     * position must be between 0 and the list size, inclusive. Inserting at 0 would push the
     * header entry to position 1.
     */
    public void addListItem(Post post, int position) {
        mList.add(position, post);
        notifyItemInserted(position);
    }

    public void addLastItem(Post post) {
        mList.add(post);
        // After the add, the new entry's index is size - 1, which is what gets reported. Passing
        // null appends a progress or end row.
        notifyItemInserted(mList.size() - 1);
    }

    /**
     * Appends every entry, nulls included, then redraws everything instead of reporting the
     * inserted range. posts must not be null.
     */
    public void addList(List<Post> posts) {
        for(Post p : posts)
            mList.add(p);

        notifyDataSetChanged();
    }

    public void removeListItem(int position) {
        mList.remove(position);
        // The removal is reported only for that index, so rows after it shift up by one in the
        // view.
        notifyItemRemoved(position);
    }

    public void removeLastItem() {
        mList.remove(mList.size() - 1);
        // After the removal the size equals the old last index. With 6 rows, index 5 is removed,
        // the size drops to 5, and row 5 is reported removed.
        notifyItemRemoved(mList.size());
    }

    public void setProfile(Profile perfil) {
        this.perfil = perfil;
        // A full refresh, so the header row is rebound with the new profile and its controls get
        // enabled once the profile has an ID.
        notifyDataSetChanged();
    }


    public boolean isLastVisibleItem() {
        // Uses lastVisibleItem from the latest scroll callback. Before any scroll it is 0, so this
        // is true only while mList holds just the header entry.
        return mList.size()-1 == lastVisibleItem ? true : false;
    }

    /**
     * Index 0 is the header slot, which holds null from construction onward, so the first post
     * sits at 1.
     */
    public String getFirstIdPost() {
        // Throws when only the header entry exists or when index 1 is a null row.
        return mList.get(1).getId();
    }

    public List<Post> getListPosts() {
        // Returns the adapter's own list. Changes made through it by the caller send no
        // notifications.
        return mList;
    }

    public int getPostsCount() {
        // Counts only entries of type "post" or "commented", skipping "comment" rows and nulls.
        // [null, post, comment, commented, null] gives 2.
        int count=0;
        for(Post post : mList)
            if (post != null)
                if (post.getType().equals("post") || post.getType().equals("commented"))
                    count++;
        return count;
    }

    public void goTo(int position) {
        // Jumps without animation through the RecyclerView passed to the constructor.
        recyclerView.scrollToPosition(position);
    }

    /**
     * Re-arms the scroll listener so the next approach to the end can request another page.
     */
    public void setLoaded() {loading = false;}

    public void setLoading() {
        // Makes the scroll listener skip load requests until setLoaded is called.
        loading = true;
    }

    public  void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void setPosition(int position){
        this.position = position;
    }

    public boolean getIsLastItem() {return isLastItem;}

    /**
     * Sends no notification, so null rows that are already on screen keep their current kind until
     * they are rebound.
     */
    public void setIsLastItem(boolean value) {isLastItem = value;}

    /**
     * Called from the RecyclerView scroll callback, on the thread that delivers scroll events,
     * each time the end is reached while not loading.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }


}
