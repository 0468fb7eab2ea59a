/*
 * Lists suggested groups in a RecyclerView through an EveryGroupAdapter. Each resume empties the
 * adapter and starts a new ListSuggestedGroupsTask to fill it, and onPause cancels that task if it
 * is still running.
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

import com.aldator.weharley.R;
import com.aldator.weharley.common.adapters.EveryGroupAdapter;
import com.aldator.weharley.common.tasks.ListSuggestedGroupsTask;

public class TutorialSuggestionsFragment extends Fragment {

    ListSuggestedGroupsTask listSuggestedGroupsTask;
    SwipeRefreshLayout swipe;
    EveryGroupAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_every_group, container, false);
        // The fragment object survives activity recreation, but each onCreateView still builds a
        // new adapter.
        setRetainInstance(true);

        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_list);
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new EveryGroupAdapter(getContext(), mRecyclerView, true);
        mRecyclerView.setAdapter(mAdapter);
        swipe = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh is switched off; the list is filled only from onResume.
        swipe.setEnabled(false);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (listSuggestedGroupsTask != null && listSuggestedGroupsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            listSuggestedGroupsTask.cancel(true);
        }
    }

    @Override public void onResume() {
        super.onResume();
        // Clearing first stops a second resume from appending the same groups to entries already
        // shown.
        if (mAdapter.getItemCount() != 0) {
            mAdapter.clear();
        }
        getEveryGroup();
    }

    private void getEveryGroup() {
        // A new task is created on each call, and the field keeps only the latest one for onPause
        // to cancel.
        listSuggestedGroupsTask = new ListSuggestedGroupsTask(getContext(), mAdapter);
        listSuggestedGroupsTask.execute();
    }
}
