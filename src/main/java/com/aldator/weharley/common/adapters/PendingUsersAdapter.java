/*
 * Lists pending users, each with a group name, and pages in more as the user scrolls. Non-null
 * entries are user rows and null entries are footers. A footer shows as a spinner, or as an end
 * row once setIsLastItem(true) is set. A scroll listener calls OnLoadMoreListener.onLoadMore near
 * the end and sets a loading flag that only setLoaded() clears. The accept and cancel controls
 * both start an AcceptPendingUserTask with the stored token, the group id and the user id, and
 * pass it this adapter and the row's position; only a boolean differs. Tapping the card opens the
 * user's profile.
 */
package com.aldator.weharley.common.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Handler;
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
import com.aldator.weharley.common.ProfileActivity;
import com.aldator.weharley.common.domain.PendingUsers;
import com.aldator.weharley.common.fragments.MyGroupsFragment;
import com.aldator.weharley.common.provider.CircleTransform;
import com.aldator.weharley.common.tasks.AcceptPendingUserTask;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Adaptador de RecyclerView
 */
public class PendingUsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Holds the views of one pending-user row; they are filled in onBindViewHolder.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder
    {
        public TextView tvUserId;
        public ImageView ivUserPhoto;
        public ImageView iv_user_status;
        public ImageView iv_cancel_invite;
        public TextView tvUserName;
        public TextView tv_content;
        public RelativeLayout rl_userProfile;
        public RelativeLayout rl_card;
        public TextView tvUserInvited;
        public RelativeLayout rl_invited;

        public ItemViewHolder(View view)
        {
            super(view);

            tvUserId = (TextView) view.findViewById(R.id.tvUserId);
            ivUserPhoto = (ImageView) view.findViewById(R.id.ivUserPhoto);
            iv_cancel_invite = (ImageView) view.findViewById(R.id.iv_cancel_invite);
            iv_user_status = (ImageView) view.findViewById(R.id.iv_user_status);
            tvUserName = (TextView) view.findViewById(R.id.tvUserName);
            tv_content = (TextView) view.findViewById(R.id.tv_content);
            rl_userProfile = (RelativeLayout) view.findViewById(R.id.rl_userProfile);
            rl_card = (RelativeLayout) view.findViewById(R.id.rl_card);
            tvUserInvited = (TextView) view.findViewById(R.id.tvUserInvited);
            rl_invited = (RelativeLayout) view.findViewById(R.id.rl_invited);

            // Loads the font from assets each time a row holder is created; createFromAsset throws
            // if the path is not found in assets.
            Typeface tfMedium = Typeface.createFromAsset(
                    view.getContext().getAssets(),
                    "fonts/roboto-medium.ttf");

            tvUserName.setTypeface(tfMedium);
        }
    }

    /**
     * Spinner footer; it reads the adapter's context, which the constructor sets before any holder
     * exists.
     */
    public class ProgressViewHolder extends RecyclerView.ViewHolder
    {
        public ProgressBar progressBar;

        public ProgressViewHolder(View view)
        {
            super(view);

            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            progressBar.getIndeterminateDrawable().setColorFilter(
                    context.getResources().getColor(R.color.main_header),
                    PorterDuff.Mode.SRC_IN);
        }
    }

    public class LastViewHolder extends RecyclerView.ViewHolder
    {
        public TextView tvLastItem;

        public LastViewHolder(View view)
        {
            super(view);

            tvLastItem = (TextView) view.findViewById(R.id.final_text);
            // The end footer's text is hidden each time it is created.
            tvLastItem.setVisibility(View.GONE);
        }
    }

    /**
     * Rows in display order; a null entry is a footer.
     */
    private List<PendingUsers> pendingUsers;
    private Context context;
    /**
     * Rows from the end at which more are requested: with 10 items, a last visible position of 8
     * triggers a load (10 <= 8 + 2) and 7 does not.
     */
    private int visibleThreshold = 2;
    /**
     * Written only by the scroll listener, so both hold the values from the last scroll and stay 0
     * until the first one.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * While true the scroll listener requests no pages; only setLoaded() clears it.
     */
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;
    MyGroupsFragment myGroupsFragment;
    private boolean isLastItem;
    /**
     * Opened once in the constructor and reused by both click handlers to read the user token.
     */
    SharedPreferences prefs;
    private RecyclerView recyclerView;

    private final int VIEW_LAST = 2;
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;
    private int groupId;

    public PendingUsersAdapter(Context context,
                               RecyclerView recyclerView,
                               MyGroupsFragment myGroupsFragment)
    {
        this.context = context;
        this.pendingUsers = new ArrayList<>();
        this.myGroupsFragment = myGroupsFragment;
        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
        this.recyclerView = recyclerView;

        // Without a LinearLayoutManager no scroll listener is attached, so onLoadMore is never
        // fired from here.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager)
        {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager)
                    recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold))
                    {
                        if (onLoadMoreListener != null)
                        {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Set even when no listener is registered, so no later scroll triggers a
                        // load until setLoaded().
                        loading = true;
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        RecyclerView.ViewHolder vh = null;
        View view;

        switch(viewType)
        {
            case VIEW_ITEM:
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_group_users_pending, viewGroup, false);
                vh = new ItemViewHolder(view);
                break;

            case VIEW_LAST:
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.last_item, viewGroup, false);
                vh = new LastViewHolder(view);
                break;

            // VIEW_PROG and any unknown type both get the spinner footer.
            default:
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.progress_item, viewGroup, false);
                vh = new ProgressViewHolder(view);
                break;
        }

        return vh;
    }

    @Override
    public int getItemViewType(int position)
    {
        if(pendingUsers.get(position) != null){
            return VIEW_ITEM;
        }
        // A null entry becomes the end row or the spinner, depending on isLastItem at the moment
        // the type is read.
        return isLastItem ? VIEW_LAST : VIEW_PROG;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
                                 final int position)
    {
        // Footers get no data or listeners here, and the spinner is left as created.
        if (viewHolder instanceof ItemViewHolder)
        {
            final PendingUsers pendingUser = pendingUsers.get(position);

            ((ItemViewHolder) viewHolder).tvUserId.setText(pendingUser.getId());
            ((ItemViewHolder) viewHolder).tvUserName.setText(pendingUser.getName());
            // The content line is the group_pending_content_groups string, a space, then the
            // user's group name.
            String name = context.getString(R.string.group_pending_content_groups)+ " " +pendingUser.getGroupName();
            ((ItemViewHolder) viewHolder).tv_content.setText(name);

            // Reads the public urlPicProfile field directly; the placeholder shows while the image
            // loads and if loading fails.
            Picasso.with(context)
                    .load(pendingUser.urlPicProfile)
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.placeholder_profile)
                    .error(R.drawable.placeholder_profile)
                    .into(((ItemViewHolder) viewHolder).ivUserPhoto);

            if(pendingUser.getIsAmbassador())
                ((ItemViewHolder) viewHolder).iv_user_status.setVisibility(View.VISIBLE);
            else
                ((ItemViewHolder) viewHolder).iv_user_status.setVisibility(View.GONE);

            ((ItemViewHolder) viewHolder).rl_card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    intent.putExtra("user_id", pendingUser.getId());

                    context.startActivity(intent);
                }
            });

            ((ItemViewHolder) viewHolder).tvUserInvited.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // Parameter order is token, group id, user id; a missing token is sent as
                    // "empty".
                    String[] params =
                    {
                        prefs.getString(
                                context.getResources().getString(R.string.backend_key_user_token),
                                "empty"),
                        pendingUser.getGroupId(),
                        pendingUser.getId(),
                    };

                    // true selects the accept action; the task also gets the clicked view, this
                    // row's position as it was when bound, and this adapter.
                    new AcceptPendingUserTask(view, position, PendingUsersAdapter.this,
                            context, null,
                            true).execute(params);
                }
            });

            ((ItemViewHolder) viewHolder).iv_cancel_invite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    String[] params =
                    {
                        prefs.getString(
                                context.getResources().getString(R.string.backend_key_user_token),
                                "empty"),
                        pendingUser.getGroupId(),
                        pendingUser.getId()
                    };

                    // Same parameters and position as accept, with false for the cancel action.
                    new AcceptPendingUserTask(view, position, PendingUsersAdapter.this,
                            context, null,
                            false).execute(params);
                }
            });
        }
    }

    @Override
    public int getItemCount()
    {
        return pendingUsers != null ? pendingUsers.size() : 0;
    }

    /**
     * Inserts at the given index and animates only that row; every later row shifts up by one.
     */
    public void addListItem(PendingUsers u, int position) {
        pendingUsers.add(position, u);
        notifyItemInserted(position);
    }

    /**
     * Appends at the end, then posts the change notice instead of sending it at once.
     */
    public void addLastItem(final PendingUsers u){

        pendingUsers.add(u);

        // A Handler made here is tied to the calling thread's Looper, so the runnable runs from
        // that thread's queue after this method returns.
        Handler handler = new Handler();
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                // The size is read when the runnable runs, not when the item was added.
                notifyItemInserted(pendingUsers.size());
            }
        };
        handler.post(runnable);
    }

    /**
     * Appends a page, then redraws every row instead of animating each insert.
     */
    public void addList(List<PendingUsers> users)
    {
        for (PendingUsers pu : users)
        {
            this.pendingUsers.add(pu);
        }
        notifyDataSetChanged();
    }

    /**
     * Removes the last entry; with 5 entries index 4 is removed and the notice reports the new
     * size, 4, which is the removed index. Throws on an empty list.
     */
    public void removeLastItem()
    {
        pendingUsers.remove(pendingUsers.size() - 1);

        notifyItemRemoved(pendingUsers.size());
    }

    /**
     * Drops every row, footers included, and redraws the list.
     */
    public void clear()
    {
        pendingUsers.clear();
        notifyDataSetChanged();
    }

    /**
     * Compares the last index with the last visible position the scroll listener recorded, which
     * is 0 before any scroll.
     */
    public boolean isLastVisibleItem()
    {
        return (pendingUsers.size()-1 == lastVisibleItem);
    }

    /**
     * Id of the first row; throws on an empty list, or on a null footer at the top.
     */
    public String getFirstIdPost(){
        return pendingUsers.get(0).id;
    }

    public void goTo(int position){
        recyclerView.scrollToPosition(position);
    }

    public void setLoaded(){
        loading = false;
    }

    /**
     * Stops scroll-triggered loads until setLoaded() is called.
     */
    public void setLoading(){
        loading = true;
    }

    /**
     * Returns the adapter's own list, not a copy; callers that change it must notify the adapter
     * themselves.
     */
    public List<PendingUsers> getListUsers() {
        return pendingUsers;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener){
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void removeListItem(int position)
    {
        pendingUsers.remove(position);
        // Redraws every row instead of animating one removal, so every row is bound again and its
        // listeners capture its new position.
        notifyDataSetChanged();
    }

    public interface OnLoadMoreListener
    {
        void onLoadMore();
    }

    // para indicar que se crea un ultimo item
    public void setIsLastItem(boolean value){
        // Takes effect for null entries the next time their view type is read.
        this.isLastItem = value;
    }

    public boolean getIsLastItem(){
        return this.isLastItem;
    }
}
