/*
 * Fetches one chatroom's details from the backend in the background and fills an edit screen from
 * them: group name, private checkbox, members list and, for admins, two pending lists. The
 * constructor finds every widget in the passed view and opens the backend preferences.
 * onPreExecute adds a null loading row to each of the three adapters. doInBackground keeps
 * retrying until it gets a JSON object or the task is cancelled. onPostExecute branches on the
 * HTTP status stored in that object, and onCancelled removes the loading rows instead.
 */
package com.aldator.weharley.common.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.internal.Utility;
import com.facebook.login.LoginManager;
import com.aldator.weharley.R;
import com.aldator.weharley.common.EditGroupActivity;
import com.aldator.weharley.common.LoginActivity;
import com.aldator.weharley.common.adapters.ListGroupUsersAdapter;
import com.aldator.weharley.common.domain.Group;
import com.aldator.weharley.common.domain.Users;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.extras.ConnectivityHelper;
import com.aldator.weharley.common.extras.ToastHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//task to list group details (admin, participants and pending participants)


public class ListGroupDetailsTask extends AsyncTask<String, Void, JSONObject>{

    Context context;
    /**
     * The three adapters back the members, admin-pending and user-pending lists; the passed view
     * must contain every widget id looked up below, or the casts and later calls fail.
     */
    ListGroupUsersAdapter membersAdapter;
    ListGroupUsersAdapter pendingAdapter;
    ListGroupUsersAdapter pendingUsersAdapter;
    SharedPreferences prefs;
    TextView tv_members;
    TextView tv_pending;
    TextView tv_pending_users;
    CheckBox cb_private;
    EditText et_group_name;
    RelativeLayout rl_fragment_container_pending;
    RelativeLayout rl_fragment_container_pending_users;
    View view;

    public ListGroupDetailsTask(Context context, View view, ListGroupUsersAdapter membersAdapter,
                                ListGroupUsersAdapter pendingAdapter, ListGroupUsersAdapter pendingUsersAdapter){
        //constructor
        this.context = context;
        this.membersAdapter = membersAdapter;
        this.pendingAdapter = pendingAdapter;
        this.pendingUsersAdapter = pendingUsersAdapter;
        this.view = view;
        tv_members = (TextView) view.findViewById(R.id.tv_members);
        tv_pending = (TextView) view.findViewById(R.id.tv_pending);
        tv_pending_users = (TextView) view.findViewById(R.id.tv_pending_users);
        cb_private = (CheckBox) view.findViewById(R.id.cb_private);
        et_group_name = (EditText) view.findViewById(R.id.et_group_name);
        rl_fragment_container_pending=(RelativeLayout) view.findViewById(R.id.rl_fragment_container_pending);
        rl_fragment_container_pending_users=(RelativeLayout) view.findViewById(R.id.rl_fragment_container_pending_users);

        // The same preference file holds the user token that doInBackground sends as the bearer
        // value.
        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A null row is added at the end of each adapter while loading; onCancelled removes it,
        // and onPostExecute drops it only when a list is known to be complete.
        membersAdapter.addLastItem(null);
        membersAdapter.setLoading();
        pendingAdapter.addLastItem(null);
        pendingAdapter.setLoading();
        pendingUsersAdapter.addLastItem(null);
        pendingUsersAdapter.setLoading();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        //execute task
        JSONObject jsonResponse=null;

        // An exception leaves jsonResponse null, so the whole request repeats; only cancellation
        // can stop the loop without a result.
        while(jsonResponse==null&&!isCancelled()) {
            // Polls connectivity every CONSTANTS.REQUEST.WAIT milliseconds, and does not even try
            // a request while offline.
            while (!ConnectivityHelper.isConnected(context)&&!isCancelled()) {
                try {
                    Thread.sleep(CONSTANTS.REQUEST.WAIT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                // params[0] is the chatroom id; no other parameter is read.
                URL url = new URL(context.getString(R.string.backend_base_url) + "chatroom/" + params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // With no stored token the literal "empty" is sent after the bearer prefix.
                urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), context.getString(R.string.backend_bearer) + " " + prefs.getString(context.getString(R.string.backend_key_user_token), "empty"));
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);

                boolean isError = urlConnection.getResponseCode() != 200 ? true : false;
                // For any status other than 200 the body is not read and "{}" is parsed instead,
                // so the loop still ends with an object that carries only the status.
                String response = "{}";
                if (!isError) {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    response = Utility.readStreamToString(in);
                }

                jsonResponse = new JSONObject(response);
                // onPostExecute branches on the status stored under the "response" key.
                jsonResponse.put("response", urlConnection.getResponseCode());
                urlConnection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonResponse;
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        super.onPostExecute(response);
        try {
            // A 503 logs the user out and returns to LoginActivity; the loading rows are not
            // touched here.
            if(response.getInt("response")==503){
                //service on maintenance or user blocked - logout!
                for (int i = 0; i < CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH; i++) {
                    // The same maintenance toast is shown MAINTENANCE_TOAST_LENGTH times in a row.
                    ToastHelper.showToast(context, context.getString(R.string.message_maintenance)+" \uD83D\uDE18", Toast.LENGTH_LONG);
                }
                //close the session facebook side (API)
                FacebookSdk.sdkInitialize(context);
                LoginManager.getInstance().logOut();
                //open sign in activity
                Intent intent = new Intent(context, LoginActivity.class);
                // context is cast to Activity right after, so this task must be created with an
                // Activity context.
                context.startActivity(intent);
                //clear the screen stack and finish the current activity
                ((Activity) context).finishAffinity();
            }
            else if(response.getInt("response")==403) {
                // A 403 is acted on only inside EditGroupActivity, where the user is told they are
                // not a member and the screen closes; any other status, or a 403 elsewhere,
                // changes nothing.
                if(context instanceof EditGroupActivity){
                    ToastHelper.showToast(context, context.getString(R.string.message_group_not_a_member), Toast.LENGTH_LONG);
                    ((EditGroupActivity) context).finish();
                }
            }
            else if(response.getInt("response")==200) {
                Group group = new Group();
                try {
                    // If "data" cannot be parsed, the empty Group created above is kept and the
                    // widgets are filled from it.
                    group = Group.singleObjectFromJson(response.getJSONObject("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                cb_private.setChecked(group.getIsClosed());
                et_group_name.setText(group.getName());

                if (context instanceof EditGroupActivity) {
                    // The check button is set only for admins; for other users it is left as it
                    // was.
                    if (group.getIsAdmin()) {
                        ((EditGroupActivity) context).setCheckButton(group.getIsAdmin());
                    }
                }

                // At this point the null loading row is still in the list; it is removed below
                // only when this is the last page.
                membersAdapter.setLoaded();
                List<Users> users = new ArrayList<>();
                try {
                    users = Users.fromJson(response.getJSONObject("data").getJSONArray("participants"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                membersAdapter.addList(users);
                // The size is taken before the null rows are removed below, so it counts the
                // loading row too.
                if (membersAdapter.getListUsers().size() > 0) {
                    tv_members.setVisibility(View.VISIBLE);
                } else {
                    tv_members.setVisibility(View.GONE);
                }
                // Worked example with a limit of 10: 20 users gives 20 % 10 == 0, so another page
                // is assumed and the null row stays; 7 users gives 7 > 0, so the list is complete.
                membersAdapter.setIsLastItem(users == null || users.size() == 0 || users.size() % CONSTANTS.REQUEST.LIMIT > 0);
                if (membersAdapter.getIsLastItem()) {
                    // removeAll with a singleton null drops every null entry, including the
                    // loading row from onPreExecute.
                    membersAdapter.getListUsers().removeAll(Collections.singleton(null));
                }
                membersAdapter.notifyDataSetChanged();

                // For non-admins both pending adapters are left as onPreExecute set them, and
                // their lists are not filled.
                if (group.getIsAdmin()) {
                    pendingAdapter.setLoaded();
                    List<Users> pending = new ArrayList<>();
                    try {
                        // "pendingAdmin" fills the first pending list and "pendingUser" fills the
                        // second; a missing key leaves that list empty.
                        pending = Users.fromJson(response.getJSONObject("data").getJSONArray("pendingAdmin"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    pendingAdapter.addList(pending);
                    //10 elements per page
                    //next page not available
                    pendingAdapter.setIsLastItem(pending == null || pending.size() == 0 || pending.size() % CONSTANTS.REQUEST.LIMIT > 0);
                    if (pendingAdapter.getIsLastItem()) {
                        pendingAdapter.getListUsers().removeAll(Collections.singleton(null));
                    }

                    // Only hides the header and container; when there are pending users nothing
                    // here sets them visible, so their layout state applies.
                    if (pending == null || pending.size() == 0) {
                        tv_pending.setVisibility(View.GONE);
                        rl_fragment_container_pending.setVisibility(View.GONE);
                    }


                    pendingUsersAdapter.setLoaded();
                    List<Users> pendingUsers = new ArrayList<>();
                    try {
                        pendingUsers = Users.fromJson(response.getJSONObject("data").getJSONArray("pendingUser"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    pendingUsersAdapter.addList(pendingUsers);
                    //10 elements per page
                    //next page not available
                    pendingUsersAdapter.setIsLastItem(pendingUsers == null || pendingUsers.size() == 0 || pendingUsers.size() % CONSTANTS.REQUEST.LIMIT > 0);
                    if (pendingUsersAdapter.getIsLastItem()) {
                        pendingUsersAdapter.getListUsers().removeAll(Collections.singleton(null));
                    }

                    if (pendingUsers == null || pendingUsers.size() == 0) {
                        tv_pending_users.setVisibility(View.GONE);
                        rl_fragment_container_pending_users.setVisibility(View.GONE);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // The loading row and loading flag set in onPreExecute are undone for all three adapters.
        membersAdapter.removeLastItem();
        membersAdapter.setLoaded();
        pendingAdapter.removeLastItem();
        pendingAdapter.setLoaded();
        pendingUsersAdapter.removeLastItem();
        pendingUsersAdapter.setLoaded();
    }
}
