/*
 * Searches users for a query handed in through UpdatePost and pages the results into FriendAdapter
 * with SearchUserTask. UpdatePost stores the query, logs it to Answers, clears the list and starts
 * the first fetch. The load-more listener and onResume fetch more only while the adapter has not
 * flagged the end, and onPause cancels any task that has not finished.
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

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;
import com.aldator.weharley.R;
import com.aldator.weharley.common.adapters.FriendAdapter;
import com.aldator.weharley.common.tasks.SearchUserTask;

public class SearchFriendsFragment extends Fragment {
    SearchUserTask searchUserTask;
    FriendAdapter mAdapter;
    RecyclerView mRecyclerView;
    String query;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_friends, container, false);
        setRetainInstance(true);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_friends);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new FriendAdapter(getContext(), mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);
        // A single null placeholder plus the last-item flag keeps paging off until UpdatePost
        // supplies a query; a view made again for a kept query starts empty, and onResume
        // fetches that query again.
        if (query == null) mAdapter.addLastItem(null);
        mAdapter.setIsLastItem(query == null);

        mAdapter.setOnLoadMoreListener(new FriendAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Paging needs a finished earlier task, not just an idle one, so it cannot start
                // before the first fetch or while a task is PENDING or RUNNING. A single row
                // counts as the placeholder, not a result.
                if (!mAdapter.getIsLastItem()
                        && mAdapter.getItemCount() > 1
                        && searchUserTask != null
                        && searchUserTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    getFriends();
                }
            }
        });

        return view;
    }

    public void onResume() {
        super.onResume();
        if (!mAdapter.getIsLastItem()) {
            // One row or none means no results yet, so the search starts again; with more rows it
            // continues only if the last row is visible.
            if (mAdapter.getItemCount() <= 1) {
                getFriends();
            } else if (mAdapter.getItemCount() > 1) {
                if (mAdapter.isLastVisibleItem()) {
                    getFriends();
                }
            }
        }
    }

    public void onPause() {
        super.onPause();
        if (searchUserTask != null && !searchUserTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            searchUserTask.cancel(true);
        }
    }

    public void getFriends() {
        // Each fetch uses a new task because an AsyncTask runs only once. Only the query is sent
        // from here, with no offset.
        searchUserTask = new SearchUserTask(getContext(), mAdapter);
        searchUserTask.execute(query);
    }

    public void UpdatePost(String query) {
        this.query = query;
        Answers.getInstance().logSearch(new SearchEvent()
                .putQuery(query)
                .putCustomAttribute("Friends", query));

        // The list is cleared before fetching so the new query's results do not follow the old
        // ones.
        if (mAdapter.getListFriends() != null) {
            ClearPost();
            getFriends();
        }
    }

    public void ClearPost() {
        mAdapter.getListFriends().clear();
        // removeAllViews drops the rows on screen at once, and notifyDataSetChanged rebinds the
        // view to the emptied list.
        mRecyclerView.removeAllViews();
        mAdapter.notifyDataSetChanged();
    }
}
