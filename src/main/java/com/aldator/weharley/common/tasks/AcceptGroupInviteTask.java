/*
 * Sends an accept or decline reply for a chatroom invitation as a PUT and updates the invitation
 * row from the HTTP status. The constructor finds the row's widgets in the parent of the clicked
 * view. onPreExecute swaps the row's label and cancel icon for a spinner, and doInBackground
 * returns the status code. onPostExecute then acts on that code according to whether the context
 * is an EditGroupActivity or a GroupsActivity. A 503 status instead ends the session and returns
 * to the login screen.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.aldator.weharley.R;
import com.aldator.weharley.common.ChatActivity;
import com.aldator.weharley.common.EditGroupActivity;
import com.aldator.weharley.common.GroupsActivity;
import com.aldator.weharley.common.LoginActivity;
import com.aldator.weharley.common.adapters.ListGroupUsersAdapter;
import com.aldator.weharley.common.adapters.MyGroupsAdapter;
import com.aldator.weharley.common.domain.Group;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.extras.ToastHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * execute expects three strings: the token sent after the bearer prefix, the chatroom id, and the
 * id placed after "userReply".
 */
public class AcceptGroupInviteTask extends AsyncTask<String, Void, Integer> {

    View view;
    ProgressBar pb_invite;
    ImageView iv_cancel_invite;
    ListGroupUsersAdapter listGroupUsersAdapter;
    MyGroupsAdapter myGroupsAdapter;
    RelativeLayout rl_invited;
    Context context;
    boolean accepted;
    TextView tvUserInvited;
    TextView tvGroupInvite;
    Group group;
    SharedPreferences prefs;
    int position;

    /**
     * Every widget is looked up in the parent of view, so view must already be attached. pb_invite
     * is used right here, so the parent layout must contain it. The other lookups may return null
     * and are touched only on the branches for the matching context type.
     */
    public AcceptGroupInviteTask(View view, int position, ListGroupUsersAdapter listGroupUsersAdapter, MyGroupsAdapter myGroupsAdapter, Context context,
                                 Group group, boolean accepted) {
        super();
        this.view = view;
        this.position = position;
        this.context = context;
        this.accepted = accepted;
        this.listGroupUsersAdapter = listGroupUsersAdapter;
        this.myGroupsAdapter = myGroupsAdapter;
        this.group = group;
        View parent = (View) view.getParent();
        tvUserInvited = (TextView) parent.findViewById(R.id.tvUserInvited);
        pb_invite = (ProgressBar) parent.findViewById(R.id.pb_invite);
        this.pb_invite.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.Header), PorterDuff.Mode.MULTIPLY);
        iv_cancel_invite = (ImageView) parent.findViewById(R.id.iv_cancel_invite);
        rl_invited = (RelativeLayout) parent.findViewById(R.id.rl_invited);
        tvGroupInvite = (TextView) parent.findViewById(R.id.tvGroupInvite);
    }

    @Override
    protected void onPreExecute() {
        // The branch follows the runtime type of context. For any other context type the row is
        // not changed before the request.
        if (this.context instanceof EditGroupActivity)
        {
            tvUserInvited.setVisibility(View.GONE);
            pb_invite.setVisibility(View.VISIBLE);
            iv_cancel_invite.setVisibility(View.GONE);
        }
        else if (this.context instanceof GroupsActivity)
        {
            tvGroupInvite.setVisibility(View.GONE);
            pb_invite.setVisibility(View.VISIBLE);
            iv_cancel_invite.setVisibility(View.GONE);
        }
    }

    @Override
    protected Integer doInBackground(String[] params) {

        int response = 0;

        prefs = this.context.getSharedPreferences(this.context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
        try {
            // Example: with params {"tok", "12", "34"} and accepted true, the request goes to the
            // base URL plus "chatroom/12/userReply/34?accepted=true".
            URL url = new URL(context.getString(R.string.backend_base_url) + "chatroom/" + params[1] + "/userReply/" + params[2] + "?accepted=" + accepted);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty(this.context.getString(R.string.backend_header_maeguru), this.context.getString(R.string.backend_bearer) + " " + params[0]);
            urlConnection.setRequestProperty("content-type", "application/json");
            urlConnection.setRequestMethod("PUT");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            // getResponseCode sends the request and blocks until the status arrives. A malformed
            // URL or an I/O error leaves response at 0.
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

        // A 0 from a failed request passes this test but matches none of the status branches, so
        // only the row's widgets are restored.
        if (response != 503) {
            if (response == 200) {
                // In EditGroupActivity the row is removed and the activity refreshed whatever
                // accepted holds. The accepted check applies only in other contexts.
                if (this.context instanceof EditGroupActivity)
                {
                    listGroupUsersAdapter.removeListItem(this.position);
                    ((EditGroupActivity)this.context).refreshActivity();
                }else if (accepted)
                {
                    rl_invited.setVisibility(View.GONE);
                    // Opening the chat needs group to be non-null, because both its id and the
                    // object go into the intent.
                    Intent chatIntent = new Intent(this.context, ChatActivity.class);
                    chatIntent.putExtra("groupId", group.getId());
                    chatIntent.putExtra("group", group);
                    this.context.startActivity(chatIntent);
                }
                else
                {
                    myGroupsAdapter.removeListItem(this.position);
                }
            } else if (response == 400) {
                if (this.context instanceof GroupsActivity) {
                    ToastHelper.showToast(this.context, this.context.getString(R.string.message_invitation_not_found), Toast.LENGTH_LONG);
                    myGroupsAdapter.removeListItem(this.position);
                }
            } else if (response == 404) {
                if (this.context instanceof GroupsActivity) {
                    ToastHelper.showToast(this.context, this.context.getString(R.string.message_group_not_found), Toast.LENGTH_LONG);
                    myGroupsAdapter.removeListItem(this.position);
                }
            }
            // Restores the widgets hidden in onPreExecute for the same context type. This also
            // runs after the row was removed or the chat was started.
            if (this.context instanceof EditGroupActivity)
            {
                tvUserInvited.setVisibility(View.VISIBLE);
                pb_invite.setVisibility(View.GONE);
                iv_cancel_invite.setVisibility(View.VISIBLE);
            }
            else if (this.context instanceof GroupsActivity)
            {
                tvGroupInvite.setVisibility(View.VISIBLE);
                pb_invite.setVisibility(View.GONE);
                iv_cancel_invite.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // The maintenance toast is queued CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH times in
            // a row.
            for (int i = 0; i < CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH; i++) {
                ToastHelper.showToast(this.context, context.getString(R.string.message_maintenance) + " \uD83D\uDE18", Toast.LENGTH_LONG);
            }

            // The SDK is initialized before its LoginManager logs out. The login screen is then
            // started, and finishAffinity closes this activity and those below it in the task with
            // the same affinity. The cast requires context to be an Activity.
            FacebookSdk.sdkInitialize(context);
            LoginManager.getInstance().logOut();
            Intent loginIntent = new Intent(context,LoginActivity.class);
            context.startActivity(loginIntent);
            ((Activity)context).finishAffinity();
        }
    }
}
