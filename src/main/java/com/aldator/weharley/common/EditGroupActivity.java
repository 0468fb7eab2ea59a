package com.aldator.weharley.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.aldator.weharley.R;
import com.aldator.weharley.common.fragments.InvitedUsersFragment;
import com.aldator.weharley.common.fragments.PendingAdminFragment;
import com.aldator.weharley.common.fragments.PendingUsersFragment;
import com.aldator.weharley.common.tasks.CheckNameTask;
import com.aldator.weharley.common.tasks.DeleteGroupTask;
import com.aldator.weharley.common.tasks.LeaveGroupTask;
import com.aldator.weharley.common.tasks.ListGroupDetailsTask;

/**
 * A group's details: its members for everyone; for its admin also the join requests, the
 * unanswered invitations, renaming and deleting. Extras: "groupId" (String), "isAdmin".
 * The result is RESULT_OK once the user leaves or deletes the group.
 */
public class EditGroupActivity extends AppCompatActivity {

    private InvitedUsersFragment membersFragment;
    private PendingAdminFragment pendingAdminFragment;
    private PendingUsersFragment pendingUsersFragment;
    private String groupId;
    private View root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = getLayoutInflater().inflate(R.layout.activity_edit_group, null);
        setContentView(root);
        // Every task on this screen works on this group id.
        groupId = getIntent().getStringExtra("groupId");

        membersFragment = (InvitedUsersFragment) addFragment(R.id.rl_fragment_container_members, new InvitedUsersFragment());
        pendingAdminFragment = (PendingAdminFragment) addFragment(R.id.rl_fragment_container_pending, new PendingAdminFragment());
        pendingUsersFragment = (PendingUsersFragment) addFragment(R.id.rl_fragment_container_pending_users, new PendingUsersFragment());

        findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rename keeps the chat open, whatever leave or delete was refused before it.
                setResult(RESULT_CANCELED);
                new CheckNameTask(EditGroupActivity.this, root, null, true, groupId).execute();
            }
        });
        findViewById(R.id.tv_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditGroupActivity.this, ListGroupUsersActivity.class);
                intent.putExtra("type", "editGroup");
                intent.putExtra("groupId", groupId);
                startActivity(intent);
            }
        });
        findViewById(R.id.tv_leave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the request, so it is in place whenever this screen finishes. Back
                // and Save reset it to RESULT_CANCELED.
                setResult(RESULT_OK);
                new LeaveGroupTask(EditGroupActivity.this, groupId, v).execute(userToken());
            }
        });
        findViewById(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                new DeleteGroupTask(EditGroupActivity.this, groupId, v).execute(userToken());
            }
        });
    }

    // The fragment kept from before a recreation is reused rather than stacked again.
    private Fragment addFragment(int containerId, Fragment fragment) {
        // The tag is the container id as text: container 42 gets "42". Each container gets its own
        // tag, even though two of them could hold the same class.
        Fragment kept = getSupportFragmentManager().findFragmentByTag(String.valueOf(containerId));
        if (kept != null) {
            return kept;
        }
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment, String.valueOf(containerId)).commit();
        return fragment;
    }

    private String userToken() {
        // Falls back to "empty" when no token is stored.
        return getSharedPreferences(getString(R.string.backend_prefs), Context.MODE_PRIVATE)
                .getString(getString(R.string.backend_key_user_token), "empty");
    }

    // Back after a leave or delete that did not go through keeps the chat open.
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    // The lists are reloaded whenever the screen comes back, such as after inviting.
    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so this is the first load as well as the
        // reload.
        refreshActivity();
    }

    /**
     * Reloads the details; ListGroupDetailsTask calls setCheckButton when the user is the admin.
     */
    public void refreshActivity() {
        // Cleared first, so the reload does not add rows to the ones already shown.
        membersFragment.ClearUsers();
        pendingAdminFragment.ClearUsers();
        pendingUsersFragment.ClearUsers();
        new ListGroupDetailsTask(this, root, membersFragment.getListGroupUsersAdapter(),
                pendingAdminFragment.getListGroupUsersAdapter(),
                pendingUsersFragment.getListGroupUsersAdapter()).execute(groupId);
    }

    /**
     * Opens the admin's controls: renaming, deleting and the two pending lists.
     */
    public void setCheckButton(boolean isAdmin) {
        int visibility = isAdmin ? View.VISIBLE : View.GONE;
        // The name and private flag stay visible to non-admins, only disabled. The other admin
        // controls are hidden.
        findViewById(R.id.et_group_name).setEnabled(isAdmin);
        findViewById(R.id.cb_private).setEnabled(isAdmin);
        for (int id : new int[]{R.id.tv_save, R.id.tv_delete, R.id.tv_pending, R.id.rl_fragment_container_pending,
                R.id.tv_pending_users, R.id.rl_fragment_container_pending_users}) {
            findViewById(id).setVisibility(visibility);
        }
    }
}
