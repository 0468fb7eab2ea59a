/*
 * Shows one user's profile timeline in a RecyclerView and fills its ProfileTimelineAdapter through
 * three AsyncTasks that all write into that same adapter. onCreateView wires load-more paging to
 * ProfilePostTask. onResume runs ProfileTask for a first load or fetches the next page, and starts
 * a Handler loop that sends the loaded post ids to UpdateProfileTask every UPDATE_INTERVAL.
 * onPause stops the loop and cancels any running load. The task fields are shared by the lifecycle
 * methods, the load-more listener and the repeating Runnable.
 */
package com.aldator.weharley.common.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldator.weharley.R;
import com.aldator.weharley.common.adapters.ProfileTimelineAdapter;
import com.aldator.weharley.common.domain.Post;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.domain.json.JsonHelper;
import com.aldator.weharley.common.tasks.ProfilePostTask;
import com.aldator.weharley.common.tasks.ProfileTask;
import com.aldator.weharley.common.tasks.UpdateProfileTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

public class ProfileTimelineFragment extends Fragment {
    /**
     * Set only by onResume when the list is nearly empty; until then it stays null and the refresh
     * Runnable skips its update.
     */
    ProfileTask profileTask;
    /**
     * Created idle in onCreateView so its status reads PENDING rather than null; each
     * getProfilePosts call replaces it, and the load-more and refresh checks read its status.
     */
    ProfilePostTask profilePostTask;
    private ProfileTimelineAdapter mAdapter;
    SharedPreferences prefs;
    String userId;
    Handler updateHandler;
    int position;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        setRetainInstance(true);
        setHasOptionsMenu(true);

        updateHandler = new Handler();

        // prefs must be set before the adapter is built, since isMyProfile reads the stored user
        // id from it.
        prefs = getContext().getSharedPreferences(getContext().getString(R.string.backend_prefs), Context.MODE_PRIVATE);
        // The caller must supply a "user_id" argument; isMyProfile and every task use it.
        userId = getArguments().getString("user_id");

        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_profile_list);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new ProfileTimelineAdapter(getContext(), userId, mRecyclerView, isMyProfile());
        mAdapter.setPosition(position);
        mRecyclerView.setAdapter(mAdapter);

        // Not executed here: it only gives the status checks a non-null task until the first page
        // request replaces it.
        profilePostTask = new ProfilePostTask(getContext(), mAdapter);

        mAdapter.setOnLoadMoreListener(new ProfileTimelineAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Pages only once at least two rows exist and the adapter has not flagged the end.
                // The RUNNING check stops a second page request while one is in flight, and the
                // offset is the adapter's post count.
                if (!mAdapter.getIsLastItem() && mAdapter.getListPosts().size() >= 2) {

                    if (profilePostTask != null && !profilePostTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        getProfilePosts(mAdapter.getPostsCount(), CONSTANTS.REQUEST.LIMIT);
                    }
                }
            }
        });

        return view;
    }

    public void onResume() {
        super.onResume();
        startRepeatingTask();

        if (!mAdapter.getIsLastItem()) {
            // Fewer than two rows means the first load has not filled the list, so ProfileTask
            // loads the profile from scratch.
            if (mAdapter.getListPosts().size() < 2) {

                profileTask = new ProfileTask(getContext(), mAdapter);
                profileTask.execute(userId);

            } else if (mAdapter.getListPosts().size() >= 2) {
                if (mAdapter.isLastVisibleItem()) {
                    // When the list was left scrolled to its last row, paging resumes from one
                    // before the post count; with 10 posts counted, the request asks for LIMIT
                    // posts from offset 9.
                    getProfilePosts(mAdapter.getPostsCount() - 1, CONSTANTS.REQUEST.LIMIT);
                }
            }
        }
    }

    public void onPause() {
        super.onPause();
        stopRepeatingTask();

        if (profileTask != null && profileTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            profileTask.cancel(true);
        }
        if (profilePostTask != null && profilePostTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            profilePostTask.cancel(true);
        }
    }

    void startRepeatingTask() {
        // Runs one pass at once; the Runnable then posts itself again, so a refresh is tried on
        // every resume.
        updateProfile.run();
    }

    void stopRepeatingTask() {
        // Drops the pending repost; without it the loop would keep running while paused, and the
        // next resume would start a second loop.
        updateHandler.removeCallbacks(updateProfile);
    }

    Runnable updateProfile = new Runnable() {
        @Override
        public void run() {
            try {
                // Only refresh when no profile load is in progress
                if (profilePostTask != null && !profilePostTask.getStatus().equals(AsyncTask.Status.RUNNING) && (profileTask != null && !profileTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
                    updateProfile();
                }
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Rescheduling sits outside the try, so a failed update does not end the loop.
            updateHandler.postDelayed(updateProfile, CONSTANTS.REQUEST.UPDATE_INTERVAL); // 60 seconds
        }
    };

    private boolean isMyProfile() {
        return (userId.equals(prefs.getString(getString(R.string.backend_key_user_id), "empty")));
    }

    private List<String> getPostIds() {
        List<String> list = new ArrayList<>();
        for (Post post : mAdapter.getListPosts()) {
            if (post != null) {
                list.add(post.getId());
            }
        }
        return list;
    }

    private void getProfilePosts(int from, int size) {
        profilePostTask = new ProfilePostTask(getContext(), mAdapter);
        profilePostTask.execute(userId, Integer.toString(from), Integer.toString(size));
    }

    /**
     * Sends the user id first, then the shown posts' ids as a string list under "ids" built by
     * JsonHelper. The task is not kept in a field, so onPause does not cancel it and the refresh
     * guard does not wait for it.
     */
    private void updateProfile() throws ExecutionException, InterruptedException, JSONException {
        JsonHelper jsonHelper = new JsonHelper();
        jsonHelper.addStringList("ids", getPostIds());

        String[] params = new String[]{userId, jsonHelper.getJSON().toString()};
        new UpdateProfileTask(getContext(), mAdapter).execute(params);
    }

    public void setEditedPost(String text, String id) {
        // The scan skips index 0, the profile header, and null rows (loading or end of list).
        // Every match triggers its own notifyDataSetChanged.
        for (int i = 1; i < mAdapter.getListPosts().size(); i++) {
            if (mAdapter.getListPosts().get(i) != null && mAdapter.getListPosts().get(i).getId().equals(id)) {
                mAdapter.getListPosts().get(i).setContent(text);
                mAdapter.notifyDataSetChanged();
            }
        }
    }


}
