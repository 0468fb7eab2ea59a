/*
 * Removes a user from a chat group by sending DELETE to chatroom/{group}/User/{user}, then updates
 * the list fragment that shows that user. The params are the bearer token, group id and user id,
 * in that order, and doInBackground returns the status code, or 0 on failure. A modal progress
 * dialog covers the request. onPostExecute removes the row at position on 200 and 400, shows a
 * toast and closes EditGroupActivity on 403 and 404, and logs out on 503.
 */
package com.aldator.weharley.common.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.aldator.weharley.R;
import com.aldator.weharley.common.EditGroupActivity;
import com.aldator.weharley.common.GroupsActivity;
import com.aldator.weharley.common.LoginActivity;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.extras.ToastHelper;
import com.aldator.weharley.common.fragments.InvitedUsersFragment;
import com.aldator.weharley.common.fragments.MyGroupsFragment;
import com.aldator.weharley.common.fragments.PendingUsersFragment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class RemoveGroupMemberTask extends AsyncTask<String, Void, Integer> {

    Context context;
    InvitedUsersFragment invitedUsersFragment;
    PendingUsersFragment pendingUsersFragment;
    /**
     * removeUser uses only one of the three fragments, chosen by the context type and by whether
     * pendingUsersFragment is null.
     */
    MyGroupsFragment myGroupsFragment;
    /**
     * Index of the row to drop from the chosen fragment's list.
     */
    int position;
    ProgressDialog progressDialog;
    SharedPreferences prefs;

    public RemoveGroupMemberTask(Context context, View view, InvitedUsersFragment invitedUsersFragment, PendingUsersFragment pendingUsersFragment, MyGroupsFragment myGroupsFragment, int position) {
        this.context = context;
        this.invitedUsersFragment = invitedUsersFragment;
        this.pendingUsersFragment = pendingUsersFragment;
        this.myGroupsFragment = myGroupsFragment;
        this.position = position;
        // The view only supplies the context for the dialog.
        progressDialog = new ProgressDialog(view.getContext());
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setTitle(context.getString(R.string.message_loading));
        progressDialog.setMessage(context.getString(R.string.message_wait_a_moment));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    @Override
    protected Integer doInBackground(String... params) {

        int response = 0;

        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);

        try {
            URL url = new URL(context.getString(R.string.backend_base_url)+"chatroom/"+params[1]+"/User/"+params[2]);
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru),context.getString(R.string.backend_bearer)+" "+params[0]);
            urlConnection.setRequestMethod("DELETE");

            // No body is sent or read; the status code is the whole result.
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

        // A 0 from a failed request matches no branch, so the only effect is that the dialog is
        // dismissed.
        if (response!=503) {
            progressDialog.dismiss();
            if (response == 403) {

                // 403 and 404 close the group's details; the groups screen stays open.
                ToastHelper.showToast(context, context.getString(R.string.message_group_action_admin_only));
                if (context instanceof EditGroupActivity) ((EditGroupActivity)context).finish();
            } else if (response == 400) {

                // 400 means the user is no longer a member, so the row is removed locally anyway
                // to match the server.
                ToastHelper.showToast(context, context.getString(R.string.message_group_user_not_a_member));
                removeUser();
            } else if (response == 404) {

                ToastHelper.showToast(context, context.getString(R.string.message_group_not_found));
                if (context instanceof EditGroupActivity) ((EditGroupActivity)context).finish();
            } else if (response == 200) {

                removeUser();
            }
        } else {
            // Each pass queues another long maintenance toast, and the later cast to Activity
            // requires the context to be one.
            for (int i=0;i<CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH;i++)
                ToastHelper.showToast(context, context.getString(R.string.message_maintenance)+" 😘", Toast.LENGTH_LONG);
            FacebookSdk.sdkInitialize(context);
            LoginManager.getInstance().logOut();

            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
            ((Activity) context).finishAffinity();
        }
    }

    /**
     * Inside GroupsActivity the row goes from the groups fragment; elsewhere it goes from the
     * pending-users fragment when one was given, and otherwise from the invited-users fragment.
     */
    private void removeUser() {
        if (context instanceof GroupsActivity) {
            myGroupsFragment.removeUser(position);
        } else if (pendingUsersFragment != null){
            pendingUsersFragment.removeUser(position);
        } else
            invitedUsersFragment.removeUser(position);
    }
}
