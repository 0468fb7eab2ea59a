/*
 * Holds the users picked for a group and shows them in a ListGroupUsersAdapter. No task is started
 * here; the list changes only when the host calls updateUsersList or removeUser. The adapter is
 * given the "groupId" intent extra parsed as an integer, or 0 when that extra is absent.
 * removeUser also shows or hides the host activity's tv_members label, depending on whether any
 * users remain.
 */
package com.aldator.weharley.common.fragments;

import android.os.Bundle;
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

/**
 * A simple {@link Fragment} subclass.
 */
public class InvitedUsersFragment extends Fragment {

    ListGroupUsersAdapter listGroupUsersAdapter;

    RecyclerView mRecyclerView;

    public InvitedUsersFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_group_users, container, false);

        setRetainInstance(true);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_users);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (getActivity().getIntent().hasExtra("groupId")) {
            // Integer.valueOf throws NumberFormatException if the "groupId" string is not numeric.
            listGroupUsersAdapter = new ListGroupUsersAdapter(getContext(), mRecyclerView,
                    Integer.valueOf(getActivity().getIntent().getExtras().getString ("groupId")), null, this, null, null, null, null);
        } else {
            // Without a "groupId" extra the adapter gets 0 as its group id.
            listGroupUsersAdapter = new ListGroupUsersAdapter(getContext(), mRecyclerView,
                    0, null, this, null, null, null, null);
        }

        mRecyclerView.setAdapter(listGroupUsersAdapter);

        return view;
    }

    /**
     * Empties the adapter's user list, drops the RecyclerView's child views, then notifies the
     * adapter so the list redraws empty.
     */
    public void ClearUsers(){
        listGroupUsersAdapter.getListUsers().clear();
        mRecyclerView.removeAllViews();
        listGroupUsersAdapter.notifyDataSetChanged();
    }

    public void updateUsersList(List<Users> selectedUsers) {
        // Replaces the list rather than merging: a user already shown is not kept twice, because
        // the old list is cleared first.
        ClearUsers();
        listGroupUsersAdapter.addList(selectedUsers);
    }

    public List<Users> selectedUsers(){
        return listGroupUsersAdapter.getListUsers();
    }

    /**
     * Removes by index, so an out-of-range position throws IndexOutOfBoundsException. For example,
     * removing the only remaining user leaves size 0 and hides tv_members.
     */
    public void removeUser(int position) {
        selectedUsers().remove(position);

        // The label is looked up in the host activity's views, not in this fragment's layout.
        TextView tv_members =  (TextView) getActivity().findViewById(R.id.tv_members);
        if (selectedUsers().size()<1){
            tv_members.setVisibility(View.GONE);
        }else{
            tv_members.setVisibility(View.VISIBLE);
        }

        listGroupUsersAdapter.notifyDataSetChanged();
    }

    public ListGroupUsersAdapter getListGroupUsersAdapter() {
        return listGroupUsersAdapter;
    }

}
