/*
 * Backs a RecyclerView on a post screen: index 0 of the list holds the post and later indexes hold
 * its comments, with null entries standing for a trailing spinner or end-of-list row.
 * getItemViewType picks one of four row kinds from the list contents and the isLastItem flag.
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills post and comment
 * rows and wires their taps to profile, likes, love, edit and delete actions. A scroll listener
 * set up in the constructor calls the OnLoadMoreListener near the end of the list and sets
 * loading, which stays true until setLoaded is called. Post edits go through CreatePostActivity
 * and come back via onActivityResult; comment edits go through the PostCommentFragment passed in.
 */
package com.aldator.weharley.common.adapters;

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
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aldator.weharley.R;
import com.aldator.weharley.common.CreatePostActivity;
import com.aldator.weharley.common.LikesActivity;
import com.aldator.weharley.common.PostActivity;
import com.aldator.weharley.common.ProfileActivity;
import com.aldator.weharley.common.domain.Post;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.extras.ConnectivityHelper;
import com.aldator.weharley.common.extras.Hashtag;
import com.aldator.weharley.common.fragments.PostCommentFragment;
import com.aldator.weharley.common.provider.CircleTransform;
import com.aldator.weharley.common.provider.SquareTransform;
import com.aldator.weharley.common.tasks.DeleteCommentTask;
import com.aldator.weharley.common.tasks.DeletePostTask;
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
 * Keeps one mutable list that the add and remove helpers change and report to RecyclerView.
 * Several methods read mList.get(0) directly, so callers must keep the post at index 0 and must
 * not leave the list empty while rows are shown.
 */
public class PostCommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

      /**
       * Row kinds returned by getItemViewType. VIEW_PROG is also what onCreateViewHolder falls
       * back to for any type it does not name.
       */
      private final int VIEW_LAST = 3;
      private final int VIEW_FIRST_ITEM = 2;
      private final int VIEW_ITEM = 1;
      private final int VIEW_PROG = 0;
      private List<Post> mList;
      private Context mContext;
      private boolean loading;
      /**
       * Rows from the end at which load-more fires. With 20 rows, the callback runs once the last
       * visible position reaches 18, because 20 <= 18 + 2.
       */
      private int visibleThreshold = 2;
      /**
       * Updated only inside the scroll listener, so isLastVisibleItem reflects the last scroll
       * event rather than the current layout.
       */
      private int lastVisibleItem, totalItemCount;
      private OnLoadMoreListener onLoadMoreListener;
      /**
       * Decides whether a null entry after the comments is drawn as the end-of-list row (true) or
       * as a spinner (false).
       */
      private boolean isLastItem;
      /**
       * Source of the user token sent with delete requests. The token is read at click time, and
       * "empty" is used when none is stored.
       */
      private SharedPreferences prefs;
      private RecyclerView recyclerView;
      /**
       * Receives the comment text, id and position when the user picks edit on a comment row.
       */
      PostCommentFragment postCommentFragment;

      /**
       * The RecyclerView must already have its layout manager when passed in. The load-more
       * listener is attached only if that manager is a LinearLayoutManager, so with any other
       * manager onLoadMore is never called.
       */
      public PostCommentAdapter(final Context context, RecyclerView recyclerView , final PostCommentFragment postCommentFragment) {

            this.postCommentFragment=postCommentFragment;
            mContext = context;
            mList = new ArrayList<>();
            // The prefs file name comes from a string resource and is opened in private mode.
            prefs = mContext.getSharedPreferences(mContext.getString(R.string.backend_prefs), Context.MODE_PRIVATE);

            // Load More
            this.recyclerView = recyclerView;

            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

                  final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                  recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                              super.onScrolled(recyclerView, dx, dy);
                                    // Both counts are re-read on every scroll event, including
                                    // small ones, so the threshold check always uses the current
                                    // layout.
                                    totalItemCount = linearLayoutManager.getItemCount();
                                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                                    // The check is skipped while loading is true, so a burst of
                                    // scroll events produces a single onLoadMore call until the
                                    // owner calls setLoaded.
                                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                                          if (onLoadMoreListener != null) {
                                                onLoadMoreListener.onLoadMore();
                                          }
                                          // Set after the callback runs, and set even when no
                                          // listener is registered. Without a later setLoaded, no
                                          // further load-more is triggered.
                                          loading = true;
                                    }
                        }
                  });
            }
      }



      /**
       * Each case inflates a layout that matches one holder class. onBindViewHolder tells the
       * kinds apart by holder class, so the type and holder pairing here must stay in step with
       * it.
       */
      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            RecyclerView.ViewHolder viewHolder;
            View view;

            switch (viewType) {

                  case VIEW_ITEM:
                        view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_post_comment_card, viewGroup, false);
                        // The 1-pixel bottom margin leaves a thin gap between consecutive comment
                        // cards.
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 0, 0, 1);
                        view.setLayoutParams(params);
                        viewHolder = new CardViewHolder(view);
                        break;

                  case VIEW_FIRST_ITEM:
                        view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_post_card, viewGroup, false);
                        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        // The 32-pixel bottom margin separates the post card from the first
                        // comment.
                        params.setMargins(0, 0, 0, 32);
                        view.setLayoutParams(params);

                        viewHolder = new FirstPostViewHolder(view);
                        break;

                  case VIEW_LAST:
                        view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.last_item, viewGroup, false);
                        viewHolder = new LastViewHolder(view);
                        break;

                  default:
                        // VIEW_PROG and any unknown type both land here and show the progress row.
                        view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.progress_item, viewGroup, false);
                        viewHolder = new ProgressViewHolder(view);
                        break;

            }
            return viewHolder;
      }

      @Override
      public int getItemViewType(int position) {
            // If index 0 is null, every row is a progress row. Otherwise position 0 is the post,
            // non-null entries are comments, and null entries are the end marker or a spinner
            // depending on isLastItem. Example: [post, c1, c2, null] with isLastItem false gives
            // 2, 1, 1, 0. The same list with isLastItem true ends with 3.
            return mList.get(0)!=null ?( position == 0? VIEW_FIRST_ITEM : mList.get(position) != null ? VIEW_ITEM : isLastItem ? VIEW_LAST : VIEW_PROG) : VIEW_PROG;
      }

      @Override
      public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

            // Post row. It is bound from mList.get(position), which is index 0 given how
            // getItemViewType assigns VIEW_FIRST_ITEM.
            if (holder instanceof FirstPostViewHolder) {


                  final Post post = mList.get(position);
                  // The cast requires the adapter's context to be a PostActivity. The SmallBang
                  // instance is handed to the love task for its animation.
                  final SmallBang mSmallBang = SmallBang.attach2Window((PostActivity) mContext);

                  ((FirstPostViewHolder) holder).tvId.setText(post.getId());
                  ((FirstPostViewHolder) holder).tvName.setText(post.getUserName());
                  ((FirstPostViewHolder) holder).tvPostText.setText(post.getContent());
                  // The avatar is cropped to a circle. The profile placeholder shows while loading
                  // and also when the load fails.
                  Picasso.with(mContext)
                          .load(post.getUserPhoto())
                          .placeholder(R.drawable.placeholder_profile)
                          .error(R.drawable.placeholder_profile)
                          .transform(new CircleTransform())
                          .into(((FirstPostViewHolder) holder).ivUser);
				  // Visibility is set in both branches, so a reused view never keeps the badge
				  // state of an earlier binding.
				  if(post.getIsAmbassador()){
					  ((FirstPostViewHolder) holder).iv_user_status.setVisibility(View.VISIBLE);
				  }else{
					  ((FirstPostViewHolder) holder).iv_user_status.setVisibility(View.GONE);
				  }
                  ((FirstPostViewHolder) holder).tvTimeCount.setText(getRelativeTime(post.getCreatedAt()));
                  ((FirstPostViewHolder) holder).tvCommentCount.setText(Integer.toString(post.getCommentsCount()));
                  ((FirstPostViewHolder) holder).tvLikeCount.setText(Integer.toString(post.getLoves()));


                  // Replaces the plain text set above with a spannable copy that marks each
                  // hashtag. Example: "Ride #harley today" yields one span [5, 12), covering
                  // "#harley". The movement method is set so that clickable spans in the text
                  // receive touches.
                  if(post.getContent() != null && !post.getContent().equals("")) {
                        ArrayList<int[]> hashtagSpans = getSpans(post.getContent(), '#');
                        SpannableString commentsContent  = new SpannableString(post.getContent());
                        for (int i = 0; i < hashtagSpans.size(); i++) {
                              int[] span = hashtagSpans.get(i);
                              int hashTagStart = span[0];
                              int hashTagEnd = span[1];

                              commentsContent.setSpan(new Hashtag(mContext), hashTagStart, hashTagEnd, 0);
                        }
                        ((FirstPostViewHolder) holder).tvPostText.setMovementMethod(LinkMovementMethod.getInstance());
                        ((FirstPostViewHolder) holder).tvPostText.setVisibility(View.VISIBLE);
                        ((FirstPostViewHolder) holder).tvPostText.setText(commentsContent);
                  } else {
                        ((FirstPostViewHolder) holder).tvPostText.setVisibility(View.GONE);
                  }

                  // Only posts whose type is exactly "photo" show the image. It is loaded with a
                  // square crop, and the image view is hidden for every other type.
                  if (post.getPostType().equals("photo")) {
                        ((FirstPostViewHolder) holder).ivPhotoPost.setVisibility(View.VISIBLE);
                        Picasso.with(mContext)
                                  .load(post.getUrlPhoto())
                                  .transform(new SquareTransform())
                                  .placeholder(R.drawable.placeholder_photo)
                                  .into(((FirstPostViewHolder) holder).ivPhotoPost);
                  } else {
                        ((FirstPostViewHolder) holder).ivPhotoPost.setVisibility(View.GONE);
                  }
                  // The options icon is shown only on posts the current user authored.
                  if (!post.getIsAuthor()){
                        ((FirstPostViewHolder) holder).ivOptions.setVisibility(View.GONE);
                  }else{
                        ((FirstPostViewHolder) holder).ivOptions.setVisibility(View.VISIBLE);
                  }
                  //OnClick
                  ((FirstPostViewHolder) holder).rlProfile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                              // Opens the author's profile, passing the post's user id under
                              // "user_id".
                              Intent intent = new Intent(mContext, ProfileActivity.class);
                              intent.putExtra("user_id",post.getUserID());
                              mContext.startActivity(intent);
                        }
                  });

                  // Love
                  ((FirstPostViewHolder) holder).rlLike.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                              // Only send the love while the like icon is shown
                              if(((FirstPostViewHolder) holder).ivLike.getVisibility() == View.VISIBLE) {
                                    // The id is read back from the row's tvId text, which was set
                                    // from post.getId() during binding.
                                    final String [] params = { ((FirstPostViewHolder) holder).tvId.getText().toString() };
                                    new LovePostTask(view.getContext(), (View) view.getParent(), post, mSmallBang).execute(params);
                              }
                        }
                  });

                  // A filled heart marks a post the current user has loved, and an outlined heart
                  // marks one they have not.
                  if (post.getIsLiked()) {
                        //set color when is liked on behalf of current user
                        ((FirstPostViewHolder) holder).ivLike.setImageResource(R.drawable.ic_favorite_black_24dp);
                  } else {
                        ((FirstPostViewHolder) holder).ivLike.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                  }

                  // The singular label is used only for exactly 1. Zero and every other count use
                  // the plural.
                  if (post.getLoves() != 1) {
                        ((FirstPostViewHolder) holder).tvLikeText.setText(mContext.getString(R.string.text_likes));
                  } else {
                        ((FirstPostViewHolder) holder).tvLikeText.setText(mContext.getString(R.string.text_like));
                  }

                  // Same singular and plural rule for the comment count label.
                  if (post.getCommentsCount() != 1) {
                        ((FirstPostViewHolder) holder).tvCommentText.setText(mContext.getString(R.string.text_comments));
                  } else {
                        ((FirstPostViewHolder) holder).tvCommentText.setText(mContext.getString(R.string.text_comment));
                  }

                  ((FirstPostViewHolder) holder).rl_likeCount.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                              // Opens the list of users who loved this post, keyed by "postId".
                              Intent intent = new Intent(mContext, LikesActivity.class);
                              intent.putExtra("postId", post.getId());
                              mContext.startActivity(intent);
                        }
                  });


            } else if (holder instanceof CardViewHolder) {


                  // Comment row. Unlike the post row, its text gets no hashtag spans and is shown
                  // as plain text.
                  final Post post = mList.get(position);
			

				  if(post.getIsAmbassador()){
					  ((CardViewHolder) holder).iv_user_status.setVisibility(View.VISIBLE);
				  }else{
					  ((CardViewHolder) holder).iv_user_status.setVisibility(View.GONE);
				  }
                  // Same PostActivity cast as the post row. The SmallBang instance feeds the
                  // comment love animation.
                  final SmallBang mSmallBang = SmallBang.attach2Window((PostActivity) mContext);

                  ((CardViewHolder) holder).tvId.setText(post.getId());
                  ((CardViewHolder) holder).tvPosition.setText(Integer.toString(position));
                  ((CardViewHolder) holder).tvName.setText(post.getUserName());
                  ((CardViewHolder) holder).tvPostText.setText(post.getContent());
                  if(post.getContent() != null && !post.getContent().equals("")) {
                        ((CardViewHolder) holder).tvPostText.setVisibility(View.VISIBLE);
                        ((CardViewHolder) holder).tvPostText.setText(post.getContent());
                  } else {
                        ((CardViewHolder) holder).tvPostText.setVisibility(View.GONE);
                  }
                  Picasso.with(mContext)
                          .load(post.getUserPhoto())
                          .placeholder(R.drawable.placeholder_profile)
                          .error(R.drawable.placeholder_profile)
                          .transform(new CircleTransform())
                          .into(((CardViewHolder) holder).ivUser);

                  ((CardViewHolder) holder).tvTimeCount.setText(getRelativeTime(post.getCreatedAt()));
                  ((CardViewHolder) holder).tvLikeCount.setText(Integer.toString(post.getLoves()));
                  ((CardViewHolder) holder).ivPhotoPost.setVisibility(View.GONE);
                  if (!post.getIsAuthor()){
                        ((CardViewHolder) holder).ivOptions.setVisibility(View.GONE);
                  }else{
                        ((CardViewHolder) holder).ivOptions.setVisibility(View.VISIBLE);
                  }
                  //OnClick

                  ((CardViewHolder) holder).ivOptions.setOnClickListener(new View.OnClickListener() {
                        // holder.getAdapterPosition() is read at tap time rather than at bind
                        // time. The index passed on therefore reflects inserts and removals made
                        // after binding.
                        @Override
                        public void onClick(View v) {
                              //creating a popup menu
                              showPopupMenu(v, holder.getAdapterPosition(), post);
                        }
                  });

                  ((CardViewHolder) holder).rlProfile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                              // Same profile navigation as the post row, keyed by "user_id".
                              Intent intent = new Intent(mContext, ProfileActivity.class);
                              intent.putExtra("user_id",post.getUserID());
                              mContext.startActivity(intent);
                        }
                  });
                  // Love
                  ((CardViewHolder) holder).rlLike.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                              // Only send the love while the like icon is shown
                              if(((CardViewHolder) holder).ivLike.getVisibility() == View.VISIBLE) {
                                    final String [] params = { ((CardViewHolder) holder).tvId.getText().toString() };
                                    // Comments use LoveCommentTask rather than LovePostTask,
                                    // passing the same id, parent view and animation arguments.
                                    new LoveCommentTask(view.getContext(), (View) view.getParent(), post, mSmallBang).execute(params);
                              }
                        }
                  });

                  // Same filled or outlined heart choice as the post row, based on whether the
                  // current user loved this comment.
                  if (post.getIsLiked()) {
                        //set color when is liked on behalf of current user
                        ((CardViewHolder) holder).ivLike.setImageResource(R.drawable.ic_favorite_black_24dp);
                  } else {
                        ((CardViewHolder) holder).ivLike.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                  }

                  // Same singular-only-for-one rule as the post's like label.
                  if (post.getLoves() != 1) {
                        ((CardViewHolder) holder).tvLikeText.setText(mContext.getString(R.string.text_likes));
                  } else {
                        ((CardViewHolder) holder).tvLikeText.setText(mContext.getString(R.string.text_like));
                  }
            }
      }

      //this method is showing popup menu
      private void showPopupMenu(View view, final int position, Post post) {
            //creating a popup menu
            PopupMenu popup = new PopupMenu(view.getContext(), view);
            //inflating menu from xml resource
            MenuInflater inflater = popup.getMenuInflater();
            // Comments and the post share one menu resource, but each handles its items with its
            // own listener.
            inflater.inflate(R.menu.menu_post_options, popup.getMenu());

            // Set up Popup Menu Item Click Listener
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                  @Override
                  public boolean onMenuItemClick(MenuItem item) {
                        // Handles delete and edit. Any other item returns false so the menu treats
                        // it as unhandled.
                        switch (item.getItemId()) {

                              case R.id.action_delete:
                                    // Without a connection nothing is sent, and only the centered
                                    // toast below is shown.
                                    if (ConnectivityHelper.isConnected(mContext)) {

                                          // Sends the comment id plus the stored token to the
                                          // delete task.
                                          final String [] params = { post.getId(), prefs.getString(mContext.getString(R.string.backend_key_user_token), "empty") };

                                          // The list changes once the task has finished. If the
                                          // task fails, the list is left unchanged.
                                          new DeleteCommentTask(mContext) {
                                                @Override
                                                protected void onPostExecute(Boolean deletedComment) {
                                                      // On success the steps run in this order. The post's
                                                      // comment count drops by one (for example 3 to 2),
                                                      // then the row is removed, then isCommented is
                                                      // recomputed from the remaining rows, then row 0 is
                                                      // redrawn. hasMyComments must run after the removal,
                                                      // or the deleted comment would still count.
                                                      if (deletedComment) {
                                                            mList.get(0).setCommentsCount(mList.get(0).getCommentsCount()-1);
                                                            removeListItem(position);
                                                            mList.get(0).setIsCommented(hasMyComments());
                                                            notifyItemChanged(0);
                                                      }
                                                }
                                          }.execute(params);
                                    } else {
                                          // The toast's own message view is looked up to center
                                          // its text. The lookup may return null, so it is checked
                                          // before use.
                                          Toast toast = Toast.makeText(mContext, mContext.getString(R.string.message_fail_connection_problem), Toast.LENGTH_SHORT);
                                          TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                                          if( v != null) v.setGravity(Gravity.CENTER);
                                          toast.show();
                                    }
                                    return true;
                              case R.id.action_edit:

                                    if (ConnectivityHelper.isConnected(mContext)) {
                                          // Fills the fragment's input with the current comment
                                          // text. It then tells the fragment which comment id and
                                          // adapter position are being edited, focuses the input
                                          // and forces the soft keyboard open.
                                          postCommentFragment.getEditText().setText(post.getContent());
                                          postCommentFragment.setIsEditing(true, post.getId(), position);
                                          postCommentFragment.setEditTextFocus();
                                          InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                                          // toggleSoftInput with SHOW_FORCED opens the keyboard
                                          // even though no hardware-keyboard request was made.
                                          imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                    } else {
                                          Toast toast = Toast.makeText(mContext, mContext.getString(R.string.message_fail_connection_problem), Toast.LENGTH_SHORT);
                                          TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                                          if( v != null) v.setGravity(Gravity.CENTER);
                                          toast.show();
                                    }
                                    return true;

                              default:
                                    return false;
                        }
                  }
            });
            //displaying the popup
            popup.show();
      }

      /**
       * Both times are cut to whole minutes before subtracting, and every division is integer
       * division, so results are truncated. Examples: 150 minutes gives 150 / 60 = 2 plus the
       * hours string, and 14400 minutes (10 days) gives 14400 / 10080 = 1 plus the weeks string.
       * Differences under one minute, including negative ones for future times, give the seconds
       * string.
       */
      private String getRelativeTime(Date postDate) {

            // All values are in minutes
            long minute = 1L;
            // Milliseconds since the epoch are divided by 1000 and then 60 to get minutes.
            long createdAt = postDate.getTime() / 1000 / 60;
            long now = new Date().getTime() / 1000 / 60;

            long difference = now - createdAt;

            return difference < minute ? mContext.getResources().getString(R.string.segundos)
                    : difference < 60 * minute ? Math.round(difference) + mContext.getResources().getString(R.string.minutos)
                    : difference < 60 * minute * 24 ? Math.round(difference / 60) + mContext.getResources().getString(R.string.horas)
                    : difference < 60 * minute * 24 * 7 ? Math.round(difference / 60 / 24) + mContext.getResources().getString(R.string.dias)
                    : Math.round(difference / 60 / 24 / 7) + mContext.getResources().getString(R.string.semanas);
      }

      /**
       * Finds each run of the prefix followed by one or more word characters and records start
       * (inclusive) and end (exclusive) offsets. Java's default \w covers only ASCII letters,
       * digits and underscore, so "#café" yields the span of "#caf". A lone "#" matches nothing,
       * and text without tags returns an empty list.
       */
      public ArrayList<int[]> getSpans(String body, char prefix) {
            ArrayList<int[]> spans = new ArrayList<int[]>();

            // The char is concatenated into the pattern source as written.
            Pattern pattern = Pattern.compile(prefix + "\\w+");
            Matcher matcher = pattern.matcher(body);


            // Check all occurrences
            while (matcher.find()) {
                  int[] currentSpan = new int[2];
                  currentSpan[0] = matcher.start();
                  currentSpan[1] = matcher.end();
                  spans.add(currentSpan);
            }

            return spans;
      }

      /**
       * Scans from index 1, skipping the post and any null placeholder rows. It returns true on
       * the first comment the current user authored, and false for a list holding only the post or
       * nothing.
       */
      public boolean hasMyComments() {
            boolean found = false;
            int i = 1;
            while (i < mList.size()) {
                  if (mList.get(i) != null && mList.get(i).getIsAuthor()) {
                        found = true;
                        break;
                  }
                  i++;
            }
            return found;
      }

      @Override
      public int getItemCount() {
            // The count includes null placeholder rows, so spinner and end rows take positions
            // like any comment.
            return mList != null ?mList.size() :0;
      }

      /**
       * Inserts at the given index and notifies, which shifts the positions of all later rows by
       * one.
       */
      public void addListItem(Post post, int position) {
            mList.add(position, post);
            notifyItemInserted(position);
      }

      /**
       * The notified index is computed after the add, so it is the new entry's position.
       */
      public void addLastItem(Post post) {
            mList.add(post);
            notifyItemInserted(mList.size()-1);
      }

      /**
       * Appends without notifying RecyclerView. The caller must refresh the view itself after
       * using this.
       */
      public void addList(List<Post> posts) {
            for (Post post : posts) {
                  mList.add(post);
            }
      }

      /**
       * Appends one entry at a time through addLastItem, so each entry is notified as a separate
       * insertion.
       */
      public void addListEnd(List<Post> posts) {
            for (Post post : posts) {
                  addLastItem(post);
            }
      }

      /**
       * Removing shifts later rows up by one. Positions captured before this call then point one
       * row further on.
       */
      public void removeListItem(int position) {
            mList.remove(position);
            notifyItemRemoved(position);
      }

      /**
       * The notified index is read after the removal, which equals the removed entry's old index.
       * For example, size 5 removes index 4, and then size 4 is notified. Does nothing on an empty
       * list.
       */
      public void removeLastItem() {
            if (mList.size() != 0) {
                  mList.remove(mList.size()-1);
                  notifyItemRemoved(mList.size());
            }
      }

      /**
       * Returns whatever entry is last, which can be the post itself or a null placeholder. It
       * throws on an empty list.
       */
      public Post getLastComment() {
            return mList.get(mList.size()-1);
      }

      public void clearComment(){
            // Keeps only index 0 through a subList view of the previous list. No notification is
            // sent, and the list must hold at least one entry.
            mList = mList.subList(0,1);
      }
      /**
       * Compares against the position recorded at the last scroll event, not the current layout.
       */
      public boolean isLastVisibleItem() {
            return mList.size()-1 == lastVisibleItem;
      }

      public String getLastCommentId() {
            // Returns null when only the post is present. Otherwise it returns the id of the last
            // entry.
            return mList.size()>1 ? mList.get(mList.size()-1).getId() : null;
      }

      public int getLastPosition() {
            // Evaluates to -1 for an empty list.
            return mList.size()-1;
      }

      public boolean hasComment() {
            // True once any entry follows the post, including a null placeholder row.
            return  mList.size()>1;
      }
      public String getFirstIdPost() {
            // Returns the id of the entry at index 0, which is the post.
            return mList!=null ? mList.get(0).getId() : null;
      }


      public void goTo(int position) {
            // Scrolls without animation to the position.
            recyclerView.scrollToPosition(position);
      }

      public void setLoaded() {
            // Re-enables the scroll listener's load-more trigger. Call it after each batch has
            // been added.
            loading = false;
      }

      public void setLoading() {
            // Blocks the load-more trigger, as if a load were already in progress.
            loading = true;
      }

      public List<Post> getListPosts() {
            // Returns the adapter's own list, so changes made through it bypass notifications.
            return mList;
      }

      public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
            // Only the scroll listener calls this listener. It may be null, and then load-more
            // calls are skipped.
            this.onLoadMoreListener = onLoadMoreListener;
      }

      public void setIsLastItem(boolean isLastItem) {
            // Affects only how null rows are drawn the next time they are bound, so the caller
            // must notify the affected row.
            this.isLastItem = isLastItem;
      }

      public boolean getIsLastItem() {
            return this.isLastItem;
      }

      /**
       * Request code POST_ACTION.EDIT matches the edit request started from the post's options
       * menu. The new text replaces the content of the post at index 0.
       */
      public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Results other than RESULT_OK, and request codes other than EDIT, are ignored.
            if (resultCode == Activity.RESULT_OK) {
                  switch(requestCode) {
                        case CONSTANTS.POST_ACTION.EDIT:
                              // The text is applied only when the "SUCCESS" extra is true. The
                              // extra defaults to false when absent.
                              if (data.getBooleanExtra("SUCCESS", false)) {
                                    getListPosts().get(0).setContent(data.getStringExtra("postText"));
                                    // Rebinds every row, including the post row that shows the new
                                    // text.
                                    notifyDataSetChanged();
                              }
                              break;
                  }
            }
      }


      // View Holder for the end-of-list item
      public class LastViewHolder extends RecyclerView.ViewHolder {

            public TextView tvFinalItem;

            public LastViewHolder(View v) {
                  super(v);
                  // The final-text view is hidden when the holder is created, and nothing in this
                  // adapter shows it again.
                  tvFinalItem = (TextView) v.findViewById(R.id.final_text);
                  tvFinalItem.setVisibility(View.GONE);
            }
      }

      // View Holder for the load-more progress item
      public class ProgressViewHolder extends RecyclerView.ViewHolder {

            public ProgressBar progressBar;

            public ProgressViewHolder(View v) {
                  super(v);
                  progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
                  // Tints the indeterminate spinner with the main_header color, replacing its own
                  // colors through SRC_IN.
                  progressBar.getIndeterminateDrawable().setColorFilter(mContext.getResources().getColor(R.color.main_header), PorterDuff.Mode.SRC_IN);

            }
      }

      // View Holder for each comment
      public class CardViewHolder extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener {

            /**
             * Views are looked up once per holder and reused on every bind. The c_ ids belong to
             * the comment layout.
             */
            public View view;
            public TextView tvId;
            public TextView tvPosition;
            public TextView tvName;
            public TextView tvTimeCount;
            public TextView tvLikeCount;
            public TextView tvPostText;
            public TextView tvLikeText;
            public ImageView ivUser;
            public ImageView ivLike;
            public ImageView ivPhotoPost;
            public ImageView iv_user_status;
            public ImageView ivOptions;
            public RelativeLayout rlLike;
            public RelativeLayout rlProfile;

            /**
             * Looks up each view by id, then applies fonts. A missing id leaves its field null and
             * fails at bind time.
             */
            public CardViewHolder(View itemView) {
                  super(itemView);

                  view = itemView;
                  tvId = (TextView) itemView.findViewById(R.id.c_tv_id);
                  tvPosition = (TextView) itemView.findViewById(R.id.c_tv_position);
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
                  rlProfile = (RelativeLayout) itemView.findViewById((R.id.c_rl_profile));


                  // Typefaces are read from assets every time a holder is created.
                  Typeface typeMedium = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/roboto-medium.ttf");
                  Typeface typeRegular = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/roboto-regular.ttf");
                  Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/roboto-bold.ttf");
                  tvName.setTypeface(typeMedium);
                  tvPostText.setTypeface(typeRegular);
                  tvTimeCount.setTypeface(typeRegular);
                  tvLikeText.setTypeface(typeRegular);
                  tvLikeCount.setTypeface(typeRegular);
            }

            /**
             * Returns false, so an item routed here is reported as unhandled.
             */
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                  return false;
            }
      }

      // View Holder for the post itself
      public class FirstPostViewHolder extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener {

            /**
             * Field set for the post layout. Unlike the comment holder, it also carries the
             * comment count and comment area views.
             */
            public View view;
            public TextView tvId;
            public TextView tvName;
            public TextView tvTimeCount;
            public TextView tvCommentCount;
            public TextView tvCommentText;
            public TextView tvLikeCount;
            public TextView tvPostText;
            public TextView tvLikeText;
            public ImageView ivUser;
            public ImageView ivLike;
            public ImageView ivPhotoPost;
			public ImageView iv_user_status;
            public ImageView ivOptions;
            public RelativeLayout rlLike;
            public RelativeLayout rlComment;
            public RelativeLayout rlProfile;
            public RelativeLayout rl_likeCount;

            /**
             * Looks up the post layout views, applies fonts and attaches the options click
             * listener once per holder.
             */
            public FirstPostViewHolder(View itemView) {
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
                  tvCommentText = (TextView) itemView.findViewById(R.id.tv_commentText);
                  tvLikeCount = (TextView) itemView.findViewById(R.id.tv_likeCount);
                  tvLikeText = (TextView) itemView.findViewById(R.id.tv_likeText);
                  rlLike = (RelativeLayout) itemView.findViewById(R.id.rl_like);
                  rlComment = (RelativeLayout) itemView.findViewById(R.id.rl_comment);
                  rlProfile = (RelativeLayout) itemView.findViewById((R.id.rl_profile));
                  rl_likeCount = (RelativeLayout) itemView.findViewById((R.id.rl_likeCount));


                  Typeface typeMedium = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/roboto-medium.ttf");
                  Typeface typeRegular = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/roboto-regular.ttf");
                  Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/roboto-bold.ttf");
                  tvName.setTypeface(typeMedium);
                  tvPostText.setTypeface(typeRegular);
                  // The post's time label uses the medium face, while comment rows use the regular
                  // face for theirs.
                  tvTimeCount.setTypeface(typeMedium);
                  tvLikeCount.setTypeface(typeRegular);
                  tvLikeText.setTypeface(typeRegular);
                  tvCommentCount.setTypeface(typeRegular);
                  tvCommentText.setTypeface(typeRegular);

                  // The one-argument call resolves to this holder's own showPopupMenu, not the
                  // adapter's three-argument version.
                  ivOptions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                              showPopupMenu(v);
                        }
                  });


            }

            // Options menu for the post
            private void showPopupMenu(View view) {
                  // Anchors the menu to the tapped options icon.
                  PopupMenu popup = new PopupMenu(view.getContext(), view);

                  MenuInflater inflater = popup.getMenuInflater();

                  inflater.inflate(R.menu.menu_post_options, popup.getMenu());

                  // Set up Popup Menu Item Click Listener
                  popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        public boolean onMenuItemClick(MenuItem item) {
                              switch (item.getItemId()) {
                                    case R.id.action_delete:
                                          if (ConnectivityHelper.isConnected(mContext)) {

                                                // Climbs two parents up from the options icon to the
                                                // row's RelativeLayout and reads the post id from
                                                // its text. This depends on how item_post_card nests
                                                // its views, and a different nesting breaks the
                                                // cast.
                                                RelativeLayout rl_main = ((RelativeLayout) view.getParent().getParent());
                                                TextView tv_id_post = ((TextView) rl_main.findViewById(R.id.tv_id));

                                                // Sends the post id and the stored token, or "empty"
                                                // when no token is stored.
                                                final String [] params = { tv_id_post.getText().toString(), prefs.getString(mContext.getString(R.string.backend_key_user_token), "empty") };

                                                // Once the delete task finishes, the activity
                                                // finishes either way, but RESULT_OK with SUCCESS is
                                                // set only when the delete succeeded.
                                                new DeletePostTask(mContext) {
                                                      @Override
                                                      protected void onPostExecute(Boolean deletedPost) {
                                                            if (deletedPost) {
                                                                  // The result must be set before finish so the
                                                                  // calling activity receives it.
                                                                  Intent intent = new Intent();
                                                                  intent.putExtra("SUCCESS", true);
                                                                  ((Activity) mContext).setResult(Activity.RESULT_OK, intent);
                                                            }
                                                            ((Activity) mContext).finish();
                                                      }
                                                }.execute(params);

                                          } else {
                                                Toast toast = Toast.makeText(mContext, mContext.getString(R.string.message_fail_connection_problem), Toast.LENGTH_SHORT);
                                                TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                                                if( v != null) v.setGravity(Gravity.CENTER);
                                                toast.show();
                                          }

                                          return true;
                                    // Post editing opens a separate screen, whereas comments are
                                    // edited in place through the fragment.
                                    case R.id.action_edit:

                                          if (ConnectivityHelper.isConnected(mContext)) {
                                                //getting the tapped post

                                                RelativeLayout rl_main = ((RelativeLayout) view.getParent().getParent());
                                                // Id and text are read from the row's views, found
                                                // from the same grandparent layout as in the delete
                                                // case.
                                                TextView tv_id_post = ((TextView) rl_main.findViewById(R.id.tv_id));
                                                TextView tv_posttext = ((TextView) rl_main.findViewById(R.id.tv_posttext));

                                                // Passes the current id and text under "postId" and
                                                // "postText".
                                                Intent intent = new Intent(mContext, CreatePostActivity.class);
                                                intent.putExtra("postId", tv_id_post.getText().toString());
                                                intent.putExtra("postText", tv_posttext.getText().toString());

                                                ((PostActivity) mContext).startActivityForResult(intent, CONSTANTS.POST_ACTION.EDIT);
                                          } else {
                                                Toast toast = Toast.makeText(mContext, mContext.getString(R.string.message_fail_connection_problem), Toast.LENGTH_SHORT);
                                                TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                                                if( v != null) v.setGravity(Gravity.CENTER);
                                                toast.show();
                                          }
                                          return true;

                                    default:
                                          return false;
                              }
                        }
                  });
                  //displaying the popup
                  popup.show();
            }

            /**
             * Returns false, so an item routed here is reported as unhandled.
             */
            public boolean onMenuItemClick(MenuItem item) {
                  return false;
            }
      }

      /**
       * Called from the scroll listener when the end threshold is reached. It is not called again
       * until setLoaded clears the loading flag.
       */
      public interface OnLoadMoreListener {
            void onLoadMore();
      }
}
