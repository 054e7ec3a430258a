/*
 * Checks LibraryMagazineActivity's paged grid of library magazines against the StubServer: the
 * parameters of the next-page request and the intent that opens a magazine. It also checks that
 * LibraryCleanupTask removes library downloads older than five days together with their folders.
 * The first test scrolls through TestSupport.scrollTwiceWhileAPageLoads, and the second seeds rows
 * and folders with download().
 */
package com.evrorex.bibliotheca;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.stubserver.StubServer;
import com.evrorex.bibliotheca.task.LibraryCleanupTask;
import com.evrorex.bibliotheca.utils.AppPreferences;
import com.evrorex.bibliotheca.utils.EvrorexApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LibraryMagazineActivity with LibraryDetailFragment, and the cleanup of library downloads. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreenTest {

    @Test
    public void libraryMagazinesInTheStoredLanguagePageAndOpen() throws Exception {
        StubServer server = TestSupport.server();
        TestSupport.signIn("21000100001", "1234");
        // Of the stored languages "en,fr", the page request later sends only "en" as lang.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).putString("languages", "en,fr");
        final LibraryMagazineActivity[] activity = new LibraryMagazineActivity[1];
        // Riverside lends six English magazines: a second page of two, and no third. The end of
        // the list, reached again while that page loads, asks for it once.
        final RecyclerView grid = TestSupport.scrollTwiceWhileAPageLoads(server, "bibli_library_magazines", () -> {
            // The supplier builds the activity, keeps it in the one-element array for the lambda,
            // and hands its grid back to the helper.
            activity[0] = Robolectric.buildActivity(LibraryMagazineActivity.class).setup().get();
            return activity[0].findViewById(R.id.library_magazine_list_view);
        }, 3);
        TestSupport.await("the second page", () -> grid.getAdapter().getItemCount() == 6);
        grid.scrollToPosition(5);
        TestSupport.await("the end", () -> grid.findViewHolderForAdapterPosition(5) != null);
        List<StubServer.Request> requests = server.requests("bibli_library_magazines");
        // Exactly two requests are made, even though the end of the list was reached twice while
        // the second page loaded.
        assertEquals(2, requests.size());
        assertEquals("101", requests.get(1).params.get("lib_id"));
        assertEquals("en", requests.get(1).params.get("lang"));
        // The second request carries library id 101, language "en" and page "1".
        assertEquals("1", requests.get(1).params.get("page"));

        grid.scrollToPosition(0);
        TestSupport.await("the top", () -> grid.findViewHolderForAdapterPosition(0) != null);
        RecyclerView.ViewHolder first = grid.findViewHolderForAdapterPosition(0);
        assertEquals("Circuit & Code", ((TextView) first.itemView.findViewById(R.id.magazineName)).getText().toString());
        // Tapping the first magazine opens IssueActivityNew with both its magazine id and the
        // library id.
        first.itemView.performClick();
        Intent next = shadowOf(activity[0]).getNextStartedActivity();
        assertEquals(IssueActivityNew.class.getName(), next.getComponent().getClassName());
        assertEquals("1004", next.getStringExtra("magazine_id"));
        assertEquals("101", next.getStringExtra("libraryId"));
    }

    @Test
    public void cleanupRemovesDownloadsOlderThanFiveDays() throws Exception {
        final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Five days in milliseconds, 432,000,000. The two downloads sit one minute (60,000 ms) on
        // either side of that cutoff.
        long fiveDays = 5L * 24 * 60 * 60 * 1000;
        final File older = download(db, "1001001", System.currentTimeMillis() - fiveDays - 60000);
        File younger = download(db, "1001002", System.currentTimeMillis() - fiveDays + 60000);

        LibraryCleanupTask task = new LibraryCleanupTask();
        // setDatabase comes before execute so the task works on this helper's tables.
        task.setDatabase(db);
        task.execute();
        // The older folder must be gone and only one row left. The younger download keeps both its
        // folder and its row.
        TestSupport.await("the cleanup", () -> !older.exists() && db.getLibraryDownloads().size() == 1);
        assertTrue(younger.exists());
        assertEquals("1001002", db.getLibraryDownloads().get(0).getEditionId());
    }

    /** An edition downloaded at the given time: its folder with a file, and its download row. */
    private static File download(DatabaseHelper db, String editionId, long time) throws Exception {
        // Creates the edition's folder and its PDF, inserts the download row, then overwrites
        // current_milli_time with the given time as a string. It returns the folder, since the
        // cleanup test checks the folder itself. The assertion fails if the folder already exists,
        // because mkdirs then returns false.
        File folder = new File(EvrorexApp.storagePath + "/Library/1001/1001/" + editionId);
        assertTrue(folder.mkdirs() && new File(folder, editionId + ".pdf").createNewFile());
        db.insertLibraryDownload("1001", editionId, "0");
        db.getDatabase().execSQL("UPDATE library_downloads SET current_milli_time = ? WHERE edition_id = ?",
                new Object[]{String.valueOf(time), editionId});
        return folder;
    }
}
