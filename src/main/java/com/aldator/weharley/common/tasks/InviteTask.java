/*
 * Adds a given user as a participant of a chat room through a PUT request and shows the progress
 * in a status text and a progress bar taken from the supplied view. The constructor looks up both
 * widgets and tints the spinner. onPreExecute hides the status and shows the spinner.
 * doInBackground sends the request with the bearer token passed as the first execute argument, and
 * onPostExecute swaps the two widgets back. The status text changes only when the server answers
 * 200; any other code or an I/O failure leaves the previous text showing.
 */
package com.aldator.weharley.common.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldator.weharley.R;
import com.aldator.weharley.common.domain.Users;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class InviteTask extends AsyncTask<String, Void, Boolean> {

    Context context;
    View view;
    ProgressBar pbAction;
    TextView tvStatus;
    SharedPreferences prefs;
    Users user;
    int groupId;

    /**
     * The view must contain pb_action and tvStatus, because both are looked up here and used
     * without null checks in every later callback.
     */
    public InviteTask(Context context, View view, Users user, int groupId) {
        this.context = context;
        this.view = view;
        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);

        pbAction = (ProgressBar) view.findViewById(R.id.pb_action);
        pbAction.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.Header), PorterDuff.Mode.MULTIPLY);

        this.groupId = groupId;
        this.user = user;

        tvStatus = (TextView) view.findViewById(R.id.tvStatus);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        tvStatus.setVisibility(View.GONE);
        pbAction.setVisibility(View.VISIBLE);
    }

    @Override
    protected Boolean doInBackground(String... props) {
        boolean success = false;
        try {
            // Builds the path chatroom/{groupId}/participant/{user.id}; for example, group 7 and
            // user 42 give .../chatroom/7/participant/42.
            URL url = new URL(context.getString(R.string.backend_base_url) + "chatroom/" + this.groupId + "/participant/" + user.id);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // props[0] is the token, sent as the bearer prefix, a space and the token, under the
            // header named by backend_header_maeguru.
            urlConnection.setRequestProperty(context.getResources().getString(R.string.backend_header_maeguru), (context.getResources().getString(R.string.backend_bearer) + " " + props[0]));
            urlConnection.setRequestMethod("PUT");
            urlConnection.setConnectTimeout(30 * 1000);
            urlConnection.setReadTimeout(30 * 1000);


            // Reading the response code is what sends the request. Only exactly 200 counts as
            // success, so a 201 or 204 answer takes the failure path.
            success = urlConnection.getResponseCode() == 200;

            urlConnection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        if (success) {
            tvStatus.setText(context.getString(R.string.users_waiting));
            tvStatus.setTextColor(view.getResources().getColor(R.color.main_disable_button));
        }

        // Runs on both outcomes, so the spinner is hidden and the status shown again whether or
        // not the invite went through.
        tvStatus.setVisibility(View.VISIBLE);
        pbAction.setVisibility(View.GONE);
    }

}
