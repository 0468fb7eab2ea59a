/*
 * Feeds a RecyclerView from a list of Friend entries, where a null entry is drawn as a footer, and
 * calls a listener for another page when scrolling nears the end. The constructor's scroll
 * listener raises the loading flag on each request, and setLoaded must clear it before the next.
 * Binding loads the round profile photo with Picasso, shows a follow or unfollow label except on
 * the signed-in user's own row, and sets tap actions that start ProfileActivity or FollowTask.
 * Some of this behavior depends on which activity the context is, as the checks against
 * FacebookFriendsActivity and FriendsActivity show.
 */
package com.aldator.weharley.common.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldator.weharley.R;
import com.aldator.weharley.common.FacebookFriendsActivity;
import com.aldator.weharley.common.FriendsActivity;
import com.aldator.weharley.common.ProfileActivity;
import com.aldator.weharley.common.domain.Friend;
import com.aldator.weharley.common.provider.CircleTransform;
import com.aldator.weharley.common.tasks.FollowTask;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to render a paged list of friends, with a progress or last-item footer.
 */
public class FriendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes shared by getItemViewType and onCreateViewHolder; anything but VIEW_ITEM or
     * VIEW_LAST inflates the progress layout.
     */
    private final int VIEW_LAST = 2;
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;
    /**
     * A load fires once total item count <= last visible position + 2: for 15 items, at position
     * 13.
     */
    private int visibleThreshold = 2;
    private int lastVisibleItem, totalItemCount;
    /**
     * Starts false; raised by the scroll listener or setLoading and lowered only by setLoaded.
     */
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Chooses whether a null entry shows the end-of-list footer or the spinner.
     */
    private boolean isLastItem;

    private Context context;
    private List<Friend> friends;
    private RecyclerView recyclerView;
    SharedPreferences prefs;

    /**
     * The RecyclerView's layout manager must already be set; without a LinearLayoutManager there
     * is no scroll listener and no automatic paging.
     */
    public FriendAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.friends = new ArrayList<>();
        prefs = context.getSharedPreferences(
                context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
        this.recyclerView = recyclerView;
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                    .getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Counts null footer entries too, since they are adapter items.
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager
                            .findLastVisibleItemPosition();
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        // End has been reached
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Stays raised even with no listener registered, blocking further triggers
                        // until setLoaded.
                        loading = true;
                    }
                }
            });
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder vh;
        switch (viewType) {
            case VIEW_ITEM:
                View v1 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_friend,
                        viewGroup, false);
                vh = new ItemViewHolder(v1);
                break;
            case VIEW_LAST:
                View v2 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.last_item,
                        viewGroup, false);
                vh = new LastViewHolder(v2);

                break;
            default:
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.progress_item,
                        viewGroup, false);
                vh = new ProgressViewHolder(v);
                break;
        }
        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        // For [f0, null], position 1 renders as LAST when isLastItem is true, otherwise as PROG.
        return friends.get(position) != null ? VIEW_ITEM : isLastItem ? VIEW_LAST : VIEW_PROG;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemViewHolder) {
            final Friend friend = friends.get(position);
            ((ItemViewHolder) holder).tvFriendId.setText(friend.id);
            ((ItemViewHolder) holder).tvFriendName.setText(friend.name);
            // An empty or failed image load shows the profile placeholder, cropped to a circle by
            // CircleTransform.
            Picasso.with(context)
                    .load(friend.urlPicProfile)
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.placeholder_profile)
                    .error(R.drawable.placeholder_profile)
                    .into(((ItemViewHolder) holder).ivFriendPhoto);

            // In those two activities the ambassador icon is not touched, keeping the visibility
            // from the layout or from the recycled row.
            if (!(context instanceof FacebookFriendsActivity) && !(context instanceof FriendsActivity)) {
                if (friend.isAmbassador)
                    ((ItemViewHolder) holder).iv_user_status.setVisibility(View.VISIBLE);
                else
                    ((ItemViewHolder) holder).iv_user_status.setVisibility(View.GONE);
            }

            // Compares the friend's id with the stored user id; on a match the follow control is
            // hidden.
            if (friend.id.equals(prefs.getString(context.getString(R.string.backend_key_user_id), "empty"))) { //if is me
                ((ItemViewHolder) holder).tvFriendFollow.setVisibility(View.GONE);
            } else {
                ((ItemViewHolder) holder).tvFriendFollow.setVisibility(View.VISIBLE);
                // Following shows the unfollow label in the disabled color; otherwise the follow
                // label in the header color.
                if (friend.isFollow) {
                    ((ItemViewHolder) holder).tvFriendFollow.setText(context.getString(R.string.title_unfollow));
                    ((ItemViewHolder) holder).tvFriendFollow.setTextColor(context.getResources().getColor(R.color.main_disable_button));
                } else {
                    ((ItemViewHolder) holder).tvFriendFollow.setText(context.getString(R.string.title_follow));
                    ((ItemViewHolder) holder).tvFriendFollow.setTextColor(context.getResources().getColor(R.color.main_header));
                }
            }

            // Inside FriendsActivity no profile click is set, so rows there only react on the
            // follow control.
            if (!(context instanceof FriendsActivity)) {
                ((ItemViewHolder) holder).rl_friendProfile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ProfileActivity.class);
                        intent.putExtra("user_id", friend.id);
                        context.startActivity(intent);
                    }
                });
            }

            ((ItemViewHolder) holder).rlFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A missing token falls back to the literal default and is passed on
                    // unchanged.
                    String token = prefs.getString(context.getResources()
                            .getString(R.string.backend_key_user_token), "empty");

                    String args[] = new String[]{token};
                    // Only the token goes through execute; the context, tapped view and friend go
                    // to the constructor, with null for the third argument.
                    new FollowTask(context, v, null, friend).execute(args);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return friends != null ? friends.size() : 0;
    }

    /**
     * Inserts at position and shifts later rows; an index above the size makes ArrayList throw.
     */
    public void addListItem(Friend f, int position) {
        friends.add(position, f);
        notifyItemInserted(position);
    }

    /**
     * Any exception from the insert notification is caught and discarded, so the entry stays in
     * the list either way.
     */
    public void addLastItem(Friend f) {
        friends.add(f);
        try {
            notifyItemInserted(friends.size() - 1);
        } catch (Exception e) {
        }
    }

    /**
     * Appends all entries, then rebinds every row with a full data-set change.
     */
    public void addList(List<Friend> list) {
        for (Friend f : list) {
            this.friends.add(f);
        }
        notifyDataSetChanged();
    }

    /**
     * The new size equals the removed index: 8 entries, remove index 7, notify 7; an empty list
     * throws.
     */
    public void removeLastItem() {
        friends.remove(friends.size() - 1);
        notifyItemRemoved(friends.size());
    }

    public void clear() {
        this.friends.clear();
        notifyDataSetChanged();
    }

    /**
     * Uses the position from the most recent scroll event, not the current layout.
     */
    public boolean isLastVisibleItem() {
        return ((friends.size() - 1) == lastVisibleItem);
    }

    /**
     * Throws when the list is empty or its first entry is null.
     */
    public String getFirstIdPost() {
        return friends.get(0).id;
    }

    public void goTo(int i) {
        recyclerView.scrollToPosition(i);
    }

    /**
     * Lets the scroll listener ask for the next page again.
     */
    public void setLoaded() {
        loading = false;
    }

    public void setLoading() {
        loading = true;
    }

    /**
     * The live backing list; edits through it bypass change notifications.
     */
    public List<Friend> getListFriends() {
        return friends;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void removeListItem(int position) {
        friends.remove(position);
        notifyItemRemoved(position);
    }


    /**
     * Caches the row views looked up once per inflated item.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView tvFriendId;
        public ImageView ivFriendPhoto;
        public ImageView iv_user_status;
        public TextView tvFriendName;
        public TextView tvFriendFollow;
        public RelativeLayout rlFollow;
        public RelativeLayout rl_friendProfile;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvFriendId = (TextView) itemView.findViewById(R.id.ivFriendId);
            ivFriendPhoto = (ImageView) itemView.findViewById(R.id.ivFriendPhoto);
            iv_user_status = (ImageView) itemView.findViewById(R.id.iv_user_status);
            tvFriendName = (TextView) itemView.findViewById(R.id.tvFriendName);
            tvFriendFollow = (TextView) itemView.findViewById(R.id.tvFriendFollow);
            rlFollow = (RelativeLayout) itemView.findViewById(R.id.rlFollow);
            rl_friendProfile = (RelativeLayout) itemView.findViewById(R.id.rl_friendProfile);

            // Only the name gets the medium font; the font is read from assets per holder.
            Typeface typeMedium = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/roboto-medium.ttf");
            tvFriendName.setTypeface(typeMedium);

        }
    }

    /**
     * Does not notify; the new value applies when footer rows are next bound.
     */
    public void setIsLastItem(boolean isLastItem) {
        this.isLastItem = isLastItem;
    }

    public boolean getIsLastItem() {
        return isLastItem;
    }

    public class LastViewHolder extends RecyclerView.ViewHolder {
        public TextView tvLastItem;

        /**
         * The end-of-list text stays hidden, so this footer shows only the rest of its layout.
         */
        public LastViewHolder(View v) {
            super(v);
            tvLastItem = (TextView) v.findViewById(R.id.final_text);
            tvLastItem.setVisibility(View.GONE);
        }
    }


    public class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        /**
         * Colors the spinner with the main header color via a source-in filter.
         */
        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            progressBar.getIndeterminateDrawable()
                    .setColorFilter(context.getResources().getColor(R.color.main_header), PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Called by the scroll listener when the end is near and no load is in progress.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
