/*
 * Shows the posts a user has loved, with the user id taken from the intent extra "user_id". Posts
 * appear in a PostAdapter on the post layout, with swipe-to-refresh disabled and the create-post
 * button hidden. Pages use CONSTANTS.REQUEST.LIMIT. The load-more listener starts a new
 * ListLovesTask whenever the previous one is not RUNNING, and onPause cancels only a RUNNING task.
 * setEditedPost writes new text into already-loaded posts in place.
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
import com.aldator.weharley.common.adapters.PostAdapter;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.tasks.ListLovesTask;
import com.melnykov.fab.FloatingActionButton;

public class LovesFragment extends Fragment {

    private PostAdapter mAdapter;

    /**
     * Latest page task. It is null until onResume fetches, which the load-more listener requires.
     */
    ListLovesTask listLovesTask;

    String userId;

    public LovesFragment() {
        // required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_post, container, false);

        setRetainInstance(true);

        // Pull-to-refresh is turned off, so new pages arrive only through load-more and onResume.
        view.findViewById(R.id.swipeRefreshLayout).setEnabled(false);

        userId = getActivity().getIntent().getExtras().getString ("user_id");

        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_list);

        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new PostAdapter(getContext(), mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnLoadMoreListener(new PostAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (!mAdapter.getIsLastItem()) {
                    // Unlike the friend lists, one row is enough here. The previous task only
                    // needs to be not RUNNING, so a PENDING or FINISHED task both allow a new
                    // request.
                    if ((mAdapter.getItemCount() >= 1)
                            && (listLovesTask!=null) && (!listLovesTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
                        // The offset comes from the size of the post list, whereas onResume uses
                        // getItemCount.
                        getLoves(mAdapter.getListPosts().size(), CONSTANTS.REQUEST.LIMIT);
                    }
                }

            }
        });

        FloatingActionButton createPostButton = (FloatingActionButton) view.findViewById(R.id.fab);
        createPostButton.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!mAdapter.getIsLastItem()) {

            // With no rows it fetches from offset 0. Otherwise it fetches only when the adapter
            // reports its last item as visible.
            if (mAdapter.getItemCount() < 1) {

                getLoves(mAdapter.getItemCount(), CONSTANTS.REQUEST.LIMIT);

            } else if ((mAdapter.getItemCount() >= 1) && (mAdapter.isLastVisibleItem())) {

                getLoves(mAdapter.getItemCount(), CONSTANTS.REQUEST.LIMIT);

            }

        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Only a RUNNING task is cancelled; a PENDING one is left as it is.
        if ((listLovesTask!=null) && (listLovesTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
            listLovesTask.cancel(true);
        }

    }

    private void getLoves(int offset, int limit){
        // A new task on each call, since an AsyncTask executes once.
        listLovesTask = new ListLovesTask(getContext(), mAdapter);
        listLovesTask.execute(userId, Integer.toString(offset), Integer.toString(limit));
    }

    /**
     * Only posts already loaded into the adapter can be updated; a post not yet fetched is left
     * unchanged.
     */
    public void setEditedPost(String postText, String postId){
        // Null rows (loading or end of list) are skipped; every matching id gets the new text.
        for (int i = 0; i < mAdapter.getListPosts().size(); i++) {

            if (mAdapter.getListPosts().get(i) != null && mAdapter.getListPosts().get(i).getId().equals(postId)){

                mAdapter.getListPosts().get(i).setContent(postText);
                // The adapter is notified once per matching post, so every updated row redraws.
                mAdapter.notifyDataSetChanged();

            }
        }
    }
}
