/*
 * Shows the posts found for one search query as a list and pages more results into it through
 * SearchPostTagTask. UpdatePost stores the query, logs it, empties the adapter and starts the
 * first fetch. After that, the load-more listener and onResume start further fetches, and onPause
 * cancels a fetch still running. The query and the latest task are fields shared by every entry
 * point, and the adapter's last-item flag decides whether any of them fetch at all.
 */
package com.aldator.weharley.common.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;
import com.aldator.weharley.R;
import com.aldator.weharley.common.adapters.PostAdapter;
import com.aldator.weharley.common.tasks.SearchPostTagTask;
import com.melnykov.fab.FloatingActionButton;

public class SearchPostFragment extends Fragment {
    SearchPostTagTask searchPostTagTask;
    RecyclerView mRecyclerView;
    PostAdapter mAdapter;
    SwipeRefreshLayout swipe;
    String query;

    public SearchPostFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_post, container, false);
        // The fragment object, and with it query and searchPostTagTask, survives activity
        // re-creation; only the views are built again here.
        setRetainInstance(true);

        //Setup Swipe Loading
        swipe = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // This screen offers no pull-to-refresh, so the swipe layout is only a container.
        swipe.setEnabled(false);

        //Setup FAB
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // The layout's floating button has no use in search results and is hidden.
        fab.setVisibility(View.GONE);

        //recyclerView
        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_list);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new PostAdapter(getContext(), mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);

        //insert empty element to last position
        if (query == null) mAdapter.addPost(null);
        // Marked as last until a query runs, so onResume and the load-more listener fetch nothing
        // before UpdatePost; a view made again for a kept query starts empty, and onResume
        // fetches that query again.
        mAdapter.setIsLastItem(query == null);

        mAdapter.setOnLoadMoreListener(new PostAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Fetches only when not at the end, when the list holds more than the single
                // placeholder row, and when an earlier task exists and has FINISHED. This keeps at
                // most one task at a time and prevents paging before UpdatePost or onResume has
                // started the first fetch.
                if (!mAdapter.getIsLastItem() && mAdapter.getItemCount() > 1
                        && searchPostTagTask != null && searchPostTagTask.getStatus().equals(AsyncTask.Status.FINISHED))
                    getPosts();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When not at the end, a list with 0 or 1 rows gets its first page, and a list whose last
        // row is already on screen gets its next page.
        if (!mAdapter.getIsLastItem()) {
            if (mAdapter.getItemCount() <= 1)
                getPosts();
            else if (mAdapter.getItemCount() > 1
                    && mAdapter.isLastVisibleItem()) {
                getPosts();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a task that is still pending or running so it does not keep filling the adapter
        // while the fragment is paused.
        if (searchPostTagTask != null && !searchPostTagTask.getStatus().equals(AsyncTask.Status.FINISHED))
            searchPostTagTask.cancel(true);

    }

    /**
     * An AsyncTask runs only once, so each fetch creates a new task, and the field then always
     * refers to the latest one. The task receives the adapter and the arguments "post" and the
     * current query.
     */
    public void getPosts() {
        searchPostTagTask = new SearchPostTagTask(getContext(), mAdapter);
        searchPostTagTask.execute("post", query);
    }

    /**
     * If the adapter has no list yet, only the query is stored and nothing is fetched here.
     */
    public void UpdatePost(String newquery) {
        query = newquery;

        Answers.getInstance().logSearch(new SearchEvent()
                .putQuery(query)
                .putCustomAttribute("Posts", query));

        if (mAdapter.getListPosts() != null) {
            ClearPost();
            getPosts();
        }
    }

    /**
     * Removes every row, placeholder rows included, so the next fetch fills an empty list.
     */
    public void ClearPost() {
        mAdapter.getListPosts().clear();
        mRecyclerView.removeAllViews();
        mAdapter.notifyDataSetChanged();
    }

    public void setEditedPost(String postText, String postId) {
        // Null rows (loading or end of list) are skipped, so getId is never called on them.
        for (int i = 0; i < mAdapter.getListPosts().size(); i++) {
            // Every post whose id matches gets the new text, and each match refreshes the whole
            // adapter.
            if (mAdapter.getListPosts().get(i) != null && mAdapter.getListPosts().get(i).getId().equals(postId)) {
                mAdapter.getListPosts().get(i).setContent(postText);
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
