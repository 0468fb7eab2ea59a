/*
 * Lets the user search for users and pick them for a group. The "type" intent extra selects the
 * mode, "newGroup" or "editGroup". The "users" extra seeds the selectedUsers field. Results are
 * paged 20 at a time by ListUsersTask, with offset equal to the adapter's item count and the
 * current query. searchUsers stores a new query, clears the shown list and fetches again. Two
 * lists coexist: getListUsers returns the selectedUsers field, which was handed to the adapter at
 * creation, while selectedUsers() and removeUser work on the adapter's own list.
 */
package com.aldator.weharley.common.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldator.weharley.R;
import com.aldator.weharley.common.adapters.ListGroupUsersAdapter;
import com.aldator.weharley.common.domain.Users;
import com.aldator.weharley.common.tasks.ListUsersTask;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class ListGroupUsersFragment extends Fragment {

    ListGroupUsersAdapter listGroupUsersAdapter;

    ListUsersTask listUsersTask;

    RecyclerView mRecyclerView;

    View view;

    /**
     * Starts empty, so fetches made before any search send an empty query string.
     */
    String query = "";

    /**
     * Any value other than "newGroup" or "editGroup" makes getUsers start nothing; listUsersTask
     * then stays null and load-more never fires.
     */
    String type = "";

    /**
     * Defaults to an empty list and is replaced by the "users" extra when one is present.
     */
    ArrayList<Users> selectedUsers = new ArrayList<>();

    public ListGroupUsersFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_list_group_users, container, false);

        setRetainInstance(true);

        if (getActivity().getIntent().hasExtra("type")) {

            type = getActivity().getIntent().getExtras().getString("type");

        }

        if (getActivity().getIntent().hasExtra("users")) {

            selectedUsers =  getActivity().getIntent().getExtras().getParcelableArrayList("users");

        }

        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_users);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (getActivity().getIntent().hasExtra("groupId")) {

            // The "groupId" extra must be a numeric string; when it is absent, the adapter gets -1
            // instead.
            listGroupUsersAdapter = new ListGroupUsersAdapter(getContext(), mRecyclerView,
                    Integer.valueOf(getActivity().getIntent().getExtras().getString ("groupId")), this, null, null,
                    null, null, selectedUsers);

        } else {
            listGroupUsersAdapter = new ListGroupUsersAdapter(getContext(), mRecyclerView,
                    -1, this, null, null, null, null, selectedUsers);
        }

        mRecyclerView.setAdapter(listGroupUsersAdapter);
        // Load-more fetches only when more rows remain, more than one row is shown and the
        // previous task is FINISHED.
        listGroupUsersAdapter.setOnLoadMoreListener(new ListGroupUsersAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (!listGroupUsersAdapter.getIsLastItem()) {
                    if ((listGroupUsersAdapter.getItemCount() > 1)
                            && (listUsersTask!=null) && (listUsersTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
                        getUsers(listGroupUsersAdapter.getItemCount(), 20, query);
                    }
                }

            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetches from the current count when at most one row exists. Otherwise it fetches only if
        // the adapter reports its last item as visible.
        if (!listGroupUsersAdapter.getIsLastItem()) {

            if (listGroupUsersAdapter.getItemCount() <= 1) {

                getUsers(listGroupUsersAdapter.getItemCount(), 20, query);

            } else if ((listGroupUsersAdapter.getItemCount() > 1)
                    && (listGroupUsersAdapter.isLastVisibleItem())) {

                getUsers(listGroupUsersAdapter.getItemCount(), 20, query);

            }

        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels with interruption only a task that exists and has not finished.
        if ((listUsersTask!=null) && (!listUsersTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
            listUsersTask.cancel(true);
        }

    }

    private void getUsers(int offset, int limit, String query){
        // "newGroup" sends an empty group id with the flag true. "editGroup" sends the "groupId"
        // extra with false; getString returns null if that extra is missing.
        if (type.equals("newGroup")) {

            listUsersTask = new ListUsersTask(view, getContext(), listGroupUsersAdapter, true);
            listUsersTask.execute("", Integer.toString(offset), Integer.toString(limit), query);

        } else if (type.equals("editGroup")) {

            listUsersTask = new ListUsersTask(view, getContext(), listGroupUsersAdapter, false);
            listUsersTask.execute(getActivity().getIntent().getExtras().getString ("groupId"),
                        Integer.toString(offset), Integer.toString(limit), query);

        }

    }

    public void UpdatePost(String query) {
        // The query is stored first, so later load-more and resume fetches keep using it.
        this.query=query;
        if (listGroupUsersAdapter.getListUsers()!=null) {
            ClearUsers();
            // The offset is read after ClearUsers, so a new search starts from the cleared
            // adapter's count.
            getUsers(listGroupUsersAdapter.getItemCount(), 20, query);
        }
    }

    public void ClearUsers(){
        listGroupUsersAdapter.getListUsers().clear();
        mRecyclerView.removeAllViews();
        listGroupUsersAdapter.notifyDataSetChanged();
    }

    public List<Users> getListUsers() {

        return selectedUsers;

    }

    public void updateSelectedUsers(Users user) {

        // Inserting at index size() appends the user at the end.
        selectedUsers.add(selectedUsers.size(), user);

    }

    public void updateUsersList(List<Users> selectedUsers) {

        // Copies the caller's list into a new field value. The adapter still holds the list object
        // it was built with, so it does not see this replacement.
        this.selectedUsers = new ArrayList<>(selectedUsers);

    }

    public void searchUsers(String query) {

        // Does the same as UpdatePost with the given query.
        UpdatePost(query);

    }

    public ListGroupUsersAdapter getListGroupUsersAdapter() {
        return listGroupUsersAdapter;
    }

    public List<Users> selectedUsers(){
        return listGroupUsersAdapter.getListUsers();
    }

    public void removeUser(int position) {
        // Removes by index from the adapter's list, not from the selectedUsers field. No
        // notifyDataSetChanged follows here.
        selectedUsers().remove(position);
    }
}
