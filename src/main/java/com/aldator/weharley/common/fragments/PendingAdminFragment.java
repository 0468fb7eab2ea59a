/*
 * Lists the users of the group whose id arrives as a groupId string extra in the hosting
 * activity's intent, through a ListGroupUsersAdapter that also receives this fragment.
 * updateUsersList replaces the list contents, and removeUser drops one entry by position.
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

import com.aldator.weharley.R;
import com.aldator.weharley.common.adapters.ListGroupUsersAdapter;
import com.aldator.weharley.common.domain.Users;

import java.util.List;

public class PendingAdminFragment extends Fragment {

    ListGroupUsersAdapter listGroupUsersAdapter;
    RecyclerView mRecyclerView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_list_group_users, container, false);
        setRetainInstance(true);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_users);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Without the extra no adapter is created and the field stays null, so the other methods
        // need the activity to have been started with groupId. A non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        if (getActivity().getIntent().hasExtra("groupId")) {
            // This fragment goes in the sixth argument, while PendingUsersFragment uses the
            // seventh for itself.
            listGroupUsersAdapter = new ListGroupUsersAdapter(getContext(), mRecyclerView, Integer.valueOf(getActivity().getIntent().getExtras().getString("groupId")), null, null, this, null, null, null);
            mRecyclerView.setAdapter(listGroupUsersAdapter);
        }
        return view;

    }

    /*
    Clear user list
     */
    public void  ClearUsers() {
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
    get selected users list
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
        listGroupUsersAdapter.notifyDataSetChanged();
    }

    public ListGroupUsersAdapter getListGroupUsersAdapter() {
        return listGroupUsersAdapter;
    }


}
