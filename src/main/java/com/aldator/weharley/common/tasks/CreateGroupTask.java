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
 * Creates a group: params[0] is the bearer token, params[1] the NewGroup JSON. The view is the
 * form that CheckNameTask read; on success the create screen closes and the groups list reloads.
 */
public class CreateGroupTask extends AsyncTask<String, Void, Integer> {

    Context context;
    EditText groupName;

    public CreateGroupTask(View view) {
        this.context = view.getContext();
        groupName = (EditText) view.findViewById(R.id.et_group_name);
    }

    @Override
    protected Integer doInBackground(String... params) {
        // params is passed whole: the token first, then the JSON body, the order send expects.
        return JsonRequest.send(context, "POST", "chatroom", params);
    }

    @Override
    protected void onPostExecute(Integer response) {
        // context must be the create Activity; the cast fails for any other context.
        if (response == 200) {
            ((Activity) context).finish();
        } else if (response == 400) {
            // 400 is taken as a rejected group name and shown on the name field.
            groupName.requestFocus();
            groupName.setError(context.getString(R.string.message_edit_profile_group_name_error));
        } else if (response == 503) {
            JsonRequest.maintenance(context);
        } else {
            ToastHelper.showToast(context, context.getString(R.string.error_message_something_went_wrong), Toast.LENGTH_LONG);
        }
    }
}
