package com.aldator.weharley.common;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.aldator.weharley.R;
import com.aldator.weharley.common.domain.business.CONSTANTS;
import com.aldator.weharley.common.fragments.SearchFriendsFragment;
import com.aldator.weharley.common.fragments.SearchHashtagFragment;
import com.aldator.weharley.common.fragments.SearchPostFragment;
import com.aldator.weharley.common.provider.SearchableProvider;

/**
 * Search screen: its own search field over three tabs (posts, hashtags, people). A query comes from
 * the field or from an ACTION_SEARCH intent (a tapped hashtag, a recent suggestion) and is saved to
 * the recent suggestions.
 */
public class SearchResultsActivity extends AppCompatActivity {

    SearchView searchView;
    ViewPager viewPager;
    Fragment[] fragments = new Fragment[3];
    // A query waits here until the three pages have their views.
    String pendingQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);

        searchView = (SearchView) findViewById(R.id.sv_search);
        searchView.setSearchableInfo(((SearchManager) getSystemService(SEARCH_SERVICE)).getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        viewPager = (ViewPager) findViewById(R.id.pager);
        // Keeps all three pages alive, so each one holds the results of the query.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0)
                    return new SearchPostFragment();
                else if (position == 1)
                    return new SearchHashtagFragment();
                return new SearchFriendsFragment();
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getResources().getStringArray(R.array.search_tabs)[position];
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                fragments[position] = (Fragment) super.instantiateItem(container, position);
                return fragments[position];
            }

            @Override
            public void finishUpdate(ViewGroup container) {
                super.finishUpdate(container);
                update();
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            searchView.setQuery(query, false);
            // A tapped "#tag" opens on the hashtag tab.
            if (query.startsWith("#"))
                viewPager.setCurrentItem(1);
            search(query);
        }
    }

    private void search(String query) {
        searchView.clearFocus();
        new SearchRecentSuggestions(this, SearchableProvider.AUTHORITY, SearchableProvider.MODE).saveRecentQuery(query, null);
        pendingQuery = query;
        update();
    }

    private void update() {
        if (pendingQuery == null)
            return;
        for (Fragment fragment : fragments) {
            if (fragment == null || fragment.getView() == null)
                return;
        }
        ((SearchPostFragment) fragments[0]).UpdatePost(pendingQuery);
        ((SearchHashtagFragment) fragments[1]).UpdatePost(pendingQuery);
        ((SearchFriendsFragment) fragments[2]).UpdatePost(pendingQuery);
        pendingQuery = null;
    }

    public int getSelectedTab() {
        return viewPager.getCurrentItem();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A post edited from a result row comes back here; the tab it came from gets the new text.
        if (requestCode == CONSTANTS.POST_ACTION.EDIT && resultCode == RESULT_OK && data.getBooleanExtra("SUCCESS", false)) {
            int tab = data.getIntExtra("tab", getSelectedTab());
            if (tab == 0)
                ((SearchPostFragment) fragments[0]).setEditedPost(data.getStringExtra("postText"), data.getStringExtra("postId"));
            else if (tab == 1)
                ((SearchHashtagFragment) fragments[1]).setEditedPost(data.getStringExtra("postText"), data.getStringExtra("postId"));
        }
    }
}
