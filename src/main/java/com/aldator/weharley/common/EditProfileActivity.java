/*
 * Loads the current name, biography and photo from the extras into the form. A picked image is
 * decoded, recompressed and kept in photoBytes, and it replaces the preview. Save packs the two
 * fields and those bytes into a Profile and hands its edit JSON, with the stored token, to
 * EditProfileInfoTask. Until an image is picked, the photo bytes sent are empty.
 */
package com.aldator.weharley.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.aldator.weharley.R;
import com.aldator.weharley.common.domain.Profile;
import com.aldator.weharley.common.provider.CircleTransform;
import com.aldator.weharley.common.tasks.EditProfileInfoTask;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;

/**
 * Edits one's own name, biography and photo, given in the "userName", "biography" and "photo"
 * extras. EditProfileInfoTask saves them and closes this screen.
 */
public class EditProfileActivity extends AppCompatActivity {

    /**
     * Request code for the image picker, matched in onActivityResult.
     */
    private static final int SELECT_PICTURE = 1;

    private EditText etName;
    private EditText etBio;
    private ImageView ivPhoto;
    // Stays empty while the photo is unchanged; Profile.getFile encodes these bytes.
    private byte[] photoBytes = new byte[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        etName = (EditText) findViewById(R.id.et_name);
        etBio = (EditText) findViewById(R.id.et_bio);
        ivPhoto = (ImageView) findViewById(R.id.iv_photo);

        etName.setText(getIntent().getStringExtra("userName"));
        etBio.setText(getIntent().getStringExtra("biography"));
        // Picasso loads the current photo asynchronously, cropped to a circle, showing the
        // placeholder while loading and when loading fails.
        Picasso.with(this).load(getIntent().getStringExtra("photo"))
                .placeholder(R.drawable.placeholder_profile)
                .transform(new CircleTransform())
                .error(R.drawable.placeholder_profile)
                .into(ivPhoto);

        ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, SELECT_PICTURE);
            }
        });

        findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getSharedPreferences(getString(R.string.backend_prefs), Context.MODE_PRIVATE);
                // Name and biography are sent as they stand in the fields, changed or not.
                Profile profile = new Profile()
                        .setUserName(etName.getText().toString())
                        .setBiography(etBio.getText().toString())
                        .setFile(photoBytes);
                // The task looks up progressBar in the view it is given, a sibling of this button.
                new EditProfileInfoTask((View) v.getParent(), EditProfileActivity.this, prefs).execute(
                        prefs.getString(getString(R.string.backend_key_user_token), "empty"),
                        profile.editToJson().toString());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK) {
            try {
                // The decoded bitmap serves both as the new preview and as the source of the bytes
                // sent.
                Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
                // JPEG at quality 70, as chat photos are sent.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                // Replaces any earlier pick, so only the last chosen image is saved.
                photoBytes = stream.toByteArray();
                ivPhoto.setImageBitmap(bitmap);
            } catch (FileNotFoundException e) {
                // When the picked item cannot be opened, the earlier bytes and the preview stay
                // unchanged.
                e.printStackTrace();
            }
        }
    }
}
