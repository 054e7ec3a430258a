/*
 * Robolectric tests for the magazine category listing screen, opened by category name or by
 * collection. setUp starts the test server, signs in one account and stores the categories.
 * Helpers wait until the listing or its status text appears, scroll the grid until a position has
 * a view holder, tap filter chips, and read the query parameters of the last magazine request.
 * This lets the tests check both the items on screen and the request sent for them.
 */
package com.evrorex.bibliotheca;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrorex.bibliotheca.stubserver.StubServer;
import com.evrorex.bibliotheca.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MagazineCategoryDetailActivity for Ada (Riverside library), with the categories of the sync data stored. */
@RunWith(RobolectricTestRunner.class)
public class CategoryScreenTest {

    /**
     * Server started fresh in setUp; its recorded requests are what lastRequest() reads.
     */
    private StubServer server;
    private MagazineCategoryDetailActivity activity;
    private RecyclerView grid;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.signIn("21000100001", "1234");
        TestSupport.storeCategories();
    }

    private void open(String extra, String value) throws Exception {
        // Each call builds a new activity and replaces the fields, so later helper calls work on
        // the latest screen.
        activity = Robolectric.buildActivity(MagazineCategoryDetailActivity.class, new Intent().putExtra(extra, value)).setup().get();
        grid = activity.findViewById(R.id.recyclerview_category_magazines);
        // The listing counts as done once the progress view is gone and either the adapter is set
        // or the status text shows, which also covers the empty and offline cases that never set
        // an adapter.
        TestSupport.await("the listing", () -> activity.findViewById(R.id.category_detail_progress).getVisibility() == View.GONE
                && (grid.getAdapter() != null || activity.findViewById(R.id.txt_status).getVisibility() == View.VISIBLE));
    }

    private String name(int position) throws Exception {
        TestSupport.await("magazine " + position, () -> {
            // Positions beyond the loaded items scroll to the last one instead, and the wait
            // repeats. In the first test this is how name(5) ends with page "1" requested: only
            // four items load at first.
            grid.scrollToPosition(Math.min(position, grid.getAdapter().getItemCount() - 1));
            return grid.findViewHolderForAdapterPosition(position) != null;
        });
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.magazineName)).getText().toString();
    }

    private Map<String, String> lastRequest() {
        // Parameters of the newest magazine request; this throws if none was recorded.
        return server.requests("bibli_library_magazines").get(server.requests("bibli_library_magazines").size() - 1).params;
    }

    private void tapChip(int recycler, int position) throws Exception {
        final RecyclerView chips = activity.findViewById(recycler);
        TestSupport.await("chip " + position, () -> chips.findViewHolderForAdapterPosition(position) != null);
        chips.findViewHolderForAdapterPosition(position).itemView.performClick();
        // A tap starts a new request, so the helper waits for the progress view to hide before the
        // caller reads the grid or the request.
        TestSupport.await("the new listing", () -> activity.findViewById(R.id.category_detail_progress).getVisibility() == View.GONE);
    }

    @Test
    public void listingsPageAndOpenAMagazine() throws Exception {
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).putString("languages", "en");
        open("categoryname", "NEW ARRIVALS");
        // The "NEW ARRIVALS" name is sent as category id "NA".
        assertEquals("NA", lastRequest().get("categoryID"));
        // Opening the screen stores the screen height in preferences.
        assertTrue(AppPreferences.getInstance(activity).getInt("screen_height") > 0);
        assertEquals("Market Lines", name(1));
        // Riverside lends six English magazines, four a page.
        assertEquals("Trail Runner", name(5));
        assertEquals("1", lastRequest().get("page"));
        assertEquals("en", lastRequest().get("lang"));
        // Six items after the second page means the first page's four were kept and the next two
        // appended.
        assertEquals(6, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(5).itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(IssueActivityNew.class.getName(), next.getComponent().getClassName());
        assertEquals("1010", next.getStringExtra("magazine_id"));

        open("categoryname", "POPULAR ON EVROREX");
        // The popular listing is sent as category id "BS".
        assertEquals("BS", lastRequest().get("categoryID"));
        assertEquals("Circuit & Code", name(1));

        open("collection", "Family");
        assertEquals("Gadget Review", name(0));
        assertEquals("Kitchen Table", name(1));
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void theEndOfTheListAsksOnceForThePageThatIsLoading() throws Exception {
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).putString("languages", "en");
        grid = TestSupport.scrollTwiceWhileAPageLoads(server, "bibli_library_magazines", () -> {
            activity = Robolectric.buildActivity(MagazineCategoryDetailActivity.class, new Intent().putExtra("categoryname", "NEW ARRIVALS")).setup().get();
            return activity.findViewById(R.id.recyclerview_category_magazines);
        }, 3);
        TestSupport.await("the second page", () -> grid.getAdapter().getItemCount() == 6);
        // Only two requests were made, the first page and page "1", so the second scroll while
        // loading asked for nothing more.
        assertEquals(2, server.requests("bibli_library_magazines").size());
        assertEquals("1", lastRequest().get("page"));
    }

    @Test
    public void filterChipsAddAndRemoveFilters() throws Exception {
        open("categoryname", "Business");
        assertEquals(3, grid.getAdapter().getItemCount());
        RecyclerView available = activity.findViewById(R.id.recyclerview_available_items);
        assertEquals(View.VISIBLE, available.getVisibility());
        // Business, Editor's Picks, Weekly Reads, English, German
        tapChip(R.id.recyclerview_available_items, 4);
        // Adding the German chip sends lang "de" while keeping category id "11", and narrows the
        // listing from three items to one.
        assertEquals("de", lastRequest().get("lang"));
        assertEquals("11", lastRequest().get("categoryID"));
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("Finanzblick", name(0));

        // Selected chips are Business then German here, so position 1 removes the language filter
        // and the three items return.
        tapChip(R.id.recyclerview_selected_items, 1);
        assertEquals("", lastRequest().get("lang"));
        assertEquals(3, grid.getAdapter().getItemCount());

        // Without its category chip, the listing is of English magazines in every category.
        tapChip(R.id.recyclerview_available_items, 3);
        // After English is added, selected position 0 is the category chip; removing it sends an
        // empty category id while lang stays "en".
        tapChip(R.id.recyclerview_selected_items, 0);
        assertEquals("", lastRequest().get("categoryID"));
        assertEquals("en", lastRequest().get("lang"));
    }

    @Test
    public void noMagazinesAndNoInternet() throws Exception {
        // No magazine in this listing is in Italian, so the server returns none and the status
        // text shows.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).putString("languages", "it");
        open("categoryname", "Sports");
        TextView status = activity.findViewById(R.id.txt_status);
        assertEquals(activity.getString(R.string.no_magazines_found), status.getText().toString());

        // With no active network, the reopened screen shows the no-internet text instead of
        // requesting.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open("categoryname", "Sports");
        status = activity.findViewById(R.id.txt_status);
        assertEquals(activity.getString(R.string.no_internet), status.getText().toString());
    }
}
