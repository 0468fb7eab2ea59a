/*
 * Lists the users who liked a post, whose id comes from the intent extra "postId". It shares the
 * RecyclerView and FriendAdapter setup of the friend lists. onResume clears the adapter and
 * reloads it when it holds at most one row. The load-more listener fetches again once the previous
 * ListLikesUsersTask has finished. getLikesUsers sends the post id and the current item count as
 * the offset. callbackManager is created in onCreateView and receives every activity result.
 */
package com.aldator.weharley.common.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.CallbackManager;
import com.aldator.weharley.R;
import com.aldator.weharley.common.adapters.FriendAdapter;
import com.aldator.weharley.common.tasks.ListLikesUsersTask;

/**
 * A simple {@link Fragment} subclass.
 */
public class LikesPostFragment extends Fragment {

    FriendAdapter mAdapter;

    RecyclerView mRecyclerView;

    /**
     * Latest fetch task. It stays null until getLikesUsers runs with a "postId" extra present.
     */
    ListLikesUsersTask listLikesUsersTask;

    CallbackManager callbackManager;

    View view;

    public LikesPostFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_friends, container, false);

        setRetainInstance(true);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_friends);

        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        callbackManager = CallbackManager.Factory.create();

        mAdapter = new FriendAdapter(getContext(), mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnLoadMoreListener(new FriendAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more fetches only when more rows remain, more than one row is shown and the
                // previous task is FINISHED.
                if (!mAdapter.getIsLastItem()) {
                    if ((mAdapter.getItemCount() > 1)
                            && (listLikesUsersTask!=null) && (listLikesUsersTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
                        getLikesUsers();
                    }
                }

            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing happens before getLikesUsers, so the offset that method reads from getItemCount
        // reflects the cleared adapter.
        if (mAdapter.getItemCount() <= 1) {
            mAdapter.clear();
            getLikesUsers();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onPause() {
        super.onPause();

        // Cancels with interruption only a task that exists and has not finished.
        if ((listLikesUsersTask!=null) && (!listLikesUsersTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
            listLikesUsersTask.cancel(true);
        }

    }

    public void getLikesUsers(){
        // Without a "postId" extra no task starts, listLikesUsersTask may remain null, and the
        // load-more listener then never fetches.
        if (getActivity().getIntent().hasExtra("postId")) {

            String postId = getActivity().getIntent().getExtras().getString("postId");

            // Only two parameters are sent: the post id and the offset as a string. For example,
            // with 20 rows shown the second parameter is "20". No limit is passed.
            String[] params = new String[]{postId, String.valueOf(mAdapter.getItemCount())};

            // A new task on each call, since an AsyncTask executes once.
            listLikesUsersTask = new ListLikesUsersTask(getContext(), mAdapter);
            listLikesUsersTask.execute(params);
        }
    }
}
