/*
 * Drives HomeActivity under Robolectric against the StubServer from TestSupport.server(), covering
 * the browse screen, the favourites tab, the settings tab with the toolbar actions, and the sync
 * that runs when Home opens. Each test sets up the server and, where needed, a signed-in card with
 * TestSupport.signIn, builds the activity with open(), and uses TestSupport.await for views and
 * data that fill in after the activity is up. Results are read from views, from intents the
 * activity's shadow recorded, from AppPreferences, from the server's recorded requests and from
 * DatabaseHelper.
 */
package com.evrorex.bibliotheca;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.fragment.FavouriteFragment;
import com.evrorex.bibliotheca.fragment.SettingsFragment;
import com.evrorex.bibliotheca.loginnew.LoginNewActivity;
import com.evrorex.bibliotheca.search.SearchBibliActivity;
import com.evrorex.bibliotheca.stubserver.StubServer;
import com.evrorex.bibliotheca.utils.AppPreferences;
import com.evrorex.bibliotheca.utils.EvrorexApp;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Builds HomeActivity through Robolectric's setup(), which runs create, start and resume, with
     * the "fragment" extra set to the given name. A null name leaves the extra null, and the
     * browse test uses that to get the browse screen.
     */
    private static HomeActivity open(String fragment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("fragment", fragment);
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    @Test
    public void browseShowsKeywordsAndReadsAndAnArticleOpensItsMagazine() throws Exception {
        TestSupport.server();
        TestSupport.signIn("21000100001", "1234");
        HomeActivity home = open(null);
        LinearLayout keywords = home.findViewById(R.id.browse_keywords);
        RecyclerView articles = home.findViewById(R.id.browse_articles);
        // Both containers fill only after the activity is up, so the test waits until each has at
        // least one child before it asserts.
        TestSupport.await("browse", () -> keywords.getChildCount() > 0 && articles.getChildCount() > 0);

        assertEquals("interest rates", ((TextView) keywords.getChildAt(0)).getText().toString());
        // The adapter count covers all six articles, including rows that have not been laid out.
        assertEquals(6, articles.getAdapter().getItemCount());
        articles.getChildAt(0).performClick();
        Intent magazine = shadowOf(home).getNextStartedActivity();
        assertEquals(IssueActivityNew.class.getName(), magazine.getComponent().getClassName());
        // Any of three magazine ids is accepted, so the check uses a regex alternation rather than
        // a single value.
        assertTrue(magazine.getStringExtra("magazine_id").matches("1001|1004|1008"));
        // Home stays open underneath the magazine screen.
        assertFalse(home.isFinishing());
    }

    @Test
    public void myCollectionsShowsFavouritesFiltersThemAndAsksAGuestToSignIn() throws Exception {
        TestSupport.server();
        // No signIn here, so the tab is opened by a guest.
        HomeActivity home = open("mycollections");
        View login = home.findViewById(R.id.mLinearFavLogin);
        TestSupport.await("the login prompt", () -> login.getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.please_login_to_view_your_favourite_magazines),
                ((TextView) home.findViewById(R.id.mTxtLoginMagazineDesc)).getText().toString());

        // Signed in from the prompt, the tab shows the reader's magazines.
        home.findViewById(R.id.mBtnLogFavFrag).performClick();
        // The prompt starts LoginNewActivity for a result. The test signs the card in itself and
        // then hands back result code 111, the code LoginTest sees the login screen set on
        // success.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LoginNewActivity.class.getName(), request.intent.getComponent().getClassName());
        TestSupport.signIn("21000100001", "1234");
        shadowOf(home).receiveResult(request.intent, 111, new Intent());
        // Runs the work that the result handling posted to the main looper before the test waits
        // on the grid.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = home.findViewById(R.id.mGridFavourite);
        TestSupport.await("the favourites", () -> grid.getAdapter() != null && grid.getChildCount() > 0);
        assertEquals(3, grid.getAdapter().getItemCount());
        ((SearchView) home.findViewById(R.id.fav_magazine_searchView)).setQuery("CODE", true);
        assertEquals(1, grid.getAdapter().getItemCount());
        TestSupport.await("the filter", () -> grid.getChildCount() == 1);
        // The image in the only remaining row opens magazine 1004 for a result.
        grid.getChildAt(0).findViewById(R.id.magazineImg).performClick();
        assertEquals("1004", shadowOf(home).getNextStartedActivityForResult().intent.getStringExtra("magazine_id"));
        // The box's X brings the whole list back.
        ((SearchView) home.findViewById(R.id.fav_magazine_searchView)).setQuery("", false);
        // Clearing the query without submitting it restores all three items.
        assertEquals(3, grid.getAdapter().getItemCount());

        // Favourites loaded again take the place of those shown.
        DatabaseHelper db = new DatabaseHelper(home);
        // Rewrites the stored favourites as the first two of the three and reloads the first
        // fragment directly. The await checks for exactly two, so a reload that appended rather
        // than replaced would show five and fail.
        db.saveFavourites(new ArrayList<>(db.getFavourites("", "mag_lang='All'").subList(0, 2)));
        ((FavouriteFragment) home.getSupportFragmentManager().getFragments().get(0)).loadFavourites();
        TestSupport.await("the two favourites", () -> grid.getAdapter().getItemCount() == 2);
    }

    @Test
    public void settingsTabAndTheSearchAndLibraryActions() throws Exception {
        TestSupport.server();
        TestSupport.signIn("21000100001", "1234");
        HomeActivity home = open(null);
        ((TabLayout) home.findViewById(R.id.home_tabs)).getTabAt(2).select();
        // The tab change may not be finished when select() returns, so the test waits until the
        // container holds a SettingsFragment.
        TestSupport.await("settings", () -> home.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof SettingsFragment);
        assertNotNull(home.findViewById(R.id.btnLogout));

        Toolbar toolbar = home.findViewById(R.id.home_toolbar);
        // Fires the toolbar's search item as though it were tapped, which starts
        // SearchBibliActivity for a result.
        toolbar.getMenu().performIdentifierAction(R.id.home_action_search, 0);
        ShadowActivity.IntentForResult search = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SearchBibliActivity.class.getName(), search.intent.getComponent().getClassName());
        // Hands back SEARCH_RESULT_CODE with a null data Intent. The test only passes if Home
        // handles a result without data.
        shadowOf(home).receiveResult(search.intent, HomeActivity.SEARCH_RESULT_CODE, null);
        toolbar.getMenu().performIdentifierAction(R.id.home_action_library, 0);
        // The library item uses a plain start, not a start for a result.
        assertEquals(LibraryMagazineActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void syncKeepsARefreshedTokenSignsOutAnEndedSessionAndCleansOldDownloads() throws Exception {
        StubServer server = TestSupport.server();
        TestSupport.signIn("21000200001", "2468");
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        // The first open must replace this stored access token with a new auth token. The
        // "tk-5003-" prefix carries the user id that IssueScreenTest sees sent for this same card.
        prefs.setLibraryAccessToken("tok-chloe-expired");
        open(null);
        TestSupport.await("the refreshed token", () -> prefs.getAuthToken(null).startsWith("tk-5003-"));
        open(null);
        // A second open sends a second check_sync request. Its "token" header must be the
        // refreshed token, which shows the refresh was stored and reused.
        TestSupport.await("the second sync", () -> server.requests("check_sync").size() == 2);
        assertEquals(prefs.getAuthToken(null), server.requests("check_sync").get(1).headers.get("token"));

        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Two library downloads. Only the first is backdated six days, past the five-day cutoff
        // that LibraryScreenTest pins; the second keeps its insertion time.
        db.insertLibraryDownload("1001", "1001001", "0");
        db.insertLibraryDownload("1002", "1002001", "0");
        db.getDatabase().execSQL("UPDATE library_downloads SET current_milli_time = ? WHERE edition_id = '1001001'",
                new Object[]{System.currentTimeMillis() - Duration.ofDays(6).toMillis()});
        File old = new File(EvrorexApp.storagePath + "/Library/1001/1001/1001001/page.pdf");
        File recent = new File(EvrorexApp.storagePath + "/Library/1002/1002/1002001/page.pdf");
        // mkdirs and createNewFile both return false when the path already exists, so this
        // assertion also fails on files left from an earlier run.
        assertTrue(old.getParentFile().mkdirs() && old.createNewFile() && recent.getParentFile().mkdirs() && recent.createNewFile());
        // A token the server did not issue to this reader: the session has ended.
        prefs.setLibraryAccessToken("tok-ben-valid");
        // With this token the sync ends the session: Home finishes, the stored user id becomes
        // empty, and LoginNewActivity is started.
        HomeActivity home = open(null);
        TestSupport.await("the sign-out", () -> home.isFinishing() && db.getUserDetails().getUserID().isEmpty());
        assertEquals(LoginNewActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // During this same run the backdated download loses its row and its file, and only the
        // recent edition remains.
        TestSupport.await("the clean-up", () -> db.getLibraryDownloads().size() == 1);
        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertEquals("1002001", db.getLibraryDownloads().get(0).getEditionId());
    }
}
