/*
 * Shows one post with its comments in a scrolling list and lets the user add a new comment or edit
 * an existing one from a single text box. onCreateView reads the post id and the author and
 * anonymous flags from the hosting activity's intent, then wires up the input row, the list and
 * the paging listener. onResume loads the post with its first comments when the list is empty, or
 * the next page when the last row is visible. The isEditing flag decides whether sending runs a
 * create or an edit task; setIsEditing and the clear button toggle it together with commentId and
 * commentPosition. onPause cancels any of the three list or refresh tasks still running.
 */
package com.aldator.weharley.common.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.aldator.weharley.R;
import com.aldator.weharley.common.adapters.PostCommentAdapter;
import com.aldator.weharley.common.domain.Comment;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.extras.ConnectivityHelper;
import com.aldator.weharley.common.tasks.CreateCommentTask;
import com.aldator.weharley.common.tasks.EditCommentTask;
import com.aldator.weharley.common.tasks.ListCommentTask;
import com.aldator.weharley.common.tasks.ListCommentWithPostTask;
import com.aldator.weharley.common.tasks.RefreshCommentTask;

public class PostCommentFragment extends Fragment
{
    //region VARIABLES

    View view;

    /**
     * Shared with every task started here, so all loading and posting results land in this one
     * list.
     */
    PostCommentAdapter mAdapter;

    String postId;
    /**
     * Id of the comment being edited, sent as the first edit parameter; setIsEditing and the clear
     * button set it to null when editing ends.
     */
    String commentId;
    /**
     * Adapter position of the comment being edited, handed to EditCommentTask; set to -1 when
     * editing ends.
     */
    int commentPosition;

    boolean isAuthor;
    boolean isAnonymous;

    EditText editText;
    ImageView sendButton;
    ImageView iv_clear;
    RelativeLayout rl_send;

    boolean isEditing = false;
    /**
     * Set on every text change and checked by the send click, so an empty box sends nothing.
     */
    boolean hasText;

    /**
     * Stays null until onResume finds the list empty, and onLoadMore requires it to be non-null,
     * so paging cannot start before the first load has been launched.
     */
    ListCommentWithPostTask listCommentWithPostTask;
    ListCommentTask listCommentTask;
    RefreshCommentTask refreshCommentTask;

    //endregion VARIABLES

    //region LIFE CYCLE METHODS

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Kept as a field because setEdit and the tasks look up child views through it, so it must
        // be assigned before setEdit runs.
        view = inflater.inflate(R.layout.fragment_postcomment, container, false);

        // Keep this fragment instance across configuration changes
        setRetainInstance(true);

        FacebookSdk.sdkInitialize(getContext().getApplicationContext());

        // read the post details from the intent extras
        Bundle extras = getActivity().getIntent().getExtras();
        // Needs the activity's intent to carry extras; getExtras returns null when it has none,
        // and these reads would then throw.
        postId = extras.getString("Post_ID");
        isAuthor = extras.getBoolean("IsAuthor");
        isAnonymous = extras.getBoolean("IsAnonymous");

        //setup edit text and send button
        setEdit();

        // get the list
        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_list_Post);

        // use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // specify an adapter
        mAdapter = new PostCommentAdapter(getActivity(), mRecyclerView, this);
        mRecyclerView.setAdapter(mAdapter);

        // Created here as well as in getComments so that onPause can check its status before any
        // page has been requested.
        listCommentTask = new ListCommentTask(getContext(), mAdapter, editText);
        // Also passed to CreateCommentTask; while it runs, onResume skips loading entirely.
        refreshCommentTask = new RefreshCommentTask(getContext(), mAdapter);

        mAdapter.setOnLoadMoreListener(new PostCommentAdapter.OnLoadMoreListener()
        {
            @Override
            public void onLoadMore()
            {
                // Needs more than one row, which rules out a list holding only a single row, and
                // stops paging once the adapter reports its last item.
                if (!mAdapter.getIsLastItem() && mAdapter.getItemCount() > 1)
                {
                    // Only the post-with-comments task is checked here, not listCommentTask, so a
                    // page request can start while an earlier page is still loading.
                    if (listCommentWithPostTask != null && !listCommentWithPostTask.getStatus().equals(AsyncTask.Status.RUNNING))
                    {
                        // The offset skips the row at index 0, so a list of 11 rows (the post plus
                        // 10 comments) asks for comments from offset 10.
                        getComments(mAdapter.getListPosts().size() - 1, CONSTANTS.REQUEST.LIMIT);
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Nothing is fetched when the adapter already holds its last item or a refresh is still
        // running.
        if (mAdapter.getIsLastItem() || refreshCommentTask.getStatus().equals(AsyncTask.Status.RUNNING) )
            return;

        //get comments in the right parameter
        if (mAdapter.getListPosts().size() < 1)
        {
            //nothing loaded yet, list the post together with its comments
            listCommentWithPostTask = new ListCommentWithPostTask(getContext(), mAdapter, editText);
            // Only the post id is passed, with no offset or limit, unlike the paged request.
            listCommentWithPostTask.execute(postId);

        } else
        {
            if (mAdapter.getListPosts().size() >= 1)
            {
                // A later resume fetches the next page only when the user is already at the bottom
                // of the list.
                if (mAdapter.isLastVisibleItem())
                {
                    getComments(mAdapter.getListPosts().size() - 1, CONSTANTS.REQUEST.LIMIT);
                }
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        //cancel running tasks
        if (listCommentWithPostTask != null && listCommentWithPostTask.getStatus().equals(AsyncTask.Status.RUNNING))
        {
            // cancel(true) may interrupt the background thread, and the task's onPostExecute is
            // skipped.
            listCommentWithPostTask.cancel(true);
        }
        if (listCommentTask != null && listCommentTask.getStatus().equals(AsyncTask.Status.RUNNING))
        {
            listCommentTask.cancel(true);
        }
        if (refreshCommentTask != null && refreshCommentTask.getStatus().equals(AsyncTask.Status.RUNNING))
        {
            refreshCommentTask.cancel(true);
        }
    }

    //endregion LIFE CYCLE METHODS

    //region METHODS

    private void getComments(int offset, int limit)
    {
        // A new task is built for each page because an AsyncTask instance can be executed only
        // once.
        listCommentTask = new ListCommentTask(getContext(), mAdapter, editText);
        // Parameters go in the order post id, offset, limit, all as strings.
        listCommentTask.execute(postId, Integer.toString(offset), Integer.toString(limit));
    }

    private void setEdit()
    {
        editText = (EditText) view.findViewById(R.id.et_comment);
        sendButton = (ImageView) view.findViewById(R.id.iv_send);
        iv_clear = (ImageView) view.findViewById(R.id.iv_clear);
        rl_send = (RelativeLayout) view.findViewById(R.id.rl_send);

        // Both listeners use the views found just above, so these calls must come after the
        // lookups.
        setSendButtonListener();
        setClearButtonListener();

        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                hasText = s.length() > 0;
                // While editing, the button shows the pencil icon, otherwise the send icon; it is
                // white and enabled when the box has text and grey and disabled when it is empty.
                if (s.length() > 0)
                {
                    if(isEditing)
                    {
                        sendButton.setEnabled(true);
                        sendButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_create_white_24dp));
                        sendButton.setColorFilter(getActivity().getResources().getColor(R.color.white));
                    }
                    else
                    {
                        sendButton.setEnabled(true);
                        sendButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_send_white_24dp));
                        sendButton.setColorFilter(getActivity().getResources().getColor(R.color.white));
                    }
                } else
                {
                    if(isEditing)
                    {
                        sendButton.setEnabled(false);
                        sendButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_create_white_24dp));
                        sendButton.setColorFilter(getActivity().getResources().getColor(R.color.Icones));
                    }
                    else
                    {
                        sendButton.setEnabled(false);
                        sendButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_send_white_24dp));
                        sendButton.setColorFilter(getActivity().getResources().getColor(R.color.Icones));
                    }

                }
            }
        });
    }

    private void setSendButtonListener()
    {
        rl_send.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This test makes a click with an empty box do nothing, even after setIsEditing
                // has enabled the button.
                if(hasText)
                {
                    if(isEditing)
                    {
                        //send edit request here
                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.backend_prefs), Context.MODE_PRIVATE);
                        // When no token is stored, the literal default is sent and the backend
                        // decides what happens.
                        String token = sharedPreferences.getString(getString(R.string.backend_key_user_token), "empty");

                        Comment comment = new Comment();

                        //anonymous only when the post is anonymous and the user is its author
                        comment.setIsAnonymous(isAnonymous && isAuthor);

                        comment.setContent(editText.getText().toString());

                        // Edit parameters are the comment id, the token and the comment JSON, in
                        // that order.
                        String params[] = {
                                commentId,
                                token,
                                comment.toJson().toString()
                        };

                        // The task gets this fragment and the edited row's position in addition to
                        // the shared views.
                        EditCommentTask editCommentTask = new EditCommentTask(getActivity(), mAdapter,editText, view, PostCommentFragment.this, commentPosition);
                        editCommentTask.execute(params);

                    }
                    else
                    {
                        // Creating a comment checks connectivity first and shows a centered toast
                        // instead when offline.
                        if(ConnectivityHelper.isConnected(getActivity()))
                        {
                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.backend_prefs), Context.MODE_PRIVATE);
                            String token = sharedPreferences.getString(getString(R.string.backend_key_user_token), "empty");

                            Comment comment = new Comment();

                            //anonymous only when the post is anonymous and the user is its author
                            comment.setIsAnonymous(isAnonymous && isAuthor);

                            comment.setContent(editText.getText().toString());

                            String params[] = {
                                    postId,
                                    token,
                                    comment.toJson().toString()
                            };

                            // create comment
                            CreateCommentTask createCommentTask = new CreateCommentTask(getActivity(), mAdapter, refreshCommentTask, editText, view);
                            // The refresh task is handed over with the shared adapter, the input
                            // box and the root view.
                            createCommentTask.execute(params);
                        }
                        else
                        {
                            Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.message_fail_connection_problem), Toast.LENGTH_SHORT);
                            // The toast's message TextView is looked up by the platform id and is
                            // centered only if it is found.
                            TextView toastMessage = (TextView) toast.getView().findViewById(android.R.id.message);
                            if (toastMessage != null)
                                toastMessage.setGravity(Gravity.CENTER);

                            toast.show();
                        }
                    }
                }
            }
        });
    }

    private void setClearButtonListener()
    {
        iv_clear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // clear anything in the edit text
                editText.setText(null);
                // stop editing
                setIsEditing(false, null, -1);
                // reset the comment id
                commentId = null;

                // hide keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard using the window token of the fragment's root view.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
    }

    public EditText getEditText()
    {
        return editText;
    }

    /**
     * Turning editing on enables the pencil button and shows the clear icon whether or not the box
     * has text; turning it off greys out the send icon and hides the clear icon.
     */
    public void setIsEditing(boolean status, String id, int position)
    {
        isEditing = status;
        commentId = id;
        commentPosition = position;

        if(!isEditing)
        {
            sendButton.setEnabled(false);
            sendButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_send_white_24dp));
            sendButton.setColorFilter(getActivity().getResources().getColor(R.color.Icones));

            iv_clear.setVisibility(View.GONE);
            iv_clear.setEnabled(false);
        }
        else
        {
            sendButton.setEnabled(true);
            sendButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_create_white_24dp));
            sendButton.setColorFilter(getActivity().getResources().getColor(R.color.white));

            iv_clear.setVisibility(View.VISIBLE);
            iv_clear.setEnabled(true);

        }
    }

    public void setEditTextFocus()
    {
        // The focus request comes first, then the cursor moves past the last character, so typing
        // continues at the end of the loaded text.
        editText.requestFocus();

        //set cursor to the end of the text
        editText.setSelection(editText.getText().length());
    }

    /**
     * Assumes index 0 of the adapter list is the Post itself; this fails if the list is empty.
     */
    public void setEditedPost(String text)
    {
        // Only the content of the row at index 0 is replaced, then the whole list is redrawn
        // because the change is not tied to a single position.
        mAdapter.getListPosts().get(0).setContent(text);
        // update the views in adapter
        mAdapter.notifyDataSetChanged();
    }

    //endregion METHODS
}
