/*
 * Exercises IssueActivityNew and its issue list against the StubServer: prices from stored forex
 * rates, paging as the grid scrolls, the description dialog, downloads, reading through the
 * FileProvider, the login prompts, related magazines, sharing, and which issues a reader may take.
 * setUp gets a fresh server and calls TestSupport.forgetFileProviderRoots before each test. open()
 * builds the activity and waits for the list's adapter, and row() lays the list out at once so a
 * row's view can be clicked. Results are checked in views, recorded intents and toasts,
 * DatabaseHelper tables, files under EvrorexApp.storagePath and the server's recorded requests.
 */
package com.evrorex.bibliotheca;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrorex.bibliotheca.api.ApiServiceFactory;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.loginnew.LoginNewActivity;
import com.evrorex.bibliotheca.models.SingleIssuePrice;
import com.evrorex.bibliotheca.stubserver.StubServer;
import com.evrorex.bibliotheca.utils.EvrorexApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** IssueActivityNew with IssueListFragment, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IssueScreenTest {

    /**
     * Replaced in setUp for each test. Tests read the requests this server recorded, for example
     * magazine_issues and edition.
     */
    private StubServer server;
    /**
     * Both fields are replaced on every open(). After a login result rebuilds the list, the test
     * must look up the list again.
     */
    private IssueActivityNew activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.forgetFileProviderRoots();
    }

    /**
     * Builds and resumes the activity, then waits until the list has an adapter, so callers can
     * count its items straight away.
     */
    private void open(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(IssueActivityNew.class, intent).setup().get();
        list = activity.findViewById(R.id.issues_fragment_recycler_view_list);
        TestSupport.await("the issues", () -> list.getAdapter() != null);
    }

    private void open(String mid, String libraryId) throws Exception {
        open(new Intent().putExtra("magazine_id", mid).putExtra("libraryId", libraryId));
    }

    /** A view of a row, laid out now (without running the posted task results). */
    private View row(int position, int id) {
        // Scrolls to the position, then measures and lays out the list at its current size so the
        // holder for that position exists without idling the looper. If no holder is bound there,
        // findViewHolderForAdapterPosition returns null and the call to itemView throws
        // NullPointerException.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private Intent nextStarted() throws Exception {
        // A one-element array lets the lambda keep the intent it polled. Each call takes the next
        // intent from the shadow's queue, so a second call returns a later start.
        final Intent[] next = new Intent[1];
        TestSupport.await("a started activity", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private void scrollToEnd() throws Exception {
        // Scrolls to the last item and waits until the grid shows it. The paging tests rely on
        // reaching the end to load the next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        TestSupport.await("the end of the list", () -> ((GridLayoutManager) list.getLayoutManager())
                .findLastVisibleItemPosition() == list.getAdapter().getItemCount() - 1);
    }

    @Test
    public void issuesGridWithPricesFromTheForexRate() throws Exception {
        TestSupport.signIn("21000200001", "2468");
        HashMap<String, String> map = new HashMap<>();
        map.put("country", "FR");
        new DatabaseHelper(RuntimeEnvironment.getApplication()).saveForexRates(
                ApiServiceFactory.biblimetaService().getSyncData(map).execute().body().getForex());
        open("1002", "102");
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Market Lines", ((TextView) activity.findViewById(R.id.issue_title)).getText().toString());
        @SuppressWarnings("unchecked")
        ArrayList<SingleIssuePrice> prices = (ArrayList<SingleIssuePrice>) field(list.getAdapter(), "issuePrices");
        assertTrue(prices.get(0).getPrice(), prices.get(0).getPrice().endsWith(" 1.83"));
        assertEquals("", prices.get(1).getPrice());
    }

    @Test
    public void nextPageOnScrollingUntilTheFirstIssueDateAndBackToTop() throws Exception {
        // Ben's second sign-in: no longer a new user.
        TestSupport.signIn("21000100002", "5678");
        TestSupport.signIn("21000100002", "5678");
        open("1001", "101");
        // The first page holds 20 issues, and the second page brings the total to 26.
        assertEquals(20, list.getAdapter().getItemCount());
        scrollToEnd();
        TestSupport.await("the second page", () -> list.getAdapter().getItemCount() == 26);
        // The second magazine_issues request carries the date parameter used to fetch the next
        // page.
        assertEquals("2024-01-22", server.requests("magazine_issues").get(1).params.get("date"));
        scrollToEnd();
        // The last issue shown is the first issue: no third page is asked for.
        assertEquals(View.GONE, activity.findViewById(R.id.issue_progress).getVisibility());
        // Reaching the end a second time asks for nothing more: the progress view stays GONE and
        // the server has seen exactly two requests.
        assertEquals(2, server.requests("magazine_issues").size());
        // His library lends every issue, those of later pages too.
        row(22, R.id.mFrameDwldlayout).performClick();
        assertEquals("1001004", new DatabaseHelper(activity).getLibraryDownloads().get(0).getEditionId());

        View top = activity.findViewById(R.id.btn_to_scroll_top);
        // The scroll-to-top button is visible while the list is away from the top, and it hides
        // once the first item is visible again.
        assertEquals(View.VISIBLE, top.getVisibility());
        top.performClick();
        TestSupport.await("the top", () -> ((GridLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() == 0);
        assertEquals(View.GONE, top.getVisibility());
    }

    @Test
    public void titleShowsTheDescription() throws Exception {
        open("1001", "101");
        // A tap on a row that the list is rebinding does nothing.
        View title = row(0, R.id.issue_list_item_read_title);
        // notifyDataSetChanged invalidates every holder until the next layout, so the tap on the
        // title captured earlier must not open a dialog.
        list.getAdapter().notifyDataSetChanged();
        title.performClick();
        assertNull(ShadowDialog.getLatestDialog());
        // A fresh row() lays the list out again, so this tap shows the issue's description.
        row(0, R.id.issue_list_item_read_title).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("The Ledger Weekly, issue 26: Small businesses are borrowing again as credit loosens.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void downloadControlDownloadsTheIssue() throws Exception {
        TestSupport.signIn("21000100001", "1234");
        open("1001", "101");
        // The icon switches to pause as soon as the control is tapped, before the download
        // completes.
        row(0, R.id.mFrameDwldlayout).performClick();
        assertEquals(R.drawable.pause, shadowOf(((android.widget.ImageView) row(0, R.id.mDownloadImg)).getDrawable()).getCreatedFromResId());
        TestSupport.await("the done mark", () -> row(0, R.id.mDownComplete).getVisibility() == View.VISIBLE);
        // The file lands at storagePath/Library/<magazine>/<magazine>/<edition>/<edition>.pdf and
        // must not be empty.
        File file = new File(EvrorexApp.storagePath + "/Library/1001/1001/1001026/1001026.pdf");
        assertTrue(file.length() > 0);
        DatabaseHelper db = new DatabaseHelper(activity);
        assertEquals("1001026", db.getLibraryDownloads().get(0).getEditionId());
        assertEquals(Collections.emptyList(), db.getEditionIds("1001", "1"));
        // Once the download is done, the done mark shows and the download icon is gone.
        assertEquals(View.GONE, row(0, R.id.mDownloadImg).getVisibility());
    }

    @Test
    public void readingOpensTheFileThroughTheFileProvider() throws Exception {
        TestSupport.signIn("21000100001", "1234");
        open("1001", "101");
        // Reading row 1 starts ACTION_VIEW on a content URI with the app's provider authority,
        // pointing at that edition's PDF under Library.
        row(1, R.id.issue_list_item_read_button).performClick();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://com.evrorex.bibliotheca.provider"), Uri.parse("content://" + view.getData().getAuthority()));
        assertTrue(view.getData().getPath().endsWith("/Library/1001/1001/1001025/1001025.pdf"));
        // Reading also stores the magazine's interactive link. interactives() joins every row for
        // the magazine, so a duplicate row would break the equality.
        TestSupport.await("the interactives", () -> interactives("1001").equals("https://ads.example/i/spring-savings.html"));

        // The "Last read" shortcut opens its issue at once.
        open(new Intent(Intent.ACTION_VIEW).putExtra("magazine_id", "1001").putExtra("isPush", "1")
                .putExtra("issueId", "1001024").putExtra("pNo", "3"));
        assertTrue(nextStarted().getData().getPath().endsWith("/1001024.pdf"));
    }

    @Test
    public void signInNeededAndNewUserOpenTheLoginScreen() throws Exception {
        // No signIn, so a guest taps read and gets the login dialog. Its login button starts
        // LoginNewActivity.
        open("1001", "101");
        row(0, R.id.issue_list_item_read_button).performClick();
        clickInLoginDialog(R.id.btnLogin);
        Intent login = nextStarted();
        assertEquals(LoginNewActivity.class.getName(), login.getComponent().getClassName());

        TestSupport.signIn("21000100002", "5678");
        // After the second card signs in, result code 111 rebuilds the list. The list view is
        // looked up again and must show the first page of 20.
        shadowOf(activity).receiveResult(login, 111, new Intent());
        list = activity.findViewById(R.id.issues_fragment_recycler_view_list);
        TestSupport.await("the new list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);
        row(0, R.id.issue_list_item_read_button).performClick();
        // The card still counts as new, so read shows the dialog again, and its register button
        // also leads to LoginNewActivity.
        clickInLoginDialog(R.id.btnRegister);
        assertEquals(LoginNewActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void relatedMagazinesFollowTheAgeRating() throws Exception {
        TestSupport.signIn("21000100002", "5678");
        open("1008", "101");
        final RecyclerView related = activity.findViewById(R.id.issue_related_list);
        TestSupport.await("related magazines", () -> related.getAdapter() != null && related.getChildCount() > 0);
        // Style Atelier (age 12) is left out for Ben (age 8).
        assertEquals(1, related.getAdapter().getItemCount());
        related.getChildAt(0).performClick();
        Intent next = nextStarted();
        assertEquals(IssueActivityNew.class.getName(), next.getComponent().getClassName());
        assertEquals("1007", next.getStringExtra("magazine_id"));
    }

    @Test
    public void shareSendsTheCoverAndText() throws Exception {
        open("1001", "101");
        activity.findViewById(R.id.issue_share).performClick();
        // Share goes through a chooser, so the ACTION_SEND intent is read from the chooser's
        // EXTRA_INTENT. Its stream is a provider URI for the cover.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("The Ledger Weekly "));
        Uri cover = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.evrorex.bibliotheca.provider", cover.getAuthority());
    }

    @Test
    public void freeIssuesCountAsOwnedAndGoldStatusUnlocks() throws Exception {
        TestSupport.signIn("21000200001", "2468");
        // No libraryId extra is given. The test pairs view type 1 with the row that is refused and
        // view type 2 with the free row that downloads.
        open(new Intent().putExtra("magazine_id", "1001"));
        assertEquals(1, list.getAdapter().getItemViewType(0));
        assertEquals(2, list.getAdapter().getItemViewType(1));
        // An issue she owns in no way is not downloaded; a free one is.
        row(0, R.id.mFrameDwldlayout).performClick();
        // The refused row shows the issue_not_owned toast and adds no download row.
        assertEquals(activity.getString(R.string.issue_not_owned), ShadowToast.getTextOfLatestToast());
        assertTrue(new DatabaseHelper(activity).getLibraryDownloads().isEmpty());
        row(1, R.id.mFrameDwldlayout).performClick();
        assertEquals("1001025", new DatabaseHelper(activity).getLibraryDownloads().get(0).getEditionId());
        // Nor does reading it get the file: the server gives it to no one who may not read it.
        row(0, R.id.issue_list_item_read_button).performClick();
        // The read button on the refused row still asks the server for the edition with uid 5003,
        // then ends with the issue_download_failed toast.
        TestSupport.await("the refusal", () -> activity.getString(R.string.issue_download_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("5003", server.requests("edition").get(0).params.get("uid"));
        scrollToEnd();
        TestSupport.await("the second page", () -> list.getAdapter().getItemCount() == 26);
        // The same pairing of view types holds on the second page, at items 20 and 21.
        assertEquals(1, list.getAdapter().getItemViewType(20));
        assertEquals(2, list.getAdapter().getItemViewType(21));

        // Ada's gold subscription unlocks a gold magazine her library does not lend, and no other.
        TestSupport.signIn("21000100001", "1234");
        // For the other card, magazine 1012 opens with view type 2 on its first row and magazine
        // 1011 with view type 1.
        open(new Intent().putExtra("magazine_id", "1012"));
        assertEquals(2, list.getAdapter().getItemViewType(0));
        open(new Intent().putExtra("magazine_id", "1011"));
        assertEquals(1, list.getAdapter().getItemViewType(0));
    }

    private void clickInLoginDialog(int button) {
        // Idles the main looper so the dialog fragment is added, finds it by the
        // "AutologinFragment" tag, and clicks the given button in its dialog. The test fails if no
        // such dialog was shown.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("AutologinFragment");
        assertNotNull(dialog);
        dialog.getDialog().findViewById(button).performClick();
    }

    private String interactives(String mid) {
        // Joins the interactive column of every interactives row for the magazine and returns an
        // empty string when there are none. The cursor is closed before returning.
        Cursor c = new DatabaseHelper(activity).getDatabase()
                .rawQuery("SELECT interactive FROM interactives WHERE mag_id = ?", new String[]{mid});
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) {
            out.append(c.getString(0));
        }
        c.close();
        return out.toString();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
