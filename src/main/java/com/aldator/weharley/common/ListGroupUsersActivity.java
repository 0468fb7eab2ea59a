/*
 * Hosts ListGroupUsersFragment under a search box and a done button. An editor action on the box
 * runs the fragment's search with the typed text, and done returns the fragment's current list as
 * the "users" result, which CreateGroupActivity reads.
 */
package com.aldator.weharley.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.aldator.weharley.R;
import com.aldator.weharley.common.fragments.ListGroupUsersFragment;

import java.util.ArrayList;

/**
 * Finds users for a group. "type" "newGroup" collects a selection, handed back as "users";
 * "editGroup" invites at once into the group "groupId".
 */
public class ListGroupUsersActivity extends AppCompatActivity {

    private ListGroupUsersFragment listGroupUsersFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_group_users);

        // Reuses the fragment restored after a recreation instead of adding another one.
        listGroupUsersFragment = (ListGroupUsersFragment) getSupportFragmentManager().findFragmentByTag("usersFrag");
        if (listGroupUsersFragment == null) {
            listGroupUsersFragment = new ListGroupUsersFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.rl_fragment_container, listGroupUsersFragment, "usersFrag").commit();
        }

        ((TextView) findViewById(R.id.et_search)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, such as the keyboard's search or enter key, searches with the
                // box's whole text; returning true consumes the action.
                listGroupUsersFragment.searchUsers(v.getText().toString());
                return true;
            }
        });

        findViewById(R.id.tv_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is copied into an ArrayList because the extra needs one; the result is
                // RESULT_OK even when the list is empty.
                setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("users", new ArrayList<>(listGroupUsersFragment.getListUsers())));
                finish();
            }
        });
    }
}
