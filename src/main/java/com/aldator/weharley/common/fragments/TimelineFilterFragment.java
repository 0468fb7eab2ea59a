/*
 * Shows a timeline of posts in a RecyclerView, narrowed by a filter string read from shared
 * preferences under the preferences_filter key, where the value "empty" means no filter is set.
 * ListPostTask loads pages of posts, each page starting after the id of the last loaded post. A
 * Handler reruns updateTimeline every CONSTANTS.REQUEST.UPDATE_INTERVAL to send the ids of all
 * loaded posts to UpdateTimelineTask. The static sharedPreferencesPictureFilter keeps the filter
 * last used, so onResume can tell whether the list must be cleared and reloaded. onPause stops the
 * repeating update and cancels running tasks.
 */
package com.aldator.weharley.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.aldator.weharley.R;
import com.aldator.weharley.common.TimelineFilterSettingsActivity;
import com.aldator.weharley.common.adapters.PostAdapter;
import com.aldator.weharley.common.domain.Post;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.domain.json.JsonHelper;
import com.aldator.weharley.common.extras.ConnectivityHelper;
import com.aldator.weharley.common.extras.ToastHelper;
import com.aldator.weharley.common.tasks.ListPostTask;
import com.aldator.weharley.common.tasks.RefreshPostTask;
import com.aldator.weharley.common.tasks.UpdateTimelineTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

public class TimelineFilterFragment extends Fragment {

    View view;
    ListPostTask listPostTask;
    SwipeRefreshLayout swipe;
    RefreshPostTask refreshPostTask;
    RecyclerView mRecyclerView;
    PostAdapter postAdapter;
    TextView tv_no_filter;
    SharedPreferences prefs;

    /* handlers used for the delayed refresh and the repeated timeline update */
    Handler handler;
    Handler updateHandler;

    /**
     * Static, so it is shared by every instance of this fragment; onResume compares it with the
     * stored filter to detect a change, and getPosts overwrites it after each request.
     */
    static String sharedPreferencesPictureFilter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_filter_post, container, false);
        // The fragment object and its task fields survive activity recreation, but onCreateView
        // still builds a new view and a new adapter each time it runs.
        setRetainInstance(true);
        handler = new Handler();
        updateHandler = new Handler();
        prefs = getContext().getSharedPreferences(getContext().getString(R.string.backend_prefs), Context.MODE_PRIVATE);
        tv_no_filter = (TextView) view.findViewById(R.id.tv_no_filter);

        CardView cv_filter_settings = (CardView) view.findViewById(R.id.cv_filter_settings);
        cv_filter_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TimelineFilterSettingsActivity.class);
                // Request code 1 is the only code onActivityResult acts on.
                startActivityForResult(intent, 1);
            }
        });

        swipe = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipe.setColorSchemeResources(R.color.main_header);
        int swipeHeight = 150;
        // The spinner is pulled down to an offset of 150 pixels without scaling.
        swipe.setProgressViewEndTarget(false, swipeHeight);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            if(ConnectivityHelper.isConnected(getContext())) {
                swipe.setRefreshing(true);
                // The refresh starts after a one-second delay; the spinner is already showing so
                // the user sees progress during the wait.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // The refresh runs only when the adapter holds more than one entry; with
                        // zero or one entry the spinner is stopped right away.
                        if(postAdapter.getListPosts().size()>1) {
                            new RefreshPostTask(getContext(), postAdapter, swipe, true).execute(prefs.getString(getString(R.string.preferences_filter), "empty"));
                        } else {
                            swipe.setRefreshing(false);
                            swipe.clearAnimation();
                        }
                    }
                }, 1000);
            }else {
                swipe.setRefreshing(false);
                swipe.clearAnimation();
                ToastHelper.showToast(getContext(),R.string.message_fail_connection_problem, Toast.LENGTH_SHORT);
             }
            }
        });
        // The pull gesture is switched off, although the listener above stays attached.
        swipe.setEnabled(false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_list);

        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        postAdapter = new PostAdapter(getContext(), mRecyclerView);
        mRecyclerView.setAdapter(postAdapter);

        postAdapter.setOnLoadMoreListener(new PostAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A further page is requested only when the adapter has not reached its last item
                // and holds at least one item.
                if(postAdapter.getIsLastItem()==false && postAdapter.getItemCount()>=1) {
                    // Requires an earlier listPostTask that is no longer running, so paging cannot
                    // start two loads at once and cannot begin before getPosts has made the first
                    // request.
                    if (listPostTask != null && !listPostTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        getPosts();
                    }
                }
            }
        });

        // Gives onResume a non-null task to check; a task that has not been executed reports
        // PENDING, not RUNNING, so the first onResume goes on to load posts.
        refreshPostTask = new RefreshPostTask(getContext(), postAdapter, swipe, true);
        // Snapshots the filter when the view is built. On the first resume the stored filter
        // matches, the adapter is empty, and the branch for fewer than one item calls getPosts.
        sharedPreferencesPictureFilter = prefs.getString(getString(R.string.preferences_filter), "empty");

        setFont();
        return view;
    }

    /**
     * Loads the Roboto typefaces from assets and applies them to the filter card's button text and
     * the no-filter message.
     */
    private void setFont(){
        Typeface robotoMedium = Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto-medium.ttf");
        Typeface robotoRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto-regular.ttf");
        Typeface robotoBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto-bold.ttf");
        TextView tv_card_filter_button = (TextView)view.findViewById(R.id.tv_card_filter_button);
        TextView tv_no_filter = (TextView)view.findViewById(R.id.tv_no_filter);
        tv_card_filter_button.setTypeface(robotoMedium);
        tv_no_filter.setTypeface(robotoRegular);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // The settings screen must return OK with a SUCCESS extra set to true; the new
                    // task replaces the field, so onPause and the repeating update check this one.
                    if (data.getBooleanExtra("SUCCESS", false)) {
                        refreshPostTask = new RefreshPostTask(getContext(), postAdapter, swipe, true);
                        refreshPostTask.execute();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override public void onResume() {
        super.onResume();
        startRepeatingTask();
        // No branch runs while a refresh is in progress.
        if (!refreshPostTask.getStatus().equals(AsyncTask.Status.RUNNING)) {

            //no filters selected
            if (prefs.getString(getString(R.string.preferences_filter), "empty").equals("empty")) {
                // With no filter set, the list is emptied and the no-filter message is shown; the
                // snapshot is reset to "empty" so a filter chosen later counts as a change.
                postAdapter.clear();
                tv_no_filter.setVisibility(View.VISIBLE);
                sharedPreferencesPictureFilter = "empty";
            }
            //new filters selected
            else if (!sharedPreferencesPictureFilter.equals(prefs.getString(getString(R.string.preferences_filter), "empty"))) {
                // Example: the snapshot holds "a" and the user saves "b" in settings; the list is
                // cleared and getPosts loads fresh posts and stores "b".
                postAdapter.clear();
                getPosts();

            }
            //old filters existing and new scroll
            else if (!postAdapter.getIsLastItem()) {
                // With an unchanged filter and more items available, an empty list loads its first
                // page, and a filled list loads more only when the adapter reports that its last
                // item is visible.
                if (postAdapter.getItemCount() < 1) {
                    getPosts();
                } else if (postAdapter.getItemCount() >= 1) {
                    if (postAdapter.isLastVisibleItem()) {
                        getPosts();
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopRepeatingTask();
        // cancel(true) also interrupts the task's background thread if it is running.
        if (listPostTask != null && listPostTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            listPostTask.cancel(true);
        }

        if (refreshPostTask != null && refreshPostTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            refreshPostTask.cancel(true);
        }
    }

    /**
     * Collects the ids of the loaded posts in adapter order; null entries are skipped.
     */
    private List<String> getPostIds() {
        List<String> list = new ArrayList<String>();

        for (Post post : postAdapter.getListPosts()) {
            if (post != null) {
                list.add(post.getId());
            }
        }
        return list;
    }

    /* Runnable in charge of getting new posts in the background repeatedly */
    Runnable updateTimeline = new Runnable() {
        @Override
        public void run() {
            try {
                if (listPostTask != null && !listPostTask.getStatus().equals(AsyncTask.Status.RUNNING)
                        && refreshPostTask != null && !refreshPostTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    updateTimeline();
                }
            } catch (ExecutionException | InterruptedException | JSONException e) {
                e.printStackTrace();
            }
            // 60 seconds
            updateHandler.postDelayed(updateTimeline, CONSTANTS.REQUEST.UPDATE_INTERVAL);
        }
    };

    void startRepeatingTask() {
        // Runs the first pass at once on the calling thread, and that pass schedules the next one.
        // It is paired with stopRepeatingTask in onPause; a second start without a stop would
        // queue a second chain.
        updateTimeline.run();
    }

    void stopRepeatingTask() {
        // Removes only the pending posts of this runnable from updateHandler.
        updateHandler.removeCallbacks(updateTimeline);
    }

    /**
     * With a filter set, hides the no-filter message and starts a ListPostTask with the last post
     * id (null for an empty list) and the filter. Either way the snapshot records the current
     * filter.
     */
    public void getPosts() {
        if (!prefs.getString(getContext().getString(R.string.preferences_filter), "empty").equals("empty")) {
            tv_no_filter.setVisibility(View.GONE);
            listPostTask = new ListPostTask(getContext(), postAdapter, swipe, null, null);
            listPostTask.execute(getLastPostID(), prefs.getString(getContext().getString(R.string.preferences_filter), "empty"));
        } else {
            tv_no_filter.setVisibility(View.VISIBLE);
        }
        sharedPreferencesPictureFilter = prefs.getString(getString(R.string.preferences_filter), "empty");
    }

    /**
     * Example: for posts [p1, p2] it returns p2's id; it returns null when the list is null or
     * empty, or when its last entry is null.
     */
    String getLastPostID() {
        List<Post> posts = postAdapter.getListPosts();
        if (posts != null && posts.size() > 0) {
            Post post = posts.get(posts.size() - 1);
            if (post != null) {
                return String.valueOf(post.getId());
            }
        }
        return null;
    }

    /**
     * Packs every loaded post id under the key "ids" with JsonHelper and hands the JSON text to
     * UpdateTimelineTask as its only parameter.
     */
    private void updateTimeline() throws ExecutionException, InterruptedException, JSONException {
        JsonHelper jsonHelper = new JsonHelper();
        jsonHelper.addStringList("ids", getPostIds());
        String[] strings = new String[]{jsonHelper.getJSON().toString()};
        new UpdateTimelineTask(getContext(), postAdapter).execute(strings);
    }
}
