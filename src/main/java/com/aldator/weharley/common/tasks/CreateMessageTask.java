/*
 * Posts one chat message to a chatroom and locks the comment box while the request runs. The
 * constructor finds the comment field, send spinner and send icon in the parent of view, and saves
 * the field's key listener. onPreExecute removes that listener and disables sending, and
 * doInBackground writes the message JSON and returns the status. Afterwards onPostExecute or
 * onCancelled restore the field through giveBackField. On 200 the message is added to the adapter
 * with the stored user id and the current time. A 503 ends the session instead.
 */
package com.aldator.weharley.common.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.method.KeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.aldator.weharley.R;
import com.aldator.weharley.common.ChatActivity;
import com.aldator.weharley.common.LoginActivity;
import com.aldator.weharley.common.adapters.ChatMessageAdapter;
import com.aldator.weharley.common.domain.Message;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.extras.ToastHelper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

public class CreateMessageTask extends AsyncTask<String, Void, Integer> {

    Context context;
    View view;

    ProgressBar pb_send;
    ImageView iv_send;
    EditText et_comment;
    ChatMessageAdapter adapter;
    Message message;
    KeyListener mKeyListener;
    SharedPreferences prefs;

    public CreateMessageTask(Context context, View view, ChatMessageAdapter adapter, Message message) {
        super();
        this.context = context;
        View parent = (View) view.getParent();
        this.adapter = adapter;
        this.message = message;
        et_comment = (EditText) parent.findViewById(R.id.et_comment);
        pb_send = (ProgressBar) parent.findViewById(R.id.pb_send);
        iv_send = (ImageView) parent.findViewById(R.id.iv_send);
        // The original key listener is kept so giveBackField can restore it. Setting the listener
        // to null in onPreExecute is what blocks typing during the send.
        mKeyListener = et_comment.getKeyListener();
        prefs = this.context.getSharedPreferences(this.context.getString(R.string.backend_prefs), Context.MODE_PRIVATE);
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        et_comment.setKeyListener(null);

        pb_send.setVisibility(View.VISIBLE);
        iv_send.setEnabled(false);
        iv_send.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_send_black_24dp));
    }

    @Override
    protected Integer doInBackground(String[] params) {

        int response = 0;

        try {
            // params[0] is the token for the auth header and params[1] the chatroom id, so {"tok",
            // "12"} posts to the base URL plus "chatroom/12/message". The body comes from the
            // message field, not from params.
            URL url = new URL(this.context.getString(R.string.backend_base_url) + "chatroom/" + params[1] + "/message");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestProperty(this.context.getString(R.string.backend_header_maeguru), this.context.getString(R.string.backend_bearer) + " " + params[0]);

            urlConnection.setRequestProperty("content-type", "application/json");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // The JSON is written as UTF-8, and the writer and stream are closed before
            // getResponseCode reads the status. An exception at any step leaves response at 0,
            // which onPostExecute reports as a connection problem.
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));

            writer.write(message.toJson().toString());
            writer.flush();
            writer.close();
            os.close();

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
                // The adapter's last item is removed, the message appended, and a null last item
                // added again, in that order.
                adapter.removeLastItem();
                // The stored user id must be a numeric string, since Integer.valueOf throws on the
                // "empty" fallback.
                message.setUserId(Integer.valueOf(prefs.getString(this.context.getString(R.string.backend_key_user_id), "empty")));
                message.setCreatedAt(Calendar.getInstance().getTime());
                adapter.addMessage(message);
                adapter.addLastItem(null);
            } else if (response == 404) {
                // 404 and 403 close the chat after the toast. The cast requires context to be a
                // ChatActivity.
                ToastHelper.showToast(this.context, this.context.getString(R.string.message_group_not_found), Toast.LENGTH_LONG);
                ((ChatActivity)this.context).finish();
            } else if (response == 403) {
                ToastHelper.showToast(this.context, this.context.getString(R.string.message_group_not_a_member), Toast.LENGTH_LONG);
                ((ChatActivity)this.context).finish();
            } else {
                ToastHelper.showToast(this.context, this.context.getString(R.string.message_fail_connection_problem), Toast.LENGTH_LONG);
            }
            // The field is cleared only after a send; on failure or code 0 the text is set again,
            // so it can be sent once more.
            giveBackField(response == 200);
        }
        else
        {
            // The maintenance toast is queued CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH times.
            // After that the user is logged out, LoginActivity is started and the task's
            // activities are finished. giveBackField is not called on this path.
            for (int i = 0; i < CONSTANTS.REQUEST.MAINTENANCE_TOAST_LENGTH; i++) {
                ToastHelper.showToast(this.context, context.getString(R.string.message_maintenance) + " \uD83D\uDE18", Toast.LENGTH_LONG);
            }

            FacebookSdk.sdkInitialize(context);
            LoginManager.getInstance().logOut();
            Intent loginIntent = new Intent(context,LoginActivity.class);
            context.startActivity(loginIntent);
            ((Activity)context).finishAffinity();
        }
    }

    @Override
    protected void onCancelled() {
        // The chat was left while sending: the field is given back with its text, as after a
        // failed send.
        giveBackField(false);
    }

    /** Makes the field editable again, emptied after a send or with its text, and stops the spinner. */
    private void giveBackField(boolean sent) {
        et_comment.setKeyListener(mKeyListener);
        et_comment.setText(sent ? null : et_comment.getText());

        pb_send.setVisibility(View.GONE);
        iv_send.setEnabled(true);
    }
}
