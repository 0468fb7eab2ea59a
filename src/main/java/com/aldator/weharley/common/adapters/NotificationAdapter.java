/*
 * Feeds a RecyclerView of notifications and pages in more as the user scrolls. One list holds the
 * rows: a non-null entry is a notification row, and a null entry is a footer. The footer is drawn
 * as a spinner, or as the end row once setIsLastItem(true) is set. A scroll listener calls
 * OnLoadMoreListener.onLoadMore when the last visible row nears the end and sets a loading flag.
 * Only setLoaded() clears that flag, so the owner must call it after each page. Tapping a row
 * starts a ReadNotificationTask and then opens either a profile screen or a post screen.
 */
package com.aldator.weharley.common.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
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
import com.aldator.weharley.common.PostActivity;
import com.aldator.weharley.common.ProfileActivity;
import com.aldator.weharley.common.domain.Notification;
import com.aldator.weharley.common.fragments.NotificationFragment;
import com.aldator.weharley.common.interfaces.RecyclerViewOnClickListenerHack;
import com.aldator.weharley.common.provider.CircleTransform;
import com.aldator.weharley.common.tasks.ReadNotificationTask;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Adaptador de RecyclerView
 */
public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    /**
     * Holds the views of one notification row; they are filled in onBindViewHolder.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder
    {
        public TextView tvId;
        public TextView tvContent;
        public ImageView ivPhoto;
        public ImageView iv_user_status;
        public TextView tvAction;
        public RelativeLayout rlItem;

        public ItemViewHolder(View view)
        {
            super(view);

            tvId = (TextView) view.findViewById(R.id.tvId);
            ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
            iv_user_status = (ImageView) view.findViewById(R.id.iv_user_status);
            tvAction = (TextView) view.findViewById(R.id.tvAction);
            tvContent = (TextView) view.findViewById(R.id.tvContent);
            rlItem = (RelativeLayout) view.findViewById(R.id.rlItem);
        }
    }

    /**
     * Footer row shown while a page loads; as an inner class it reads the adapter's context, which
     * the constructor sets before any holder can be built.
     */
    public class ProgressViewHolder extends RecyclerView.ViewHolder
    {
        public ProgressBar progressBar;

        public ProgressViewHolder(View view)
        {
            super(view);

            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            // Tints the indeterminate spinner with the main_header color; SRC_IN keeps the
            // drawable's shape but replaces its color.
            progressBar.getIndeterminateDrawable().setColorFilter(
                    context.getResources().getColor(R.color.main_header),
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Footer row used once setIsLastItem(true) marks the list as finished.
     */
    public class LastViewHolder extends RecyclerView.ViewHolder
    {
        public TextView tvFinalItem;

        public LastViewHolder(View view)
        {
            super(view);

            tvFinalItem = (TextView) view.findViewById(R.id.final_text);
            // The final_text view is hidden each time this footer is created.
            tvFinalItem.setVisibility(View.GONE);
        }
    }

    /**
     * Rows in display order; null entries are footers, as getItemViewType decides.
     */
    private List<Notification> notifications;
    private Context context;
    /**
     * How many rows before the end the load-more trigger fires; the scroll listener's condition
     * shows a worked case.
     */
    private int visibleThreshold = 2;
    /**
     * Written only by the scroll listener, so both hold the values from the last scroll and stay 0
     * until the first one.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * Set when a page is requested and cleared by setLoaded(); while it is true the scroll
     * listener requests nothing, so one fetch is not requested twice.
     */
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Decides which footer a null entry becomes: the end row when true, the spinner when false.
     */
    private boolean isLastItem;
    private RecyclerViewOnClickListenerHack mRecyclerViewOnClickListenerHack;
    NotificationFragment notificationFragment;
    private RecyclerView recyclerView;

    private final int VIEW_CONNECTION = 3;
    private final int VIEW_LAST = 2;
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;

    public NotificationAdapter(Context context,
                               RecyclerView recyclerView,
                               NotificationFragment notificationFragment)
    {
        this.notificationFragment = notificationFragment;
        this.context = context;
        this.recyclerView = recyclerView;
        notifications = new ArrayList<>();

        // The trigger needs positions from a LinearLayoutManager; with any other layout manager no
        // listener is added and onLoadMore is never fired from here.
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

                    // Fires when the end is within visibleThreshold rows: with 10 items and a last
                    // visible position of 8, 10 <= 8 + 2 holds and a load starts; at position 7,
                    // 10 <= 9 fails.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold))
                    {
                        if (onLoadMoreListener != null)
                        {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Set even when no listener is registered, so scrolling stays quiet until
                        // setLoaded() is called.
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
                        .inflate(R.layout.item_notification, viewGroup, false);
                vh = new ItemViewHolder(view);
                break;

            case VIEW_LAST:
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.last_item, viewGroup, false);
                vh = new LastViewHolder(view);
                break;

            // Handles VIEW_PROG and any other type, so an unknown type falls back to the spinner
            // footer.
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
        if(notifications.get(position) != null) {
            return VIEW_ITEM;
        }
        // A null entry is a footer; the isLastItem value at the moment the type is read picks
        // which kind.
        return isLastItem ? VIEW_LAST : VIEW_PROG;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
                                 final int position)
    {
        // Only notification rows get data and listeners here; the end footer needs no binding.
        if(viewHolder instanceof ItemViewHolder) {
            final Notification notification = notifications.get(position);

            ((ItemViewHolder) viewHolder).tvId.setText(notification.getId());

            Picasso.with(context)
                    .load(notification.getAuthorPhoto())
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.placeholder_profile)
                    .error(R.drawable.placeholder_profile)
                    .into(((ItemViewHolder) viewHolder).ivPhoto);

            if(notification.getAuthor().getIsAmbassador())
                ((NotificationAdapter.ItemViewHolder) viewHolder).iv_user_status.setVisibility(View.VISIBLE);
            else
                ((NotificationAdapter.ItemViewHolder) viewHolder).iv_user_status.setVisibility(View.GONE);

            ((ItemViewHolder) viewHolder).tvAction.setText(notification.getAction(context));

            // Unread notifications get a white background, read ones the main background color.
            if(notification.getIsNew())
            {
                ((NotificationAdapter.ItemViewHolder) viewHolder)
                    .rlItem.setBackgroundColor(context.getResources().getColor(R.color.white));
            }
            else
            {
                ((NotificationAdapter.ItemViewHolder) viewHolder)
                        .rlItem.setBackgroundColor(context.getResources().getColor(R.color.main_background));
            }

            // Follow and new-friend notifications show no content text; other types show their
            // content, and the literal string "null" is also shown as empty.
            if(notification.getActionType().equals("follow") || notification.getActionType().equals("new-friend"))
            {
                ((NotificationAdapter.ItemViewHolder) viewHolder).tvContent.setText("");
            }
            else {
                if(notification.getContent().equals("null"))
                {
                    ((NotificationAdapter.ItemViewHolder) viewHolder).tvContent.setText("");
                }
                else
                {
                    ((NotificationAdapter.ItemViewHolder) viewHolder).tvContent.setText(notification.getContent());
                }
            }

            ((ItemViewHolder) viewHolder).ivPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    intent.putExtra("user_id", notification.getAuthor().getId());

                    context.startActivity(intent);
                }
            });

            ((ItemViewHolder) viewHolder).rlItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    SharedPreferences prefs = context.getSharedPreferences(
                            context.getString(R.string.backend_prefs),
                            Context.MODE_PRIVATE);

                    // Falls back to "empty" when no token is stored, so the task always gets two
                    // parameters: the notification id, then the token.
                    String userToken = prefs.getString(context.getString(R.string.backend_key_user_token), "empty");

                    String[] params = {
                            notification.getId(),
                            userToken
                    };

                    // The read task starts before the new screen opens; this row's isNew value and
                    // background are not changed here.
                    new ReadNotificationTask(context).execute(params);

                    // Follow and new-friend rows open the author's profile, the same as a tap on
                    // the photo; every other type opens the post given by getIdPostOrProfile().
                    if(notification.getActionType().equals("follow") || notification.getActionType().equals("new-friend"))
                    {
                        Intent intent = new Intent(context, ProfileActivity.class);
                        intent.putExtra("user_id", notification.getAuthor().getId());

                        context.startActivity(intent);
                    }
                    else
                    {
                        Intent intent = new Intent(context, PostActivity.class);
                        intent.putExtra("Post_ID", notification.getIdPostOrProfile());

                        context.startActivity(intent);
                    }
                }
            });
        } else{
            // Spinner footers are set to indeterminate on every bind.
            if(viewHolder instanceof ProgressViewHolder) {
                ((ProgressViewHolder) viewHolder)
                        .progressBar
                        .setIndeterminate(true);
            }
        }
    }

    @Override
    public int getItemCount()
    {
        return notifications != null ? notifications.size() : 0;
    }

    public void setRecyclerViewOnClickListenerHack(RecyclerViewOnClickListenerHack r)
    {
        mRecyclerViewOnClickListenerHack = r;
    }

    /**
     * Inserts at the given index and animates only that row; every later row's position shifts up
     * by one.
     */
    public void addListItem(Notification notification, int position)
    {
        notifications.add(position, notification);
        notifyItemInserted(position);
    }

    public void addNotification(Notification notification)
    {
        notifications.add(notification);
        notifyItemInserted(notifications.size() - 1);
    }

    /**
     * Appends a page, then redraws every row instead of animating each insert.
     */
    public void addListNotifications(List<Notification> list)
    {
        for (Notification n : list)
        {
            this.notifications.add(n);
        }

        notifyDataSetChanged();
    }

    /**
     * Id of the top row; throws IndexOutOfBoundsException on an empty list and
     * NullPointerException if the top entry is a null footer.
     */
    public String getFirstIdPost(){
        return notifications.get(0).getId();
    }

    /**
     * Jumps straight to the position without a smooth-scroll animation.
     */
    public void goTo(int position){
        recyclerView.scrollToPosition(position);
    }

    /**
     * Must be called after each page is handled, or the scroll listener never requests another
     * one.
     */
    public void setLoaded(){
        loading = false;
    }

    public void removeListItem(int position)
    {
        notifications.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Removes the last entry; with 5 entries index 4 is removed and the notice uses the new size,
     * 4, which is that removed index. Throws on an empty list.
     */
    public void removeListItem()
    {
        notifications.remove(notifications.size()-1);

        notifyItemRemoved(notifications.size());
    }

    public void setLoading(){
        loading = true;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener){
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * True when the last entry's index equals the last visible position the scroll listener
     * recorded; before any scroll that position is 0, so a one-entry list reports true.
     */
    public boolean isLastVisibleItem()
    {
        return (notifications.size()-1 == lastVisibleItem);
    }

    /**
     * Returns the adapter's own list, not a copy; callers that change it must notify the adapter
     * themselves.
     */
    public List<Notification> getListNotifications()
    {
        return notifications;
    }

    // para indicar que se crea un ultimo item
    public void setIsLastItem(boolean value){
        this.isLastItem = value;
    }

    public boolean getIsLastItem(){
        return this.isLastItem;
    }

    /**
     * Implemented by the owner to fetch the next page; called only from the scroll listener.
     */
    public interface OnLoadMoreListener
    {
        void onLoadMore();
    }
}
