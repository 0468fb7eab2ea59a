package com.aldator.weharley.common.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.aldator.weharley.common.domain.json.JsonHelper;

/**
 * Sends a feedback message: params are the user token, the user id, the user name and the
 * message. The caller confirms at once, so the answer is not handled.
 */
public class FeedbackTask extends AsyncTask<String, Void, Void> {

    Context context;

    public FeedbackTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... params) {
        // A null param is written as JSON null, not as the text "null".
        String body = new JsonHelper()
                .addString("userId", params[1])
                .addString("userName", params[2])
                .addString("message", params[3])
                .getJSON().toString();
        // The status code is dropped, so a failed send is not reported to the user.
        JsonRequest.send(context, "POST", "feedback/", params[0], body);
        return null;
    }
}
