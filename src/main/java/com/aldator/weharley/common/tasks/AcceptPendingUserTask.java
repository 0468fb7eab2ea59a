/*
 * Sends an accept or reject reply for an entry of PendingUsersAdapter as a PUT and updates that
 * entry's row from the HTTP status. The constructor finds the row's widgets in the parent of view,
 * and onPreExecute shows the spinner in place of the label and cancel icon. doInBackground returns
 * the status code, or 0 when the request fails. onPostExecute removes the row and reports the
 * result, or on 503 logs the user out and returns to the login screen.
 */
package com.aldator.weharley.common.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.aldator.weharley.R;
import com.aldator.weharley.common.GroupsActivity;
import com.aldator.weharley.common.LoginActivity;
import com.aldator.weharley.common.adapters.PendingUsersAdapter;
import com.aldator.weharley.common.domain.Group;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.extras.ToastHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AcceptPendingUserTask extends AsyncTask<String, Void, Integer> {

    View view;
    ProgressBar pb_invite;
    ImageView iv_cancel_invite;
    PendingUsersAdapter pendingUsersAdapter;
    Context context;
    boolean accepted;
    TextView tvUserInvited;
    TextView tvGroupInvite;
    Group group;
    SharedPreferences prefs;
    int position;

    /**
     * The widgets are found in the parent of view, so view must be attached, and pb_invite must
     * exist there because it is tinted right away.
     */
    public AcceptPendingUserTask(View view, int position, PendingUsersAdapter pendingUsersAdapter, Context context,
                                 Group group, boolean accepted) {
        super();
        this.view = view;
        this.position = position;
        this.context = context;
        this.accepted = accepted;
        this.pendingUsersAdapter = pendingUsersAdapter;
        this.group = group;
        View parent = (View) view.getParent();
        tvUserInvited = (TextView) parent.findViewById(R.id.tvUserInvited);
        pb_invite = (ProgressBar) parent.findViewById(R.id.pb_invite);
        this.pb_invite.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.Header), PorterDuff.Mode.MULTIPLY);
        iv_cancel_invite = (ImageView) parent.findViewById(R.id.iv_cancel_invite);
    }

    @Override
    protected void onPreExecute() {
            pb_invite.setVisibility(View.VISIBLE);
            tvUserInvited.setVisibility(View.GONE);
            iv_cancel_invite.setVisibility(View.GONE);
        }

    @Override
    protected Integer doInBackground(String[] params) {

        int response = 0;

        prefs = this.context.getSharedPreferences(this.context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
        try {
            // Example: params {"tok", "12", "34"} with accepted false give the base URL plus
            // "chatroom/12/userReply/34?accepted=false". params[0] is sent after the bearer
            // prefix.
            URL url = new URL(context.getString(R.string.backend_base_url) + "chatroom/" + params[1] + "/userReply/" + params[2] + "?accepted=" + accepted);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty(this.context.getString(R.string.backend_header_maeguru), this.context.getString(R.string.backend_bearer) + " " + params[0]);
            urlConnection.setRequestProperty("content-type", "application/json");
            urlConnection.setRequestMethod("PUT");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            // A malformed URL or an I/O error skips this assignment and leaves response at 0.
            response = urlConnection.getResponseCode();

            urlConnection.disconnect();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    @Override
    protected void onPostExecute(Integer response) {

        if (response != 503) {
            if (response == 200) {
                // On 200 the row is removed first. The toast text then depends on accepted: the
                // accepted message when true, the reproved one when false.
                pendingUsersAdapter.removeListItem(this.position);
                if (this.accepted)
                {
                    ToastHelper.showToast(this.context, this.context.getString(R.string.group_pending_accepted));
                }
                else
                {
                    ToastHelper.showToast(this.context, this.context.getString(R.string.group_pending_reproved));
                }
            } else if (response == 400) {
                // 400 and 404 remove the row and show a toast only when context is a
                // GroupsActivity. Elsewhere these codes just restore the widgets.
                if (this.context instanceof GroupsActivity) {
                    ToastHelper.showToast(this.context, this.context.getString(R.string.message_invitation_not_found), Toast.LENGTH_LONG);
                    pendingUsersAdapter.removeListItem(this.position);
                }
            } else if (response == 404) {
                if (this.context instanceof GroupsActivity) {
                    ToastHelper.showToast(this.context, this.context.getString(R.string.message_group_not_found), Toast.LENGTH_LONG);
                    pendingUsersAdapter.removeListItem(this.position);
                }
            }

            // Runs for every status except 503, including 0 and unhandled codes, and also after
            // the row was removed.
            pb_invite.setVisibility(View.GONE);
            tvUserInvited.setVisibility(View.VISIBLE);
            iv_cancel_invite.setVisibility(View.VISIBLE);
        }
        else
        {
            // The maintenance toast is queued CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH times.
            for (int i = 0; i < CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH; i++) {
                ToastHelper.showToast(this.context, context.getString(R.string.message_maintenance) + " \uD83D\uDE18", Toast.LENGTH_LONG);
            }

            // Logs out, starts LoginActivity and closes the task's activities through
            // finishAffinity. The cast requires context to be an Activity.
            FacebookSdk.sdkInitialize(context);
            LoginManager.getInstance().logOut();
            Intent loginIntent = new Intent(context,LoginActivity.class);
            context.startActivity(loginIntent);
            ((Activity)context).finishAffinity();
        }
    }
}
