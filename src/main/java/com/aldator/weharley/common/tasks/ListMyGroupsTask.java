/*
 * Fetches a list of groups from the backend on a worker thread and shows it in one of two
 * adapters, chosen by isMyGroups, on the UI thread. onPreExecute locks the swipe control and
 * appends a null placeholder. doInBackground waits for connectivity and retries until it has built
 * a JSON object that holds the HTTP status under "response". onPostExecute then either sends the
 * user to login on a 503 or swaps the placeholder for the parsed groups. hasGroups is written in
 * doInBackground and read in onPostExecute, where it decides whether a page is appended or the
 * list is replaced.
 */
package com.aldator.weharley.common.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.internal.Utility;
import com.facebook.login.LoginManager;
import com.aldator.weharley.R;
import com.aldator.weharley.common.LoginActivity;
import com.aldator.weharley.common.adapters.EveryGroupAdapter;
import com.aldator.weharley.common.adapters.MyGroupsAdapter;
import com.aldator.weharley.common.domain.Group;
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

public class ListMyGroupsTask extends AsyncTask<String, Void, JSONObject> {
    Context context;
    MyGroupsAdapter myGroupsAdapter;
    EveryGroupAdapter everyGroupAdapter;
    SharedPreferences prefs;
    /**
     * Chooses which adapter the callbacks edit: myGroupsAdapter when true, everyGroupAdapter
     * otherwise; onCancelled is the exception and only ever touches myGroupsAdapter.
     */
    boolean isMyGroups;
    boolean hasGroups;
    SwipeRefreshLayout swipe;

    public ListMyGroupsTask(Context context, MyGroupsAdapter myGroupsAdapter, EveryGroupAdapter everyGroupAdapter, boolean isMyGroups, SwipeRefreshLayout swipe) {
        this.context = context;
        this.myGroupsAdapter = myGroupsAdapter;
        this.everyGroupAdapter = everyGroupAdapter;
        this.isMyGroups = isMyGroups;
        this.swipe = swipe;
        // Preferences are read once here, while the stored user token is looked up on each request
        // attempt; "empty" is sent when no token is stored.
        prefs = context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Swipe is disabled while loading and re-enabled after any answer other than 503.
        swipe.setEnabled(false);
        swipe.setRefreshing(true);
        if (isMyGroups) {
            // A null entry is the loading placeholder; onPostExecute removes it on the paging path
            // and on a failed answer, and clears the whole list on a fresh load.
            myGroupsAdapter.addGroup(null);
            myGroupsAdapter.setLoading();
        } else {
            everyGroupAdapter.addGroup(null);
            everyGroupAdapter.setLoading();
        }
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject jsonResponse = null;

        // Loops until a JSON object exists or the task is cancelled. A thrown IOException or
        // JSONException, or a bad URL, leaves jsonResponse null, so the whole request is tried
        // again at once, with no delay unless connectivity is lost. A cancelled task goes to
        // onCancelled instead, so onPostExecute only ever receives a non-null object.
        while (jsonResponse == null && !isCancelled()) {
            // Checks connectivity every CONSTANTS.REQUEST.WAIT milliseconds; an interrupt is only
            // logged, so the wait ends only on reconnection or cancel.
            while (!ConnectivityHelper.isConnected(context) && !isCancelled()) {
                try {
                    Thread.sleep(CONSTANTS.REQUEST.WAIT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                // params[1] is the only argument read; it is also the "all" query value and
                // decides hasGroups below.
                URL url = new URL(context.getString(R.string.backend_base_url) + "chatroom?all="+params[1]);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), context.getString(R.string.backend_bearer)+ " " +prefs.getString(context.getString(R.string.backend_key_user_token), "empty"));
                // A value of "0" counts as a fresh load (hasGroups false) and the list is cleared;
                // any other value appends a page.
                if(params[1].equals("0")){
                    hasGroups = false;
                }else{
                    hasGroups = true;
                }

                // Timeouts must be set before the connection opens, which happens at the first
                // getResponseCode call below.
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);

                boolean isError = false;

                if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK){
                    isError = true;
                }

                // Any non-200 status leaves the body as an empty object, so the result carries
                // only the status. For example, a 404 yields {"response":404} and onPostExecute
                // takes the failure branch.
                String response = "{}";
                if(!isError){
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    response = Utility.readStreamToString(in);
                }

                jsonResponse = new JSONObject(response);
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
            // On 503 the session ends: the maintenance toast is queued MAINTENANCE_TOAST_LENGTH
            // times, the Facebook login is cleared, LoginActivity is started and the task's
            // activities are finished. context must be an Activity for the cast to succeed.
            if(response.getInt("response") == 503){

                for(int i=0; i<CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH; i++)
                    ToastHelper.showToast(context, context.getString(R.string.message_maintenance) + " \uD83D\uDE18", Toast.LENGTH_LONG);

                // The SDK is initialized before LoginManager is used, so logOut can run in this
                // process.
                FacebookSdk.sdkInitialize(context);
                LoginManager.getInstance().logOut();

                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                ((Activity)context).finishAffinity();
            }
            else{
                if(response.getInt("response") == 200){

                    if(isMyGroups){

                        if(hasGroups){
                            myGroupsAdapter.removeGroup();
                            myGroupsAdapter.setLoaded();
                        }else{
                            myGroupsAdapter.getListGroups().clear();
                            myGroupsAdapter.setLoaded();
                        }
                        // Starts empty, so a missing or malformed "data" array adds nothing
                        // instead of stopping the whole update.
                        List<Group> groups = new ArrayList<>();
                        try
                        {
                            groups = Group.fromJson(response.getJSONArray("data"));
                        }
                        catch(JSONException e)
                        {
                            e.printStackTrace();
                        }
                        myGroupsAdapter.addListGroups(groups);
                        // Fewer groups than a full page marks the end. Say LIMIT is 10: 10 groups
                        // give 10 % 10 = 0 and more may follow, while 7 give 7 and 0 gives true
                        // through the size check, so in both cases the list is final.
                        myGroupsAdapter.setIsLastItem(groups == null || groups.size() == 0 || groups.size()%CONSTANTS.REQUEST.LIMIT > 0 ? true : false);
                        if (myGroupsAdapter.getIsLastItem()) {
                            // Every null is stripped first, so a final list ends with exactly one
                            // null entry even if a placeholder was left behind.
                            myGroupsAdapter.getListGroups().removeAll(Collections.singleton(null));
                            myGroupsAdapter.addGroup(null);
                        }

                    }else{
                        // Same steps as the branch above, applied to everyGroupAdapter.
                        if(hasGroups){
                            everyGroupAdapter.removeGroup();
                            everyGroupAdapter.setLoaded();
                        }else{
                            everyGroupAdapter.getListGroups().clear();
                            everyGroupAdapter.setLoaded();
                        }
                        List<Group> groups = new ArrayList<>();

                        try
                        {
                            groups = Group.fromJson(response.getJSONArray("data"));
                        }
                        catch(JSONException e)
                        {
                            e.printStackTrace();
                        }

                        everyGroupAdapter.addListGroups(groups);
                        everyGroupAdapter.setIsLastItem(groups == null || groups.size() == 0 || groups.size()%CONSTANTS.REQUEST.LIMIT > 0 ? true : false);
                        if (everyGroupAdapter.getIsLastItem()) {
                            everyGroupAdapter.getListGroups().removeAll(Collections.singleton(null));
                            everyGroupAdapter.addGroup(null);
                        }

                    }

                }else if(isMyGroups){
                    // Any status other than 200 or 503 only removes the placeholder; the list
                    // keeps its earlier contents and gets no end marker.
                    myGroupsAdapter.removeGroup();
                    myGroupsAdapter.setLoaded();
                }else{
                    everyGroupAdapter.removeGroup();
                    everyGroupAdapter.setLoaded();
                }
                // Reached for every status but 503, whichever adapter was updated.
                swipe.setEnabled(true);
                swipe.setRefreshing(false);
                swipe.clearAnimation();


            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Only myGroupsAdapter is reset here; everyGroupAdapter and swipe keep the state that
        // onPreExecute gave them.
        if(myGroupsAdapter != null) {
            myGroupsAdapter.removeGroup();
            myGroupsAdapter.setLoaded();
        }
    }
}
