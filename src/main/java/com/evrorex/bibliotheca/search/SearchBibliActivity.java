/*
 * Runs the search screen: the user types a query, the matching magazines fill a paged grid, and
 * the pages that hold the query fill a separate list above it. At creation the screen loads the
 * stored user from the local database, resolves the store name for the user's country in the
 * background, binds the views and lists the categories that show while no query is active.
 * Submitting a query cancels any request still in flight, clears both result lists and starts the
 * magazine search (page 0) and the page search together. Scrolling to the end of the grid requests
 * the next page, and its hits are appended to the same list. A tapped magazine or page opens
 * IssueActivityNew.
 */
package com.evrorex.bibliotheca.search;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.evrorex.bibliotheca.HomeActivity;
import com.evrorex.bibliotheca.IssueActivityNew;
import com.evrorex.bibliotheca.R;
import com.evrorex.bibliotheca.api.ApiServiceFactory;
import com.evrorex.bibliotheca.utils.AnalyticsLogger;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.models.Category;
import com.evrorex.bibliotheca.models.Stores;
import com.evrorex.bibliotheca.models.UserDetails;
import com.evrorex.bibliotheca.search.adapter.DiscoverAdapter;
import com.evrorex.bibliotheca.search.adapter.MagHitAdapter;
import com.evrorex.bibliotheca.search.model.MagHit;
import com.evrorex.bibliotheca.search.model.MagLog;
import com.evrorex.bibliotheca.search.model.SearchModel;
import com.evrorex.bibliotheca.search.model.discoverpages.DiscoverResponse;
import com.evrorex.bibliotheca.utils.AppConfig;
import com.evrorex.bibliotheca.utils.AppPreferences;
import com.evrorex.bibliotheca.utils.AppUtils;
import com.evrorex.bibliotheca.utils.FlurryLogger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the listener for the search box, for magazine taps in MagHitAdapter and for page taps in
 * DiscoverAdapter, so each adapter calls back into this activity.
 */
public class SearchBibliActivity extends AppCompatActivity implements SearchView.OnQueryTextListener,
        AbsListView.OnScrollListener, MagHitAdapter.OnMagazineClickListener, DiscoverAdapter.OnPageClickListener {

    /**
     * Next result page to request; the scroll listener sets it to currentPage + 1 before asking
     * for more.
     */
    private int pageNumber = 0;
    private String sessionId;
    private String screenType;
    private SearchView searchView;
    private GridLayoutManager gridLayoutManager;
    /**
     * Backing list of the grid adapter; it only grows through appendHits and empties in
     * clearResults.
     */
    private List<MagHit> hits = new ArrayList<>();
    /**
     * Hits parsed from the latest response before they are appended to hits; the response handler
     * only parses while this list is empty.
     */
    private List<MagHit> pendingHits = new ArrayList<>();
    private MagHitAdapter adapter;
    /**
     * Both are read from the "page" and "nbPages" fields of the last magazine response and drive
     * the pagination check.
     */
    private int currentPage, totalPages;
    private RecyclerView magazineList, categoryList, pagesList;
    private Button scrollTopButton, searchButton;
    private LinearLayout categoryLayout;
    private TextView noResultsText, languageText;
    /**
     * Set on every submit, including an empty one; it makes the scroll listener page with the
     * box's text instead of an empty query.
     */
    private boolean queryActive = false;
    private DatabaseHelper userDataManager;
    private UserDetails userDetails;
    private CoordinatorLayout coordinatorLayout;
    private AnalyticsLogger analyticsLogger;
    private RelativeLayout languageLayout, mainLayout;
    private FrameLayout searchOverlay;
    /**
     * storeName stays empty until loadStores finds the user's country, so a search sent before
     * then carries an empty country.
     */
    private String storeId = "", countryCode = "", storeName = "",
            userId = "", query = "0", libraryId = "", language = "";
    private String cleverTapId;
    private LinearLayout closeButton;
    /**
     * Requests kept so that clearResults can cancel them before a new query starts.
     */
    private Call<Object> searchCall;
    private Call<DiscoverResponse> pagesCall;
    private SearchModel searchModel;

    /**
     * Cancels both requests first, so a late response from the previous query is not added to the
     * new results.
     */
    private void clearResults() {
        if (searchCall != null) {
            searchCall.cancel();
        }
        if (pagesCall != null) {
            pagesCall.cancel();
        }
        pagesList.setVisibility(View.GONE);
        pageNumber = 0;
        hits.clear();
        pendingHits.clear();
        // Without this notify the grid would keep drawing rows that are no longer in hits.
        adapter.notifyDataSetChanged();
    }

    private void hideLoading() {
        // Skipped while the activity is finishing, so its views are not animated as it closes.
        if (!isFinishing()) {
            mainLayout.animate()
                    .alpha(1f)
                    .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                    .setListener(null);
            // The overlay fades over the long duration and is set GONE only when the fade ends, so
            // it no longer covers the grid.
            searchOverlay.animate()
                    .alpha(0f)
                    .setDuration(getResources().getInteger(android.R.integer.config_longAnimTime))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            searchOverlay.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * The column count comes from the grid_count or grid_count_land resource, picked by the
     * current orientation; gridValue, gridValueLand and type do not change it.
     */
    private void setupMagazineGrid(int gridValue, int gridValueLand, String type) {
        int columnNumber = 0;
        int orientation = this.getResources().getConfiguration().orientation;
        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            columnNumber = getResources().getInteger(R.integer.grid_count);
        } else {
            columnNumber = getResources().getInteger(R.integer.grid_count_land);
        }
        gridLayoutManager = new GridLayoutManager(this, columnNumber);
        magazineList.setLayoutManager(gridLayoutManager);
        magazineList.setHasFixedSize(true);
        magazineList.setAdapter(adapter);
        // Any touch on the grid hides the keyboard; returning false leaves the touch to the
        // RecyclerView, so scrolling still works.
        magazineList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                return false;
            }
        });
        // Must run after gridLayoutManager is assigned, because the scroll listener reads it on
        // every scroll.
        addPaginationListener();
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(this) {
            @Override
            protected int getVerticalSnapPreference() {
                // SNAP_TO_START lines the target item up with the top edge instead of scrolling it
                // only into view.
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };
        // One smooth scroller is reused; each click resets its target to position 0 before it
        // starts.
        scrollTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                smoothScroller.setTargetPosition(0);
                gridLayoutManager.startSmoothScroll(smoothScroller);
            }
        });
    }

    /**
     * Categories are read with the argument "1" from the local database; the section is shown only
     * when at least one comes back, but the adapter is set even for an empty or null list.
     */
    private void setupCategories () {
        final ArrayList<Category> categories = userDataManager.getCategories("1");
        if (categories != null && categories.size() > 0) {
            categoryLayout.setVisibility(View.VISIBLE);
        }
        categoryList.setLayoutManager(new LinearLayoutManager(this));
        categoryList.setHasFixedSize(true);
        categoryList.setAdapter(new SearchCategoryAdapter(categories, this));
    }

    /**
     * Dims the main layout to 0.3 alpha and fades in the overlay; the overlay is set VISIBLE in
     * the end listener.
     */
    private void showLoading() {
        if (!isFinishing()) {
            mainLayout.animate()
                    .alpha(0.3f)
                    .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                    .setListener(null);
            searchOverlay.animate()
                    .alpha(1f)
                    .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            searchOverlay.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    /**
     * If the SDK call fails, the exception is printed and cleverTapId stays null, and that null is
     * what searches send as ctp.
     */
    private void loadCleverTapId() {
        try {
            com.clevertap.android.sdk.CleverTapAPI clevertapDefaultInstance = com.clevertap.android.sdk.CleverTapAPI.getDefaultInstance(getApplicationContext());
            cleverTapId = clevertapDefaultInstance.getCleverTapID();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the store list off the main thread with a blocking Retrofit call, then picks the
     * name on the main thread.
     */
    private void loadStores() {
        new AsyncTask<Void, Void, List<Stores>>() {
            List<Stores> storeList = new ArrayList<>();

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected List<Stores> doInBackground(Void... params) {
                try {
                    // A null body makes the result null, while an exception leaves the empty list
                    // from above; onPostExecute handles both.
                    storeList = ApiServiceFactory.getStoresService().getStores().execute().body();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return storeList;
            }

            @Override
            protected void onPostExecute(List<Stores> stores) {
                // The first store whose country code matches countryCode, ignoring case, gives
                // storeName; with no match the name stays empty.
                if (stores != null && stores.size() > 0) {
                    for (Stores store : stores) {
                        if (store.getCountry_code().equalsIgnoreCase(countryCode)) {
                            storeName = store.getStore_name();
                            break;
                        }
                    }
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens the database connection that onDestroy closes, and fills storeId, userId and
     * countryCode from the stored user, falling back to the literals below when a value is missing
     * or empty.
     */
    private void loadUserDetails() {
        userDataManager = new DatabaseHelper(this);
        if (userDataManager != null) {
            userDataManager.open();
            userDetails = userDataManager.getUserDetails();
        }

        if (userDetails.getStoreID() != null && !userDetails.getStoreID().isEmpty()) {
            storeId = userDetails.getStoreID();
        } else {
            storeId = "4";
        }

        // An id of "0" counts as no user, so it also falls back to "0".
        if (userDetails.getUserID() != null && !userDetails.getUserID().isEmpty()
                && !userDetails.getUserID().equals("0")) {
            userId = userDetails.getUserID();
        } else {
            userId = "0";
        }

        if (userDetails.getCountry_Code() != null && !userDetails.getCountry_Code().isEmpty()) {
            countryCode = userDetails.getCountry_Code();
        } else {
            countryCode = "US";
        }

        // Needs countryCode, so it has to run after the fallbacks above.
        loadStores();

    }

    /**
     * Sends the query, the page number, the library id, the store id and the language code as the
     * request map, then parses the JSON body by hand; every path through the callback ends with
     * the loading overlay hidden.
     */
    private void searchMagazines(Integer pageNo, String query) {
        showLoading();
        searchModel.setHitsPerPage(50);
        searchModel.setPt("android");
        searchModel.setPage(pageNo);
        searchModel.setQuery(query);
        searchModel.setAge_rating(userDetails.getAgeRating());
        searchModel.setCountry(storeName);
        // A missing, empty or "0" user id is sent as ad "0", otherwise the id itself.
        if (userDetails.getUserID() == null || userDetails.getUserID().isEmpty() || userDetails.getUserID().equals("0")) {
            searchModel.setAd("0");
        }
        else {
            searchModel.setAd(userDetails.getUserID());
        }
        searchModel.setCtp(cleverTapId);
        Gson gson = new Gson();
        String searchJson = gson.toJson(searchModel);

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("lib_id", libraryId);
        hashMap.put("storeID", userDetails.getStoreID());
        hashMap.put("page", String.valueOf(pageNo));
        hashMap.put("query", query);
        hashMap.put("lang", language);

        searchCall = ApiServiceFactory.searchService().getSearchBibliLibraryMagazines(hashMap);
        searchCall.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                // The untyped body is serialised back to a JSON string; a null body becomes
                // "null", which the JSONObject constructor rejects, so that case ends in the outer
                // catch.
                String json = new Gson().toJson(response.body());
                try {
                    JSONObject jsonObjectPrev = new JSONObject(json);
                    // When pendingHits still holds entries, the response is dropped and only the
                    // overlay is hidden; callers clear the list before a fresh request, so a new
                    // query is parsed.
                    if (pendingHits.size() != 0) {
                        hideLoading();
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(jsonObjectPrev.toString());

                            JSONArray jsonArray = jsonObject.getJSONArray("hits");
                            // An empty hits array shows the no-results text, but parsing goes on
                            // so the page counts are still updated.
                            if (jsonArray.length() == 0) {
                                noResultsText.setVisibility(View.VISIBLE);
                                hideLoading();
                            } else {
                                noResultsText.setVisibility(View.GONE);
                            }

                            // Both fields arrive as strings, for example "3" and "0", and are
                            // parsed to ints; a non-numeric value throws NumberFormatException,
                            // which this catch does not handle.
                            totalPages = Integer.valueOf(jsonObject.getString("nbPages"));
                            currentPage = Integer.valueOf(jsonObject.getString("page"));
                            pendingHits.clear();
                            JSONObject objHits;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Reset each pass so a failed getJSONObject leaves null; the next
                                // block then throws, the exception is caught and that hit is
                                // skipped.
                                objHits = null;
                                try {
                                    objHits = jsonArray.getJSONObject(i);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // A hit that lacks any of the four fields is skipped on its own,
                                // while the rest of the page is still added.
                                try {
                                    MagHit hitItem = new MagHit();
                                    hitItem.setMagName(objHits.getString("magName"));
                                    hitItem.setImgPath(objHits.getString("imgPath"));
                                    hitItem.setObjectID(objHits.getString("objectID"));
                                    hitItem.setIsGold(objHits.getInt("isGold"));
                                    pendingHits.add(hitItem);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // New hits go after the existing ones, so page 1 extends the page 0
                            // list rather than replacing it.
                            if (pendingHits != null && pendingHits.size() > 0) {
                                appendHits();
                            }
                            hideLoading();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            hideLoading();
                        }
                    }
                    hideLoading();
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideLoading();
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                // Covers network errors and canceled calls, so a request stopped by clearResults
                // still removes the overlay.
                hideLoading();
            }
        });
    }

    /**
     * The pages of every issue that hold the query, shown above the magazines through
     * DiscoverAdapter. A query with no page hits leaves the list hidden.
     */
    private void searchPages(final String query) {
        // The page search uses the same storeName as country, so it is empty until loadStores has
        // finished.
        Map<String, String> map = new HashMap<>();
        map.put("q", query);
        map.put("country", storeName);
        pagesCall = ApiServiceFactory.searchService().getDiscoverPages(map);
        pagesCall.enqueue(new Callback<DiscoverResponse>() {
            @Override
            public void onResponse(Call<DiscoverResponse> call, Response<DiscoverResponse> response) {
                // Hidden stays hidden on an empty body or no hits; clearResults hides the list
                // before each new query.
                if (response.body() != null && response.body().getHits() != null
                        && response.body().getHits().size() > 0) {
                    DiscoverAdapter pagesAdapter = new DiscoverAdapter(storeName, response.body().getHits(),
                            SearchBibliActivity.this);
                    pagesAdapter.setQuery(query);
                    pagesList.setAdapter(pagesAdapter);
                    pagesList.setVisibility(View.VISIBLE);
                }
            }

            // A failed page search is ignored, and the magazine results show alone.
            @Override
            public void onFailure(Call<DiscoverResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Looks up every view, builds the grid adapter and sets up the listeners; it needs screenType
     * from onCreate and an open userDataManager from loadUserDetails.
     */
    private void bindViews() {

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.bibli_search_coordinator_layout);
        magazineList = (RecyclerView) findViewById(R.id.recyclerview_magazines);
        categoryList = (RecyclerView) findViewById(R.id.recyclerviw_categories);
        pagesList = (RecyclerView) findViewById(R.id.recyclerview_pages);
        // The page list gets its layout manager here, while its adapter is only set once a page
        // search returns hits.
        pagesList.setLayoutManager(new LinearLayoutManager(this));
        categoryLayout = (LinearLayout) findViewById(R.id.layout_cat_lang);
        LinearLayout mainLayoutSearch = (LinearLayout) findViewById(R.id.layout_search);
        noResultsText = (TextView) findViewById(R.id.txt_noMags);
        closeButton = (LinearLayout) findViewById(R.id.btn_close);
        searchButton = (Button) findViewById(R.id.btn_search);
        noResultsText.setVisibility(View.GONE);
        searchOverlay = (FrameLayout) findViewById(R.id.search_new_animate_layout);
        languageLayout = (RelativeLayout) findViewById(R.id.layout_language);
        mainLayout = (RelativeLayout) findViewById(R.id.layout_main);
        languageText = (TextView) findViewById(R.id.txt_lang);

        scrollTopButton = (Button) findViewById(R.id.btn_to_scroll_top);
        scrollTopButton.setVisibility(View.GONE);
        magazineList.setVisibility(View.GONE);
        categoryLayout.setVisibility(View.GONE);
        noResultsText.setVisibility(View.GONE);
        adapter = new MagHitAdapter(hits, this);
        // Only a message is shown when offline; searching is still allowed.
        if (!AppUtils.isNetworkAvailable(this)) {
            noResultsText.setVisibility(View.VISIBLE);
            noResultsText.setText("No internet connection!");
        }

        // Both branches lead to the same resource-based column count inside setupMagazineGrid.
        if (screenType.equalsIgnoreCase("1")) {
            setupMagazineGrid(3, 5, "magazine");
        } else {
            setupMagazineGrid(4, 6, "magazine");
        }
        
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logEvent(SearchBibliActivity.this, "Search Page - Search Click",
                        "Search Page", "");
                // Focuses the box and forces the soft keyboard open, since the box has no submit
                // button of its own.
                searchView.setFocusable(true);
                searchView.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed so the result code for HomeActivity is set before the
                // screen closes.
                onBackPressed();
            }
        });

        languageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppUtils.logEvent(SearchBibliActivity.this, "Search Page - Language Click",
                        "Search Page", "Language Page");
                // Request code 111 is the one that onActivityResult checks when the language
                // screen returns.
                startActivityForResult(new Intent(SearchBibliActivity.this,
                        LanguageSelectActivity.class), 111);
            }
        });

        try {
            Typeface typeface = Typeface.createFromAsset(getAssets(), "Hind-Medium.ttf");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Must come before any query, as searchView is first assigned inside it.
        setupSearchView();
        coordinatorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
        userDataManager.refreshData();

        // The preference holds "code,name"; for example "fr,French" sends lang "fr" and shows
        // "French". A value with no comma keeps only the code and shows an empty name, and one
        // with three or more parts also shows no name here.
        String language_pref = AppPreferences.getInstance(this).getLanguagePref();
        String name = "";
        String code = "";
        if (language_pref != null && !language_pref.equalsIgnoreCase("")) {
            if (language_pref.split(",").length == 2) {
                code = language_pref.split(",")[0];
                name = language_pref.split(",")[1];
            } else {
                code = language_pref.split(",")[0];
                name = "";
            }
            language = code;
        } else {
            language = "";
        }

        languageText.setText("" + name);

    }

    /**
     * Logs the query with the current day, month and year as separate strings and the time in
     * whole seconds; Calendar.MONTH counts from 0, so January is sent as "1".
     */
    private void logSearchEvent(String magName, String magId, String query) {

        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int DATE_OF_MONTH = calendar.get(Calendar.DAY_OF_MONTH);
        int MONTH = calendar.get(Calendar.MONTH) + 1;
        int YEAR = calendar.get(Calendar.YEAR);

        analyticsLogger.logSearch(magName, magId, query, storeId, userId, countryCode, "Android",
                (System.currentTimeMillis() / 1000) + "", DATE_OF_MONTH + "",
                MONTH + "", YEAR + "", "0");

    }

    // For pagination
    private void addPaginationListener() {
        // Runs on every scroll event. It shows the jump-to-top button once the first visible item
        // is at position 10 or later, and it asks for the next page when the last item is on
        // screen.
        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = gridLayoutManager.getChildCount();
                int totalItemCount = gridLayoutManager.getItemCount();
                int firstVisibleItemPos = gridLayoutManager.findFirstVisibleItemPosition();

                if (firstVisibleItemPos >= 10) {
                    scrollTopButton.setVisibility(View.VISIBLE);
                } else {
                    scrollTopButton.setVisibility(View.GONE);
                }

                // Holds when the last item is visible, for example 12 visible from position 38 of
                // 50; with currentPage 0 and totalPages 3, page 1 is requested, while on the last
                // page nothing is sent.
                if (visibleItemCount + firstVisibleItemPos == totalItemCount) {
                    pageNumber = currentPage;
                    pageNumber = pageNumber + 1;
                    if (totalPages > pageNumber) {
                        if (queryActive) {
                            searchMagazines(pageNumber, searchView.getQuery().toString());
                            // Cleared right after the request starts, so the response handler sees
                            // an empty list and parses the new page.
                            pendingHits.clear();
                        } else {
                            searchMagazines(pageNumber, "");
                            pendingHits.clear();
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        };
        magazineList.addOnScrollListener(scrollListener);
    }

    /**
     * The adapter's list is hits, so the pending hits appear only after they are added here and
     * notifyDataSetChanged runs.
     */
    private void appendHits() {
        hits.addAll(pendingHits);
        adapter.notifyDataSetChanged();
    }

    /**
     * The box stays expanded, hides its submit button and reports to this activity for both
     * submits and text changes.
     */
    private void setupSearchView() {

        searchView = (SearchView) findViewById(R.id.magazine_searchView);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The searchable configuration is looked up for this activity's own component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setSubmitButtonEnabled(false);
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        searchView.setFocusable(true);
        final EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
        searchEditText.setTypeface(Typeface.SANS_SERIF);
        // Calling setTypeface with a null family and BOLD picks the default bold face.
        searchEditText.setTypeface(null, Typeface.BOLD);

        ImageView searchCloseIcon = (ImageView) searchView.findViewById(R.id.search_close_btn);
        searchCloseIcon.setColorFilter(getResources().getColor(R.color.search_close_color), PorterDuff.Mode.SRC_ATOP);
        // Sets the cursor drawable through a private TextView field by reflection; any failure is
        // caught, and the default cursor remains.
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchEditText, R.drawable.grey_cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        searchEditText.setHint(R.string.search_magazines_new);
        searchEditText.setHintTextColor(getResources().getColor(R.color.colorHalfTransparent));
        searchEditText.setTextColor(getResources().getColor(R.color.black));
        searchEditText.setTextSize(14);
        searchEditText.setCursorVisible(true);
        searchEditText.setPadding(0, 0, 0, 0);
    }

    /**
     * An empty query shows the categories and sends no request; any other text hides the
     * categories, shows the grid and starts both searches from page 0.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        clearResults();
        this.query = query;
        // The query is passed as both the magazine name and the query, with "3" in the id slot.
        logSearchEvent(query, "3", query);
        if (query.equalsIgnoreCase("")) {
            hideLoading();
            magazineList.setVisibility(View.GONE);
            noResultsText.setVisibility(View.GONE);
            categoryLayout.setVisibility(View.VISIBLE);
        } else {
            categoryLayout.setVisibility(View.GONE);
            magazineList.setVisibility(View.VISIBLE);
        }
        queryActive = true;
        if (query != null && !query.equalsIgnoreCase("")) {
            searchMagazines(0, searchView.getQuery().toString());
            searchPages(query);
        }

        // The analytics session is opened and closed around this one event, using the id made in
        // onCreate.
        FlurryAgent.onStartSession(SearchBibliActivity.this, sessionId);
        FlurryLogger flurryLogger = new FlurryLogger(SearchBibliActivity.this);
        flurryLogger.logSearchQuery("" + query);
        FlurryAgent.onEndSession(SearchBibliActivity.this);
        return true;
    }

    /**
     * Hides the keyboard after every edit; returning false leaves the SearchView's own handling in
     * place.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // The box's X empties the text, which a SearchView never submits; the categories return.
        if (newText.isEmpty()) {
            onQueryTextSubmit(newText);
        }
        return false;
    }

    /**
     * Required by AbsListView.OnScrollListener; the grid uses the RecyclerView listener added in
     * addPaginationListener instead.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Only result code 100 from the language screen (request 111) reloads the preference. The new
     * language applies to the next search and does not re-run the current one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 111:
                if (resultCode == 100) {
                    String language_pref = AppPreferences.getInstance(this).getLanguagePref();
                    String name = "";
                    String code = "";
                    if (language_pref != null && !language_pref.equalsIgnoreCase("")) {
                        code = language_pref.split(",")[0];
                        // Unlike bindViews, a value with more than two parts still shows its
                        // second part as the name.
                        if (language_pref.split(",").length > 1) {
                            name = language_pref.split(",")[1];
                        }
                        language = code;
                    } else {
                        language = "";
                    }

                    languageText.setText("" + name);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Must come before super, which finishes the activity and sends the result code it holds
        // at that moment.
        setResult(HomeActivity.SEARCH_RESULT_CODE);
        super.onBackPressed();
    }

    /**
     * Rebuilds the grid with 4 columns in portrait or 6 otherwise, then scrolls back to the item
     * that was first visible, so the user keeps their place.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int currentFirstPosition = gridLayoutManager.findFirstVisibleItemPosition();
        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            gridLayoutManager = new GridLayoutManager(this, 4);
        }
        else {
            gridLayoutManager = new GridLayoutManager(this, 6);
        }
        magazineList.setLayoutManager(gridLayoutManager);
        magazineList.setHasFixedSize(true);
        magazineList.setAdapter(adapter);
        gridLayoutManager.scrollToPosition(currentFirstPosition);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before bindViews, which uses it; a value of "1" locks the screen to portrait.
        screenType = getResources().getString(R.string.screen_type);
        if (screenType.equalsIgnoreCase("1")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Window window = this.getWindow();
        // Window features have to be requested before setContentView, so this order must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_search_bibli);

        // Has to run before bindViews and setupCategories, both of which use userDataManager.
        loadUserDetails();
        
        libraryId = AppPreferences.getInstance(this).getLibraryId();
        sessionId = AppConfig.generateSessionId();
        analyticsLogger = new AnalyticsLogger(SearchBibliActivity.this);
        bindViews();

        loadCleverTapId();
        setupCategories();

        // Created last; only searchMagazines uses it, and that runs from user actions after
        // creation.
        searchModel = new SearchModel();
    }

    @Override
    protected void onDestroy() {
        // Closes the connection opened in loadUserDetails.
        userDataManager.close();
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds a click record with the magazine id, name, store name, query and user (or "0"), logs
     * the tap, then opens the magazine with its id and the library id.
     */
    @Override
    public void onMagazineClicked(String magId, String magName, boolean isGoldMagazine) {

        MagLog magLog = new MagLog();
        magLog.setEvent("click");
        magLog.setValue(magId);
        magLog.setType("magazine");
        magLog.setMn(magName);
        if (userDetails.getUserID() == null || userDetails.getUserID().isEmpty() || userDetails.getUserID().equals("0")) {
            magLog.setAd("0");
        }
        else {
            magLog.setAd(userDetails.getUserID());
        }
        magLog.setCt(storeName);
        magLog.setPt("android");
        magLog.setQ(searchView.getQuery().toString());
        magLog.setCtp(cleverTapId);
        AppUtils.logEvent(this, "Search Page - Magazines - Magazine Click",
                "Search Page", "Magazine Page");

        Intent magIntent = new Intent(this, IssueActivityNew.class);
        magIntent.putExtra("magazine_id", magId);
        magIntent.putExtra("libraryId", libraryId);
        startActivity(magIntent);

    }

    /**
     * Opens the issue at the tapped page, passing the magazine, issue and page ids with the
     * library id.
     */
    @Override
    public void onPageClicked(String magId, String magName, String issueId, String page) {
        Intent intent = new Intent(this, IssueActivityNew.class);
        intent.putExtra("magazine_id", magId);
        intent.putExtra("libraryId", libraryId);
        intent.putExtra("issueId", issueId);
        intent.putExtra("pNo", page);
        startActivity(intent);
    }
}
