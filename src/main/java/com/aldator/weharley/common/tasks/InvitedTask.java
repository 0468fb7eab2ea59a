/*
 * Answers a pending group invitation with a PUT request and updates that invitation's row in a
 * group list. The constructor finds the spinner, invite label, cancel icon and invited container
 * in the parent of the clicked view. onPreExecute swaps the label and icon for the spinner.
 * doInBackground returns the raw HTTP status, or 0 when the request fails before a status is read,
 * and onPostExecute branches on that status. A 503 logs the user out and opens the login screen,
 * 200 hides the row, 404 removes the item at the stored adapter position, and other codes show a
 * toast and restore the row's controls.
 */
package com.aldator.weharley.common.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.aldator.weharley.common.LoginActivity;
import com.aldator.weharley.common.adapters.MyGroupsAdapter;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.extras.ToastHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class InvitedTask extends AsyncTask<String, Void, Integer> {
    View view;
    Context context;
    SharedPreferences prefs;
    MyGroupsAdapter myGroupsAdapter;
    TextView tvGroupInvite;
    ProgressBar progressBar;
    ImageView iv_cancel_invite;
    RelativeLayout rl_invited;
    int position;

    /**
     * view must sit directly inside the row layout, because the widgets are looked up in its
     * parent rather than in view itself. position must still point at this row in myGroupsAdapter
     * when the task finishes, or the 404 branch removes a different item.
     */
    public InvitedTask(View view, MyGroupsAdapter myGroupsAdapter, int position) {
        this.view = view;
        this.myGroupsAdapter = myGroupsAdapter;
        this.position = position;
        final View rootView = (View) view.getParent();
        this.progressBar = (ProgressBar) rootView.findViewById(R.id.pb_invite);
        this.tvGroupInvite = (TextView) rootView.findViewById(R.id.tvGroupInvite);
        this.iv_cancel_invite = (ImageView) rootView.findViewById(R.id.iv_cancel_invite);
        this.rl_invited = (RelativeLayout) rootView.findViewById(R.id.rl_invited);
        this.context = view.getContext();
    }

    @Override
    protected void onPreExecute() {
        progressBar.setVisibility(View.VISIBLE);
        tvGroupInvite.setVisibility(View.GONE);
        iv_cancel_invite.setVisibility(View.GONE);
    }

    @Override
    protected Integer doInBackground(String... props) {
        int response = 0;

        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
        try {
            // Expects execute(token, groupId, accepted); for example ("abc", "12", "true")
            // requests chatroom/12/Invite?accepted=true.
            URL url = new URL(context.getString(R.string.backend_base_url) + "chatroom/" + props[1] + "/Invite?accepted=" + props[2]);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), (context.getString(R.string.backend_bearer) + " " + props[0]));
            urlConnection.setRequestProperty("content-type", "application/json");
            urlConnection.setRequestMethod("PUT");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // Only the status is read and the body is never opened. On MalformedURLException or
            // IOException response keeps its initial 0.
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
        if (response == 503) {
            // Shows the maintenance toast MAINTENANCE_TOAST_LENGTH times in a row before logging
            // out.
            for (int i = 0; i < CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH; i++) {
                ToastHelper.showToast(context, context.getString(R.string.message_maintenance) + " 😘", Toast.LENGTH_LONG);
            }

            // The Facebook SDK is initialised before LoginManager is used, because LoginManager
            // needs an initialised SDK.
            FacebookSdk.sdkInitialize(context);
            LoginManager.getInstance().logOut();

            // The cast needs context to be an Activity; finishAffinity then closes it and the
            // activities below it in the task, so Back does not return to the list.
            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
            ((Activity) context).finishAffinity();
        } else if (response == 200) {
            // Hiding the container removes the answered invitation from view without changing the
            // adapter's data.
            rl_invited.setVisibility(View.GONE);
        } else if (response != 404) {
            // Reached for every code except 200, 404 and 503, including 0 from a failed request. A
            // 400 gets the invitation-not-found message and every other code the
            // connection-problem message. The controls come back so the user can answer again.
            ToastHelper.showToast(context, context.getString(response == 400 ? R.string.message_invitation_not_found : R.string.message_fail_connection_problem), Toast.LENGTH_LONG);
            progressBar.setVisibility(View.GONE);
            tvGroupInvite.setVisibility(View.VISIBLE);
            iv_cancel_invite.setVisibility(View.VISIBLE);
        } else if (response == 404) {
            // The 404 case shows a toast and drops the whole item from the adapter instead of
            // restoring the spinner and controls.
            ToastHelper.showToast(context, context.getString(R.string.message_group_not_found), Toast.LENGTH_LONG);
            myGroupsAdapter.removeListItem(position);
        }
    }
}
