/*
 * Asks the backend with an authorised PUT to add a participant to a chat room, swapping the row's
 * action label for a spinner until the answer arrives. params[0] is the bearer token, params[1]
 * the room id and params[2] the participant id. On 200 the label shows a waiting state for a
 * closed group, or for an open one either a member state or a hand-off to GroupsActivity; 403 and
 * 404 toast and drop the row from the adapter; 503 logs out and restarts at login.
 */
package com.aldator.weharley.common.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.aldator.weharley.R;
import com.aldator.weharley.common.GroupsActivity;
import com.aldator.weharley.common.LoginActivity;
import com.aldator.weharley.common.adapters.EveryGroupAdapter;
import com.aldator.weharley.common.domain.Group;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.extras.ToastHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class EnterGroupTask extends AsyncTask<String, Void, Integer> {

    boolean isClosed;
    ProgressBar pb_action;
    EveryGroupAdapter everyGroupAdapter;
    int position;
    SharedPreferences prefs;
    Context context;
    View view;

    TextView tvAction;
    Group group;

    public EnterGroupTask(View view, EveryGroupAdapter everyGroupAdapter, int position, Group group) {
        this.view = view;
        this.everyGroupAdapter = everyGroupAdapter;
        this.position = position;
        this.tvAction = (TextView)view.findViewById(R.id.tvAction);
        this.pb_action = (ProgressBar)view.findViewById(R.id.pb_action);
        // Captured once at construction, so the label chosen after a 200 reflects the group's
        // closed flag as it was when the task was created.
        this.isClosed = group.getIsClosed();
        this.group = group;
        context = view.getContext();
    }

    @Override
    protected void onPreExecute() {
        tvAction.setVisibility(View.GONE);
        pb_action.setVisibility(View.VISIBLE);
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Remains 0 when the request throws, which matches no branch below, so the row just gets
        // its label back unchanged.
        int response = 0;

        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);

        try {
            URL url = new URL(context.getString(R.string.backend_base_url) + "chatroom/" + params[1] + "/participant/" + params[2]);
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setRequestProperty(
                    context.getString(R.string.backend_header_maeguru),
                    context.getString(R.string.backend_bearer) + " " + params[0]);
            urlConnection.setRequestProperty ( "content-type", "application/json");
            urlConnection.setRequestMethod("PUT");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // No body is written here; getResponseCode alone sends the request and reads the
            // status.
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
            if (response == HttpURLConnection.HTTP_OK) {
                if (isClosed) {
                    tvAction.setText(context.getString(R.string.group_enter_waiting));
                    tvAction.setTextColor(context.getResources().getColor(R.color.main_disable_button));
                } else {
                    if (context instanceof GroupsActivity) {
                        ((GroupsActivity) context).enteredGroup(group);
                    } else {
                        tvAction.setText(context.getString(R.string.users_member));
                        tvAction.setTextColor(context.getResources().getColor(R.color.main_disable_button));
                    }
                }
            } else if (response == 403) {
                ToastHelper.showToast(context, context.getString(R.string.message_invitation_not_found), Toast.LENGTH_LONG);
                // The adapter may be null, in which case only the toast appears.
                if (everyGroupAdapter != null) {
                    everyGroupAdapter.removeListItem(position);
                }
            } else if (response == 404 && everyGroupAdapter != null) {
                ToastHelper.showToast(context, context.getString(R.string.message_group_not_found), Toast.LENGTH_LONG);
                everyGroupAdapter.removeListItem(position);
            }
            tvAction.setVisibility(View.VISIBLE);
            pb_action.setVisibility(View.GONE);
        } else {
            // This branch leaves the spinner showing, since the whole task stack is finished once
            // the login screen starts.
            for (int i = 0; i < CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH; i++) {
                ToastHelper.showToast(context, context.getString(R.string.message_maintenance) + " \uD83D\uDE18", Toast.LENGTH_LONG);
            }

            FacebookSdk.sdkInitialize(context);
            LoginManager.getInstance().logOut();
            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
            ((Activity)context).finishAffinity();
        }

    }
}
