package com.aldator.weharley.common.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.Toast;

import com.aldator.weharley.R;
import com.aldator.weharley.common.CreatePostActivity;
import com.aldator.weharley.common.SearchResultsActivity;
import com.aldator.weharley.common.TimelineActivity;
import com.aldator.weharley.common.adapters.PostAdapter;
import com.aldator.weharley.common.domain.Post;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.domain.json.JsonHelper;
import com.aldator.weharley.common.extras.ConnectivityHelper;
import com.aldator.weharley.common.extras.NotificationCount;
import com.aldator.weharley.common.extras.ToastHelper;
import com.aldator.weharley.common.tasks.ListPostTask;
import com.aldator.weharley.common.tasks.RefreshPostTask;
import com.aldator.weharley.common.tasks.UpdateTimelineTask;
import com.melnykov.fab.FloatingActionButton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

/**
 * Post list that works as the timeline, or as a subject-filtered list when the intent carries a
 * "title" extra. Only on TimelineActivity does it show the create button and poll for updates
 * every minute.
 */
public class PostFragment extends Fragment
{
    //region VARIABLES

    String subject;
    View view;
    Handler handler;
    Handler updateHandler;
    SwipeRefreshLayout swipe;
    PostAdapter postAdapter;
    RecyclerView mRecyclerView;
    FloatingActionButton fab;
    ListPostTask listPostTask;
    RefreshPostTask refreshPostTask;

    //endregion VARIABLES

    //region LIFE CYCLE METHODS

    /**
     * Core Android method for when the post list fragment is inflated.
     *
     * @param inflater           The LayoutInflater
     * @param container          The ViewGroup
     * @param savedInstanceState The Bundle
     * @return The inflated view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_post, container, false);

        // Keep this fragment instance across configuration changes
        setRetainInstance(true);

        //handlers for the delayed refresh and the periodic timeline update
        handler = new Handler();
        // Its own Handler, so stopRepeatingTask can remove the pending poll without touching
        // delayed swipe refreshes on handler.
        updateHandler = new Handler();

        //Check if filter was sent across and if so assign it, if not, then set to empty
        if (getActivity().getIntent().hasExtra("title"))
        {
            subject = getActivity().getIntent().getExtras().getString("title");
        } else
        {
            subject = "";
        }

        swipe = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipe.setColorSchemeResources(R.color.main_header);
        // Here false means the spinner has no scale animation, and 150 is its resting offset from
        // the top, in pixels.
        swipe.setProgressViewEndTarget(false, 150);

        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                if (ConnectivityHelper.isConnected(getContext()))
                {
                    swipe.setRefreshing(true);

                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            //Check to see if list is not empty before running request
                            if (postAdapter.getListPosts().size() > 1)
                            {
                                //Check if filter was sent across and if so run request
                                if (getActivity().getIntent().hasExtra("title"))
                                {
                                    //Encode subject string with UTF-8 encoding
                                    try
                                    {
                                        // The subject is URL-encoded with UTF-8, since the tasks
                                        // send it to the backend as a request parameter.
                                        String encodedSubject = URLEncoder.encode(getActivity().getIntent().getExtras().getString("title"), "utf-8");
                                        //run the update post list using filter
                                        new RefreshPostTask(getContext(), postAdapter, swipe, true).execute(encodedSubject);
                                    } catch (UnsupportedEncodingException e)
                                    {
                                        e.printStackTrace();
                                    }
                                } else
                                {
                                    //run the update post list
                                    new RefreshPostTask(getContext(), postAdapter, swipe, false).execute("");
                                }
                            } else
                            {
                                swipe.setRefreshing(false);
                                swipe.clearAnimation();
                            }
                        }
                    }, 1000);
                } else
                {
                    swipe.setRefreshing(false);
                    swipe.clearAnimation();
                    ToastHelper.showToast(getContext(), R.string.message_fail_connection_problem, Toast.LENGTH_SHORT);
                }
            }
        });

        // Pull-to-refresh starts disabled; swipe is passed to the list tasks, and this code never
        // enables it itself.
        swipe.setEnabled(false);

        // Get the list
        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_list);
        // Use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Specify an adapter
        postAdapter = new PostAdapter(getContext(), mRecyclerView);
        mRecyclerView.setAdapter(postAdapter);

        postAdapter.setOnLoadMoreListener(new PostAdapter.OnLoadMoreListener()
        {
            @Override
            public void onLoadMore()
            {
                // Paging starts only after onResume has created listPostTask; while it is null,
                // scroll-triggered loads are ignored.
                if (!postAdapter.getIsLastItem() && postAdapter.getItemCount() >= 1)
                {
                    if (listPostTask != null && !listPostTask.getStatus().equals(AsyncTask.Status.RUNNING))
                    {
                        getPosts();
                    }
                }
            }
        });

        // Created here so onResume can check its status before any refresh has run. The flag is
        // true when a subject filter is set.
        refreshPostTask = subject.equals("") ? new RefreshPostTask(getContext(), postAdapter, swipe, false) : new RefreshPostTask(getContext(), postAdapter, swipe, true);

        setFloatActionButton();
        setSearch();

        return view;
    }

    private void setFloatActionButton()
    {
        //region FLOAT BUTTON SETUP

        //get a reference to the float button on the layout
        fab = (FloatingActionButton) view.findViewById(R.id.fab);

        //check if the fragment is on the timeline
        if (getContext() instanceof TimelineActivity)
        {
            //set the float button to do the following when clicked
            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // launch the create post modal activity
                    Intent intent = new Intent(getActivity(), CreatePostActivity.class);
                    // Request code 1 is matched in onActivityResult to refresh the list after a
                    // post is created.
                    startActivityForResult(intent, CONSTANTS.POST_ACTION.CREATE);
                }
            });

            //start disabled
            fab.setEnabled(false);
        } else
        {
            //else  if it is not on the timeline, set the float button to not be visible
            fab.setVisibility(View.GONE);

            //and set it to not be enabled
            fab.setEnabled(false);
        }

        //endregion FLOAT BUTTON SETUP
    }

    private void setSearch()
    {
        //region SEARCH SETUP

        // Get the select filter card view from the layout
        CardView cv = (CardView) view.findViewById(R.id.cv_filter_settings);
        cv.setVisibility(View.VISIBLE);

        // Get a reference to the search view in the timeline layout
        SearchView searchView = (SearchView) view.findViewById(R.id.sv_search);

        // Set the hint text for where the user will type the text in
        String hint = getResources().getString(R.string.search_hint_maeguru);
        searchView.setQueryHint(Html.fromHtml("<font color = #9E9E9E>" + hint + "</font>"));

        // The platform SearchView's inner views are looked up by their framework id names. If a
        // framework version lacks them, the getIdentifier lookups return 0, and the unchecked
        // casts and calls can fail.
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        EditText editText = (EditText) searchView.findViewById(id);
        editText.setHintTextColor(getResources().getColor(R.color.Icones));
        editText.setTextSize(14);

        int searchIconId = searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
        AppCompatImageView searchIcon = (AppCompatImageView) searchView.findViewById(searchIconId);
        searchIcon.setColorFilter(getResources().getColor(R.color.Icones));

        // Set the focus change listener for the search view
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // The SearchView is used only as a button: focus is dropped at once and the full
                // search screen opens instead.
                if (hasFocus)
                {
                    // Remove the focus from the SearchView
                    getActivity().getCurrentFocus().clearFocus();

                    // Launch the intent to show the search field in full screen mode
                    Intent intent = new Intent(getActivity(), SearchResultsActivity.class);
                    startActivity(intent);
                }
            }
        });

        int plateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlateView = searchView.findViewById(plateId);
        if (searchPlateView != null)
        {
            searchPlateView.setBackgroundColor(getResources().getColor(R.color.white));
        }

        //endregion SEARCH SETUP
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // check if the result is not successful
        if (resultCode != Activity.RESULT_OK)
            return;

        // which activity sent the result to this activity?
        switch (requestCode)
        {
            // A refresh after a new post always runs unfiltered, even when this list shows a
            // subject filter.
            case CONSTANTS.POST_ACTION.CREATE:
            {
                // was it successful?
                if (data.getBooleanExtra("SUCCESS", false))
                {
                    // refresh the posts
                    refreshPostTask = new RefreshPostTask(getContext(), postAdapter, swipe, false);
                    refreshPostTask.execute();
                }

                // break from this case
                break;
            }
            // Request code 3 sends the ids of the visible posts to update them in place, rather
            // than reloading the list.
            case CONSTANTS.POST_ACTION.EDIT:
            {
                if (data.getBooleanExtra("SUCCESS", false))
                {
                    try
                    {
                        updateTimeline();
                    } catch (ExecutionException e)
                    {
                        e.printStackTrace();

                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();

                    } catch (JSONException e)
                    {
                        e.printStackTrace();

                    }
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Core Android method for when the post list fragment comes into view.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (getContext() instanceof TimelineActivity)
        {
            // On the timeline, polling starts here: the first run happens right away and then
            // re-posts itself every minute.
            startRepeatingTask();
        }

        //if we are on the last item or refresh task is running
        if (postAdapter.getIsLastItem() || refreshPostTask.getStatus().equals(AsyncTask.Status.RUNNING))
            return;

        //if we don't have anything, get posts
        if (postAdapter.getItemCount() < 1)
        {
            getPosts();
        } else if (postAdapter.getItemCount() >= 1)
        {
            //we have posts, get more when on last item
            if (postAdapter.isLastVisibleItem())
            {
                getPosts();
            }
        }
    }

    /**
     * Core Android method for when the post list fragment is no longer in view.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if (getContext() instanceof TimelineActivity)
        {
            // Removes the next scheduled poll; it must pair with the start in onResume, or polls
            // would pile up after each resume.
            stopRepeatingTask();
        }

        //cancel running tasks
        if (listPostTask != null && listPostTask.getStatus().equals(AsyncTask.Status.RUNNING))
        {
            listPostTask.cancel(true);
        }
        if (refreshPostTask != null && refreshPostTask.getStatus().equals(AsyncTask.Status.RUNNING))
        {
            refreshPostTask.cancel(true);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // A pull to refresh still waiting out its second would run with no activity.
        handler.removeCallbacksAndMessages(null);
    }

    //endregion LIFE CYCLE METHODS

    //region METHODS

    Runnable updateTimeline = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                // The chat badge shows only when the count is above 1; a count of exactly 1 is
                // treated as none.
                if (NotificationCount.notificationChatCount > 1)
                {
                    ((TimelineActivity) getActivity()).onRefreshChatNotificationsCallback(true);
                } else
                {
                    ((TimelineActivity) getActivity()).onRefreshChatNotificationsCallback(false);
                }

                // The timeline update is skipped while a list or refresh task is running, and also
                // until listPostTask exists. The rescheduling below still always happens.
                if (listPostTask != null && !listPostTask.getStatus().equals(AsyncTask.Status.RUNNING) && refreshPostTask != null && !refreshPostTask.getStatus().equals(AsyncTask.Status.RUNNING))
                {

                    updateTimeline();
                }

            } catch (ExecutionException e)
            {
                e.printStackTrace();

            } catch (InterruptedException e)
            {
                e.printStackTrace();

            } catch (JSONException e)
            {
                e.printStackTrace();

            }

            // Re-posts itself whatever happened above, including after a caught exception. Polling
            // continues until stopRepeatingTask removes it.
            updateHandler.postDelayed(updateTimeline, CONSTANTS.REQUEST.UPDATE_INTERVAL);
        }
    };

    void startRepeatingTask()
    {
        // Runs the first poll on the calling thread at once, rather than after a 60-second delay.
        updateTimeline.run();
    }

    void stopRepeatingTask()
    {
        updateHandler.removeCallbacks(updateTimeline);
    }

    private List<String> getPostIds()
    {
        List<String> postIds = new ArrayList<>();
        List<Post> posts = postAdapter.getListPosts();

        for (Post post : posts)
        {
            // Null entries are skipped; the list may hold null rows, which getLastPostID also
            // guards against.
            if (post != null)
            {
                postIds.add(post.getId());
            }
        }

        return postIds;
    }

    String getLastPostID()
    {
        List<Post> posts = postAdapter.getListPosts();
        // Returns the id of the last post as the paging cursor. It returns null when the list is
        // empty or the last entry is null, so the first load passes null.
        if (posts != null && posts.size() > 0)
        {
            Post post = posts.get(posts.size() - 1);
            if (post != null)
                return String.valueOf(post.getId());

        }

        return null;
    }

    /**
     * Loads the next page after the last post id, reusing the subject filter if one is set. If
     * encoding fails, no task is created and listPostTask keeps its old value.
     */
    public void getPosts()
    {
        //if the intent has a title set as extra, list the posts filtered by it
        if (getActivity().getIntent().hasExtra("title"))
        {
            try
            {
                //encode subject string with UTF-8 encoding
                String encodedSubject = URLEncoder.encode(getActivity().getIntent().getExtras().getString("title"), "utf-8");
                listPostTask = new ListPostTask(getContext(), postAdapter, swipe, fab, encodedSubject);
                listPostTask.execute(getLastPostID());
            } catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }


        } else //no filter, pass an empty string
        {

            listPostTask = new ListPostTask(getContext(), postAdapter, swipe, fab, "");
            listPostTask.execute(getLastPostID());
        }
    }

    private void updateTimeline() throws ExecutionException, InterruptedException, JSONException
    {
        // get the post ids from the list of posts
        JsonHelper json = new JsonHelper();
        // Sends the ids of every loaded post as the "ids" JSON string list.
        json.addStringList("ids", getPostIds());

        // update the timeline
        String params[] = {
                json.getJSON().toString()
        };

        UpdateTimelineTask updateTimelineTask = new UpdateTimelineTask(getContext(), postAdapter);
        updateTimelineTask.execute(params);
    }

    public void scrollToTop()
    {
        //smoothly scroll to the top
        mRecyclerView.smoothScrollToPosition(0);
    }

    //endregion METHODS
}
