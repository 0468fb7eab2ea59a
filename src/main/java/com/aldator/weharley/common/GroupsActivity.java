/*
 * Shows two tabs of group lists in a ViewPager bound to a TabLayout, with a button that opens
 * CreateGroupActivity. enteredGroup is the callback that opens a group's chat once the user has
 * joined it.
 */
package com.aldator.weharley.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.aldator.weharley.R;
import com.aldator.weharley.common.domain.Group;
import com.aldator.weharley.common.fragments.EveryGroupFragment;
import com.aldator.weharley.common.fragments.MyGroupsFragment;

/**
 * My groups (with invitations and the join requests to groups I run) and every group, as two tabs.
 */
public class GroupsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // FragmentPagerAdapter calls getItem only when a tab's fragment is not already held by the
        // FragmentManager, then reuses it; position 0 is the user's groups and any other position
        // is every group.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new MyGroupsFragment() : new EveryGroupFragment();
            }

            @Override
            public int getCount() {
                // Fixed at two; getItem and getPageTitle treat every non-zero position as the
                // second tab.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Tab titles come from string resources, in the same order as getItem.
                return getString(position == 0 ? R.string.groups_tab_mine : R.string.groups_tab_every);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);

        findViewById(R.id.tv_create_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GroupsActivity.this, CreateGroupActivity.class));
            }
        });
    }

    /**
     * Called by EnterGroupTask once an open group is joined: the chat of that group opens.
     */
    public void enteredGroup(Group group) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("groupId", group.getId());
        // The whole group travels with its id, so ChatActivity has it at hand along with the
        // required "groupId".
        intent.putExtra("group", group);
        startActivity(intent);
    }
}
