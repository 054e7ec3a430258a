/*
 * Robolectric tests for search pages within one issue: the screen listing an issue's matching
 * pages, and the adapter's per-hit page buttons. The screen is opened with query, issue id and
 * country extras, and the request it sends is checked against them. For the adapter, hit() builds
 * JSON that is parsed with Gson and bound row by row without a RecyclerView. marked() and shown()
 * turn each row into short strings: the highlighted stretches and which page buttons are visible.
 * Clicks are checked through the intents they start.
 */
package com.evrorex.bibliotheca;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrorex.bibliotheca.search.DiscoverMoreActivity;
import com.evrorex.bibliotheca.search.adapter.DiscoverAdapter;
import com.evrorex.bibliotheca.search.model.discoverpages.DiscoverResponse;
import com.evrorex.bibliotheca.stubserver.StubServer;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The matching pages of one issue (DiscoverMoreActivity) and DiscoverAdapter's page buttons. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    /**
     * Order of the page controls; shown() writes one digit per entry in this order.
     */
    private static final int[] BUTTONS = {R.id.btn_page_1, R.id.btn_page_2, R.id.btn_page_3, R.id.btn_page_more};

    private DiscoverMoreActivity open(String q, String issueId) {
        Intent intent = new Intent().putExtra("q", q).putExtra("issueid", issueId).putExtra("country", "United States");
        return Robolectric.buildActivity(DiscoverMoreActivity.class, intent).setup().get();
    }

    /** The highlighted stretches of a row's text, e.g. "[inflation]". */
    private static String marked(View row) {
        CharSequence text = ((TextView) row.findViewById(R.id.discover_highlight)).getText();
        List<String> out = new ArrayList<>();
        if (text instanceof Spanned) {
            Spanned s = (Spanned) text;
            // Highlighted text is found through its BackgroundColorSpans; plain text gives "[]".
            for (BackgroundColorSpan span : s.getSpans(0, s.length(), BackgroundColorSpan.class)) {
                out.add(s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString());
            }
        }
        return out.toString();
    }

    /** Which page controls show, e.g. "1100" for two buttons and no "more". */
    private static String shown(View row) {
        StringBuilder out = new StringBuilder();
        for (int id : BUTTONS) {
            out.append(row.findViewById(id).getVisibility() == View.VISIBLE ? '1' : '0');
        }
        return out.toString();
    }

    private static Intent opened(DiscoverMoreActivity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void theMatchingPagesOfAnIssueOpenItAtThatPage() throws Exception {
        StubServer server = TestSupport.server();
        final DiscoverMoreActivity activity = open("Inflation", "1001026");
        final RecyclerView list = activity.findViewById(R.id.discover_more_list);
        // Position 1 must have a view holder as well as the adapter being set, because the test
        // reads the first two rows.
        TestSupport.await("pages", () -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(1) != null);
        StubServer.Request r = server.requests("search/discover_pages").get(0);
        assertEquals("Inflation", r.params.get("q"));
        assertEquals("1001026", r.params.get("issueid"));
        assertEquals("United States", r.params.get("country"));

        assertEquals(3, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView, second = list.findViewHolderForAdapterPosition(1).itemView;
        // The second hit has a single matching page, so only one button shows, labelled with its
        // page number "2".
        assertEquals("1000", shown(second));
        assertEquals("2", ((TextView) second.findViewById(R.id.btn_page_1)).getText().toString());
        assertEquals("[inflation]", marked(first));
        // Highlights match the query whatever its case: "Inflation" marks "inflation" in one row
        // and "Inflation" in the other.
        assertEquals("[Inflation]", marked(second));

        second.performClick();
        Intent issue = opened(activity, IssueActivityNew.class);
        assertEquals("1001", issue.getStringExtra("magazine_id"));
        assertEquals("1001026", issue.getStringExtra("issueId"));
        // A row click opens the issue at that hit's page, passed as the string "2".
        assertEquals("2", issue.getStringExtra("pNo"));
        first.findViewById(R.id.discover_read_more).performClick();
        assertEquals("1", opened(activity, IssueActivityNew.class).getStringExtra("pNo"));

        // An issue the server does not know shows the empty text.
        final DiscoverMoreActivity unknown = open("Inflation", "999");
        TestSupport.await("empty text", () -> unknown.findViewById(R.id.discover_more_empty).getVisibility() == View.VISIBLE);
    }

    private static String hit(int fIn, String... highlights) {
        StringBuilder pages = new StringBuilder();
        for (int i = 0; i < highlights.length; i++) {
            // Pages are numbered from 5, so a hit's first button is page 5 and its second is page
            // 6.
            pages.append(i == 0 ? "" : ",").append("{\"page\":").append(i + 5).append(",\"highLight\":\"").append(highlights[i]).append("\"}");
        }
        return "{\"fIn\":" + fIn + ",\"pages\":[" + pages + "],\"magDetails\":{\"magId\":\"1002\",\"magName\":\"Market Lines\"},"
                + "\"issue\":{\"issId\":\"1002004\",\"issName\":\"April\",\"img\":\"/covers/1002/1002004.png\"}}";
    }

    @Test
    public void pageButtonsFollowFInAndSwitchTheHighlight() throws Exception {
        TestSupport.server();
        DiscoverMoreActivity activity = open("Rates", "1001026");
        String json = "{\"hits\":[" + hit(1, "<b>rates</b> rise") + "," + hit(2, "a", "b") + "," + hit(3, "a", "b", "c") + ","
                + hit(0, "low <b>rates</b>, RATES", "rates on hold", "none", "more") + "," + hit(1, "1 + 1 rates") + "]}";
        // The adapter is built directly from the parsed hits, with the activity as context for
        // inflating rows and starting screens.
        DiscoverAdapter adapter = new DiscoverAdapter("United States", new Gson().fromJson(json, DiscoverResponse.class).getHits(), activity);
        adapter.setQuery("Rates");
        FrameLayout parent = new FrameLayout(activity);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position gets its own holder, so every bound row can be checked after binding.
            DiscoverAdapter.DiscoverViewHolder holder = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        // fIn 1, 2 and 3 show that many buttons; the hit with fIn 0 and four pages shows all three
        // buttons and "more".
        assertEquals("1000", shown(rows.get(0)));
        assertEquals("1100", shown(rows.get(1)));
        assertEquals("1110", shown(rows.get(2)));
        assertEquals("1111", shown(rows.get(3)));
        // The HTML tags are not part of the shown text; only the query word inside them is
        // highlighted.
        assertEquals("[rates]", marked(rows.get(0)));
        // A highlight holding '+' is not shown.
        assertEquals("", ((TextView) rows.get(4).findViewById(R.id.discover_highlight)).getText().toString());

        View four = rows.get(3);
        assertEquals("[rates, RATES]", marked(four));
        four.findViewById(R.id.btn_page_2).performClick();
        // Button 2 switches the text to the second page's highlight, "rates on hold", with one
        // match.
        assertEquals("[rates]", marked(four));
        assertEquals(R.drawable.round_button_select, shadowOf(four.findViewById(R.id.btn_page_2).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.round_button_unselect, shadowOf(four.findViewById(R.id.btn_page_1).getBackground()).getCreatedFromResId());
        four.findViewById(R.id.discover_cardview).performClick();
        // After button 2 is picked, a card click opens page 6, the second page of this hit.
        assertEquals("6", opened(activity, IssueActivityNew.class).getStringExtra("pNo"));

        // "more" opens the issue's other pages for the same query.
        four.findViewById(R.id.btn_page_more).performClick();
        // "more" opens this same screen for the hit's issue 1002004, not for the issue the screen
        // was first opened with.
        Intent more = opened(activity, DiscoverMoreActivity.class);
        assertEquals("Rates", more.getStringExtra("q"));
        assertEquals("1002004", more.getStringExtra("issueid"));
        assertEquals("United States", more.getStringExtra("country"));
    }
}
