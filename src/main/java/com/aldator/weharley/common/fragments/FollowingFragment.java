/*
 * Shows a paged list of the users that one user follows, taking that user's id from the host
 * activity's intent extra "user_id". onCreateView builds a RecyclerView backed by a FriendAdapter
 * and installs a load-more listener. onResume fetches the first page, or the next page when the
 * last row is visible. Each page comes from a ListFollowingTask with offset equal to the adapter's
 * item count and limit 20. listFollowingTask holds the latest task; the listener waits until it
 * has FINISHED, and onPause cancels it if it is unfinished.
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
import com.aldator.weharley.common.adapters.FriendAdapter;
import com.aldator.weharley.common.tasks.ListFollowingTask;

/**
 * A simple {@link Fragment} subclass.
 */
public class FollowingFragment extends Fragment {

    FriendAdapter mAdapter;
    /**
     * Latest page task. It is null until onResume first calls getFollowing, so the load-more
     * listener cannot start the first page.
     */
    ListFollowingTask listFollowingTask;
    String userId;

    public FollowingFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends, container, false);

        setRetainInstance(true);

        // Requires the launching intent to carry extras; getString gives null when "user_id" is
        // missing.
        userId = getActivity().getIntent().getExtras().getString ("user_id");

        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_friends);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new FriendAdapter(getContext(), mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnLoadMoreListener(new FriendAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (!mAdapter.getIsLastItem()) {
                    // A second request is blocked while a fetch is running or none has started,
                    // because the previous task must exist and be FINISHED.
                    if ((mAdapter.getItemCount() > 1)
                            && (listFollowingTask!=null) && (listFollowingTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
                        // The offset is the current row count; for example, with 20 rows the next
                        // request asks for offset 20, limit 20.
                        getFollowing(mAdapter.getItemCount(), 20);
                    }
                }

            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume. With at most one row it fetches from the current count; otherwise
        // it fetches only if the adapter reports its last item as visible.
        if (!mAdapter.getIsLastItem()) {
            if (mAdapter.getItemCount() <= 1) {
                getFollowing(mAdapter.getItemCount(), 20);
            } else if ((mAdapter.getItemCount() > 1) && (mAdapter.isLastVisibleItem())) {
                getFollowing(mAdapter.getItemCount(), 20);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling with interruption is needed only while a task exists and has not finished.
        if ((listFollowingTask!=null) && (!listFollowingTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
            listFollowingTask.cancel(true);
        }

    }

    private void getFollowing(int offset, int limit){
        // A fresh task is created on each call because an AsyncTask instance can execute only
        // once.
        listFollowingTask = new ListFollowingTask(getContext(), mAdapter);
        listFollowingTask.execute(userId, Integer.toString(offset), Integer.toString(limit));
    }
}
