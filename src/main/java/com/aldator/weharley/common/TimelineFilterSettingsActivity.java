package com.aldator.weharley.common;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.aldator.weharley.R;
import com.aldator.weharley.common.fragments.SettingsFilterProfileFragment;
import com.aldator.weharley.common.fragments.SettingsFilterTimelineFragment;

/**
 * The timeline filter and feedback screen, a tab each for the timeline and the profile. It finishes
 * with no result: the timeline filter list reloads by itself when the stored filter changed.
 */
public class TimelineFilterSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeline_filter_settings);

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new SettingsFilterTimelineFragment() : new SettingsFilterProfileFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getResources().getStringArray(R.array.filter_settings_tabs)[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    /**
     * Called by both pages as their feedback text changes; the answer is whether they may send.
     */
    public boolean setHasText(boolean hasText) {
        return hasText;
    }
}
