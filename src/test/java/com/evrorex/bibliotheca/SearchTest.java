/*
 * Drives the magazine search screen against a StubServer after the sign-in in the @Before method,
 * and checks both the requests the screen sends and what it shows. Each test builds a fresh
 * activity through open(), which also caches the results RecyclerView used by submit, visible and
 * row. submit counts the search requests logged so far, types the query, then polls with
 * TestSupport.await until a newer request is logged and the screen shows the expected state, so
 * the asynchronous answer is waited for rather than assumed. sent gathers one parameter from every
 * logged search request, so tests can compare the values sent.
 */
package com.evrorex.bibliotheca;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.evrorex.bibliotheca.search.LanguageSelectActivity;
import com.evrorex.bibliotheca.search.SearchBibliActivity;
import com.evrorex.bibliotheca.search.SearchCategoryAdapter;
import com.evrorex.bibliotheca.search.adapter.MagHitAdapter;
import com.evrorex.bibliotheca.stubserver.StubServer;
import com.evrorex.bibliotheca.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Magazine search (SearchBibliActivity) for Ada, signed in through LoginNewActivity. Its Retrofit
 * callbacks touch views, so they run on the main looper as on a device (MainThreadCallbacks).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Assigned before every test; its request log is what submit, sent and the assertions count.
     */
    private StubServer server;
    /**
     * Both stay null until open() runs, so every test calls open() before using them.
     */
    private SearchBibliActivity search;
    private RecyclerView list;

    /**
     * Runs before each test, so each one starts signed in as card 21000100001 with categories
     * stored and the server obtained first.
     */
    @Before
    public void signIn() throws Exception {
        server = TestSupport.server();
        TestSupport.signIn("21000100001", "1234");
        TestSupport.storeCategories();
    }

    private void open() {
        // setup() takes the activity through creation to a resumed, visible state, so its views
        // can be looked up right away.
        search = Robolectric.buildActivity(SearchBibliActivity.class).setup().get();
        list = search.findViewById(R.id.recyclerview_magazines);
    }

    /** Submits q as the search box does and waits for its answer (hits or the no-results text). */
    private void submit(String q, final int hits) throws Exception {
        // Taken before the query is set so the wait needs a new request; without it, an earlier
        // search that left the same hit count would satisfy the condition at once.
        final int before = server.requests("bibli_library_magazines").size();
        ((SearchView) search.findViewById(R.id.magazine_searchView)).setQuery(q, true);
        // For hits == 0 an empty adapter is also the state before any answer, so the no-results
        // text must be visible too; for example submit("zzzz", 0) waits until txt_noMags shows.
        TestSupport.await("search " + q, () -> server.requests("bibli_library_magazines").size() > before
                && list.getAdapter().getItemCount() == hits
                && (hits > 0 || visible(R.id.txt_noMags)));
    }

    private boolean visible(int id) {
        return search.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private List<String> sent(String key) {
        List<String> out = new ArrayList<>();
        // Values come out in logged order, one per request, so repeated pages or queries show up
        // as repeats.
        for (StubServer.Request r : server.requests("search/bibli_library_magazines")) {
            out.add(r.params.get(key));
        }
        return out;
    }

    private View row(RecyclerView recycler, int position) throws Exception {
        // A view holder exists only once the row has been laid out, so this polls until the
        // position is bound rather than reading it at once.
        TestSupport.await("row " + position, () -> recycler.findViewHolderForAdapterPosition(position) != null);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void aQuerySearchesTheLibraryAndAHitOpensItsMagazine() throws Exception {
        open();
        submit("the", 3);
        // get(0) is the first search request of this test, the one sent for "the".
        StubServer.Request r = server.requests("search/bibli_library_magazines").get(0);
        assertEquals("101", r.params.get("lib_id"));
        assertEquals("4", r.params.get("storeID"));
        assertEquals("0", r.params.get("page"));
        assertEquals("the", r.params.get("query"));
        // No language has been chosen, so lang goes out empty rather than missing.
        assertEquals("", r.params.get("lang"));
        assertTrue(list.getAdapter() instanceof MagHitAdapter);
        assertTrue(visible(R.id.recyclerview_magazines));
        // Both the overlay and the main layout's alpha must be back to normal for loading to count
        // as over.
        TestSupport.await("loading overlay gone", () -> !visible(R.id.search_new_animate_layout)
                && search.findViewById(R.id.layout_main).getAlpha() == 1f);
        // The store name of the stored country, from getStores.
        assertEquals(1, server.requests("maglists/prod/stores").size());
        // The store name arrives with the getStores answer after the search, so the private field
        // is polled rather than read once.
        TestSupport.await("store name", () -> "United States".equals(ReflectionHelpers.getField(search, "storeName")));

        View hit = row(list, 0);
        assertEquals("Circuit & Code", ((TextView) hit.findViewById(R.id.magazineName)).getText().toString());
        // The click goes to the cv card inside the row, not to the row's itemView.
        hit.findViewById(R.id.cv).performClick();
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(IssueActivityNew.class.getName(), opened.getComponent().getClassName());
        assertEquals("1004", opened.getStringExtra("magazine_id"));
        assertEquals("101", opened.getStringExtra("libraryId"));
    }

    @Test
    public void pageHitsShowAndAPageOpensItsIssueThere() throws Exception {
        open();
        // "weaker dollar" has no magazine hits but does have page hits, which come from a separate
        // discover_pages request.
        submit("weaker dollar", 0);
        RecyclerView pages = search.findViewById(R.id.recyclerview_pages);
        TestSupport.await("page hits", () -> visible(R.id.recyclerview_pages));
        StubServer.Request r = server.requests("search/discover_pages").get(0);
        assertEquals("weaker dollar", r.params.get("q"));
        // No issueid is sent, so the page search covers the library, not one issue.
        assertEquals(null, r.params.get("issueid"));
        row(pages, 0).performClick();
        Intent issue = shadowOf(search).getNextStartedActivity();
        assertEquals("1002006", issue.getStringExtra("issueId"));
        assertEquals("3", issue.getStringExtra("pNo"));
        assertEquals("101", issue.getStringExtra("libraryId"));

        TestSupport.forgetFileProviderRoots();
        IssueActivityNew reader = Robolectric.buildActivity(IssueActivityNew.class, issue).setup().get();
        // The reader starts its next activity asynchronously, so the test waits for an intent to
        // appear before consuming it.
        TestSupport.await("the reader", () -> shadowOf(reader).peekNextStartedActivity() != null);
        // The fragment page=3 matches the pNo extra "3" passed from the tapped page hit.
        assertEquals("page=3", shadowOf(reader).getNextStartedActivity().getData().getFragment());
        assertEquals("3", AppPreferences.getInstance(reader).getString("shortcut_page_no"));
        // A query without page hits shows none.
        submit("zzzz", 0);
        // After a query with no page hits, the page list is hidden again.
        assertTrue(!visible(R.id.recyclerview_pages));
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void theNextPageLoadsOnScrollingToTheEnd() throws Exception {
        open();
        ((SearchView) search.findViewById(R.id.magazine_searchView)).setQuery("a", true);
        // Whenever the last hit shows, the next page is asked for, up to nbPages (3). The page hits
        // share the height, so whether the first page fills the grid depends on which answer comes first.
        TestSupport.await("all pages", () -> {
            // Scrolling inside the poll repeats on each check, so every newly loaded last hit
            // comes into view and asks for the next page; Math.max keeps the position at 0 while
            // the adapter is still empty.
            list.scrollToPosition(Math.max(0, list.getAdapter().getItemCount() - 1));
            return list.getAdapter().getItemCount() >= 10;
        });
        // Exactly 10 hits from three pages shows that no fourth page was asked for.
        assertEquals(10, list.getAdapter().getItemCount());
        // The TreeSet sorts and drops repeats, so the order and duplication of page requests don't
        // matter; each of 0, 1 and 2 was sent, and no other value.
        assertEquals("[0, 1, 2]", new TreeSet<>(sent("page")).toString());
        assertEquals("[a]", new TreeSet<>(sent("query")).toString());
    }

    @Test
    public void noHitsShowTheNoResultsText() throws Exception {
        open();
        submit("zzzz", 0);
        assertTrue(visible(R.id.txt_noMags));

        // A search that the server answers with an error status still ends its loading state.
        TestSupport.await("loading overlay gone", () -> !visible(R.id.search_new_animate_layout));
        // Overriding the property sends the next requests under the gone/ path of the same server.
        System.setProperty(StubServer.PROPERTY, server.baseUrl() + "gone/");
        try {
            ((SearchView) search.findViewById(R.id.magazine_searchView)).setQuery("the", true);
            TestSupport.await("loading overlay gone after the error", () -> !visible(R.id.search_new_animate_layout)
                    && search.findViewById(R.id.layout_main).getAlpha() == 1f);
        } finally {
            // Calling TestSupport.server() again in finally is how the test returns to the normal
            // server after overriding the property, even if the wait fails.
            TestSupport.server();
        }
    }

    @Test
    public void withoutAQueryTheCategoriesShowAndATapOpensOne() throws Exception {
        open();
        assertTrue(visible(R.id.layout_cat_lang));
        RecyclerView categories = search.findViewById(R.id.recyclerviw_categories);
        assertTrue(categories.getAdapter() instanceof SearchCategoryAdapter);
        // Four categories come from TestSupport.storeCategories; the one at position 1 is
        // Technology.
        assertEquals(4, categories.getAdapter().getItemCount());
        row(categories, 1).performClick();
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(MagazineCategoryDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Technology", opened.getStringExtra("categoryname"));

        submit("the", 3);
        assertTrue(!visible(R.id.layout_cat_lang));
        // Clearing the box brings the categories back and asks nothing.
        ((SearchView) search.findViewById(R.id.magazine_searchView)).setQuery("", false);
        assertTrue(visible(R.id.layout_cat_lang));
        assertEquals(0, list.getAdapter().getItemCount());
        // Still one search request: the one from submit("the", 3), so clearing sent nothing.
        assertEquals(1, server.requests("search/bibli_library_magazines").size());
    }

    @Test
    public void theChosenLanguageIsUsedByTheNextSearch() throws Exception {
        open();
        search.findViewById(R.id.layout_language).performClick();
        Intent request = shadowOf(search).getNextStartedActivity();
        assertEquals(LanguageSelectActivity.class.getName(), request.getComponent().getClassName());
        LanguageSelectActivity languages = Robolectric.buildActivity(LanguageSelectActivity.class, request).setup().get();
        ListView names = languages.findViewById(R.id.language_list);
        // Item 1 of the list is German, whose code is de, as the later assertions show.
        shadowOf(names).performItemClick(1);
        assertTrue(languages.isFinishing());
        assertEquals(100, shadowOf(languages).getResultCode());

        // The result carries no data, yet the label changes, so the screen takes the choice from
        // elsewhere than the intent.
        shadowOf(search).receiveResult(request, 100, null);
        assertEquals("German", ((TextView) search.findViewById(R.id.txt_lang)).getText().toString());
        submit("e", 1);
        // One search request, and it carried lang=de.
        assertEquals("[de]", sent("lang").toString());
        assertEquals("Finanzblick", ((TextView) row(list, 0).findViewById(R.id.magazineName)).getText().toString());
    }

    @Test
    public void backReturnsTheSearchResult() throws Exception {
        open();
        search.findViewById(R.id.btn_close).performClick();
        assertTrue(search.isFinishing());
        // Closing sets HomeActivity.SEARCH_RESULT_CODE as the result.
        assertEquals(HomeActivity.SEARCH_RESULT_CODE, shadowOf(search).getResultCode());
    }

    /** "code,name" on opening: the code goes to the server, the name to the label; a bare code has no label. */
    @Test
    public void theLanguagePreferenceIsParsed() throws Exception {
        // Each case is {stored preference, expected language code, expected label}; with three
        // parts, as in "fr,French,x", the code is still taken but the label stays empty.
        String[][] cases = {{"fr,French", "fr", "French"}, {"fr", "fr", ""}, {"fr,French,x", "fr", ""}};
        for (String[] c : cases) {
            AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setLanguagePref(c[0]);
            // A new activity is built for each case because the preference is read when the screen
            // opens.
            open();
            assertEquals(c[2], ((TextView) search.findViewById(R.id.txt_lang)).getText().toString());
            assertEquals(c[1], ReflectionHelpers.getField(search, "language"));
        }
        // Returned from the language screen, any second part is the name; other results change nothing.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setLanguagePref("es,Spanish,x");
        search.findViewById(R.id.layout_language).performClick();
        Intent request = shadowOf(search).getNextStartedActivity();
        // A cancelled result leaves the language at fr from the last case, though the preference
        // now says es.
        shadowOf(search).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("fr", ReflectionHelpers.getField(search, "language"));
        // A result of 100 makes the screen read the preference again; this time the second of its
        // three parts becomes the label.
        shadowOf(search).receiveResult(request, 100, null);
        assertEquals("Spanish", ((TextView) search.findViewById(R.id.txt_lang)).getText().toString());
        submit("e", 1);
        // The code sent with the next search is es, taken from the same preference.
        assertEquals("[es]", sent("lang").toString());
    }
}
