/*
 * Shows a feed of posts as cards in a RecyclerView, where a null entry in the post list stands for
 * a footer row that is drawn as a progress spinner or as an end-of-list row, depending on
 * isLastItem. The constructor adds a scroll listener that calls OnLoadMoreListener once the user
 * nears the end, then sets loading so it does not fire again until the host calls setLoaded.
 * Binding fills each card from its Post, marks hashtags using getSpans, formats the age with
 * getRelativeTime, and wires taps that open other activities or start LovePostTask and
 * DeletePostTask. The add, remove, update and clear methods all change the one shared posts list
 * and then send the matching RecyclerView notifications.
 */
package com.aldator.weharley.common.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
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
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aldator.weharley.R;
import com.aldator.weharley.common.CreatePostActivity;
import com.aldator.weharley.common.LikesActivity;
import com.aldator.weharley.common.PhotoZoomActivity;
import com.aldator.weharley.common.PostActivity;
import com.aldator.weharley.common.ProfileActivity;
import com.aldator.weharley.common.ProfileInfoActivity;
import com.aldator.weharley.common.SearchResultsActivity;
import com.aldator.weharley.common.SubjectSearchActivity;
import com.aldator.weharley.common.TimelineActivity;
import com.aldator.weharley.common.domain.Post;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.extras.ConnectivityHelper;
import com.aldator.weharley.common.extras.Hashtag;
import com.aldator.weharley.common.provider.CircleTransform;
import com.aldator.weharley.common.provider.SquareTransform;
import com.aldator.weharley.common.tasks.DeletePostTask;
import com.aldator.weharley.common.tasks.LovePostTask;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xyz.hanks.library.SmallBang;

public class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list for every row. A null element marks the footer slot that getItemViewType turns
     * into a progress or end-of-list row. getListPosts hands out this same list, so changes made
     * through it are not followed by any notification.
     */
    List<Post> posts;
    Context mContext;

    /**
     * Set through setOnLoadMoreListener and may be null; in that case the scroll listener still
     * sets loading to true, so later scrolls trigger nothing until setLoaded is called.
     */
    OnLoadMoreListener onLoadMoreListener;
    /**
     * Written only by the scroll listener, so both stay 0 until the first scroll event;
     * isLastVisibleItem reads lastVisibleItem.
     */
    int lastVisibleItem, totalItemCount;
    /**
     * Guards against firing load-more again while one is in flight; cleared only by setLoaded.
     */
    boolean loading;
    /**
     * Chooses which footer a null entry becomes: true gives the end-of-list row, false gives the
     * spinner.
     */
    boolean isLastItem;
    /**
     * Holds the backend preferences; the delete action reads the user token from here.
     */
    SharedPreferences prefs;
    RecyclerView recyclerView;

    /**
     * The RecyclerView must already have its layout manager set. If it is not a
     * LinearLayoutManager (or a subclass), no scroll listener is added and onLoadMore is never
     * called.
     */
    public PostAdapter(Context mContext, RecyclerView recyclerView) {

        this.mContext = mContext;
        posts = new ArrayList<Post>();
        prefs = mContext.getSharedPreferences(mContext.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
        this.recyclerView = recyclerView;
        if ( recyclerView.getLayoutManager() instanceof LinearLayoutManager ) {

            final LinearLayoutManager linearLayoutManager = ( LinearLayoutManager ) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Both values are read fresh on every scroll event rather than cached.
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                    // Example: with 20 items and visibleThreshold 2, load-more fires once the last
                    // visible position reaches 18, because 20 <= 18 + 2.
                    if ( !loading && totalItemCount <= ( lastVisibleItem + visibleThreshold ) ) {

                        if ( onLoadMoreListener != null ) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Set after the callback so that later scroll events are ignored until the
                        // host calls setLoaded.
                        loading = true;
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh;

        switch ( viewType ) {

            // VIEW_ITEM rows get the full post card layout.
            case VIEW_ITEM:
                View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post_card, parent, false);
                vh = new CardViewHolder(v1);
                break;
            // VIEW_LAST rows show the end-of-list layout, whose text LastViewHolder hides.
            case VIEW_LAST:
                View v2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.last_item, parent, false);
                vh = new LastViewHolder(v2);
                break;
            // Any other type, in practice VIEW_PROG, gets the spinner row.
            default:
                View v3 = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);
                vh = new ProgressViewHolder(v3);
                break;
        }

        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        // A real post is always a card. A null entry's type depends on isLastItem at the moment
        // RecyclerView asks, so changing the flag alone does not redraw a footer already on
        // screen.
        return posts.get(position) != null ? VIEW_ITEM : isLastItem ? VIEW_LAST : VIEW_PROG;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Progress and last-row holders set themselves up in their constructors, so only cards
        // need binding.
        if ( holder instanceof CardViewHolder ) {
            final Post post = posts.get(position);

            // SmallBang is attached to the hosting activity's window. The last branch casts to
            // TimelineActivity, so the adapter works only when mContext is one of these four
            // activity classes.
            final SmallBang bang;
            if(mContext instanceof SearchResultsActivity){
                bang = SmallBang.attach2Window((SearchResultsActivity) mContext);
            } else if(mContext instanceof ProfileInfoActivity){
                bang = SmallBang.attach2Window((ProfileInfoActivity) mContext);
            } else if(mContext instanceof SubjectSearchActivity){
                bang = SmallBang.attach2Window((SubjectSearchActivity) mContext);
            } else {
                bang = SmallBang.attach2Window((TimelineActivity) mContext);
            }

            ( ( CardViewHolder ) holder ).tvId.setText(post.getId());
            ( ( CardViewHolder ) holder ).tvName.setText(post.getUserName());

            // Null or empty content hides the text view entirely, and the click handler below is
            // then not reset.
            if ( post.getContent() != null && !post.getContent().equals("") ) {

                // Each span is a start/end index pair over the content. For "Ride #summer trip"
                // the single span is [5, 12], covering "#summer".
                ArrayList<int[]> hashtagSpans = getSpans(post.getContent(), '#');

                SpannableString commentsContent = new SpannableString(post.getContent());

                for ( int i = 0; i < hashtagSpans.size(); i++ ) {

                    int[] span = hashtagSpans.get(i);
                    int hashTagStart = span[0];
                    int hashTagEnd = span[1];

                    // Each match gets its own Hashtag instance, because one span object cannot be
                    // attached at two ranges.
                    commentsContent.setSpan(new Hashtag(mContext), hashTagStart, hashTagEnd, 0);
                }

                ( ( CardViewHolder ) holder ).tvPostText.setMovementMethod(LinkMovementMethod.getInstance());
                ( ( CardViewHolder ) holder ).tvPostText.setVisibility(View.VISIBLE);
                ( ( CardViewHolder ) holder ).tvPostText.setText(commentsContent);

                ( ( CardViewHolder ) holder ).tvPostText.setOnClickListener ( new View.OnClickListener() {
                    // Tapping the text opens the same post screen as tapping the card, passing the
                    // same three extras.
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(mContext, PostActivity.class);
                        intent.putExtra("Post_ID", post.getId());
                        intent.putExtra("IsAuthor", post.getIsAuthor());
                        intent.putExtra("IsAnonymous", post.getIsAnonymous());
                        mContext.startActivity(intent);
                    }
                });
            }
            else {
                ( ( CardViewHolder ) holder ).tvPostText.setVisibility(View.GONE);
            }

                /* PROFILE IMAGE */
            Picasso.with(mContext).load(post.getUserPhoto())
                    .placeholder(R.drawable.placeholder_profile)
                    .error(R.drawable.placeholder_profile)
                    .transform(new CircleTransform())
                    .into(( ( CardViewHolder ) holder ).ivUser);

            // Visibility is set in both branches because holders are recycled, and a badge left
            // visible from an earlier post would otherwise carry over.
            if(post.getIsAmbassador()){
                ( ( CardViewHolder ) holder ).iv_user_status.setVisibility(View.VISIBLE);
            } else {
                ( ( CardViewHolder ) holder ).iv_user_status.setVisibility(View.GONE);
            }

            ( ( CardViewHolder ) holder ).tvTimeCount.setText(getRelativeTime(post.getCreatedAt()));
            ( ( CardViewHolder ) holder ).tvCommentCount.setText(Integer.toString(post.getCommentsCount()));
            ( ( CardViewHolder ) holder ).tvLikeCount.setText(Integer.toString(post.getLoves()));

                /* PHOTO */
            if ( post.getPostType().equals("photo") ) {

                ( ( CardViewHolder ) holder ).ivPhotoPost.setVisibility(View.VISIBLE);
                // Photo posts load the image squared through SquareTransform; for other post types
                // the view is hidden so a recycled holder shows no stale photo.
                Picasso.with(mContext).load(post.getUrlPhoto())
                        .transform(new SquareTransform())
                        .placeholder(R.drawable.placeholder_photo)
                        .into(( ( CardViewHolder ) holder ).ivPhotoPost);

                ( ( CardViewHolder ) holder ).ivPhotoPost.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Taps are ignored while the ImageView has no drawable at all.
                        if (( ( CardViewHolder ) holder ).ivPhotoPost.getDrawable() != null) {

                            Intent intent = new Intent(mContext, PhotoZoomActivity.class);
                            intent.putExtra("PhotoURL", post.getUrlPhoto());
                            // The whole Post goes along as an extra, which requires Post to be a
                            // type that Intent extras accept.
                            intent.putExtra("PostObject", post);
                            mContext.startActivity(intent);
                        }
                    }
                });

            } else {

                ( ( CardViewHolder ) holder ).ivPhotoPost.setVisibility(View.GONE);

            }

            // Only the author sees the options icon. The click listener is still attached for
            // every post, but a hidden view receives no taps.
            if ( !post.getIsAuthor() ) {
                ( ( CardViewHolder ) holder ).ivOptions.setVisibility(View.GONE);
            } else {

                ( ( CardViewHolder ) holder ).ivOptions.setVisibility(View.VISIBLE);
            }

            ( ( CardViewHolder ) holder ).ivOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The position is read at tap time, not taken from the bind-time position, so
                    // inserts or removals made since binding do not send the wrong index to
                    // showPopupMenu.
                    showPopupMenu(v, holder.getAdapterPosition(), post);
                }
            });

            // Navigate to post
            ( ( CardViewHolder ) holder ).rlCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, PostActivity.class);
                    intent.putExtra("Post_ID", post.getId());
                    intent.putExtra("IsAuthor", post.getIsAuthor());
                    intent.putExtra("IsAnonymous", post.getIsAnonymous());
                    mContext.startActivity(intent);
                }
            });

            //Navigate to profile
            ( ( CardViewHolder ) holder ).rlProfile.setOnClickListener ( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mContext, ProfileActivity.class);
                            intent.putExtra("user_id", post.getUserID());
                            mContext.startActivity(intent);
                        }
                    }
            );

            //LIKE ACTIONS
            ( ( CardViewHolder ) holder ).rlLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //love
                    if ( ( ( CardViewHolder ) holder ).ivLike.getVisibility() == View.VISIBLE ) {

                        // The post id is read back from the tvId text, which this bind filled from
                        // post.getId().
                        String[] parameters = new String[]{( ( CardViewHolder ) holder ).tvId.getText().toString()};

                        // The task receives the tapped view's parent row, the post and the
                        // SmallBang instance; any update to the like icon or count after this call
                        // is left to the task.
                        new LovePostTask(v.getContext(), (View) v.getParent(), post, bang).execute(parameters);
                        }

                    }
                });

            // The filled heart marks a post the user already likes; the outline heart is used
            // otherwise.
            if ( post.getIsLiked() ) {
                ( ( CardViewHolder ) holder ).ivLike.setImageResource(R.drawable.ic_favorite_black_24dp);

                } else {
                ( ( CardViewHolder ) holder ).ivLike.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                }

            //SINGULAR - PLURAL
            if ( post.getLoves() != 1 ) {
                ( ( CardViewHolder ) holder ).tvLikeText.setText(mContext.getString(R.string.text_likes));
                } else {
                ( ( CardViewHolder ) holder ).tvLikeText.setText(mContext.getString(R.string.text_like));
                }

            // Only a count of exactly 1 uses the singular string, so 0 comments reads as plural.
            if ( post.getCommentsCount() != 1 ) {
                ( ( CardViewHolder ) holder ).tvCommentText.setText(mContext.getString(R.string.text_comments));

                } else {
                ( ( CardViewHolder ) holder ).tvCommentText.setText(mContext.getString(R.string.text_comment));
                }

            ( ( CardViewHolder ) holder ).rl_likeCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The likes screen is opened with the key "postId", not the "Post_ID" key used
                    // for the post screen.
                    Intent intent = new Intent(mContext, LikesActivity.class);
                    intent.putExtra("postId", post.getId());
                    mContext.startActivity(intent);

                    }

                });
            }
        }

    /**
     * Works in whole minutes with integer division, so each unit is truncated (Math.round on a
     * long changes nothing). Example: 150 minutes ago lands in the hours branch and gives 150 / 60
     * = 2 followed by the hours string. A date in the future gives a negative difference and
     * returns the seconds string.
     */
    private String getRelativeTime ( Date date){

        // These values and the thresholds below are in minutes.
        long dateMinutes = date.getTime() / 1000 / 60;
        // The current time is taken on every bind, so a row's text refreshes only when it is bound
        // again.
        long todayMinutes = new Date().getTime() / 1000 / 60;
        long minute = 1;
        long differenceInMinutes = todayMinutes - dateMinutes;
        long relativeTime = 0;

        // Anything under one minute, including negative differences, falls in this branch.
        if ( ( differenceInMinutes < minute ) ) {

            return mContext.getResources().getString(R.string.segundos);

        } else if ( differenceInMinutes < ( 60 * minute ) ) {

            relativeTime = differenceInMinutes;
            return ( Math.round(relativeTime)
                    + mContext.getResources().getString(R.string.minutos));

        } else if ( differenceInMinutes < ( 60 * minute ) * 24 ) {

            // Covers 60 to 1439 minutes.
            relativeTime = differenceInMinutes / 60;
            return ( Math.round(relativeTime)
                    + mContext.getResources().getString(R.string.horas));

        } else if ( differenceInMinutes < ( 60 * minute ) * 24 * 7 ) {

            // Covers 1440 to 10079 minutes, that is, from one up to seven days.
            relativeTime = differenceInMinutes / 60 / 24;
            return ( Math.round(relativeTime)
                    + mContext.getResources().getString(R.string.dias));

        } else {

            // Everything from seven days on is given in weeks. Example: 14400 minutes (10 days)
            // gives 14400 / 60 / 24 / 7 = 1.
            relativeTime = differenceInMinutes / 60 / 24 / 7;
            return ( Math.round(relativeTime)
                    + mContext.getResources().getString(R.string.semanas));
        }
    }

    /**
     * Returns every match of the prefix followed by one or more word characters, in order of
     * position. The prefix char is pasted into the regex unescaped, so it must not be a regex
     * metacharacter.
     */
    public ArrayList<int[]> getSpans(String body, char prefix) {

        ArrayList<int[]> spans = new ArrayList<int[]>();

        // Java's \w matches only ASCII letters, digits and underscore by default, so "#café"
        // yields the span of "#caf" and a lone "#" yields no span.
        Pattern pattern = Pattern.compile(prefix + "\\w+");
        Matcher matcher = pattern.matcher(body);

        while ( matcher.find() ) {

            int[] currentSpan = new int[2];
            currentSpan[0] = matcher.start();
            currentSpan[1] = matcher.end();
            spans.add(currentSpan);
        }

        return spans;
    }

    public void updateList (List< Post > posts){

        // A null list is ignored, with no notification.
        if ( posts != null ) {

            // Each incoming post replaces the stored post with the same id. Incoming posts whose
            // id is not already present are dropped rather than added.
            for ( Post rFromList: posts ) {

                for ( int i = 0; i < this.posts.size(); i++ ) {

                    // Footer entries are null and are skipped so that getId is never called on
                    // them.
                    if ( this.posts.get(i) != null ) {

                        if ( rFromList.getId().equals(this.posts.get(i).getId()) ) {

                            this.posts.set(i, rFromList);
                            notifyItemChanged(i);
                            break;
                        }
                    }
                }
            }

            // This rebinds every row whether or not anything matched.
            notifyDataSetChanged();

            }
        }

    @Override
    public int getItemCount () {
        // posts is set in the constructor, so the null branch only matters if the field is
        // reassigned.
        return posts != null ? posts.size() : 0;
    }

    /**
     * i must be between 0 and the current size, inclusive, or List.add throws.
     */
    public void addPost (Post p,int i){
        posts.add(i, p);
        notifyItemInserted(i);
        }

    /**
     * Passing null appends a footer row (see getItemViewType).
     */
    public void addPost (Post p){
        posts.add(p);
        notifyItemInserted(posts.size() - 1);
        }

    /**
     * Appends in order and then redraws everything, instead of sending a ranged insert.
     */
    public void addListPost ( List< Post > posts) {
        for ( Post r : posts ) {
            this.posts.add(r);
            }
        notifyDataSetChanged();
    }

    /**
     * Each post is inserted at index 0 in turn, so the batch ends up reversed at the top: adding
     * [a, b, c] leaves c, b, a first.
     */
    public void addListPostStart ( List< Post > posts) {
        for ( Post r : posts ) {
            this.posts.add(0, r);
            notifyItemInserted(0);
        }
    }

    /**
     * Throws if i is outside the list.
     */
    public void removePost ( int i){
        posts.remove(i);
        notifyItemRemoved(i);
        }

    /**
     * Removes the final entry, such as a trailing footer. After the removal, posts.size() equals
     * the old last index, which is the position reported. An empty list throws.
     */
    public void removePost (){
        posts.remove(posts.size() - 1);
        notifyItemRemoved(posts.size());
        }

    public void clear () {
        posts.clear();
        notifyDataSetChanged();
    }

    /**
     * Compares against the position seen at the last scroll event. If a footer is the last entry,
     * size - 1 is the footer's index.
     */
    public boolean isLastVisibleItem () {
        return ( posts.size() - 1 == lastVisibleItem );
    }

    public String getFirstIdPost () {
        // Throws on an empty list; a footer in the first slot (no posts yet) gives null.
        return posts.get(0) != null ? posts.get(0).getId() : null;
        }

    /**
     * Scrolls without animation; the position is not checked against the list size here.
     */
    public void goTo ( int i) {
        recyclerView.scrollToPosition(i);
        }

    /**
     * Does not notify, so the new value only shows on footers whose view type is computed later.
     */
    public void setIsLastItem (boolean lastItem){
        isLastItem = lastItem;
        }

    public boolean getIsLastItem () {
        return isLastItem;
        }

    /**
     * Re-arms the scroll listener so the next approach to the end can call onLoadMore again.
     */
    public void setLoaded () {
        loading = false;
        }

    /**
     * Blocks load-more from the scroll listener until setLoaded is called.
     */
    public void setLoading () {
        loading = true;
        }

    /**
     * Returns the live list, not a copy.
     */
    public List< Post > getListPosts () {
        return posts;
        }

    /**
     * The listener can be replaced at any time; the scroll listener reads the field on every
     * event.
     */
    public void setOnLoadMoreListener ( OnLoadMoreListener onLoadMoreListener){
        this.onLoadMoreListener = onLoadMoreListener;
        }


    /**
     * Showing popup menu when tapping on 3 dots
     */
    private void showPopupMenu ( View view,final int position,final Post post){
        // inflate menu
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        // The options come from the post options menu resource; delete and edit are the only items
        // this code handles.
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_post_options, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch ( item.getItemId() ) {
                    case R.id.action_delete:

                        // Both actions need a connection; without one a centered toast is shown
                        // and nothing else happens.
                        if ( ConnectivityHelper.isConnected(mContext) ) {

                            // The stored user token is sent with the post id, and the string
                            // "empty" is used when no token is saved.
                            String[] parameters = new String[]{post.getId(), prefs.getString(mContext.getString(R.string.backend_key_user_token), "empty")};
                            
                            // The task runs in the background, while the row is removed from the
                            // list at once without waiting for its result.
                            new DeletePostTask(mContext).execute(parameters);
                            // position is the adapter position captured when the options icon was
                            // tapped.
                            removePost(position);

                        } else {

                            // The lint warning is suppressed because show() is called a few lines
                            // later, after the text is centered.
                            @SuppressLint("ShowToast") Toast toast = Toast.makeText(mContext,
                                    mContext.getString(R.string.message_fail_connection_problem), Toast.LENGTH_SHORT);
                            //this code will center your toast text
                            TextView v = ( TextView ) toast.getView().findViewById(android.R.id.message);

                            // The toast's view may not contain the standard message TextView, so
                            // centering is skipped when it is absent.
                            if ( v != null ) {
                                v.setGravity(Gravity.CENTER);
                            }

                            toast.show();
                        }

                        return true;

                    case R.id.action_edit:
                        if ( ConnectivityHelper.isConnected(mContext) ) {

                            // The edit screen receives the post id and current text; the host
                            // activity gets the result under the EDIT request code.
                            Intent intent = new Intent(mContext, CreatePostActivity.class);
                            intent.putExtra("postId", post.getId());
                            intent.putExtra("postText", post.getContent());
                            // Only search results pass the selected tab along.
                            if(mContext instanceof SearchResultsActivity){
                                intent.putExtra("tab", ((SearchResultsActivity) mContext).getSelectedTab());
                            }

                            ((Activity)mContext).startActivityForResult(intent, CONSTANTS.POST_ACTION.EDIT);

                        } else {

                            @SuppressLint("ShowToast") Toast toast = Toast.makeText(mContext,
                                    mContext.getString(R.string.message_fail_connection_problem), Toast.LENGTH_SHORT);
                            //this code will center your toast text
                            TextView v = ( TextView ) toast.getView().findViewById(android.R.id.message);

                            if ( v != null ) {
                                v.setGravity(Gravity.CENTER);
                            }

                            toast.show();
                        }

                        return true;


                    // Any unhandled menu item falls through to return false, leaving it
                    // unconsumed.
                    default:
                }
                return false;
            }
        });
        popup.show();
    }

    /**
     * Looks up every card view once so that binding can reuse the references.
     */
    public class CardViewHolder extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener {

        public View view;
        public TextView tvName, tvTimeCount, tvPostText, tvLikeCount, tvCommentCount, tvLikeText, tvCommentText, tvId;

        public ImageView ivUser, ivPhotoPost, ivLike, ivOptions;
        public ImageView iv_user_status;
        public RelativeLayout rlLike, rlComment, rl_likeCount, rlCard, rlProfile;

        /**
         * The item layout must contain all of these ids, since each view is cast and then used
         * without a null check.
         */
        public CardViewHolder ( final View itemView){
            super(itemView);

            this.view = itemView;

            this.tvId = ( TextView ) itemView.findViewById(R.id.tv_id);
            this.ivUser = ( ImageView ) itemView.findViewById(R.id.iv_user);
            this.ivLike = ( ImageView ) itemView.findViewById(R.id.iv_like);
            this.ivPhotoPost = ( ImageView ) itemView.findViewById(R.id.iv_photoPost);
            this.ivOptions = ( ImageView ) itemView.findViewById(R.id.iv_options);
            this.iv_user_status = ( ImageView ) itemView.findViewById(R.id.iv_user_status);
            this.tvName = ( TextView ) itemView.findViewById(R.id.tv_name);
            this.tvPostText = ( TextView ) itemView.findViewById(R.id.tv_posttext);
            this.tvTimeCount = ( TextView ) itemView.findViewById(R.id.tv_timeCount);
            this.tvCommentCount = ( TextView ) itemView.findViewById(R.id.tv_commentCount);
            this.tvCommentText = ( TextView ) itemView.findViewById(R.id.tv_commentText);
            this.tvLikeCount = ( TextView ) itemView.findViewById(R.id.tv_likeCount);
            this.tvLikeText = ( TextView ) itemView.findViewById(R.id.tv_likeText);
            this.rlLike = ( RelativeLayout ) itemView.findViewById(R.id.rl_like);
            this.rlComment = ( RelativeLayout ) itemView.findViewById(R.id.rl_comment);
            this.rlProfile = ( RelativeLayout ) itemView.findViewById(R.id.rl_profile);
            this.rl_likeCount = ( RelativeLayout ) itemView.findViewById(R.id.rl_likeCount);
            this.rlCard = ( RelativeLayout ) itemView.findViewById(R.id.rl_card);

            // Typefaces are loaded from the assets each time a card holder is created.
            Typeface typefaceMedium = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/roboto-medium.ttf");
            Typeface typefaceRegular = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/roboto-regular.ttf");
            Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/roboto-bold.ttf");

            this.tvName.setTypeface(typefaceMedium);
            this.tvPostText.setTypeface(typefaceRegular);
            this.tvTimeCount.setTypeface(typefaceMedium);
            this.tvLikeCount.setTypeface(typefaceRegular);
            this.tvLikeText.setTypeface(typefaceRegular);
            this.tvCommentCount.setTypeface(typefaceRegular);
            this.tvCommentText.setTypeface(typefaceRegular);
            }

        @Override
        public boolean onMenuItemClick (MenuItem item){
            return false;
        }
    }

    public class LastViewHolder extends RecyclerView.ViewHolder {

        public TextView tvFinalItem;

        public LastViewHolder(View v) {
            super(v);
            tvFinalItem = ( TextView ) v.findViewById(R.id.final_text);
            // The end-of-list row's text is hidden as soon as the holder is created.
            tvFinalItem.setVisibility(View.GONE);
        }
    }

    public class ProgressViewHolder extends RecyclerView.ViewHolder {

        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {

            super(v);

            progressBar = ( ProgressBar ) v.findViewById(R.id.progressBar);

            // Tints the spinner with the main header color; mContext comes from the outer adapter.
            progressBar.getIndeterminateDrawable().setColorFilter(mContext.getResources().getColor(R.color.main_header),
                    PorterDuff.Mode.SRC_IN);
        }
    }

    // The minimum amount of items to have below your current scroll position before loading more.
    int visibleThreshold = 2;

    /**
     * View type codes used by getItemViewType and onCreateViewHolder; VIEW_PROG is served by the
     * default branch of the switch.
     */
    final int VIEW_LAST = 2;
    final int VIEW_ITEM = 1;
    final int VIEW_PROG = 0;

    /**
     * Implemented by the host to fetch the next page. It is called from the scroll listener on the
     * UI thread, and setLoaded should be called once new items have been added.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

}
