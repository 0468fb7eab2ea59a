/*
 * Collects a new group's name, privacy and members, then hands creation to a name check. The
 * chosen members live in InvitedUsersFragment: the add-members button sends the current selection
 * to ListGroupUsersActivity, and the list that comes back replaces the fragment's list. The create
 * button turns that selection into integer ids and passes them, with the inflated root view, to
 * CheckNameTask.
 */
package com.aldator.weharley.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.aldator.weharley.R;
import com.aldator.weharley.common.domain.Users;
import com.aldator.weharley.common.fragments.InvitedUsersFragment;
import com.aldator.weharley.common.tasks.CheckNameTask;

import java.util.ArrayList;
import java.util.List;

/**
 * A new group: its name, whether it is private, and the members chosen in ListGroupUsersActivity.
 * Create checks the name with CheckNameTask, which goes on to CreateGroupTask.
 */
public class CreateGroupActivity extends AppCompatActivity {

    /**
     * Request code for the member picker, matched again in onActivityResult.
     */
    private static final int CHOOSE_MEMBERS = 1;
    private InvitedUsersFragment invitedUsersFragment;
    private View root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating by hand keeps a reference to the layout's root, which CheckNameTask is given
        // later.
        root = getLayoutInflater().inflate(R.layout.activity_create_group, null);
        setContentView(root);

        // A recreated activity gets its fragment back from the FragmentManager under this tag, so
        // a new one is added only when none is found.
        invitedUsersFragment = (InvitedUsersFragment) getSupportFragmentManager().findFragmentByTag("membersFrag");
        if (invitedUsersFragment == null) {
            invitedUsersFragment = new InvitedUsersFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.rl_fragment_container, invitedUsersFragment, "membersFrag").commit();
        }

        findViewById(R.id.tv_add_members).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CreateGroupActivity.this, ListGroupUsersActivity.class);
                intent.putExtra("type", "newGroup");
                // The current selection goes along so the picker starts from it; it is copied into
                // an ArrayList because the extra needs one.
                intent.putParcelableArrayListExtra("users", new ArrayList<>(invitedUsersFragment.selectedUsers()));
                startActivityForResult(intent, CHOOSE_MEMBERS);
            }
        });

        findViewById(R.id.tv_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Integer> usersIds = new ArrayList<>();
                for (Users user : invitedUsersFragment.selectedUsers()) {
                    // Each chosen user's id becomes an Integer; with no members chosen the list
                    // stays empty and is still sent.
                    usersIds.add(Integer.valueOf(user.getId()));
                }
                // The ids go in third place and the last argument is null here, while the rename
                // in EditGroupActivity passes null ids and the group's id.
                new CheckNameTask(CreateGroupActivity.this, root, usersIds, true, null).execute();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed pick changes the selection; backing out of the picker keeps it as it
        // was.
        if (requestCode == CHOOSE_MEMBERS && resultCode == RESULT_OK) {
            List<Users> users = data.getParcelableArrayListExtra("users");
            invitedUsersFragment.updateUsersList(users);
            // The members heading is shown only while at least one member is chosen, so an empty
            // list coming back hides it.
            findViewById(R.id.tv_members).setVisibility(users.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }
}
