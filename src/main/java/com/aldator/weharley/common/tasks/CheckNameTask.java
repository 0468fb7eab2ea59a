/*
 * Asks the backend whether a group name is acceptable. When the check passes and isSending is set,
 * it chains into CreateGroupTask or EditGroupTask depending on the hosting activity. The
 * constructor snapshots the name and the private checkbox from view. doInBackground waits for
 * connectivity and wraps the GET status in a JSON object under the key "response". onPostExecute
 * then shows the check icon or puts an error on the name field.
 */
package com.aldator.weharley.common.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.aldator.weharley.R;
import com.aldator.weharley.common.CreateGroupActivity;
import com.aldator.weharley.common.EditGroupActivity;
import com.aldator.weharley.common.domain.Group;
import com.aldator.weharley.common.domain.NewGroup;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.extras.ConnectivityHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckNameTask extends AsyncTask<String, Void, JSONObject> {

    ImageView iv_check;
    EditText groupName;
    CheckBox cb_private;
    Context context;
    String groupNameString;
    boolean isPrivate;
    boolean isSending;
    View view;
    String groupId;
    ArrayList<Integer> usersIds;
    SharedPreferences prefs;

    /**
     * The name text and the private flag are read once here, so edits made after the task is built
     * don't affect this check or the group it sends. A null groupId selects the URL without
     * groupId.
     */
    public CheckNameTask(Context context, View view, ArrayList<Integer> usersIds, boolean isSending, String groupId) {
        super();
        this.context = context;
        this.view = view;
        groupName = (EditText) this.view.findViewById(R.id.et_group_name);
        this.iv_check = (ImageView) this.view.findViewById(R.id.iv_check);
        cb_private = (CheckBox) view.findViewById(R.id.cb_private);
        isPrivate = cb_private.isChecked();
        this.usersIds = usersIds;
        groupNameString = groupName.getText().toString();
        this.isSending = isSending;
        this.groupId = groupId;

        prefs = this.context.getSharedPreferences(this.context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(String[] params){

        JSONObject jsonResponse = null;

        // The outer loop repeats only while jsonResponse is null, that is, when encoding, building
        // the URL or opening the connection throws. Cancellation ends both loops and returns null,
        // and AsyncTask then calls onCancelled instead of onPostExecute.
        while (jsonResponse == null && !isCancelled()) {

            // While offline, the loop sleeps CONSTANTS.REQUEST.WAIT milliseconds between
            // connectivity checks. An interrupted sleep is printed and the wait goes on.
            while (!ConnectivityHelper.isConnected(this.context) && !isCancelled()) {
                try {
                    Thread.sleep(CONSTANTS.REQUEST.WAIT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            try {
                // URLEncoder uses form encoding. For example, the name "My Group" with groupId "7"
                // becomes "chatroom/checkname?name=My+Group&groupId=7".
                String encodedString = URLEncoder.encode(groupNameString, "UTF-8");
                URL url;
                if ( groupId != null) {

                    url = new URL(this.context.getString(R.string.backend_base_url) + "chatroom/checkname?name=" + encodedString + "&groupId=" + groupId);
                }
                else
                {
                    url = new URL(this.context.getString(R.string.backend_base_url) + "chatroom/checkname?name=" + encodedString);
                }

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // The token is read from preferences, not from params, and falls back to the
                // literal "empty" when none is stored.
                urlConnection.setRequestProperty(this.context.getString(R.string.backend_header_maeguru), this.context.getString(R.string.backend_bearer)
                        + " " + prefs.getString(this.context.getString(R.string.backend_key_user_token), "empty"));
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                // Once this object exists, the loop ends even if getResponseCode then throws. The
                // object is left without the key, and getInt in onPostExecute throws a
                // JSONException that is caught, leaving the screen unchanged.
                jsonResponse = new JSONObject("{}");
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
            // Only 400 and 200 change the screen. Any other status leaves the check icon and the
            // field as they were.
            if (response.getInt("response") == 400) {
                iv_check.setVisibility(View.GONE);
                groupName.requestFocus();
                groupName.setError(this.context.getString(R.string.message_edit_profile_group_name_error));
            }
            else if (response.getInt("response") == 200)
            {
                iv_check.setVisibility(View.VISIBLE);

                if (isSending)
                {
                    // The create path sends the token plus NewGroup JSON that includes usersIds as
                    // participants. The edit path sends only the name and the private flag,
                    // passing groupId to EditGroupTask.
                    if (this.context instanceof CreateGroupActivity) {
                        NewGroup newGroup = new NewGroup();
                        newGroup.setName(groupNameString);
                        newGroup.setIsClosed(isPrivate);
                        newGroup.setParticipants(usersIds);

                        String userToken = prefs.getString(this.context.getString(R.string.backend_key_user_token), "empty");

                        String[] params = new String[]{
                                userToken,
                                newGroup.toJson().toString()
                        };

                        new CreateGroupTask(view).execute(params);

                    }
                    else if (this.context instanceof EditGroupActivity) {
                        Group group = new Group();
                        group.setName(groupNameString);
                        group.setIsClosed(isPrivate);

                        String userToken = prefs.getString(this.context.getString(R.string.backend_key_user_token), "empty");

                        String[] params = new String[]{
                                userToken,
                                group.toJson().toString()
                        };

                        new EditGroupTask(view, groupId).execute(params);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
