/*
 * Feeds a chat RecyclerView from a list of Message objects that the owner fills with addMessage,
 * addList, addLastItem and the remove methods. getItemViewType picks one of five layouts per
 * position, and onBindViewHolder fills the matching holder; a null entry stands for a footer row
 * that is a progress spinner or a last-item row depending on isLastItem. The user id stored in the
 * backend shared preferences separates the user's own bubbles from other people's. A scroll
 * listener calls OnLoadMoreListener when the list nears its end, and the loading flag holds
 * further calls back until the owner calls setLoaded.
 */
package com.aldator.weharley.common.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldator.weharley.R;
import com.aldator.weharley.common.PhotoZoomChatActivity;
import com.aldator.weharley.common.domain.Message;
import com.aldator.weharley.common.provider.CircleTransform;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ChatMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * View-type codes that getItemViewType returns and onCreateViewHolder switches on; VIEW_PROG
     * is also reached through that switch's default branch.
     */
    private final int VIEW_LAST = 4;
    private final int VIEW_LABEL = 3;
    private final int VIEW_OTHER_ITEM = 2;
    private final int VIEW_MY_ITEM = 1;
    private final int VIEW_PROG = 0;
    /**
     * True from the moment a load-more is triggered until setLoaded; setLoading can raise it early
     * to suppress the trigger.
     */
    boolean loading;
    /**
     * Holds the backend preferences that every view-type lookup and other-user bind reads the
     * current user id from.
     */
    SharedPreferences prefs;
    private Context context;
    private List<Message> messages;
    /**
     * Written only by the scroll listener, so isLastVisibleItem works on the value from the most
     * recent scroll.
     */
    private int lastVisibleItem, totalItemCount;
    private RecyclerView recyclerView;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Decides whether a null entry is drawn as the last-item row or as the progress spinner.
     */
    private boolean isLastItem;

    /**
     * Number of positions from the end at which loading starts.
     */
    private int visibleThreshold = 2;


    public ChatMessageAdapter(Context context, RecyclerView recyclerView) {
        loading = false;
        this.context = context;
        this.messages = new ArrayList<>();

        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);

        this.recyclerView = recyclerView;
        // The load-more listener is attached only for a LinearLayoutManager; any other layout
        // manager never triggers onLoadMore.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // With 20 items and position 18 the last one visible, 20 <= 18 + 2 holds and a
                    // load is requested; at position 17 it does not.
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // The loading flag blocks repeat calls until setLoaded is called.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // The flag is raised even when no listener is set, so the trigger stays
                        // off until setLoaded.
                        loading = true;
                    }
                }
            });
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        switch (viewType) {
            case VIEW_MY_ITEM:
                View  v1 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_my_chat_bubble, viewGroup, false);
                viewHolder = new ItemViewHolder(v1);
                break;
            case VIEW_OTHER_ITEM:
                View  v2 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_other_chat_bubble, viewGroup, false);
                viewHolder = new OtherItemViewHolder(v2);
                break;
            case VIEW_LABEL:
                View  v4 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat_label, viewGroup, false);
                viewHolder = new ChatLabelViewHolder(v4);
                break;
            case VIEW_LAST:
                View  v5 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.last_item, viewGroup, false);
                viewHolder = new LastViewHolder(v5);
                break;
            default:
                View v3 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.progress_item, viewGroup, false);
                viewHolder = new ProgressViewHolder(v3);
                break;
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // Cases are tried in order: a non-null message whose sender id equals the stored id is an
        // own bubble even when it is a notification; otherwise a notification becomes a label, any
        // other non-null message an other-user bubble, and a null entry the last row or spinner
        // depending on isLastItem. The stored id is a string and is parsed on every call.
        return messages.get(position) != null && messages.get(position).getUserId() == Integer.valueOf(prefs.getString(context.getString(R.string.backend_key_user_id), "empty"))
                ? VIEW_MY_ITEM :
                messages.get(position) != null && messages.get(position).getMessageType().equals("notification") ?
                        VIEW_LABEL : messages.get(position) != null ?
                        VIEW_OTHER_ITEM : isLastItem ? VIEW_LAST : VIEW_PROG;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders are recycled between positions, so each branch sets text and photo visibility
        // explicitly instead of relying on the previous binding.
        if (holder instanceof ItemViewHolder) {
            final Message message1 = messages.get(position);
            if (message1.getMessageType().equals("text")) {
                ((ItemViewHolder) holder).message_text.setVisibility(View.VISIBLE);
                ((ItemViewHolder) holder).message_photo.setVisibility(View.GONE);

                ((ItemViewHolder) holder).message_text.setText(message1.getContent());
            } else if (message1.getMessageType().equals("photo")) {
                ((ItemViewHolder) holder).message_photo.setVisibility(View.VISIBLE);
                ((ItemViewHolder) holder).message_text.setVisibility(View.GONE);

                // A bitmap already held by the message is shown directly, without a network load;
                // otherwise Picasso fetches the photo URL behind a placeholder.
                if (message1.getBitmap() != null) {
                    ((ItemViewHolder) holder).message_photo.setImageBitmap(message1.getBitmap());
                } else {
                    Picasso.with(context)
                            .load(message1.getPhoto())
                            .placeholder(R.drawable.placeholder_photo)
                            .into(((ItemViewHolder) holder).message_photo);
                }
            }
            ((ItemViewHolder) holder).tv_createdAt.setText(getTime(message1.getCreatedAt()));

            ((ItemViewHolder) holder).message_photo.setOnClickListener(new View.OnClickListener() {
                // The listener is attached to every own bubble but acts only for photo messages,
                // passing both the URL and the message itself to the zoom screen.
                @Override
                public void onClick(View v) {
                    if (message1.getMessageType().equals("photo")) {
                        Intent intent = new Intent(context, PhotoZoomChatActivity.class);
                        intent.putExtra("PhotoURL", message1.getPhoto());
                        intent.putExtra("message", message1);
                        context.startActivity(intent);
                    }
                }
            });
        }

        if (holder instanceof OtherItemViewHolder) {
            Message message = messages.get(position);
            // Sender avatars are cropped to a circle, and the profile placeholder is used both
            // while loading and when the load fails.
            Picasso.with(context)
                    .load(message.getUserPhoto())
                    .placeholder(R.drawable.placeholder_profile)
                    .error(R.drawable.placeholder_profile)
                    .transform(new CircleTransform())
                    .into(((OtherItemViewHolder) holder).iv_user);

            // The ambassador badge is set in both directions because a reused holder may still
            // show it from another sender.
            if (message.getIsAmbassador()) {
                ((OtherItemViewHolder) holder).iv_user_status.setVisibility(View.VISIBLE);
            } else {
                ((OtherItemViewHolder) holder).iv_user_status.setVisibility(View.GONE);

            }

            if (message.getMessageType().equals("text")) {
                ((OtherItemViewHolder) holder).message_text.setVisibility(View.VISIBLE);
                ((OtherItemViewHolder) holder).message_photo.setVisibility(View.GONE);

                ((OtherItemViewHolder) holder).message_text.setText(message.getContent());
            } else if (message.getMessageType().equals("photo")) {
                ((OtherItemViewHolder) holder).message_photo.setVisibility(View.VISIBLE);
                ((OtherItemViewHolder) holder).message_text.setVisibility(View.GONE);

                Picasso.with(context)
                        .load(message.getPhoto())
                        .placeholder(R.drawable.placeholder_photo)
                        .into(((OtherItemViewHolder) holder).message_photo);
            }

            ((OtherItemViewHolder) holder).tv_createdAt.setText(getTime(message.getCreatedAt()));


            // Messages from other senders show the sender's name above the bubble.
            if (message.getUserId() != Integer.valueOf(prefs.getString(context.getString(R.string.backend_key_user_id), "empty"))) {
                ((OtherItemViewHolder) holder).tv_user_name.setVisibility(View.VISIBLE);
                ((OtherItemViewHolder) holder).tv_user_name.setText(message.getUserName());
            }

            // A final copy lets the anonymous click listener capture the message.
            final Message message1 = message;
            ((OtherItemViewHolder) holder).message_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (message1.getMessageType().equals("photo")) {
                        Intent intent = new Intent(context, PhotoZoomChatActivity.class);
                        intent.putExtra("PhotoURL", message1.getPhoto());
                        intent.putExtra("message", message1);
                        context.startActivity(intent);
                    }
                }
            });

        }

        // Label rows show the content only when the message type is notification.
        if (holder instanceof ChatLabelViewHolder) {
            Message message = messages.get(position);
            if (message.getMessageType().equals("notification")) {
                ((ChatLabelViewHolder) holder).tv_chat_label_text.setText(message.getContent());
            }
        }
    }

    /**
     * Formats a message time for the bubble: today gives zero-padded 24-hour time, so 9:05 becomes
     * "09:05"; yesterday gives the localized resource string; anything older gives dd/MM/yyyy; a
     * null date returns null.
     */
    private String getTime(Date date) {
        String finalDate = null;
        if (date != null) {
            if (DateUtils.isToday(date.getTime())) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                int hours = cal.get(Calendar.HOUR_OF_DAY);
                int minutes = cal.get(Calendar.MINUTE);

                String sMinutes;
                if (minutes < 10) {
                    sMinutes = "0" + String.valueOf(minutes);
                } else {
                    sMinutes = String.valueOf(minutes);
                }

                String sHours;
                if (hours < 10) {
                    sHours = "0" + String.valueOf(hours);
                } else {
                    sHours = String.valueOf(hours);
                }

                finalDate = sHours + ":" + sMinutes;

            } else if (isYesterday(date.getTime())) {
                finalDate = context.getString(R.string.message_time_yesterday);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                finalDate = sdf.format(date);
            }
        }
        return finalDate;
    }


    /**
     * Moves a copy of the current time back one day and compares year, month and day of month with
     * the given time in the default time zone; Calendar.add rolls over month and year ends, so on
     * the first of a month the last day of the previous month counts.
     */
    public static boolean isYesterday(long date) {
        Calendar now = Calendar.getInstance();
        Calendar cdate = Calendar.getInstance();
        cdate.setTimeInMillis(date);
        now.add(Calendar.DATE, -1);
        return now.get(Calendar.YEAR) == cdate.get(Calendar.YEAR)
                && now.get(Calendar.MONTH) == cdate.get(Calendar.MONTH)
                && now.get(Calendar.DATE) == cdate.get(Calendar.DATE);
    }

    public void addMessage(Message message) {
        // Inserting at index 0 shifts every existing position by one, which is why the whole list
        // is refreshed.
        this.messages.add(0, message);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return messages != null ? messages.size() : 0;
    }

    /**
     * The position must lie between 0 and the current size inclusive, as List.add requires.
     */
    public void addListItem(Message message, int position) {
        this.messages.add(position, message);
        this.notifyDataSetChanged();
    }

    /**
     * The new item's index is size minus one; exceptions from the notification are swallowed.
     */
    public void addLastItem(Message message) {
        this.messages.add(message);
        try {
            this.notifyItemInserted(messages.size() - 1);
        } catch (Exception e) {
            //ignore
        }
    }


    /**
     * Appends in the given order and refreshes once, after the last item.
     */
    public void addList(List<Message> messages) {
        for(Message message:messages) {
            this.messages.add(message);
        }
        this.notifyDataSetChanged();
    }

    /**
     * The list must not be empty. After removal the size equals the removed index: with 5 items,
     * index 4 is removed, size becomes 4, and position 4 is reported.
     */
    public void removeLastItem() {
        this.messages.remove(messages.size() - 1);
        notifyItemRemoved(messages.size());
    }

    public void clear() {
        messages.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes the tail entry and reports its position the same way as removeLastItem.
     */
    public void removeMessage() {
        messages.remove(messages.size() - 1);
        notifyItemRemoved(messages.size());
    }

    /**
     * Re-arms the scroll trigger; call it once a requested page has been added.
     */
    public void setLoaded() {
        loading = false;
    }

    public void setLoading() {
        loading = true;
    }

    /**
     * True when the last recorded visible position is the final index, for example 9 with 10
     * items.
     */
    public boolean isLastVisibleItem() {
        return (messages.size() - 1) == lastVisibleItem;
    }

    /**
     * Returns the id of the entry at index 0 as text; the list must be non-empty and that entry
     * non-null.
     */
    public String getFirstIdPost() {
        return Integer.toString(messages.get(0).getMessageId());
    }

    public void goTo(int position) {
        this.recyclerView.scrollToPosition(position);
    }

    /**
     * Returns the backing list itself, so changes made through it reach the adapter without any
     * notification.
     */
    public List<Message> getList() {
        return this.messages;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Removes one entry and animates only that position instead of refreshing the whole list.
     */
    public void removeListItem(int position) {
        this.messages.remove(position);
        notifyItemRemoved(position);
    }


    /**
     * Called from the scroll listener, on the UI thread, when the list is within visibleThreshold
     * positions of its end and no load is pending.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Looks up the views of the user's own bubble once per inflated row.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout parent_layout;
        public LinearLayout bubble_layout;
        public TextView message_text;
        public TextView tv_createdAt;
        public ImageView message_photo;

        public ItemViewHolder(View itemView) {
            super(itemView);

            this.parent_layout = (RelativeLayout) itemView.findViewById(R.id.bubble_layout_parent);
            this.bubble_layout = (LinearLayout) itemView.findViewById(R.id.bubble_layout);
            this.message_text = (TextView) itemView.findViewById(R.id.message_text);
            this.tv_createdAt = (TextView) itemView.findViewById(R.id.tv_createdAt);
            this.message_photo = (ImageView) itemView.findViewById(R.id.message_photo);

            // load custom fonts
            Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/roboto-medium.ttf");
            Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/roboto-bold.ttf");

        }

    }

    /**
     * Holds the views of another sender's bubble, including the avatar, badge and name that own
     * bubbles lack.
     */
    public class OtherItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView iv_user_status;
        public ImageView iv_user;
        public TextView tv_user_name;
        public RelativeLayout parent_layout;
        public TextView message_text;
        public TextView tv_createdAt;
        public ImageView message_photo;

        public OtherItemViewHolder(View itemView) {
            super(itemView);

            this.tv_user_name = (TextView) itemView.findViewById(R.id.tv_user_name);
            this.parent_layout = (RelativeLayout) itemView.findViewById(R.id.bubble_layout_parent);
            this.message_text = (TextView) itemView.findViewById(R.id.message_text);
            this.tv_createdAt = (TextView) itemView.findViewById(R.id.tv_createdAt);
            this.message_photo = (ImageView) itemView.findViewById(R.id.message_photo);
            this.iv_user = (ImageView) itemView.findViewById(R.id.iv_user);
            this.iv_user_status = (ImageView) itemView.findViewById(R.id.iv_user_status);

            // load custom fonts
            Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/roboto-medium.ttf");
            Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/roboto-bold.ttf");


        }
    }

    /**
     * The footer text starts hidden and nothing in this adapter shows it again.
     */
    public class LastViewHolder extends RecyclerView.ViewHolder {
        public TextView tvLastItem;

        public LastViewHolder(View v) {
            super(v);
            tvLastItem = (TextView) v.findViewById(R.id.final_text);
            tvLastItem.setVisibility(View.GONE);
        }
    }

    public class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            // Tints the indeterminate spinner with the main header color.
            progressBar.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.main_header), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Changes only how null entries are typed the next time they are bound; it sends no change
     * notification.
     */
    public void setIsLastItem(boolean isLastItem) {
        this.isLastItem = isLastItem;
    }

    public boolean getIsLastItem() {
        return this.isLastItem;
    }

    /**
     * Holds the single text view used by notification label rows.
     */
    public class ChatLabelViewHolder extends RecyclerView.ViewHolder {
        TextView tv_chat_label_text;

        public ChatLabelViewHolder(View itemView) {
            super(itemView);

            this.tv_chat_label_text = (TextView) itemView.findViewById(R.id.tv_chat_label_text);
        }
    }

}
