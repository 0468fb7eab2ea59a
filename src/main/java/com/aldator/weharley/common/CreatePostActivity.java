/*
 * One screen serves three sends: a new post, an edited post and an edited comment. onCreate reads
 * "postId" and "comment", which decide the hidden controls and, in send, the JSON and the request.
 * A picked image is read whole into photo. SendTask runs the request off the UI thread through
 * JsonRequest.send and turns the status code into a finished screen with its result, the
 * maintenance screen or an error toast. While a request runs, the send button is disabled and the
 * progress bar shown.
 */
package com.aldator.weharley.common;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.aldator.weharley.R;
import com.aldator.weharley.common.domain.Comment;
import com.aldator.weharley.common.domain.Post;
import com.aldator.weharley.common.extras.ToastHelper;
import com.aldator.weharley.common.tasks.JsonRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes a new post (text, an optional photo, anonymous or not), or edits a post or, with the
 * "comment" extra, a comment. The id to edit comes as "postId" and its text as "postText". On
 * success the result is RESULT_OK with the incoming extras, "SUCCESS" and the new "postText".
 */
public class CreatePostActivity extends AppCompatActivity {

    /**
     * Request code for the image picker, matched in onActivityResult.
     */
    private static final int SELECT_PICTURE = 1;

    /**
     * Null for a new post; otherwise the id of the post or comment being edited.
     */
    String postId;
    boolean isComment;
    // The picked photo; empty when there is none, as the post JSON needs bytes.
    byte[] photo = new byte[0];

    EditText etPost;
    CheckBox cbAnonymous;
    ImageView ivPhoto;
    View tvSend;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_post);

        postId = getIntent().getStringExtra("postId");
        isComment = getIntent().getBooleanExtra("comment", false);

        etPost = (EditText) findViewById(R.id.et_post);
        cbAnonymous = (CheckBox) findViewById(R.id.cb_anonymous);
        ivPhoto = (ImageView) findViewById(R.id.iv_photo);
        tvSend = findViewById(R.id.tv_send);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        View tvPhoto = findViewById(R.id.tv_photo);

        // For a new post the extra is absent, and setText with null leaves the field empty.
        etPost.setText(getIntent().getStringExtra("postText"));

        // An edit keeps its photo, and a comment keeps the anonymity it was written with.
        if (postId != null) {
            tvPhoto.setVisibility(View.GONE);
        }
        if (isComment) {
            cbAnonymous.setVisibility(View.GONE);
        }

        tvPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks from the device's external images; the chosen item's URI comes back in
                // onActivityResult.
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), SELECT_PICTURE);
            }
        });

        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK) {
            try {
                // The picked stream is copied in 8 KB chunks until read returns -1, so the bytes
                // are sent as stored, with no re-encoding.
                InputStream in = getContentResolver().openInputStream(data.getData());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                // Assigned only once the whole stream has been read, so a failed read keeps any
                // earlier pick; a new pick replaces the old one.
                photo = out.toByteArray();
                // The preview is decoded from the same bytes that will be sent.
                ivPhoto.setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.length));
                ivPhoto.setVisibility(View.VISIBLE);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void send() {
        String text = etPost.getText().toString();
        // A blank text, spaces included, with no photo sends nothing; a photo alone is enough.
        // Edits never have a photo, so a blank edit is ignored.
        if (text.trim().length() == 0 && photo.length == 0) {
            return;
        }

        SharedPreferences prefs = getSharedPreferences(getString(R.string.backend_prefs), MODE_PRIVATE);
        // With no stored token, the string "empty" is sent as the token.
        String token = prefs.getString(getString(R.string.backend_key_user_token), "empty");

        if (isComment) {
            // The checkbox is hidden for comments, so their anonymity comes from the "isAnonymous"
            // extra, false when absent.
            Comment comment = new Comment().setContent(text).setIsAnonymous(getIntent().getBooleanExtra("isAnonymous", false));
            // For a comment, postId holds the comment's id, giving the path comment/<id>/.
            new SendTask(text).execute("PUT", "comment/" + postId + "/", token, comment.toJson().toString());
        } else {
            // Tags are taken from the text both for new and for edited posts.
            Post post = new Post().setContent(text).setIsAnonymous(cbAnonymous.isChecked()).setTags(getTags(text));
            if (postId == null) {
                // The type follows the photo: picked bytes give "photo" with those bytes,
                // otherwise "text" with the empty array.
                post.setPostType(photo.length > 0 ? "photo" : "text").setFile(photo);
                new SendTask(text).execute("POST", "post/", token, post.toJson().toString());
            } else {
                // Edits go through editedPostToJson, and the type and file are never set on this
                // path.
                new SendTask(text).execute("PUT", "post/" + postId + "/", token, post.editedPostToJson().toString());
            }
        }
    }

    /**
     * The hashtags of the text, without their "#", as the cards mark them.
     */
    private List<String> getTags(String text) {
        List<String> tags = new ArrayList<>();
        // Each "#" followed by word characters yields one tag: "#ride to #coast!" gives ride and
        // coast. A lone "#" gives nothing, and repeats are kept.
        Matcher matcher = Pattern.compile("#(\\w+)").matcher(text);
        while (matcher.find()) {
            tags.add(matcher.group(1));
        }
        return tags;
    }

    /**
     * Sends params[3] as JSON with method params[0] to path params[1], with params[2] as the bearer
     * token, and returns the status code (0 when the request failed).
     */
    private class SendTask extends AsyncTask<String, Void, Integer> {

        /**
         * The text as sent, returned as "postText" so the caller need not read the field again.
         */
        String text;

        SendTask(String text) {
            this.text = text;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            // Blocks a second send while this one runs; onPostExecute enables the button again
            // whatever the outcome.
            tvSend.setEnabled(false);
        }

        @Override
        protected Integer doInBackground(String... params) {
            return JsonRequest.send(CreatePostActivity.this, params[0], params[1], params[2], params[3]);
        }

        @Override
        protected void onPostExecute(Integer response) {
            progressBar.setVisibility(View.GONE);
            tvSend.setEnabled(true);

            // Only 200 counts as success; any other code, including 0 for a failed request, falls
            // to the branches below.
            if (response == 200) {
                // Copying the incoming extras hands the caller back its own ids and flags next to
                // "SUCCESS" and the new text.
                setResult(RESULT_OK, new Intent().putExtras(getIntent()).putExtra("SUCCESS", true).putExtra("postText", text));
                finish();
            } else if (response == 503) {
                // 503 leads to the maintenance handling instead of the generic error toast.
                JsonRequest.maintenance(CreatePostActivity.this);
            } else {
                ToastHelper.showToast(CreatePostActivity.this, getString(R.string.error_message_something_went_wrong), Toast.LENGTH_LONG);
            }
        }
    }
}
