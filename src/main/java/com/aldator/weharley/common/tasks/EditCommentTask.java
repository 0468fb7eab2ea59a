package com.aldator.weharley.common.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.aldator.weharley.R;
import com.aldator.weharley.common.LoginActivity;
import com.aldator.weharley.common.adapters.PostCommentAdapter;
import com.aldator.weharley.common.extras.ToastHelper;
import com.aldator.weharley.common.fragments.PostCommentFragment;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Saves an edited comment: params[0] is the comment id, params[1] the bearer token and params[2]
 * the comment JSON. On success the row at position shows the new text and the input leaves edit
 * mode.
 */
public class EditCommentTask extends AsyncTask<String, Void, Integer> {

    Context context;
    PostCommentAdapter postCommentAdapter;
    EditText editText;
    View view;
    PostCommentFragment postCommentFragment;
    int position;
    String content;

    public EditCommentTask(Context context, PostCommentAdapter postCommentAdapter, EditText editText, View view, PostCommentFragment postCommentFragment, int position) {
        this.context = context;
        this.postCommentAdapter = postCommentAdapter;
        this.editText = editText;
        this.view = view;
        this.postCommentFragment = postCommentFragment;
        this.position = position;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The text being sent, shown in the row once the server accepts it.
        content = editText.getText().toString();
        editText.setEnabled(false);
    }

    @Override
    protected Integer doInBackground(String... params) {
        int response = 0;

        try {
            URL url = new URL(context.getString(R.string.backend_base_url) + "comment/" + params[0] + "/");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty(context.getString(R.string.backend_header_maeguru), context.getString(R.string.backend_bearer) + " " + params[1]);
            urlConnection.setRequestProperty("content-type", "application/json");
            urlConnection.setRequestMethod("PUT");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(params[2]);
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
        super.onPostExecute(response);

        if (response == 503) {
            for (int i = 0; i < 2; i++) {
                ToastHelper.showToast(context, context.getString(R.string.message_maintenance) + " \uD83D\uDE18", Toast.LENGTH_LONG);
            }

            FacebookSdk.sdkInitialize(context);
            LoginManager.getInstance().logOut();

            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
            ((Activity) context).finishAffinity();
            return;
        }

        editText.setEnabled(true);

        if (response == 200) {
            postCommentAdapter.getListPosts().get(position).setContent(content);
            postCommentAdapter.notifyItemChanged(position);

            postCommentFragment.setIsEditing(false, null, -1);
            editText.setText(null);
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            // The edit stays open, so the user can send it again.
            ToastHelper.showToast(context, context.getString(R.string.message_fail_connection_problem), Toast.LENGTH_LONG);
        }
    }
}
