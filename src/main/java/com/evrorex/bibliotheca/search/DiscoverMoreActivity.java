/*
 * Reads the query, issue id and country from the launching intent. It then runs one synchronous
 * search call on AsyncTask's thread pool and, back on the main thread, hides the progress bar and
 * shows either the empty message or a DiscoverAdapter list. The adapter reports a tapped page
 * through onPageClicked, which opens IssueActivityNew at that page. The three fields set in
 * onCreate are shared by the background task, the result handler and the click handler.
 */
package com.evrorex.bibliotheca.search;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrorex.bibliotheca.IssueActivityNew;
import com.evrorex.bibliotheca.R;
import com.evrorex.bibliotheca.api.ApiServiceFactory;
import com.evrorex.bibliotheca.search.adapter.DiscoverAdapter;
import com.evrorex.bibliotheca.search.model.discoverpages.DiscoverResponse;
import com.evrorex.bibliotheca.search.model.discoverpages.Hit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every page of one issue that matches the query (extras q, issueid, country). A page opens the
 * issue.
 */
public class DiscoverMoreActivity extends AppCompatActivity implements DiscoverAdapter.OnPageClickListener {

    private String query, issueId, country;
    private ProgressBar progressBar;
    private TextView emptyText;
    private RecyclerView pagesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover_more);

        query = getIntent().getStringExtra("q");
        issueId = getIntent().getStringExtra("issueid");
        country = getIntent().getStringExtra("country");
        // DiscoverAdapter needs a non-null query for its highlighting.
        if (query == null) {
            query = "";
        }

        ((TextView) findViewById(R.id.discover_more_title)).setText(getString(R.string.discover_more_title, query));
        progressBar = findViewById(R.id.discover_more_progress);
        emptyText = findViewById(R.id.discover_more_empty);
        pagesList = findViewById(R.id.discover_more_list);
        pagesList.setLayoutManager(new LinearLayoutManager(this));

        // doInBackground runs off the main thread, so the blocking execute() call does not freeze
        // the UI. executeOnExecutor with the thread pool lets the task run alongside other
        // AsyncTasks instead of queueing behind them on the serial executor.
        new AsyncTask<Void, Void, List<Hit>>() {
            @Override
            protected List<Hit> doInBackground(Void... params) {
                Map<String, String> map = new HashMap<>();
                map.put("q", query);
                // Unlike query, issueId and country get no default, so a missing extra goes into
                // the map as null.
                map.put("issueid", issueId);
                map.put("country", country);
                try {
                    DiscoverResponse response = ApiServiceFactory.searchService().getDiscoverPages(map).execute().body();
                    // Retrofit returns a null body for a non-2xx response. That case falls through
                    // to return null, the same as a thrown exception.
                    if (response != null) {
                        return response.getHits();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<Hit> hits) {
                progressBar.setVisibility(View.GONE);
                // Null and an empty list are handled alike: both show the empty text and leave the
                // list without an adapter.
                if (hits == null || hits.size() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                    return;
                }
                DiscoverAdapter adapter = new DiscoverAdapter(country, hits, DiscoverMoreActivity.this);
                adapter.setQuery(query);
                pagesList.setAdapter(adapter);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPageClicked(String magId, String magName, String issueId, String page) {
        // These extra keys are the contract with IssueActivityNew. The page is forwarded as the
        // string the adapter supplied, and renaming a key here without changing the reader drops
        // that value.
        Intent intent = new Intent(this, IssueActivityNew.class);
        intent.putExtra("magazine_id", magId);
        intent.putExtra("issueId", issueId);
        intent.putExtra("pNo", page);
        startActivity(intent);
    }
}
