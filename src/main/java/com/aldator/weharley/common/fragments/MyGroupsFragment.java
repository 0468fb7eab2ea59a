/*
 * Shows the user's groups and the users pending approval in two lists inside a swipe-refresh
 * layout. Each onResume runs refreshList, which empties both adapters and starts ListMyGroupsTask
 * and ListPendingUsersTask. It also registers a receiver that passes incoming group ids to the
 * groups adapter. onPause cancels a running groups task and unregisters that receiver, so the two
 * callbacks must stay paired. removeUser drops one pending user by position and hides the pending
 * section when none remain.
 */
package com.aldator.weharley.common.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldator.weharley.R;
import com.aldator.weharley.common.adapters.MyGroupsAdapter;
import com.aldator.weharley.common.adapters.PendingUsersAdapter;
import com.aldator.weharley.common.domain.Group;
import com.aldator.weharley.common.domain.PendingUsers;
import com.aldator.weharley.common.tasks.ListMyGroupsTask;
import com.aldator.weharley.common.tasks.ListPendingUsersTask;

import java.util.List;

public class MyGroupsFragment extends Fragment {

    MyGroupsAdapter mAdapter;
    ListPendingUsersTask listPendingUsersTask;
    PendingUsersAdapter pendingAdapter;
    RecyclerView pendingRecyclerView;
    View view;
    SharedPreferences prefs;
    ListMyGroupsTask listMyGroupsTask;
    SwipeRefreshLayout swipe;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my_groups, container, false);
        // The instance is retained across configuration changes, but onCreateView still runs again
        // and replaces both adapters with new ones bound to the new views.
        setRetainInstance(true);
        prefs = getContext().getSharedPreferences(getContext().getString(R.string.backend_prefs), Context.MODE_PRIVATE);


        /*
        Set up recycler view
         */
        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_list);
        mRecyclerView.setNestedScrollingEnabled(false);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new MyGroupsAdapter(getContext(), mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);

        pendingRecyclerView = (RecyclerView) view.findViewById(R.id.rv_pending);
        pendingRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The pending adapter receives this fragment as well as its recycler view.
        pendingAdapter = new PendingUsersAdapter(getContext(), pendingRecyclerView, this);
        pendingRecyclerView.setAdapter(pendingAdapter);

        /*
        Set up swipe layout
         */
        swipe = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipe.setColorSchemeResources(R.color.main_header);
        // The spinner is not scaled while pulled and stops 150 pixels from the top.
        swipe.setProgressViewEndTarget(false, 150);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });
        // The pull gesture is disabled, so the refresh listener above fires only if something
        // enables it again; reloads otherwise come from onResume.
        swipe.setEnabled(false);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (listMyGroupsTask != null) {
            // Only a task in RUNNING state is cancelled; cancel(true) also allows its background
            // thread to be interrupted.
            if (listMyGroupsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                listMyGroupsTask.cancel(true);
            }
        }
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both lists are reloaded on every resume, including the first one after onCreateView.
        refreshList();
        getActivity().registerReceiver(broadcastReceiver,
                new IntentFilter("SEND_NEW_MESSAGE_NUMBER"));

    }

    /*
    Get all pending users
     */
    private void getPendingUsers() {
        listPendingUsersTask = new ListPendingUsersTask(view, getActivity(), pendingAdapter);
        listPendingUsersTask.execute();
    }

    /*
    Get all groups
     */
    private void getMyGroups() {
        listMyGroupsTask = new ListMyGroupsTask(getContext(), mAdapter, null, true, swipe);
        // Passes the id of the last loaded group, or null when there is none, followed by false as
        // a string.
        listMyGroupsTask.execute(getLastGroupID(), String.valueOf(false));
    }

    /*
    Get last group from the list
     */
    String getLastGroupID() {
        // Stays null for a null or empty list or a null last element; for groups with ids 4, 7 and
        // 9 it returns "9".
        String id = null;
        List<Group> list = mAdapter.getListGroups();
        if (list != null) {
            if (list.size() > 0) {
                Group group = list.get(list.size() - 1);
                if (group != null) {
                    id = String.valueOf(group.getId());
                }
            }
        }
        return id;
    }

    /*
    Refresh list
     */
    public void refreshList() {
        /**
         * limpa a lista e recarrega tudo
         */
        if (mAdapter != null) {
            // The groups adapter is cleared before getMyGroups runs, so the last-group id is read
            // after the clear.
            if (mAdapter.getItemCount() != 0) {
                mAdapter.clear();
            }
        }
        getMyGroups();
        pendingAdapter.clear();
        getPendingUsers();
    }

    public List<PendingUsers> selectedUsers() {
        return pendingAdapter.getListUsers();
    }

    public void removeUser(int position) {
        // position must lie between 0 and size-1, or List.remove throws IndexOutOfBoundsException.
        selectedUsers().remove(position);
        // The header is looked up in the activity's view hierarchy, not in this fragment's view.
        TextView tv_pending_users = (TextView) getActivity().findViewById(R.id.tv_pending);
        // Removing the only user leaves size 0, which hides both the header and the list; any
        // remaining user keeps both visible.
        if (selectedUsers().size() < 1) {
            tv_pending_users.setVisibility(View.GONE);
            pendingRecyclerView.setVisibility(View.GONE);
        } else {
            tv_pending_users.setVisibility(View.VISIBLE);
            pendingRecyclerView.setVisibility(View.VISIBLE);
        }
        pendingAdapter.notifyDataSetChanged();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a groupId extra are ignored, and the id is read as a string.
            if (intent.hasExtra("groupId")) {
                String groupId = intent.getExtras().getString("groupId");
                mAdapter.setNotificationCount(groupId);
            }
        }
    };

}
