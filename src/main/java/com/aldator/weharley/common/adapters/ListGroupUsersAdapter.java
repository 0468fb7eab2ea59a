/*
 * Feeds a RecyclerView with group users, where a null entry stands for a footer row that shows a
 * spinner or an end-of-list row, depending on isLastItem. The constructor hooks a scroll listener
 * that calls onLoadMore when the last visible row comes near the end, then sets loading until the
 * caller calls setLoaded. Each user row's status label and click actions depend on which activity
 * the context is and which fragments were passed in. Clicks start invite, accept or cancel, and
 * remove tasks, update the list fragment's selection, or open ProfileActivity.
 */
package com.aldator.weharley.common.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldator.weharley.R;
import com.aldator.weharley.common.CreateGroupActivity;
import com.aldator.weharley.common.EditGroupActivity;
import com.aldator.weharley.common.GroupsActivity;
import com.aldator.weharley.common.ListGroupUsersActivity;
import com.aldator.weharley.common.ProfileActivity;
import com.aldator.weharley.common.domain.Users;
import com.aldator.weharley.common.fragments.InvitedUsersFragment;
import com.aldator.weharley.common.fragments.ListGroupUsersFragment;
import com.aldator.weharley.common.fragments.MyGroupsFragment;
import com.aldator.weharley.common.fragments.PendingAdminFragment;
import com.aldator.weharley.common.fragments.PendingUsersFragment;
import com.aldator.weharley.common.provider.CircleTransform;
import com.aldator.weharley.common.tasks.AcceptGroupInviteTask;
import com.aldator.weharley.common.tasks.InviteTask;
import com.aldator.weharley.common.tasks.RemoveGroupMemberTask;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ListGroupUsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType; onCreateViewHolder sends any value other than
     * VIEW_ITEM and VIEW_LAST to the progress layout.
     */
    private final int VIEW_LAST = 2;
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;

    private List<Users> users;
    private Context context;
    private int groupId;

    /**
     * A load is triggered once the last visible position is within this many rows of the item
     * count.
     */
    private int visibleThreshold = 2;
    /**
     * Written only by the scroll listener, so they hold the values seen at the last scroll; before
     * any scroll lastVisibleItem is 0.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * Keeps onLoadMore to one call per batch: set by the scroll listener or setLoading, cleared
     * only by setLoaded.
     */
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Read in getItemViewType for every null entry at once, so flipping it changes how all footer
     * rows bind next time.
     */
    private boolean isLastItem;
    ListGroupUsersFragment listGroupUsersFragment;
    InvitedUsersFragment invitedUsersFragment;
    PendingAdminFragment pendingAdminFragment;
    PendingUsersFragment pendingUsersFragment;
    MyGroupsFragment myGroupsFragment;
    /**
     * The constructor replaces this list with its argument, which may be null; onBindViewHolder
     * checks for null before reading it.
     */
    List<Users> selectedUsers = new ArrayList<>();
    /**
     * Supplies the session token and the current user's id; lookups fall back to "empty" when a
     * key is missing.
     */
    SharedPreferences prefs;
    private RecyclerView recyclerView;


    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * The users list starts empty and is filled through the add methods; selectedUsers is kept as
     * the same list object the caller passed in.
     */
    public ListGroupUsersAdapter(Context context, RecyclerView recyclerView, int groupId,
                                 ListGroupUsersFragment listGroupUsersFragment,
                                 InvitedUsersFragment invitedUsersFragment,
                                 PendingAdminFragment pendingAdminFragment,
                                 PendingUsersFragment pendingUsersFragment,
                                 MyGroupsFragment myGroupsFragment, List<Users> selectedUsers) {
        this.context = context;
        this.users = new ArrayList<Users>();
        this.groupId = groupId;
        this.listGroupUsersFragment = listGroupUsersFragment;
        this.selectedUsers = selectedUsers;
        this.invitedUsersFragment = invitedUsersFragment;
        this.pendingAdminFragment = pendingAdminFragment;
        this.pendingUsersFragment = pendingUsersFragment;
        this.myGroupsFragment = myGroupsFragment;
        prefs = context.getSharedPreferences(
                context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);

        this.recyclerView = recyclerView;
        // Only a LinearLayoutManager gets the listener, so with any other layout manager
        // onLoadMore is never called from scrolling.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                    // Example: 20 items with the last visible position at 18 gives 20 <= 18 + 2,
                    // so a load fires; at position 17, 20 <= 19 fails and nothing happens.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Set even when no listener is registered, so scrolling stays blocked from
                        // loading until setLoaded is called.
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
            case VIEW_ITEM:
                View v1 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_group_users, viewGroup, false);
                viewHolder = new ItemViewHolder(v1);
                break;
            case VIEW_LAST:
                View v2 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.last_item, viewGroup, false);
                viewHolder = new LastViewHolder(v2);
                break;
            default:
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.progress_item, viewGroup, false);
                viewHolder = new ProgressViewHolder(v);
                break;
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // A real user gives VIEW_ITEM; a null entry gives VIEW_LAST when isLastItem is true,
        // otherwise VIEW_PROG.
        return users.get(position) != null ? VIEW_ITEM : isLastItem ? VIEW_LAST : VIEW_PROG;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemViewHolder) {
            // Only user rows are bound; progress and last-item holders need no data.
            final Users user = users.get(position);

            ((ItemViewHolder) holder).tvUserId.setText(user.id);
            ((ItemViewHolder) holder).tvUserName.setText(user.name);

            Picasso.with(context)
                    .load(user.urlPicProfile)
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.placeholder_profile)
                    .error(R.drawable.placeholder_profile)
                    .into(((ItemViewHolder) holder).ivUserPhoto);

            // The ambassador icon is set both ways because holders are recycled and may still show
            // the previous user's state.
            if (user.getIsAmbassador()) {
                ((ItemViewHolder) holder).iv_user_status.setVisibility(View.VISIBLE);
            } else {
                ((ItemViewHolder) holder).iv_user_status.setVisibility(View.GONE);
            }

            // A user already in selectedUsers is shown as waiting, and the status branch below for
            // other screens is then skipped so that label is kept.
            boolean alreadySelected = false;
            if (selectedUsers != null) {
                // Matching is by id, not by object identity.
                for (Users selectedUser : selectedUsers) {
                    if (selectedUser.id.equals(user.id)) {
                        ((ItemViewHolder) holder).tvStatus.setText(context.getString(R.string.users_waiting));
                        ((ItemViewHolder) holder).tvStatus.setTextColor(context.getResources().getColor(R.color.main_disable_button));
                        alreadySelected = true;
                    }
                }
            }

            // The card is clickable only on the create and edit group screens; elsewhere rl_card
            // gets no listener here.
            if (context instanceof CreateGroupActivity || context instanceof EditGroupActivity) {

                ((ItemViewHolder) holder).rl_card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if ((context instanceof EditGroupActivity) && ((EditGroupActivity) context).getIntent().hasExtra("isAdmin")) {
                            // A group admin tapping anyone but themselves, while not in the
                            // pending-admin list, gets the options menu; every other case opens
                            // the profile. Self is found by comparing with the stored user id.
                            if (((EditGroupActivity) context).getIntent().getExtras().getBoolean("isAdmin") && !user.getId().equals(prefs.getString(context.getString(R.string.backend_key_user_id), "empty"))
                                    && pendingAdminFragment == null) {
                                showPopupMenu(v, position, user);
                            } else {
                                Intent intent = new Intent(context, ProfileActivity.class);
                                intent.putExtra("user_id", user.getId());
                                context.startActivity(intent);
                            }
                        } else if (context instanceof CreateGroupActivity) {
                            // On the create screen the menu is always offered, because the members
                            // there are only a local invite list.
                            showPopupMenu(v, position, user);
                        }
                    }
                });

            }


            // The status label has three modes: hidden while creating a group, an admin badge
            // while editing, and otherwise the invite or membership state.
            if (context instanceof CreateGroupActivity) {
                ((ItemViewHolder) holder).tvStatus.setVisibility(View.GONE);
            } else if (context instanceof EditGroupActivity) {
                if (user.getIsAdminGroup()) {
                    ((ItemViewHolder) holder).tvStatus.setVisibility(View.VISIBLE);
                    ((ItemViewHolder) holder).tvStatus.setText(context.getString(R.string.users_admin));
                    ((ItemViewHolder) holder).tvStatus.setTextColor(context.getResources().getColor(R.color.accent));
                } else {
                    ((ItemViewHolder) holder).tvStatus.setVisibility(View.GONE);
                }
            } else if (!alreadySelected) {
                // A missing status, "none" or the text "null" all count as not in the group and
                // show the invite label.
                if (user.status == null || user.status.equals("none") || user.status.equals("null")) {
                    ((ItemViewHolder) holder).tvStatus.setText(context.getString(R.string.group_button_invite));
                    ((ItemViewHolder) holder).tvStatus.setTextColor(context.getResources().getColor(R.color.main_header));
                } else if (user.status.equals("participant")) {
                    ((ItemViewHolder) holder).tvStatus.setText(context.getString(R.string.users_member));
                    ((ItemViewHolder) holder).tvStatus.setTextColor(context.getResources().getColor(R.color.main_disable_button));
                } else if (user.status.equals("pending") || user.status.equals("invited")) {
                    ((ItemViewHolder) holder).tvStatus.setText(context.getString(R.string.users_waiting));
                    ((ItemViewHolder) holder).tvStatus.setTextColor(context.getResources().getColor(R.color.main_disable_button));
                }
            }

            // Only ever made visible here; in other contexts the row keeps its layout default.
            if ((context instanceof ListGroupUsersActivity) || (context instanceof EditGroupActivity)) {
                ((ItemViewHolder) holder).rl_invite_friends.setVisibility(View.VISIBLE);
            }


            ((ItemViewHolder) holder).rlStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The status button acts only in ListGroupUsersActivity with a "type" extra.
                    // "editGroup" sends a server invite at once; any other type marks the user
                    // locally through the list fragment.
                    if ((context instanceof ListGroupUsersActivity) && ((ListGroupUsersActivity) context).getIntent().hasExtra("type")) {
                        if ("editGroup".equals(((ListGroupUsersActivity) context).getIntent().getExtras().getString("type"))) {
                            // As in the other checks, the text "null" counts as no status.
                            if (user.status == null || user.status.equals("none") || user.status.equals("null")) {

                                String token = prefs.getString(
                                        context.getResources().getString(R.string.backend_key_user_token), "empty");

                                String[] params = {token};
                                // Params hold just the token; the task gets the user and group id
                                // through its constructor.
                                new InviteTask(context, v, user, groupId).execute(params);
                            }
                        } else if (user.status == null || user.status.equals("none") || user.status.equals("null")) {
                            // Needs a non-null listGroupUsersFragment in this mode. The label is
                            // changed directly so it shows waiting without rebinding the row.
                            listGroupUsersFragment.updateSelectedUsers(user);
                            ((ItemViewHolder) holder).tvStatus.setText(context.getString(R.string.users_waiting));
                            ((ItemViewHolder) holder).tvStatus.setTextColor(v.getResources().getColor(R.color.main_disable_button));
                        }
                    }
                }
            });

            // The invite actions row appears only when a PendingAdminFragment was passed in.
            if (pendingAdminFragment != null) {
                ((ItemViewHolder) holder).rl_invited.setVisibility(View.VISIBLE);
            }

            ((ItemViewHolder) holder).tvUserInvited.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Params order is token, group id, then user id; the two listeners here differ
                    // only in the final boolean given to the task, true for tvUserInvited and
                    // false for iv_cancel_invite.
                    String[] params = {prefs.getString(context.getResources().
                            getString(R.string.backend_key_user_token), "empty"),
                            Integer.toString(groupId), user.getId()};
                    // The task gets this adapter and the position captured at bind time.
                    // removeListItem calls notifyDataSetChanged, so rows rebind with current
                    // positions after a removal.
                    new AcceptGroupInviteTask(v, position, ListGroupUsersAdapter.this,
                            null, context, null, true).execute(params);
                }
            });

            ((ItemViewHolder) holder).iv_cancel_invite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String[] params = {prefs.getString(context.getResources().
                            getString(R.string.backend_key_user_token), "empty"),
                            Integer.toString(groupId), user.getId()};
                    new AcceptGroupInviteTask(v, position, ListGroupUsersAdapter.this,
                            null, context, null, false).execute(params);
                }
            });

        }
    }

    /**
     * Builds the row's options menu. Remove drops the user from the local invite list on the
     * create screen, or runs RemoveGroupMemberTask with token, group id and user id on the edit
     * and groups screens. Open profile starts ProfileActivity with the user's id.
     */
    private void showPopupMenu(final View view, final int position, final Users user) {
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_group_user_options, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_remove:
                        if (context instanceof CreateGroupActivity) {
                            invitedUsersFragment.removeUser(position);
                        } else if (context instanceof EditGroupActivity) {
                            String[] params = new String[]{prefs.getString(context.getString(R.string.backend_key_user_token), "empty"),
                                    String.valueOf(groupId), user.getId()};
                            // The task receives the three fragments and the position along with
                            // the server params.
                            new RemoveGroupMemberTask(context, view, invitedUsersFragment, pendingUsersFragment, myGroupsFragment, position).execute(params);
                        } else if (context instanceof GroupsActivity) {
                            String[] params = new String[]{prefs.getString(context.getString(R.string.backend_key_user_token), "empty"),
                                    String.valueOf(groupId), user.getId()};
                            new RemoveGroupMemberTask(context, view, invitedUsersFragment, pendingUsersFragment, myGroupsFragment, position).execute(params);
                        }
                        return true;
                    case R.id.action_open_profile:
                        Intent intent = new Intent(context, ProfileActivity.class);
                        intent.putExtra("user_id", user.id);
                        context.startActivity(intent);
                        return true;
                    default:
                        // Returning false for other ids leaves the click unconsumed.
                        return false;
                }
            }
        });
        popup.show();
    }

    @Override
    public int getItemCount() {
        // Guards against a null list, though the constructor always sets one.
        return users != null ? users.size() : 0;
    }

    /**
     * Inserts at the given index and notifies only that row, so the index must be within 0..size.
     */
    public void addListItem(Users user, int position) {
        this.users.add(position, user);
        notifyItemInserted(position);
    }

    /**
     * Appends at the end, often a null footer entry. The notification is posted through a Handler
     * on the calling thread's looper, so it runs on a later message-loop pass instead of inside
     * the current callback, such as an onLoadMore fired from onScrolled.
     */
    public void addLastItem(Users user) {
        this.users.add(user);

        Handler handler = new Handler();
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                notifyItemInserted(ListGroupUsersAdapter.this.users.size());
            }
        };
        handler.post(r);
    }

    /**
     * Appends in order and refreshes every row; a null userList throws at the loop.
     */
    public void addList(List<Users> userList) {
        for (Users user : userList) {
            this.users.add(user);
        }
        notifyDataSetChanged();
    }

    /**
     * Removes the tail, typically the null footer row. After removal the new size equals the
     * removed index: 11 entries, remove index 10, size becomes 10, notifyItemRemoved(10). It
     * throws on an empty list.
     */
    public void removeLastItem() {
        users.remove(users.size() - 1);
        notifyItemRemoved(users.size());
    }

    public void clear() {
        users.clear();
        notifyDataSetChanged();
    }

    /**
     * Uses the position from the last scroll. Example: 5 entries with lastVisibleItem 4 gives
     * true; with no scroll yet a single-entry list also gives true, because lastVisibleItem is
     * still 0.
     */
    public boolean isLastVisibleItem() {
        return ((users.size() - 1) == lastVisibleItem);
    }

    /**
     * Throws on an empty list and fails if the first entry is a null footer.
     */
    public String getFirstIdPost() {
        return this.users.get(0).id;
    }

    public void goTo(int position) {
        recyclerView.scrollToPosition(position);
    }

    /**
     * Must be called after a batch is added, or scrolling will never call onLoadMore again.
     */
    public void setLoaded() {
        loading = false;
    }

    /**
     * Lets the caller block scroll-triggered loads, for example while its own request is running.
     */
    public void setLoading() {
        loading = true;
    }

    /**
     * Returns the adapter's own list, so changes made through it bypass the notify calls.
     */
    public List<Users> getListUsers() {
        return users;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Refreshes every row, so row positions captured in click listeners are rebound afterward.
     */
    public void removeListItem(int position) {
        this.users.remove(position);
        this.notifyDataSetChanged();
    }

    public void setIsLastItem(boolean flag) {
        isLastItem = flag;
    }

    public boolean getIsLastItem() {
        return isLastItem;
    }

    /**
     * Looks up every view a user row uses once, when the holder is created, and applies the medium
     * Roboto typeface from assets to the name. Visibility of the optional sections is left to
     * onBindViewHolder.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public TextView tvUserId, tvUserName, tvStatus, tvUserInvited;
        public ImageView ivUserPhoto, iv_user_status;
        public RelativeLayout rlStatus, rl_userProfile, rl_invited, rl_card, rl_invite_friends;
        public ImageView iv_cancel_invite;

        public ItemViewHolder(View itemView) {
            super(itemView);

            tvUserId = (TextView) itemView.findViewById(R.id.tvUserId);
            ivUserPhoto = (ImageView) itemView.findViewById(R.id.ivUserPhoto);
            iv_cancel_invite = (ImageView) itemView.findViewById(R.id.iv_cancel_invite);
            iv_user_status = (ImageView) itemView.findViewById(R.id.iv_user_status);
            tvUserName = (TextView) itemView.findViewById(R.id.tvUserName);
            tvStatus = (TextView) itemView.findViewById(R.id.tvStatus);
            rlStatus = (RelativeLayout) itemView.findViewById(R.id.rlStatus);
            rl_userProfile = (RelativeLayout) itemView.findViewById(R.id.rl_userProfile);
            rl_card = (RelativeLayout) itemView.findViewById(R.id.rl_card);
            tvUserInvited = (TextView) itemView.findViewById(R.id.tvUserInvited);
            rl_invited = (RelativeLayout) itemView.findViewById(R.id.rl_invited);
            rl_invite_friends = (RelativeLayout) itemView.findViewById(R.id.rl_invite_friends);

            // The font file is read from assets each time a user holder is created.
            Typeface robotoMedium = Typeface.createFromAsset(itemView.getContext().getAssets(),
                    "fonts/roboto-medium.ttf");
            tvUserName.setTypeface(robotoMedium);
        }

    }

    /**
     * Tints the indeterminate spinner with the header color when the footer holder is created.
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
     * Footer shown once isLastItem is set; its text is hidden, so the end row shows only the rest
     * of the last_item layout.
     */
    public class LastViewHolder extends RecyclerView.ViewHolder {

        public TextView tvLastItem;

        public LastViewHolder(View v) {
            super(v);
            tvLastItem = (TextView) v.findViewById(R.id.final_text);
            tvLastItem.setVisibility(View.GONE);
        }

    }

}
