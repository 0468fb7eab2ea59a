/*
 * Searches posts by hashtag for a query handed in through UpdatePost and pages the results into
 * PostAdapter with SearchPostTagTask, in the same way as the friend search. The shared post layout
 * is trimmed: pull-to-refresh is disabled and the add button hidden. UpdatePost stores and logs
 * the query, clears the list and starts the first fetch. Load-more and onResume fetch further
 * pages, onPause cancels an unfinished task, and setEditedPost patches a post's text in place.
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
import com.aldator.weharley.common.domain.Post;
import com.aldator.weharley.common.tasks.SearchPostTagTask;
import com.melnykov.fab.FloatingActionButton;

public class SearchHashtagFragment extends Fragment {
    SearchPostTagTask searchPostTagTask;
    SwipeRefreshLayout swipe;
    PostAdapter mAdapter;
    RecyclerView mRecyclerView;
    String query;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_post, container, false);
        setRetainInstance(true);

        swipe = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // No refresh listener is set on this layout, so the gesture is turned off.
        swipe.setEnabled(false);

        FloatingActionButton addButton = (FloatingActionButton) view.findViewById(R.id.fab);
        addButton.setVisibility(View.GONE);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_list);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new PostAdapter(getContext(), mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);
        // A null post acts as the placeholder, and the last-item flag keeps paging off until a
        // query arrives; a view made again for a kept query starts empty, and onResume fetches
        // that query again.
        if (query == null) mAdapter.addPost(null);
        mAdapter.setIsLastItem(query == null);

        mAdapter.setOnLoadMoreListener(new PostAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Needs a finished earlier task, so paging cannot start before the first search or
                // overlap a running one.
                if (!mAdapter.getIsLastItem()
                        && mAdapter.getItemCount() > 1
                        && searchPostTagTask != null
                        && searchPostTagTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    getPosts();
                }
            }
        });

        return view;
    }

    public void onResume() {
        super.onResume();
        if (!mAdapter.getIsLastItem()) {
            // With at most the placeholder row present, the search starts over; otherwise it
            // continues only when the last row is visible.
            if (mAdapter.getItemCount() <= 1) {
                getPosts();
            } else if (mAdapter.getItemCount() > 1) {
                if (mAdapter.isLastVisibleItem()) {
                    getPosts();
                }
            }
        }
    }

    public void onPause() {
        super.onPause();
        // Any status other than FINISHED is cancelled, so a PENDING task is stopped too.
        if (searchPostTagTask != null && !searchPostTagTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            searchPostTagTask.cancel(true);
        }
    }

    public void getPosts() {
        searchPostTagTask = new SearchPostTagTask(getContext(), mAdapter);
        // The literal "tag" is passed ahead of the query; no offset is sent from here.
        searchPostTagTask.execute("tag", query);
    }

    public void UpdatePost(String query) {
        this.query = query;
        Answers.getInstance().logSearch(new SearchEvent()
                .putQuery(query)
                .putCustomAttribute("Hashtags", query));

        // Clearing first keeps a new query's posts from being appended after the old query's.
        if (mAdapter.getListPosts() != null) {
            ClearPost();
            getPosts();
        }
    }

    public void ClearPost() {
        mAdapter.getListPosts().clear();
        mRecyclerView.removeAllViews();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Copies edited text into every loaded post with that id. Unlike the profile timeline, the
     * scan includes index 0.
     */
    public void setEditedPost(String text, String id) {
        // Null rows (loading or end of list) are skipped.
        for (int i = 0; i < mAdapter.getListPosts().size(); i++) {
            if (mAdapter.getListPosts().get(i) != null && mAdapter.getListPosts().get(i).getId().equals(id)) {
                mAdapter.getListPosts().get(i).setContent(text);
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
