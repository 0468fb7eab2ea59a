package com.aldator.weharley.common;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.aldator.weharley.R;
import com.aldator.weharley.common.domain.Message;
import com.squareup.picasso.Picasso;

/**
 * Shows a chat photo whole: the bitmap of a photo just sent, else the one at "PhotoURL".
 */
public class PhotoZoomChatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView photo = new ImageView(this);
        setContentView(photo);
        Message message = getIntent().getParcelableExtra("message");
        if (message != null && message.getBitmap() != null) {
            photo.setImageBitmap(message.getBitmap());
        } else {
            Picasso.with(this).load(getIntent().getStringExtra("PhotoURL")).placeholder(R.drawable.placeholder_photo).into(photo);
        }
    }
}
