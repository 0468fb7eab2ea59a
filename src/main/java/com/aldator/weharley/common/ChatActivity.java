package com.aldator.weharley.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.aldator.weharley.R;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.fragments.ChatFragment;
import com.aldator.weharley.common.services.MyGcmListenerService;

/**
 * A group's chat. Extras: "groupId" (String) and, optionally, "group" (Group). The details item
 * opens the group's details, which close the chat when the user leaves or deletes the group.
 */
public class ChatActivity extends AppCompatActivity {

    /**
     * Set in onCreate before the receiver is registered, so onReceive never finds it null.
     */
    private ChatFragment chatFragment;
    private boolean isAdmin;

    // Messages from others arrive here while the chat is open, instead of as notifications.
    private final BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both the message and its group id are handed over; the fragment decides what to do
            // with them.
            chatFragment.setPushMessage(intent.getParcelableExtra("messageObject"), intent.getStringExtra("groupId"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a recreation the fragment manager restores the fragment under "chatFrag"; looking
        // it up first keeps a second one from being stacked on it.
        chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag("chatFrag");
        if (chatFragment == null) {
            chatFragment = new ChatFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, chatFragment, "chatFrag").commit();
        }
        // Paired with the unregister in onDestroy, so the receiver lives exactly as long as this
        // activity.
        registerReceiver(newMessageReceiver, new IntentFilter(MyGcmListenerService.SEND_NEW_MESSAGE));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(newMessageReceiver);
        super.onDestroy();
    }

    /**
     * Called by ListMessagesTask after each page; a null name keeps the current title.
     */
    public void setToolbar(String name, boolean isAdmin) {
        if (name != null) {
            setTitle(name);
        }
        // Passed on to EditGroupActivity. It stays false until the first page of messages arrives.
        this.isAdmin = isAdmin;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item opens the details, since the item is not checked.
        Intent intent = new Intent(this, EditGroupActivity.class);
        intent.putExtra("groupId", getIntent().getStringExtra("groupId"));
        intent.putExtra("isAdmin", isAdmin);
        startActivityForResult(intent, CONSTANTS.GROUP_ACTION.LEAVE);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK from the details closes the chat. EditGroupActivity returns it once the
        // user leaves or deletes the group.
        if (requestCode == CONSTANTS.GROUP_ACTION.LEAVE && resultCode == RESULT_OK) {
            finish();
        }
    }

    // ChatFragment asks for permissions through this activity, so the answer is handed back to it.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        chatFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
