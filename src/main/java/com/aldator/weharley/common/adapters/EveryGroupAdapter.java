/*
 * Feeds a RecyclerView from a list of Group entries, where a null entry is drawn as a footer row
 * instead of a group, and asks a registered listener for more data as the user scrolls near the
 * end. The scroll listener set up in the constructor calls onLoadMore and raises the loading flag,
 * and no further request is made until setLoaded clears it. getItemViewType picks a normal row, a
 * last-item footer or a progress footer for each position, and onCreateViewHolder inflates the
 * matching layout. onBindViewHolder fills only normal rows, showing the user's join state, and for
 * status "none" a tap starts EnterGroupTask with the stored token and user id.
 */
package com.aldator.weharley.common.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldator.weharley.R;
import com.aldator.weharley.common.domain.Group;
import com.aldator.weharley.common.tasks.EnterGroupTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to render a paged list of groups, with a progress or last-item footer.
 */
public class EveryGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder; any code
     * other than VIEW_ITEM or VIEW_LAST falls to the progress layout.
     */
    private final int VIEW_LAST = 2;
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;
    /**
     * How many positions from the end a scroll may stop before loading starts: with 20 items,
     * reaching position 18 triggers a load because 20 <= 18 + 2.
     */
    private int visibleThreshold = 2;
    /**
     * Refreshed on every scroll event; isLastVisibleItem reads lastVisibleItem, so it reflects the
     * most recent scroll rather than the current layout.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * Keeps one scroll burst to one page request: raised by the scroll listener or setLoading, and
     * cleared only by setLoaded.
     */
    boolean loading = false;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Decides which footer a null entry renders as, the end-of-list row or the spinner.
     */
    private boolean isLastItem;

    private Context context;
    private List<Group> groups;
    private RecyclerView recyclerView;
    /**
     * Read when a row is tapped to fetch the user token and user id.
     */
    SharedPreferences prefs;
    /**
     * Switches the content line between per-position reason texts and a participant count.
     */
    boolean isSuggestion;

    /**
     * The layout manager is read here, so it must be set on the RecyclerView before this adapter
     * is built; if it is not a LinearLayoutManager no scroll listener is added and onLoadMore is
     * never called.
     */
    public EveryGroupAdapter(Context context, RecyclerView recyclerView, boolean isSuggestion) {
        this.context = context;
        this.groups = new ArrayList<>();
        this.isSuggestion = isSuggestion;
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
                    // The layout manager's count includes any null footer entry, because every
                    // list entry is an adapter item.
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager
                            .findLastVisibleItemPosition();
                    // With 10 items and position 7 visible, 10 <= 9 is false and nothing happens;
                    // at position 8, 10 <= 10 fires the load.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        // End has been reached
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Raised even when no listener is registered, so paging stays blocked
                        // until setLoaded is called.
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
                View v1 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_groups,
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
        // A null entry becomes a footer: for example [g0, g1, null] yields ITEM, ITEM, then LAST
        // if isLastItem is true, else PROG.
        return groups.get(position) != null ? VIEW_ITEM : isLastItem ? VIEW_LAST : VIEW_PROG;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Footer holders need no binding; their look is fixed in their constructors.
        if (holder instanceof ItemViewHolder) {
            final Group group = groups.get(position);
            ((ItemViewHolder) holder).tvGroupId.setText(group.getId());
            ((ItemViewHolder) holder).tvGroupName.setText(group.getName());
            // Status strings other than the four handled leave tvAction with whatever text and
            // color the recycled view last had.
            if (group.getStatus().equals("participant")) {
                ((ItemViewHolder) holder).tvAction.setText(context.getString(R.string.users_member));
                ((ItemViewHolder) holder).tvAction.setTextColor(context.getResources().getColor(R.color.main_disable_button));
            } else if (group.getStatus().equals("invited") || group.getStatus().equals("pending")) {
                ((ItemViewHolder) holder).tvAction.setText(context.getString(R.string.group_enter_waiting));
                ((ItemViewHolder) holder).tvAction.setTextColor(context.getResources().getColor(R.color.main_disable_button));
            } else if (group.getStatus().equals("none")) {
                // A closed group shows the request text, an open group a different label, both in
                // the header color.
                if (group.getIsClosed()) {
                    ((ItemViewHolder) holder).tvAction.setText(context.getString(R.string.group_enter_request));
                    ((ItemViewHolder) holder).tvAction.setTextColor(context.getResources().getColor(R.color.Header));
                } else {
                    ((ItemViewHolder) holder).tvAction.setText(context.getString(R.string.option_invited));
                    ((ItemViewHolder) holder).tvAction.setTextColor(context.getResources().getColor(R.color.Header));
                }
            }

            // The icon color is applied to every suggestion row, including those whose text is
            // emptied.
            if (isSuggestion) {
                ((ItemViewHolder) holder).tvContent.setTextColor(context.getResources().getColor(R.color.Icones));
                // Only the first three positions get a reason line; from position 3 on, tvContent
                // is emptied.
                switch (position) {
                    case 0:
                        ((ItemViewHolder) holder).tvContent.setText(context.getString(R.string.group_based_perfect_match));
                        break;
                    case 1:
                        ((ItemViewHolder) holder).tvContent.setText(context.getString(R.string.group_based_place));
                        break;
                    case 2:
                        ((ItemViewHolder) holder).tvContent.setText(context.getString(R.string.group_based_mother_phase));
                        break;
                    default:
                        ((ItemViewHolder) holder).tvContent.setText("");
                        break;
                }
            } else {
                String text;
                // Singular label only for exactly one participant: 1 gives "1 " plus the singular
                // string, while 0 or 5 use the plural one.
                if (group.getTotalParticipants() == 1)
                    text = group.getTotalParticipants() + " " + context.getString(R.string.group_content_participant);
                else
                    text = group.getTotalParticipants() + " " + context.getString(R.string.group_content_participants);

                ((ItemViewHolder) holder).tvContent.setText(text);
            }

            ((ItemViewHolder) holder).rl_group.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only groups with status "none" react to a tap; members and pending or
                    // invited rows ignore it.
                    if (group.getStatus().equals("none")) {
                        // Missing preferences fall back to the literal default, which is passed to
                        // the task unchanged.
                        String token = prefs.getString(context.getResources()
                                .getString(R.string.backend_key_user_token), "empty");
                        String userId = prefs.getString(context.getResources()
                                .getString(R.string.backend_key_user_id), "empty");
                        String groupId = group.getId();

                        // Argument order is token, group id, then user id.
                        String args[] = new String[]{token, groupId, userId};
                        // The task receives the clicked view, this adapter, the position captured
                        // when the row was bound, and the group.
                        new EnterGroupTask(v, EveryGroupAdapter.this, position, group).execute(args);
                    }
                }
            });
        }
    }

    /**
     * Appends and notifies only the new last position, so existing rows are not rebound.
     */
    public void addGroup(Group group) {
        groups.add(group);
        notifyItemInserted(groups.size() - 1);
    }

    @Override
    public int getItemCount() {
        return groups != null ? groups.size() : 0;
    }

    /**
     * Inserting shifts every later entry down by one; position must be between 0 and the current
     * size, or ArrayList throws.
     */
    public void addListItem(Group g, int position) {
        groups.add(position, g);
        notifyItemInserted(position);
    }

    /**
     * Same effect as addGroup; a null argument adds a footer entry.
     */
    public void addLastItem(Group g) {
        groups.add(g);
        notifyItemInserted(groups.size() - 1);
    }

    /**
     * Copies each entry into the internal list and then redraws all rows, not just the new ones.
     */
    public void addList(List<Group> list) {
        for (Group g : list) {
            this.groups.add(g);
        }
        notifyDataSetChanged();
    }

    /**
     * Behaves exactly like addList.
     */
    public void addListGroups(List<Group> list) {
        for (Group g : list) {
            this.groups.add(g);
        }
        notifyDataSetChanged();
    }

    /**
     * After the removal the size equals the old last index, so it names the removed row: 11
     * entries, remove index 10, notify 10. An empty list makes ArrayList throw.
     */
    public void removeLastItem() {
        groups.remove(groups.size() - 1);
        notifyItemRemoved(groups.size());
    }

    public void clear() {
        this.groups.clear();
        notifyDataSetChanged();
    }

    /**
     * Same as removeLastItem, including the exception on an empty list.
     */
    public void removeGroup() {
        groups.remove(groups.size() - 1);
        notifyItemRemoved(groups.size());
    }

    /**
     * Re-arms the scroll listener so the next scroll near the end can request another page.
     */
    public void setLoaded() {
        loading = false;
    }

    public void setLoading() {
        loading = true;
    }

    /**
     * True only when the final list entry was the last visible position at the latest scroll
     * event.
     */
    public boolean isLastVisibleItem() {
        return ((groups.size() - 1) == lastVisibleItem);
    }

    /**
     * Throws on an empty list and with a null first entry.
     */
    public String getFirstIdPost() {
        return groups.get(0).getId();
    }

    public void goTo(int i) {
        recyclerView.scrollToPosition(i);
    }

    /**
     * Returns the adapter's own list; changes made through it are not announced to the
     * RecyclerView.
     */
    public List<Group> getListGroups() {
        return groups;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void removeListItem(int position) {
        groups.remove(position);
        notifyItemRemoved(position);
    }


    /**
     * Holds the row views once per inflated item so binding avoids repeated lookups.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView tvGroupId, tvGroupName;
        public TextView tvContent;
        public RelativeLayout rlAction;
        public TextView tvAction;
        public RelativeLayout rl_group;


        public ItemViewHolder(View itemView) {
            super(itemView);
            tvGroupId = (TextView) itemView.findViewById(R.id.ivGroupId);
            tvGroupName = (TextView) itemView.findViewById(R.id.tvGroupName);
            tvContent = (TextView) itemView.findViewById(R.id.tvContent);
            rlAction = (RelativeLayout) itemView.findViewById(R.id.rlAction);
            tvAction = (TextView) itemView.findViewById(R.id.tvAction);
            rl_group = (RelativeLayout) itemView.findViewById(R.id.rl_group);

            // Both font files are read from assets every time a row holder is created.
            Typeface typeMedium = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/roboto-medium.ttf");
            Typeface typeRegular = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/roboto-regular.ttf");
            tvGroupName.setTypeface(typeRegular);
            tvContent.setTypeface(typeRegular);
            tvAction.setTypeface(typeRegular);
        }
    }

    /**
     * Changing this does not notify the RecyclerView; a footer already drawn keeps its type until
     * it is rebound.
     */
    public void setIsLastItem(boolean isLastItem) {
        this.isLastItem = isLastItem;
    }

    public boolean getIsLastItem() {
        return isLastItem;
    }

    /**
     * The footer's text view is hidden at creation, so this row shows only the rest of the layout.
     */
    public class LastViewHolder extends RecyclerView.ViewHolder {
        public TextView tvLastItem;

        public LastViewHolder(View v) {
            super(v);
            tvLastItem = (TextView) v.findViewById(R.id.final_text);
            tvLastItem.setVisibility(View.GONE);
        }
    }


    /**
     * Tints the indeterminate spinner with the main header color when the holder is created.
     */
    public class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            progressBar.getIndeterminateDrawable()
                    .setColorFilter(context.getResources().getColor(R.color.main_header), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Implemented by the screen that owns this adapter; called from the scroll listener when the
     * end is near and loading is false.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
