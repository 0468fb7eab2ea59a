/*
 * Robolectric tests for search results, topic pages, hashtag links and the timeline filter. setUp
 * signs up Harley Fan, who writes three posts through the server's create-post call: two text
 * posts and one photo post, under the topics viagem and garagem. It then signs up Ana. Tests run
 * the real activities and wait on the sizes of the adapters' post and friend lists, read through
 * posts(), people() and contents(). Search results sit in three fragments: fragments[0] holds
 * posts by text, fragments[1] posts by hashtag, and fragments[2] people.
 */
package com.aldator.weharley.common;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import com.aldator.weharley.R;
import com.aldator.weharley.backend.BackendServer;
import com.aldator.weharley.common.adapters.FriendAdapter;
import com.aldator.weharley.common.adapters.PostAdapter;
import com.aldator.weharley.common.domain.Friend;
import com.aldator.weharley.common.domain.Post;
import com.aldator.weharley.common.extras.Hashtag;
import com.aldator.weharley.common.fragments.SettingsFilterTimelineFragment;
import com.aldator.weharley.common.fragments.TimelineFilterFragment;
import com.aldator.weharley.common.provider.SearchableProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search, topics and the timeline filter. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() {
        TestHost.setUp();
        // Only one post carries #harley and two contain the word harley. The third has a file, so
        // post() sends it as a photo.
        TestHost.signUp("Harley Fan", "fan@example.com", "segredo");
        post("Viagem de #harley pela serra", null, "viagem");
        post("Minha harley nova", null, "garagem");
        post("Foto da estrada", "AAEC", "viagem");
        TestHost.signUp("Ana", "ana@example.com", "segredo");
    }

    @Test
    public void searchFindsPostsHashtagsAndPeopleAndOffersThePastQuery() {
        // setQuery with submit set to true runs the search as if the user had pressed search.
        SearchResultsActivity search = Robolectric.buildActivity(SearchResultsActivity.class).setup().get();
        ((SearchView) search.findViewById(R.id.sv_search)).setQuery("harley", true);

        // "harley" matches the two posts whose text has the word, the one tagged #harley, and the
        // one person whose name contains it, Harley Fan; Ana does not match.
        TestHost.waitFor(() -> posts(search.fragments[0]).size() == 2 && posts(search.fragments[1]).size() == 1
                && people(search.fragments[2]).size() == 1);
        assertEquals("Viagem de #harley pela serra", posts(search.fragments[1]).get(0).getContent());
        assertEquals("Harley Fan", people(search.fragments[2]).get(0).name);

        // What the search field's suggestions ask the provider for, as the user types again.
        TestHost.waitFor(() -> suggestions("har").contains("harley"));
    }

    @Test
    public void resultsShowAgainAfterARotation() {
        // recreate() builds a fresh activity, so the new instance's fragments are read, and all
        // three tabs must fill again.
        ActivityController<SearchResultsActivity> controller = Robolectric.buildActivity(SearchResultsActivity.class).setup();
        ((SearchView) controller.get().findViewById(R.id.sv_search)).setQuery("harley", true);
        TestHost.waitFor(() -> posts(controller.get().fragments[0]).size() == 2);
        SearchResultsActivity search = controller.recreate().get();
        TestHost.waitFor(() -> posts(search.fragments[0]).size() == 2 && posts(search.fragments[1]).size() == 1
                && people(search.fragments[2]).size() == 1);
    }

    @Test
    public void searchLoadsTheNextPageWhenScrolledToTheEnd() {
        // Eleven more posts contain passeio, and the first page holds 10. Scrolling to the last
        // loaded row, position 9, must bring the 11th, which is "Passeio 0", the first one
        // written, so results come newest first.
        for (int i = 0; i < 11; i++) {
            post("Passeio " + i, null, "viagem");
        }
        SearchResultsActivity search = Robolectric.buildActivity(SearchResultsActivity.class).setup().get();
        ((SearchView) search.findViewById(R.id.sv_search)).setQuery("passeio", true);
        TestHost.waitFor(() -> posts(search.fragments[0]).size() == 10);

        ((RecyclerView) search.fragments[0].getView().findViewById(R.id.rv_list)).scrollToPosition(9);
        TestHost.waitFor(() -> posts(search.fragments[0]).size() == 11);
        assertEquals("Passeio 0", posts(search.fragments[0]).get(10).getContent());
    }

    @Test
    public void topicAndTappedHashtagShowOnlyTheirPosts() {
        // The viagem topic page lists its two posts, and the photo post comes first as the newer
        // of the two.
        Activity topic = Robolectric.buildActivity(SubjectSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SubjectSearchActivity.class).putExtra("title", "viagem")).setup().get();
        RecyclerView list = (RecyclerView) topic.findViewById(R.id.rv_list);
        TestHost.waitFor(() -> contents(list).size() == 2);
        assertEquals("Foto da estrada", contents(list).get(0));

        // Laid out, the second row's text carries the "#harley" span.
        list.measure(0, 0);
        // A 480 by 1600 layout leaves room for both rows, so findViewHolderForAdapterPosition(1)
        // returns a bound holder.
        list.layout(0, 0, 480, 1600);
        TextView text = (TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_posttext);
        Spanned spanned = (Spanned) text.getText();
        // The Hashtag span's onClick is called the way a tap would call it; it opens search on tab
        // 1, the hashtag tab, which holds only the #harley post.
        spanned.getSpans(0, spanned.length(), Hashtag.class)[0].onClick(text);

        SearchResultsActivity search = (SearchResultsActivity) TestHost.next(topic);
        assertEquals(1, search.getSelectedTab());
        TestHost.waitFor(() -> posts(search.fragments[1]).size() == 1);
        assertEquals("Viagem de #harley pela serra", posts(search.fragments[1]).get(0).getContent());
    }

    @Test
    public void filterScreenFiltersTheTimelineAndSendsFeedback() {
        ActivityController<TimelineActivity> controller = Robolectric.buildActivity(TimelineActivity.class).setup();
        // fragments[1] of the timeline is the filter fragment; its settings card opens the filter
        // settings screen.
        TimelineFilterFragment filter = (TimelineFilterFragment) controller.get().fragments[1];
        filter.getView().findViewById(R.id.cv_filter_settings).performClick();

        TimelineFilterSettingsActivity settings = (TimelineFilterSettingsActivity) TestHost.next(controller.get());
        View page = null;
        // The settings page is picked from the support fragment manager by its type.
        for (Fragment fragment : settings.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsFilterTimelineFragment) page = fragment.getView();
        }
        // Picking photos only, sending feedback and finishing leaves the default RESULT_CANCELED,
        // so the timeline must pick up the new filter when it resumes.
        page.findViewById(R.id.layout_picture_only).performClick();
        ((EditText) page.findViewById(R.id.feedback)).setText("Mais fotos, por favor");
        page.findViewById(R.id.tv_send).performClick();
        settings.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());

        // Pausing and resuming the timeline reloads the filter list with the photo filter, leaving
        // only "Foto da estrada"; the server's feedback store must also hold the sent text.
        controller.pause().resume();
        RecyclerView list = (RecyclerView) filter.getView().findViewById(R.id.rv_list);
        TestHost.waitFor(() -> contents(list).size() == 1);
        assertEquals("Foto da estrada", contents(list).get(0));
        TestHost.waitFor(() -> feedback().contains("_timelineFilterFeedback] Mais fotos, por favor"));
    }

    @Test
    public void changingTheFilterAfterTheLastPageReloadsTheList() {
        // The filter is written to preferences before launch. "photo" gives the 1 photo post, and
        // "text" later gives the 2 text posts.
        setFilter("photo");
        ActivityController<TimelineActivity> controller = Robolectric.buildActivity(TimelineActivity.class).setup();
        RecyclerView list = (RecyclerView) controller.get().fragments[1].getView().findViewById(R.id.rv_list);
        TestHost.waitFor(() -> contents(list).size() == 1);

        setFilter("text");
        // The 1-post list was already its last page, so this checks that a changed filter still
        // reloads the list on resume.
        controller.pause().resume();
        TestHost.waitFor(() -> contents(list).size() == 2);
        assertTrue(!contents(list).contains("Foto da estrada"));
    }

    @Test
    public void editedPostGoesToTheTabItCameFrom() {
        // Started by an ACTION_SEARCH intent for "#harley", the text tab and the hashtag tab each
        // hold that one post.
        SearchResultsActivity search = Robolectric.buildActivity(SearchResultsActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "#harley")).setup().get();
        TestHost.waitFor(() -> posts(search.fragments[0]).size() == 1 && posts(search.fragments[1]).size() == 1);
        Post post = posts(search.fragments[1]).get(0);

        // The result names tab 1, so only the hashtag tab's copy changes. The text tab keeps the
        // old content, which shows each tab holds its own Post object.
        search.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("SUCCESS", true)
                .putExtra("postId", post.getId()).putExtra("postText", "Editado").putExtra("tab", 1));
        assertEquals("Editado", posts(search.fragments[1]).get(0).getContent());
        assertEquals("Viagem de #harley pela serra", posts(search.fragments[0]).get(0).getContent());
    }

    private static void setFilter(String filter) {
        // commit writes synchronously, so the filter is saved before the next screen reads it.
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE)
                .edit().putString(context.getString(R.string.preferences_filter), filter).commit();
    }

    private static List<Post> posts(Fragment fragment) {
        // Null entries in the adapter list are skipped, so sizes count only real posts.
        List<Post> posts = new ArrayList<>();
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.rv_list);
        for (Post post : ((PostAdapter) list.getAdapter()).getListPosts()) {
            if (post != null) posts.add(post);
        }
        return posts;
    }

    private static List<Friend> people(Fragment fragment) {
        // Null entries are skipped here too, so people(...).size() counts only listed friends.
        List<Friend> people = new ArrayList<>();
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.rv_friends);
        for (Friend friend : ((FriendAdapter) list.getAdapter()).getListFriends()) {
            if (friend != null) people.add(friend);
        }
        return people;
    }

    private static List<String> contents(RecyclerView list) {
        List<String> contents = new ArrayList<>();
        for (Post post : ((PostAdapter) list.getAdapter()).getListPosts()) {
            if (post != null) contents.add(post.getContent());
        }
        return contents;
    }

    private static List<String> suggestions(String typed) {
        List<String> queries = new ArrayList<>();
        // Queries the app's search-suggestion provider the way the search field would and collects
        // each row's suggested query; try-with-resources closes the cursor.
        Uri uri = Uri.parse("content://" + SearchableProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, " ?", new String[]{typed}, null)) {
            while (cursor.moveToNext()) {
                queries.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
            }
        }
        return queries;
    }

    /** The feedback messages the server has stored. */
    private static String feedback() {
        // Reads BackendServer's static store and then its feedback field by reflection, returning
        // it as text; any reflective failure fails the test.
        try {
            Field storeField = BackendServer.class.getDeclaredField("store");
            storeField.setAccessible(true);
            Object store = storeField.get(null);
            Field feedbackField = store.getClass().getDeclaredField("feedback");
            feedbackField.setAccessible(true);
            return feedbackField.get(store).toString();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Posts as the signed-in user, through the server's create-post call. */
    private static void post(String content, String file, String topic) {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // The body names one topic, no tags and not anonymous. postType is photo only when a
            // file is given, and the file is an empty string otherwise.
            JSONObject body = new JSONObject().put("content", content).put("isAnonymous", false)
                    .put("tags", new JSONArray()).put("topics", new JSONArray().put(topic))
                    .put("postType", file == null ? "text" : "photo").put("file", file == null ? "" : file);
            // The stored user token makes the current user the author, so posts written in setUp
            // belong to Harley Fan.
            TestHost.api(context.getSharedPreferences(context.getString(R.string.backend_prefs), Context.MODE_PRIVATE)
                    .getString(context.getString(R.string.backend_key_user_token), ""), "POST", "post", body.toString());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
