/*
 * Shows the followers of the user given by the "user_id" intent extra, fetched by
 * ListFollowersTask in pages of 20 into FriendAdapter. The offset of each page is the number of
 * friends already held, so pages follow one another with no separate cursor.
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
import com.aldator.weharley.common.tasks.ListFollowersTask;

/**
 * A simple {@link Fragment} subclass.
 */
public class FollowersFragment extends Fragment {

  FriendAdapter mAdapter;
  ListFollowersTask listFollowersTask;
  String userId;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_friends, container, false);
    setRetainInstance(true);
    // The hosting activity's intent must carry extras, or reading "user_id" throws.
    userId = getActivity().getIntent().getExtras().getString("user_id");
    RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_friends);
    mRecyclerView.setHasFixedSize(true);
    LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
    mRecyclerView.setLayoutManager(mLayoutManager);
    mAdapter = new FriendAdapter(getContext(), mRecyclerView);
    mRecyclerView.setAdapter(mAdapter);

    mAdapter.setOnLoadMoreListener(new FriendAdapter.OnLoadMoreListener() {
      @Override
      public void onLoadMore() {
        // Requests the next page only if the adapter is not at its end, holds more than one item
        // and the previous request has finished; a null task means no page has been requested yet.
        if (!mAdapter.getIsLastItem()) {
          if (mAdapter.getItemCount() > 1) {
            if (listFollowersTask != null &&
              listFollowersTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
              getFollowers(mAdapter.getListFriends().size(), 20);
            }
          }
        }
      }
    });
    return view;
  }


  @Override
  public void onResume() {
    super.onResume();
    // Unless the end is reached, loads the first page when there is at most one item, or the next
    // page when the last item is visible. Example: with 20 followers held and the last one on
    // screen, it asks for offset 20, limit 20.
    if (!mAdapter.getIsLastItem())
      if (mAdapter.getItemCount() <= 1) {
        getFollowers(mAdapter.getListFriends().size(), 20);
      } else if (mAdapter.getItemCount() > 1)
        if (mAdapter.isLastVisibleItem()) {
          getFollowers(mAdapter.getListFriends().size(), 20);
        }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Cancels any request not yet finished, whether it is still pending or running.
    if (listFollowersTask != null &&
      !listFollowersTask.getStatus().equals(AsyncTask.Status.FINISHED))
      listFollowersTask.cancel(true);
  }

  private void getFollowers(int offset, int limit) {
    listFollowersTask = new ListFollowersTask(getContext(), mAdapter);
    listFollowersTask.execute(userId, Integer.toString(offset), Integer.toString(limit));
  }
}
