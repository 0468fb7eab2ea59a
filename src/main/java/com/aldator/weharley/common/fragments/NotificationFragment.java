/*
 * Shows the user's notifications in a list that loads page by page through ListNotificationTask.
 * Each page is requested by offset and CONSTANTS.REQUEST.LIMIT, together with the stored user
 * token. The adapter's load-more callback asks for the next page only when the adapter has not
 * reached its last item, holds at least one item and the previous task has finished, so pages load
 * one at a time. onResume fetches a page when the list is nearly empty or its last row is visible,
 * and onPause cancels any unfinished task. getFirstNotifications empties the list and starts again
 * from offset 0.
 */
package com.aldator.weharley.common.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.aldator.weharley.R;
import com.aldator.weharley.common.adapters.NotificationAdapter;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.interfaces.RecyclerViewOnClickListenerHack;
import com.aldator.weharley.common.tasks.ListNotificationTask;

public class NotificationFragment extends Fragment implements RecyclerViewOnClickListenerHack {

    NotificationAdapter mAdapter;
    ListNotificationTask listNotificationTask;
    Handler handler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        setRetainInstance(true);

        handler = new Handler();

        /**
         * recycler view
         */
        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_notifications);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new NotificationAdapter(getContext(), mRecyclerView, this);
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.setOnLoadMoreListener(new NotificationAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The offset is the number of notifications already held: with 20 loaded, the next
                // request starts at 20. Nothing loads while no task has been started yet, since a
                // null task is skipped.
                if (!mAdapter.getIsLastItem()) {
                    if (mAdapter.getItemCount() >= 1) {
                        if (listNotificationTask != null) {
                            if (listNotificationTask.getStatus().equals(AsyncTask.Status.FINISHED)) {

                                getNotifications(mAdapter.getListNotifications().size(), CONSTANTS.REQUEST.LIMIT);

                            }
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

        if (!mAdapter.getIsLastItem()) {
            // With zero or one item the offset is that count, 0 or 1; with more items a page is
            // fetched only if the adapter reports its last row visible. This path does not check
            // for a task that is already running.
            if (mAdapter.getItemCount() <= 1) {
                getNotifications(mAdapter.getItemCount(), CONSTANTS.REQUEST.LIMIT);
            } else if (mAdapter.getItemCount() > 1 && mAdapter.isLastVisibleItem()) {

                getNotifications(mAdapter.getItemCount(), CONSTANTS.REQUEST.LIMIT);

            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (listNotificationTask != null) {
            // Any task not yet FINISHED, including one still PENDING, is cancelled.
            if (!listNotificationTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                listNotificationTask.cancel(true);
            }
        }
    }


    /**
     * Loads the list again from its first elements, as a fresh fragment does, unless a load is
     * still running.
     */
    public void getFirstNotifications() {
        // Skipped while a task is pending or running, so it does not start a second load beside
        // one in progress.
        if (listNotificationTask == null || listNotificationTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            mAdapter.getListNotifications().clear();
            mAdapter.notifyDataSetChanged();
            // Resetting the last-item flag lets load-more and onResume request pages again.
            mAdapter.setIsLastItem(false);
            getNotifications(0, CONSTANTS.REQUEST.LIMIT);
        }
    }

    public void getNotifications(int offset, int limit) {
        SharedPreferences prefs = getContext().getSharedPreferences(getString(R.string.backend_prefs), Context.MODE_PRIVATE);
        // Falls back to the literal "empty" when no token is stored, and the task still runs with
        // it.
        String userToken = prefs.getString(getString(R.string.backend_key_user_token), "empty");

        listNotificationTask = new ListNotificationTask(getContext(), mAdapter);
        // All three values reach the task as strings, in the order offset, limit, token.
        listNotificationTask.execute(Integer.toString(offset), Integer.toString(limit), userToken);
    }

    /*
    Short clicks
     */
    @Override
    public void onClickListener(View view, int position) {
        // Clicks reported with the fragment's root view are ignored; others show the position in a
        // toast.
        if (view != getView()) {
            Toast.makeText(getActivity(), "onClickListener(): " + position, Toast.LENGTH_SHORT).show();
        }
    }

    /*
    Long clicks
     */
    @Override
    public void onLongPressClickListener(View view, int position) {
        Toast.makeText(getActivity(), "onLongPressClickListener(): " + position, Toast.LENGTH_SHORT).show();
    }

}
