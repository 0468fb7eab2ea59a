/*
 * Lists the pending users of the group named by the groupId string extra of the hosting activity's
 * intent, through a ListGroupUsersAdapter that also receives this fragment. updateUsersList
 * replaces the contents. removeUser drops one user by position, then shows or hides the activity's
 * pending-users header depending on whether any users remain.
 */
package com.aldator.weharley.common.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldator.weharley.R;
import com.aldator.weharley.common.adapters.ListGroupUsersAdapter;
import com.aldator.weharley.common.domain.Users;

import java.util.List;

public class PendingUsersFragment extends Fragment {

    ListGroupUsersAdapter listGroupUsersAdapter;
    RecyclerView mRecyclerView;
    View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_list_group_users, container, false);
        setRetainInstance(true);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_users);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Without the extra the adapter field stays null, so the other methods need groupId to be
        // present; a non-numeric id makes Integer.valueOf throw NumberFormatException.
        if (getActivity().getIntent().hasExtra("groupId")) {
            // This fragment goes in the seventh argument, where PendingAdminFragment passes null
            // and uses the sixth instead.
            listGroupUsersAdapter = new ListGroupUsersAdapter(getContext(), mRecyclerView, Integer.valueOf(getActivity().getIntent().getExtras().getString("groupId")), null, null, null, this, null, null);
            mRecyclerView.setAdapter(listGroupUsersAdapter);
        }
        return view;

    }

    /*
    Clear user list
     */
    public void ClearUsers() {
        // The data list is emptied before the adapter is notified, so it redraws with no rows.
        listGroupUsersAdapter.getListUsers().clear();
        mRecyclerView.removeAllViews();
        listGroupUsersAdapter.notifyDataSetChanged();
    }

    /*
    Update user list
     */
    public void updateUsersList(List<Users> users) {
        // Clearing first makes the new users replace the old ones rather than being appended.
        ClearUsers();
        listGroupUsersAdapter.addList(users);
    }

    /*
    get selected items
     */
    public List<Users> selectedUsers() {
        return listGroupUsersAdapter.getListUsers();
    }

    /*
    remove user from list
     */
    public void removeUser(int position) {
        // position must lie between 0 and size-1, or List.remove throws IndexOutOfBoundsException.
        selectedUsers().remove(position);
        // The header is found through the activity rather than this fragment's view, so it must
        // exist in the activity's layout.
        TextView tv_pending_users = (TextView) getActivity().findViewById(R.id.tv_pending_users);
        // Removing the only user leaves size 0 and hides the header; with two users, removing one
        // leaves it visible.
        if (selectedUsers().size() < 1) {
            tv_pending_users.setVisibility(View.GONE);
        } else {
            tv_pending_users.setVisibility(View.VISIBLE);
        }
        listGroupUsersAdapter.notifyDataSetChanged();
    }

    public ListGroupUsersAdapter getListGroupUsersAdapter() {
        return listGroupUsersAdapter;
    }


}
