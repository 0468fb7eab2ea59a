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

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Posts a comment: params[0] is the post id, params[1] the bearer token and params[2] the comment
 * JSON. On success the input is cleared and the refresh task appends the new comment.
 */
public class CreateCommentTask extends AsyncTask<String, Void, Integer> {

    Context context;
    PostCommentAdapter postCommentAdapter;
    RefreshCommentTask refreshCommentTask;
    EditText editText;
    View view;

    public CreateCommentTask(Context context, PostCommentAdapter postCommentAdapter, RefreshCommentTask refreshCommentTask, EditText editText, View view) {
        this.context = context;
        this.postCommentAdapter = postCommentAdapter;
        this.refreshCommentTask = refreshCommentTask;
        this.editText = editText;
        this.view = view;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The text cannot change while it is being sent.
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
            urlConnection.setRequestMethod("POST");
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
            editText.setText(null);
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            // The shared refresh task can run only once; later comments use a new one.
            if (refreshCommentTask.getStatus().equals(AsyncTask.Status.PENDING)) {
                refreshCommentTask.execute();
            } else {
                new RefreshCommentTask(context, postCommentAdapter).execute();
            }
        } else {
            ToastHelper.showToast(context, context.getString(R.string.message_fail_connection_problem), Toast.LENGTH_LONG);
        }
    }
}
