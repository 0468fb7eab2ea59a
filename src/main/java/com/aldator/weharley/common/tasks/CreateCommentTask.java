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

/**
 * Posts a comment: params[0] is the post id, params[1] the bearer token and params[2] the comment
 * JSON. On success the input is cleared and the refresh task appends the new comment.
 */
public class CreateCommentTask extends AsyncTask<String, Void, Integer> {

    Context context;
    PostCommentAdapter postCommentAdapter;
    RefreshCommentTask refreshCommentTask;
    EditText editText;
    View view;

    public CreateCommentTask(Context context, PostCommentAdapter postCommentAdapter, RefreshCommentTask refreshCommentTask, EditText editText, View view) {
        this.context = context;
        this.postCommentAdapter = postCommentAdapter;
        this.refreshCommentTask = refreshCommentTask;
        this.editText = editText;
        this.view = view;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The text cannot change while it is being sent.
        editText.setEnabled(false);
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Only the status code comes back. A failed connection gives 0 and ends in the toast
        // branch.
        return JsonRequest.send(context, "POST", "comment/" + params[0] + "/", params[1], params[2]);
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

        // Only 200 counts as success; any other code, other 2xx codes included, shows the
        // connection toast.
        if (response == 200) {
            // The field is cleared only on success, so a failed comment stays there to be sent
            // again.
            editText.setText(null);
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            // The shared refresh task can run only once; later comments use a new one.
            if (refreshCommentTask.getStatus().equals(AsyncTask.Status.PENDING)) {
                refreshCommentTask.execute();
            } else {
                new RefreshCommentTask(context, postCommentAdapter).execute();
            }
        } else {
            ToastHelper.showToast(context, context.getString(R.string.message_fail_connection_problem), Toast.LENGTH_LONG);
        }
    }
}
