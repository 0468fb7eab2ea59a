/*
 * The task sends a PUT through JsonRequest.send and turns the status code into one UI outcome on
 * the main thread. 200 closes the screen, 400 marks the name field, 403 and 404 show a toast, and
 * 503 runs the maintenance logout. Any other code, including the 0 that send returns when the
 * connection fails, shows a generic error.
 */
package com.aldator.weharley.common.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.aldator.weharley.R;
import com.aldator.weharley.common.extras.ToastHelper;

/**
 * Saves a group's name and private flag: params[0] is the bearer token, params[1] the Group JSON.
 * On success the edit screen closes, and the chat below it shows the new name when it resumes.
 */
public class EditGroupTask extends AsyncTask<String, Void, Integer> {

    Context context;
    EditText groupName;
    String groupId;

    /**
     * The view must contain et_group_name, and its context must be an Activity, because
     * onPostExecute casts it to finish the screen.
     */
    public EditGroupTask(View view, String groupId) {
        this.context = view.getContext();
        this.groupId = groupId;
        groupName = (EditText) view.findViewById(R.id.et_group_name);
    }

    @Override
    protected Integer doInBackground(String... params) {
        // params is passed as the varargs of send, so params[0] becomes the bearer token and
        // params[1] the body; groupId appears only in the path.
        return JsonRequest.send(context, "PUT", "chatroom/" + groupId, params);
    }

    @Override
    protected void onPostExecute(Integer response) {
        if (response == 200) {
            ((Activity) context).finish();
        } else if (response == 400) {
            groupName.requestFocus();
            groupName.setError(context.getString(R.string.message_edit_profile_group_name_error));
        } else if (response == 403) {
            // On 403 the screen stays open and the toast uses the short length; on 404 the screen
            // closes, since there is no group left to edit.
            ToastHelper.showToast(context, context.getString(R.string.message_group_action_admin_only));
        } else if (response == 404) {
            ToastHelper.showToast(context, context.getString(R.string.message_group_not_found), Toast.LENGTH_LONG);
            ((Activity) context).finish();
        } else if (response == 503) {
            JsonRequest.maintenance(context);
        } else {
            ToastHelper.showToast(context, context.getString(R.string.error_message_something_went_wrong), Toast.LENGTH_LONG);
        }
    }
}
