/*
 * Lists groups in a RecyclerView and reloads them from the start on every resume, and on
 * pull-to-refresh if that is enabled. ListMyGroupsTask fills EveryGroupAdapter and is also given
 * the SwipeRefreshLayout, and onPause cancels a request that is still running so its results do
 * not arrive later.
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
import com.aldator.weharley.common.domain.Group;
import com.aldator.weharley.common.tasks.ListMyGroupsTask;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class EveryGroupFragment extends Fragment {

  SwipeRefreshLayout swipe;
  EveryGroupAdapter mAdapter;
  ListMyGroupsTask listMyGroupsTask;

  public EveryGroupFragment() {
    // Required empty public constructor
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_every_group, container, false);
    // A retained instance keeps the adapter field across configuration changes such as rotation.
    setRetainInstance(true);

    RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_list);
    mRecyclerView.setHasFixedSize(true);
    LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
    mRecyclerView.setLayoutManager(mLayoutManager);
    mAdapter = new EveryGroupAdapter(getContext(), mRecyclerView, false);
    mRecyclerView.setAdapter(mAdapter);

    swipe = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
    swipe.setColorSchemeResources(R.color.main_header);
    // False keeps the spinner at its normal size; 150 is how far, in pixels, it travels down when
    // pulled.
    swipe.setProgressViewEndTarget(false, 150);
    swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // Emptying the adapter makes getLastGroupID return null, so the reload starts at the first
        // group.
        if (mAdapter.getItemCount() != 0)
          mAdapter.clear();
        getEveryGroup();
      }
    });
    // Pull-to-refresh starts disabled, so this listener does nothing until the layout is enabled.
    swipe.setEnabled(false);

    return view;
  }

  @Override
  public void onPause() {
    super.onPause();
    if (listMyGroupsTask != null && listMyGroupsTask.getStatus().equals(AsyncTask.Status.RUNNING))
      listMyGroupsTask.cancel(true);
  }

  @Override
  public void onResume() {
    super.onResume();
    if (mAdapter.getItemCount() != 0)
      mAdapter.clear();
    getEveryGroup();
  }

  private void getEveryGroup() {
    // The last group's id and the string "true" are passed as the task's two parameters.
    listMyGroupsTask = new ListMyGroupsTask(getContext(), null, mAdapter, false, swipe);
    listMyGroupsTask.execute(getLastGroupID(), String.valueOf(true));
  }

  /**
   * Returns the id of the last group in the adapter, or null when the list is empty or that item
   * is null.
   */
  String getLastGroupID() {
    List<Group> list = mAdapter.getListGroups();
    if (list != null && list.size() > 0) {
      Group group = list.get(list.size() - 1);
      if (group != null)
        return String.valueOf(group.getId());
    }
    return null;
  }
}
