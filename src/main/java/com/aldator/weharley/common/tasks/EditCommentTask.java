package com.aldator.weharley.common.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.aldator.weharley.R;
import com.aldator.weharley.common.adapters.PostCommentAdapter;
import com.aldator.weharley.common.extras.ToastHelper;
import com.aldator.weharley.common.fragments.PostCommentFragment;

/**
 * Saves an edited comment: params[0] is the comment id, params[1] the bearer token and params[2]
 * the comment JSON. On success the row at position shows the new text and the input leaves edit
 * mode.
 */
public class EditCommentTask extends AsyncTask<String, Void, Integer> {

    Context context;
    PostCommentAdapter postCommentAdapter;
    EditText editText;
    View view;
    PostCommentFragment postCommentFragment;
    int position;
    /**
     * Set on the main thread in onPreExecute and read in onPostExecute; the background step never
     * touches it.
     */
    String content;

    public EditCommentTask(Context context, PostCommentAdapter postCommentAdapter, EditText editText, View view, PostCommentFragment postCommentFragment, int position) {
        this.context = context;
        this.postCommentAdapter = postCommentAdapter;
        this.editText = editText;
        this.view = view;
        this.postCommentFragment = postCommentFragment;
        this.position = position;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The text being sent, shown in the row once the server accepts it.
        content = editText.getText().toString();
        editText.setEnabled(false);
    }

    @Override
    protected Integer doInBackground(String... params) {
        // PUT to the comment's own path. params[1] and params[2] become send's token and body.
        return JsonRequest.send(context, "PUT", "comment/" + params[0] + "/", params[1], params[2]);
    }

    @Override
    protected void onPostExecute(Integer response) {
        super.onPostExecute(response);

        // On 503 the input stays disabled, since maintenance logs out and closes the screens.
        if (response == 503) {
            JsonRequest.maintenance(context);
            return;
        }

        editText.setEnabled(true);

        if (response == 200) {
            // position was fixed when the task was built. The row must still be at that index when
            // the answer arrives.
            postCommentAdapter.getListPosts().get(position).setContent(content);
            postCommentAdapter.notifyItemChanged(position);

            postCommentFragment.setIsEditing(false, null, -1);
            editText.setText(null);
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            // The edit stays open, so the user can send it again.
            ToastHelper.showToast(context, context.getString(R.string.message_fail_connection_problem), Toast.LENGTH_LONG);
        }
    }
}
