/*
 * Shows a paged list of groups in a RecyclerView, where a null entry in the list is drawn as a
 * footer row: a loading spinner, or an end row once isLastItem is set. The constructor attaches a
 * scroll listener that calls the OnLoadMoreListener when the user nears the end. The loading flag
 * then blocks further calls until setLoaded is invoked. Each group row is bound from the Group
 * object together with a JSON snapshot cached in shared preferences under the group's id, which
 * addGroupPrefs writes. The snapshot's last author, time and unread count take priority when
 * present. The invite buttons on a row start an AcceptGroupInviteTask that accepts or declines.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldator.weharley.R;
import com.aldator.weharley.common.ChatActivity;
import com.aldator.weharley.common.domain.Group;
import com.aldator.weharley.common.tasks.AcceptGroupInviteTask;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MyGroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes that getItemViewType returns and onCreateViewHolder switches on to pick a
     * layout and holder.
     */
    private final int VIEW_LAST = 2;
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;

    /**
     * Decides how a null entry is drawn: true gives the end row, false gives the progress row.
     */
    private boolean isLastItem;

    private Context context;

    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 2;
    /**
     * Both values are refreshed only on scroll events, so they stay 0 until the first scroll;
     * isLastVisibleItem reads lastVisibleItem.
     */
    private int lastVisibleItem, totalItemCount;
    boolean loading = false;

    private OnLoadMoreListener onLoadMoreListener;
    /**
     * May hold null entries alongside real groups; each null becomes a footer row instead of a
     * group row.
     */
    private List<Group> groups;
    /**
     * One preferences file holds both the per-group JSON snapshots, keyed by group id, and the
     * user token and id read by the invite handlers.
     */
    SharedPreferences prefs;
    private RecyclerView recyclerView;

    /**
     * The RecyclerView must already have a LinearLayoutManager when this runs. With any other
     * manager, or none, no scroll listener is added and onLoadMore is never triggered.
     */
    public MyGroupsAdapter(Context context, RecyclerView recyclerView) {

        this.context = context;
        groups = new ArrayList<>();
        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
        this.recyclerView = recyclerView;

        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                    .getLayoutManager();

            recyclerView
                    .addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView,
                                               int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                            // The count comes from the layout manager, so it includes any null
                            // footer entries in the list.
                            totalItemCount = linearLayoutManager.getItemCount();
                            lastVisibleItem = linearLayoutManager
                                    .findLastVisibleItemPosition();
                            // This fires on a scroll event that lands within visibleThreshold
                            // rows of the end. Example: with 10 items and the last visible
                            // position at 8, 10 <= 8 + 2, so onLoadMore runs.
                            if (!loading && totalItemCount <= (lastVisibleItem +
                                    visibleThreshold)){
                                // With no listener set, loading is still set to true below, so
                                // later scrolls stay blocked until setLoaded is called.
                                if (onLoadMoreListener != null) {
                                    onLoadMoreListener.onLoadMore();
                                }
                                // The loading flag is set here and cleared through setLoaded; it
                                // blocks repeat calls until then.
                                loading = true;
                            }
                        }
                    });

        }
    }

    /**
     * Any view type other than the three known codes falls back to the progress layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {

        RecyclerView.ViewHolder viewHolder;
        View view;
        switch (viewType) {
            case VIEW_PROG:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.progress_item, viewGroup, false);
                viewHolder = new ProgressViewHolder(view);
                break;
            case VIEW_LAST:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.last_item, viewGroup, false);
                viewHolder = new LastViewHolder(view);
                break;
            case VIEW_ITEM:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_my_groups, viewGroup, false);
                viewHolder = new ItemViewHolder(view);
                break;
            default:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.progress_item, viewGroup, false);
                viewHolder = new ProgressViewHolder(view);
                break;
        }

        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: a position holding a Group gives VIEW_ITEM (1); a null with isLastItem true
        // gives VIEW_LAST (2); a null with isLastItem false gives VIEW_PROG (0).
        return groups.get(position) != null ? VIEW_ITEM : isLastItem ? VIEW_LAST: VIEW_PROG;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder){
            // Reads the group at the holder's current adapter position, not at the position
            // argument.
            final Group group = groups.get(holder.getAdapterPosition());
            Gson gson = new Gson();
            // A group with no cached entry gets "", which Gson turns into null. In that case the
            // row falls back to the Group's own message fields.
            String json = prefs.getString(group.getId(), "");
            Group prefsObj = gson.fromJson(json, Group.class);
            if (group.getIsAdmin()){
                ((ItemViewHolder) holder).tvAdmin.setVisibility(View.VISIBLE);
            } else {
                ((ItemViewHolder) holder).tvAdmin.setVisibility(View.GONE);
            }

            ((ItemViewHolder) holder).tvGroupId.setText(group.getId());
            ((ItemViewHolder) holder).tvGroupName.setText(group.getName());
            ((ItemViewHolder) holder).rl_group.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only participants open the chat; tapping an invited or other row does
                    // nothing. Both the id and the whole group object are passed as extras.
                    if (group.getStatus().equals("participant")){
                        Intent intent = new Intent(context, ChatActivity.class);
                        intent.putExtra("groupId", group.getId());
                        intent.putExtra("group", group);
                        context.startActivity(intent);
                    }
                }
            });

            switch (group.getStatus()){
                case "participant":
                    ((ItemViewHolder) holder).rlInvited.setVisibility(View.GONE);
                    ((ItemViewHolder) holder).rl_notifications.setVisibility(View.VISIBLE);
                    // The pending marker appears only when the group has pending items and the
                    // user is its admin.
                    if (group.getHasPending() && group.getIsAdmin()){
                        ((ItemViewHolder) holder).iv_group_notification.setVisibility(View.VISIBLE);
                    } else {
                        ((ItemViewHolder) holder).iv_group_notification.setVisibility(View.GONE);
                    }
                    // One type gives a single-basis label: "MotherPhase" selects the mother-phase
                    // text and any other value selects the place text. Two or more types give the
                    // perfect-match text, and a null or empty list hides the label.
                    if (group.getGroupType() != null && group.getGroupType().size() == 1){
                        ((ItemViewHolder) holder).tvBased.setVisibility(View.VISIBLE);
                        if (group.getGroupType().get(0).equals("MotherPhase")){
                            ((ItemViewHolder) holder).tvBased.setText(context.getString(R.string.group_based_mother_phase));
                        } else {
                            ((ItemViewHolder) holder).tvBased.setText(context.getString(R.string.group_based_place));
                        }
                    } else if (group.getGroupType() != null && group.getGroupType().size() > 1){
                        ((ItemViewHolder) holder).tvBased.setVisibility(View.VISIBLE);
                        ((ItemViewHolder) holder).tvBased.setText(context.getString(R.string.group_based_perfect_match));
                    } else {
                        ((ItemViewHolder) holder).tvBased.setVisibility(View.GONE);
                    }
                    // The message preview uses three sources in order. A cached snapshot with a
                    // non-empty author comes first. Next comes the group's own non-empty last
                    // message. Otherwise the notification area is hidden and a no-comments text is
                    // shown. In the first case only the author name is shown, and the time and
                    // count come from the snapshot.
                    if (prefsObj != null && prefsObj.getLastMessageAuthor() != null && !prefsObj.getLastMessageAuthor().equals("")){
                        ((ItemViewHolder) holder).tvContentName.setText(prefsObj.getLastMessageAuthor());
                        ((ItemViewHolder) holder).tvContent.setVisibility(View.GONE);
                        ((ItemViewHolder) holder).tv_timeCount.setVisibility(View.VISIBLE);
                        ((ItemViewHolder) holder).tv_timeCount.setText(getTime(prefsObj.getLastMessageTime()));
                        if (prefsObj.getNotificationCount() > 0) {
                            ((ItemViewHolder) holder).tv_notification.setVisibility(View.VISIBLE);
                            ((ItemViewHolder) holder).tv_notification.setText(String.valueOf(prefsObj.getNotificationCount()));
                        } else {
                            ((ItemViewHolder) holder).tv_notification.setVisibility(View.GONE);
                        }
                    } else if (!group.getLastMessage().equals("")){
                        // Example: author A with message "hi" shows "A:" and "hi". With an empty
                        // author, "hi" goes in the name field and the content field is cleared.
                        if (!group.getLastMessageAuthor().equals("")){
                            String text = group.getLastMessageAuthor() + ":";
                            ((ItemViewHolder) holder).tvContentName.setText(text);
                            ((ItemViewHolder) holder).tvContent.setText(group.getLastMessage());
                        } else {
                            ((ItemViewHolder) holder).tvContentName.setText(group.getLastMessage());
                            ((ItemViewHolder) holder).tvContent.setText("");
                        }
                        ((ItemViewHolder) holder).tvContent.setVisibility(View.VISIBLE);
                        ((ItemViewHolder) holder).tv_timeCount.setText(getTime(group.getLastMessageTime()));
                        ((ItemViewHolder) holder).tv_timeCount.setVisibility(View.VISIBLE);
                        if (group.getNotificationCount() > 0) {
                            ((ItemViewHolder) holder).tv_notification.setVisibility(View.VISIBLE);
                            ((ItemViewHolder) holder).tv_notification.setText(String.valueOf(group.getNotificationCount()));
                        } else {
                            ((ItemViewHolder) holder).tv_notification.setVisibility(View.GONE);
                        }
                    }else {
                        ((ItemViewHolder) holder).rl_notifications.setVisibility(View.GONE);
                        ((ItemViewHolder) holder).tvContentName.setText(context.getString(R.string.group_without_comments));
                        ((ItemViewHolder) holder).tvContent.setVisibility(View.GONE);
                    }
                    break;
                // Invited rows show the invite controls, hide the time, content and badge, and
                // read as the owner's name followed by the invitation text.
                case "invited":
                    ((ItemViewHolder) holder).rlInvited.setVisibility(View.VISIBLE);
                    ((ItemViewHolder) holder).rl_notifications.setVisibility(View.GONE);
                    String text = group.getOwnerName() + " " + context.getString(R.string.group_invited);
                    ((ItemViewHolder) holder).tvContentName.setText(text);
                    ((ItemViewHolder) holder).tv_timeCount.setVisibility(View.GONE);
                    ((ItemViewHolder) holder).tvContent.setVisibility(View.GONE);
                    ((ItemViewHolder) holder).tv_notification.setVisibility(View.GONE);
                    break;
                // Any status other than participant or invited only hides the notification area.
                default:
                    ((ItemViewHolder) holder).rl_notifications.setVisibility(View.GONE);
                    break;
            }

            ((ItemViewHolder) holder).tvGroupInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The task gets three parameters in this order: user token, group id, user id.
                    // A missing preference is sent as the literal "empty".
                    String[] acceptInvitationParams = new String[]{prefs.getString(context.getResources().getString(R.string.backend_key_user_token), "empty"),
                            group.getId(),
                            prefs.getString(context.getResources().getString(R.string.backend_key_user_id), "empty")};
                    // Passes this adapter and the row's current position to the task. The final
                    // flag is true here and false in the cancel handler, and that flag is the only
                    // difference between the two calls.
                    new AcceptGroupInviteTask(v, holder.getAdapterPosition(), null, MyGroupsAdapter.this, context, group, true).execute(acceptInvitationParams);
                }
            });

            ((ItemViewHolder) holder).iv_cancel_invite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String[] acceptInvitationParams = new String[]{prefs.getString(context.getResources().getString(R.string.backend_key_user_token), "empty"),
                            group.getId(),
                            prefs.getString(context.getResources().getString(R.string.backend_key_user_id), "empty")};
                    new AcceptGroupInviteTask(v, holder.getAdapterPosition(), null, MyGroupsAdapter.this, context, group, false).execute(acceptInvitationParams);
                }
            });
        }
    }

    /**
     * Returns null for a null date. A date from today becomes zero-padded 24-hour time, yesterday
     * becomes the localized "yesterday" string, and any other day becomes dd/MM/yyyy. All of this
     * uses the device's default time zone.
     */
    private String getTime(Date date) {
        String time = null;
        if (date != null) {
            if (DateUtils.isToday(date.getTime())) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int min = cal.get(Calendar.MINUTE);
                // Example: 9:05 gives hour 9 and min 5, both padded, so the result is "09:05";
                // 14:30 needs no padding.
                String m = min < 10 ? "0" + String.valueOf(min) : String.valueOf(min);
                String h = hour < 10 ? "0" + String.valueOf(hour) : String.valueOf(hour);
                time = h + ":" + m;
            } else {
                if (isYesterday(date.getTime())) {
                    time = context.getString(R.string.message_time_yesterday);
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    time = sdf.format(date);
                }
            }
        }

        return time;
    }

    /**
     * Steps a calendar set to now back one day and compares year, month and day with the given
     * time. Calendar.add rolls across months and years, so on 1 January the reference day becomes
     * 31 December of the previous year.
     */
    public static boolean isYesterday(long date) {
        Calendar now = Calendar.getInstance();
        Calendar cdate = Calendar.getInstance();
        cdate.setTimeInMillis(date);
        now.add(Calendar.DATE,-1);

        return now.get(Calendar.YEAR) == cdate.get(Calendar.YEAR)
                && now.get(Calendar.MONTH) == cdate.get(Calendar.MONTH)
                && now.get(Calendar.DATE) == cdate.get(Calendar.DATE);
    }

    /**
     * Appends at the end and notifies just that one new position, so existing rows are not
     * rebound. addLastItem does exactly the same.
     */
    public void addGroup(Group group){
        groups.add(group);
        notifyItemInserted(groups.size() - 1);
    }

    @Override
    public int getItemCount() {
        return groups != null ? groups.size(): 0;
    }

    /**
     * The position must be between 0 and the current size; any other value makes List.add throw.
     */
    public void addListItem(Group group, int position){
        groups.add(position, group);
        notifyItemInserted(position);
    }

    public void getItem(int position){

    }

    public void addLastItem(Group group){
        groups.add(group);
        notifyItemInserted(groups.size() - 1);
    }

    /**
     * Appends every element, then asks for a full refresh instead of a ranged insert.
     * addListGroups behaves identically.
     */
    public void addList(List<Group> groups){
        for(Group group : groups){
            this.groups.add(group);
        }
        notifyDataSetChanged();
    }

    /**
     * Moves the group with the given id to the top and refreshes the whole list. It changes no
     * count itself. The loop does not break, so if the id appears more than once, the last match
     * is the one moved.
     */
    public void setNotificationCount(String groupId) {
        int index = -1;
        // The null placeholder row at the end is skipped.
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i) != null && groups.get(i).getId().equals(groupId)) {
                index = i;
            }
        }
        // If no group matches, index stays -1 and nothing is moved.
        if (index == -1) return;
        Group group = groups.get(index);
        groups.remove(index);
        groups.add(0, group);
        notifyDataSetChanged();
    }

    /**
     * Replaces the whole cached snapshot for this group with its current JSON. apply() writes in
     * the background and nothing is notified here, so rows show the new data only when they are
     * next bound.
     */
    public void addGroupPrefs(Group group){
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(group);
        prefsEditor.putString(group.getId(), json);
        prefsEditor.apply();
    }

    public void addListGroups(List<Group> groups) {
        for(Group group : groups){
            this.groups.add(group);
        }
        notifyDataSetChanged();
    }

    /**
     * After the removal, the size equals the old last index, so that value is the position to
     * notify. Example: size 5 removes index 4 and notifies 4. An empty list makes the remove
     * throw.
     */
    public void removeLastItem(){
        groups.remove(groups.size()-1);
        notifyItemRemoved(groups.size());
    }

    public void clear(){
        groups.clear();
        notifyDataSetChanged();
    }

    /**
     * Same steps as removeLastItem: drops the final entry, whatever it holds.
     */
    public void removeGroup(){
        groups.remove(groups.size()-1);
        notifyItemRemoved(groups.size());
    }

    /**
     * Re-arms the scroll listener so the next approach to the end triggers onLoadMore again.
     */
    public void setLoaded(){
        loading = false;
    }

    /**
     * Blocks the scroll listener from calling onLoadMore until setLoaded is called.
     */
    public void setLoading(){
        loading = true;
    }

    /**
     * True when the last position seen in the most recent scroll is the final index. Before any
     * scroll lastVisibleItem is 0, so a one-entry list already reports true.
     */
    public boolean isLastVisibleItem(){
        if (groups.size() - 1 == lastVisibleItem){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Needs a non-empty list whose first entry is a real group, not a null footer.
     */
    public String getFirstIdPost(){
        return groups.get(0).getId();
    }

    public void goTo(int position){
        recyclerView.scrollToPosition(position);
    }

    /**
     * Returns the adapter's own list, so changes made through it bypass the notify calls.
     */
    public List<Group> getListGroups(){
        return groups;
    }

    /**
     * Holder for the footer spinner, tinted with the main header colour.
     */
    public class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            progressBar.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.main_header), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looks up every row view once per holder, so onBindViewHolder only changes text and
     * visibility.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder{
        public TextView tvGroupId;
        public TextView tvGroupName;
        public TextView tvGroupInvite;
        public TextView tvContent;
        public TextView tvContentName;
        public TextView tvAdmin;
        public RelativeLayout rlInvited;
        public RelativeLayout rl_notifications;
        public TextView tv_timeCount;
        public TextView tv_notification;
        public TextView tvBased;
        public ImageView iv_cancel_invite;
        public ImageView iv_group_notification;
        public RelativeLayout rl_group;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvGroupId = (TextView)itemView.findViewById(R.id.ivGroupId);
            tvGroupName = (TextView)itemView.findViewById(R.id.tvGroupName);
            tvGroupInvite = (TextView)itemView.findViewById(R.id.tvGroupInvite);
            tvContent = (TextView)itemView.findViewById(R.id.tvContent);
            tvContentName = (TextView)itemView.findViewById(R.id.tvContentName);
            tvAdmin = (TextView)itemView.findViewById(R.id.tvAdmin);
            rlInvited = (RelativeLayout) itemView.findViewById(R.id.rl_invited);
            rl_notifications = (RelativeLayout) itemView.findViewById(R.id.rl_notifications);
            tv_timeCount = (TextView) itemView.findViewById(R.id.tv_timeCount);
            tv_notification = (TextView) itemView.findViewById(R.id.tv_notification);
            tvBased = (TextView) itemView.findViewById(R.id.tvBased);
            iv_cancel_invite = (ImageView) itemView.findViewById(R.id.iv_cancel_invite);
            iv_group_notification = (ImageView) itemView.findViewById(R.id.iv_group_notification);
            rl_group = (RelativeLayout) itemView.findViewById(R.id.rl_group);

            Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/roboto-medium.ttf");

            // Loaded from assets each time a holder is created and applied to the name, preview,
            // invite and time texts.
            final Typeface robotoRegular = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/roboto-regular.ttf");

            Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/roboto-bold.ttf");

            tvGroupName.setTypeface(robotoRegular);
            tvContentName.setTypeface(robotoRegular);
            tvGroupInvite.setTypeface(robotoRegular);
            tvContentName.setTypeface(robotoRegular);
            tv_timeCount.setTypeface(robotoRegular);
        }
    }

    /**
     * Holder for the end row. Its text view is hidden on creation and nothing in this adapter
     * shows it again.
     */
    public class LastViewHolder extends RecyclerView.ViewHolder {
        public TextView tvLastItem;

        public LastViewHolder(View v) {
            super(v);
            tvLastItem = (TextView) v.findViewById(R.id.final_text);
            tvLastItem.setVisibility(View.GONE);
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Removes and notifies a single position; an index outside the list throws.
     */
    public void removeListItem(int position) {
        groups.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Sends no notification, so existing null rows change type only when they are rebound after a
     * later notify call.
     */
    public void setIsLastItem(boolean isLastItem) {
        this.isLastItem = isLastItem;
    }

    public boolean getIsLastItem(){
        return isLastItem;
    }
}
