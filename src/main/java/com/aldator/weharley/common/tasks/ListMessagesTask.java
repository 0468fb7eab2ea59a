/*
 * Loads the messages of one chatroom into a ChatMessageAdapter and stores the chatroom's Group in
 * the backend preferences. onPreExecute adds a null loading row. doInBackground makes a single
 * request and returns null on any exception. On 503 onPostExecute logs out. Otherwise it removes
 * the loading row, and for a 200 it appends the messages, updates the ChatActivity toolbar, clears
 * the unread data and saves the Group as JSON under its id through addGroupPrefs.
 */
package com.aldator.weharley.common.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.internal.Utility;
import com.facebook.login.LoginManager;
import com.aldator.weharley.R;
import com.aldator.weharley.common.ChatActivity;
import com.aldator.weharley.common.LoginActivity;
import com.aldator.weharley.common.adapters.ChatMessageAdapter;
import com.aldator.weharley.common.domain.Group;
import com.aldator.weharley.common.domain.Message;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.extras.ToastHelper;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// task to list all messages in a group

public class ListMessagesTask extends AsyncTask<String, Void, JSONObject> {

    Context context;
    ChatMessageAdapter adapter;
    SharedPreferences prefs;

    public ListMessagesTask(Context context, ChatMessageAdapter adapter){
        //constructor
        this.context = context;
        this.adapter = adapter;
        // This preference file supplies the token and also stores the Group JSON written by
        // addGroupPrefs.
        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A null loading row is added here; onPostExecute removes it, but onCancelled does not.
        adapter.addLastItem(null);
        adapter.setLoading();
    }

    @Override
    protected JSONObject doInBackground(String... params) {

        // One request only, with no wait for connectivity and no retry.
        JSONObject jsonResponse=null;

        try {
            URL url;
            // params[1] is the chatroom id; a null params[0] requests without lastMessageId, while
            // a non-null one passes it as the lastMessageId query.
            if(params[0]==null){
                url = new URL(context.getString(R.string.backend_base_url) + "chatroom/" +params[1]+"/message");
            }
            else{
                url = new URL(context.getString(R.string.backend_base_url) + "chatroom/" +params[1]+"/message?lastMessageId="+params[0]);
            }
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), context.getString(R.string.backend_bearer) + " " + prefs.getString(context.getString(R.string.backend_key_user_token), "empty"));
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            // Any status other than 200 skips the body and parses "{}", so onPostExecute sees only
            // the status.
            boolean isError=urlConnection.getResponseCode()!=200?true:false;
            String response = "{}";
            if (!isError) {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                response = Utility.readStreamToString(in);
            }
            jsonResponse = new JSONObject(response);
            jsonResponse.put("response",urlConnection.getResponseCode());
            urlConnection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Null on any failure; onPostExecute then only takes the loading row away.
        return jsonResponse;
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        super.onPostExecute(response);
        try {
            // The null check comes first because doInBackground returns null whenever the request
            // throws.
            if(response != null && response.getInt("response")==503){
                //service on maintenance or user blocked - logout!
                for (int i = 0; i < CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH; i++) {
                    ToastHelper.showToast(context, context.getString(R.string.message_maintenance)+" \uD83D\uDE18", Toast.LENGTH_LONG);
                }
                //close the session facebook side (API)
                FacebookSdk.sdkInitialize(context);
                LoginManager.getInstance().logOut();
                //open sign in activity
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                //clear the screen stack and finish the current activity
                ((Activity) context).finishAffinity();
            }
            else {
                // The loading row is removed on every non-503 path, including a failed request.
                adapter.removeMessage();
                adapter.setLoaded();
                if (response == null || response.getInt("response") != 200) {
                    // A failed request brings no messages and no group to store.
                    return;
                }
                List<Message> messages = new ArrayList<>();
                Group group = new Group();
                try {
                    // Messages and group are parsed in one try; if the messages fail, the group
                    // keeps its empty default.
                    messages = Message.fromJson(response.getJSONObject("data").getJSONArray("messages"));
                    group = Group.singleObjectFromJson(response.getJSONObject("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                adapter.addList(messages);
                // Worked example with a limit of 10: 10 messages gives 0 remainder, so more are
                // expected; 6 or 0 give the last page, and a null row is then appended.
                adapter.setIsLastItem(messages == null || messages.size() == 0 || messages.size() % CONSTANTS.REQUEST.LIMIT > 0 ? true : false);
                if (adapter.getIsLastItem()) {
                    //no more data
                    adapter.addLastItem(null);
                }

                // The toolbar is updated only when the task runs inside ChatActivity.
                if (context instanceof ChatActivity) {
                    ((ChatActivity) context).setToolbar(group.getName(), group.getIsAdmin());
                }

                //we are in chat, no new messages in other groups
                group.setNotificationCount(0);
                // The count, author and time are cleared before saving, so the stored group shows
                // no unread messages.
                group.setLastMessageAuthor("");
                group.setLastMessageTime(null);

                //update preferences - group
                addGroupPrefs(group);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Only the loading flag is reset; the null row added in onPreExecute stays in the adapter.
        adapter.setLoaded();
    }

    /**
     * Serializes the Group with Gson and saves it under its own id as the key, replacing any
     * earlier entry with that id.
     */
    private void addGroupPrefs(Group group){
        //store the group as JSON under its id
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(group);
        prefsEditor.putString(group.getId(), json);
        // apply writes the change to disk in the background rather than blocking the main thread.
        prefsEditor.apply();
    }

}
