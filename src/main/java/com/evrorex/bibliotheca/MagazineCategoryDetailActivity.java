/*
 * Shows a paged grid of magazines for one category or collection, with a row of filter chips the
 * user can add and remove to narrow it. onCreate resolves the category code, title, store and
 * library from the intent, the local database and preferences, then init wires the views and
 * starts the first listing. loadMagazines fetches page 0 on a background thread, turns the
 * response's facets into the available filter chips and replaces the grid's adapter. When the grid
 * is scrolled to its end, loadMoreMagazines appends the next page, guided by loadedPage and
 * totalPages, which both loaders set. Adding or removing a chip rebuilds the comma-separated
 * filter strings and restarts the listing through loadMagazines.
 */
package com.evrorex.bibliotheca;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.evrorex.bibliotheca.adapter.CollectionsAdapter;
import com.evrorex.bibliotheca.adapter.MagazineCategoryAdapter;
import com.evrorex.bibliotheca.adapter.SelectedCollectionsAdapter;
import com.evrorex.bibliotheca.api.ApiServiceFactory;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.models.CatData;
import com.evrorex.bibliotheca.models.Category;
import com.evrorex.bibliotheca.models.CollectionsData;
import com.evrorex.bibliotheca.models.LangData;
import com.evrorex.bibliotheca.models.MagData;
import com.evrorex.bibliotheca.models.MagDataResponse;
import com.evrorex.bibliotheca.models.UserDetails;
import com.evrorex.bibliotheca.utils.AppPreferences;
import com.evrorex.bibliotheca.utils.AppUtils;
import com.evrorex.bibliotheca.views.MProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as both chip callbacks: a tap in the available row reaches onCollectionSelected, and a
 * removal in the selected row reaches onCollectionRemoved.
 */
public class MagazineCategoryDetailActivity extends AppCompatActivity implements CollectionsAdapter.CollectionSelectListener, SelectedCollectionsAdapter.CollectionRemoveListener {

    /**
     * Read from a string resource in onCreate; the value "1" locks the screen to portrait.
     */
    private String screenType;


    /**
     * Code of the category whose name matches the intent's title, or a special code for the two
     * fixed titles; stays "" when nothing matches, and also becomes the first chip's code.
     */
    private String categoryId = "";

    /**
     * categoryIds is the comma-separated list of category codes sent as categoryID; it starts as
     * categoryId, is emptied when the screen opens on a collection, and is rebuilt by the chip
     * callbacks. libraryId comes from preferences and is sent as lib_id.
     */
    private String categoryIds,libraryId;

    private RecyclerView magazinesRecycler;

    private TextView statusText;

    private RecyclerView availableItemsRecycler;
    private Button scrollTopButton;

    private UserDetails userDetails;
    private DatabaseHelper localStore;
    /**
     * loadedPage and totalPages hold the page and nbPages of the last response; the scroll
     * listener derives nextPage as loadedPage + 1.
     */
    private int nextPage = 0, loadedPage, totalPages;
    private MagazineCategoryAdapter magazineAdapter;
    /**
     * Buffer for paging, not the list the grid shows: the scroll listener clears it, and
     * loadMoreMagazines fills it with the new page's hits.
     */
    private List<MagData> magazines = new ArrayList<>();
    private String storeId;
    private String categoryName = "", collectionName = "";
    private GridLayoutManager gridLayoutManager;
    private ImageView backButton;
    private RecyclerView selectedItemsRecycler;
    /**
     * Chips of the active filters, in the order added; init puts the first one in from the
     * screen's own category or collection.
     */
    private List<CollectionsData> selectedCollections = new ArrayList<>();
    private SelectedCollectionsAdapter selectedCollectionsAdapter;
    /**
     * Filled from the database in onCreate only to map the title to a category code.
     */
    private ArrayList<Category> categories = new ArrayList<>();
    private MProgress progressView;
    private RelativeLayout magazineDetailParent;
    private LinearLayout mainLayout;
    private String language = "";
    // The collection and language filters of the listing shown; its later pages ask for the same.
    private String collectionCodes = "", languageCodes = "";
    // The page load in flight, if any: the end of the list asks for no other page meanwhile.
    private AsyncTask<Void, Void, List<MagData>> pageTask;

    private void showContent() {
        // Once the activity is finishing, the views are left alone.
        if (!this.isFinishing()) {
            // setListener(null) drops any listener still attached to the view's animator by an
            // earlier animation.
            magazineDetailParent.animate().alpha(1f).setDuration(getResources().getInteger(
                    android.R.integer.config_shortAnimTime)).setListener(null);

            progressView.setVisibility(View.GONE);
        }
    }

    private void showLoading() {
        if (!this.isFinishing()) {
            // Dims the content to 30% opacity under the progress view, rather than hiding it.
            magazineDetailParent.animate().alpha(0.3f).setDuration(getResources().getInteger(
                    android.R.integer.config_shortAnimTime)).setListener(null);

            progressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always asks for page 0, so every filter change restarts paging from the first page. The
     * thread pool executor lets this run alongside a page load instead of queueing behind it; that
     * page load is cancelled, so its hits are not appended to the new listing.
     */
    private void loadMagazines(final String categories, final String collectionCode, final String languageCode) {
        // Cancelling the running page load keeps a page of the old filters from being appended to
        // the new listing.
        if (pageTask != null) {
            pageTask.cancel(true);
        }
        // Saved so that loadMoreMagazines asks for later pages with the same filters as this first
        // page.
        collectionCodes = collectionCode;
        languageCodes = languageCode;
        new AsyncTask<Void, Void, MagDataResponse>() {

            @Override
            protected MagDataResponse doInBackground(Void... voids) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("storeID", storeId);
                params.put("categoryID", categories);
                params.put("lib_id", libraryId);
                params.put("page", "0");
                params.put("lang", languageCode);
                params.put("collection", collectionCode);
                Call<MagDataResponse> call = ApiServiceFactory.maglistsService().getBibliLibraryMagazines(params);
                try {
                    Response<MagDataResponse> response = call.execute();
                    // body() is null for an unsuccessful status; onPostExecute then shows the
                    // no-internet message.
                    return response.body();
                } catch (Exception e) {
                    e.printStackTrace();
                    // doInBackground runs on a pool thread, so the views change only through the
                    // main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            availableItemsRecycler.setVisibility(View.GONE);
                            magazinesRecycler.setVisibility(View.GONE);
                            statusText.setText(R.string.no_internet);
                            statusText.setVisibility(View.VISIBLE);
                        }
                    });
                    return null;
                }
            }

            @Override
            protected void onPostExecute(MagDataResponse magData) {
                super.onPostExecute(magData);

                if (magData != null) {

                    // These locals hide the fields of the same names, so this listing neither
                    // fills the paging buffer nor replaces the categories read from the database.
                    List<CollectionsData> availableItems = new ArrayList<>();
                    List<CollectionsData> collections = new ArrayList<>();

                    List<MagData> magazines = new ArrayList<>();
                    List<CatData> categories = new ArrayList<>();
                    List<LangData> languages = new ArrayList<>();

                    if (magazines.size() == 0) {
                        magazines = magData.getHits();
                        // Starting the paging state from this response: with page 0 and nbPages 3,
                        // the first scroll to the end asks for page 1.
                        loadedPage = magData.getPage();
                        totalPages = magData.getNbPages();
                        // Each facet may be absent; its list then stays empty and adds no chips.
                        if (magData.getFact().getCollections() != null) {
                            collections = magData.getFact().getCollections();
                        }
                        if (magData.getFact().getCat() != null) {
                            categories = magData.getFact().getCat();
                        }

                        if (magData.getFact().getLang() != null) {
                            languages = magData.getFact().getLang();
                        }
                    }

                    // Available filters: categories first, then collections, then languages
                    if (categories != null && categories.size() > 0) {
                        for (CatData category : categories) {
                            // Category and language facets are wrapped as CollectionsData tagged
                            // "cat" or "lang", so the chip callbacks can tell the three filter
                            // kinds apart; collection facets arrive already as CollectionsData
                            // with their own belongsTo.
                            CollectionsData aCollection = new CollectionsData();
                            aCollection.setBelongsTo("cat");
                            aCollection.setCode(category.getCode());
                            aCollection.setName(category.getName());
                            availableItems.add(aCollection);
                        }
                    }

                    availableItems.addAll(collections);
                    if (languages != null && languages.size() > 0) {
                        for (LangData lang : languages) {
                            CollectionsData aCollection = new CollectionsData();
                            aCollection.setBelongsTo("lang");
                            aCollection.setCode(lang.getCode());
                            aCollection.setName(lang.getName());
                            availableItems.add(aCollection);
                        }
                    }

                    if (availableItems.size() > 0) {
                        // A fresh adapter each time, so the row shows only the filters offered by
                        // this response.
                        CollectionsAdapter collectionsAdapter = new CollectionsAdapter(availableItems, MagazineCategoryDetailActivity.this, MagazineCategoryDetailActivity.this);
                        availableItemsRecycler.setAdapter(collectionsAdapter);
                        availableItemsRecycler.setVisibility(View.VISIBLE);
                        Animation slideUp = AnimationUtils.loadAnimation(MagazineCategoryDetailActivity.this, R.anim.slide_in_from_right);
                        availableItemsRecycler.setAnimation(slideUp);
                    } else {
                        availableItemsRecycler.setVisibility(View.GONE);
                    }

                    if (magazines != null && magazines.size() > 0) {
                        // A new adapter replaces the grid, dropping any pages appended under the
                        // old filters.
                        magazineAdapter = new MagazineCategoryAdapter(MagazineCategoryDetailActivity.this, magazines, categoryName);
                        magazinesRecycler.setAdapter(magazineAdapter);
                        magazinesRecycler.setVisibility(View.VISIBLE);
                        statusText.setVisibility(View.GONE);
                        mainLayout.setVisibility(View.VISIBLE);
                    } else {
                        magazinesRecycler.setVisibility(View.GONE);
                        // With no hits the filter row is hidden too, and only the status message
                        // remains.
                        availableItemsRecycler.setVisibility(View.GONE);
                        statusText.setText(R.string.no_magazines_found);
                        statusText.setVisibility(View.VISIBLE);
                    }
                } else {
                    availableItemsRecycler.setVisibility(View.GONE);
                    magazinesRecycler.setVisibility(View.GONE);
                    statusText.setText(R.string.no_internet);
                    statusText.setVisibility(View.VISIBLE);
                }
                // Runs on every outcome, so the dimmed overlay is lifted after a failure as well.
                showContent();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Appends one more page to the grid. The request carries the categoryIds field and the
     * language and collection filters as they stand when the task runs.
     */
    private void loadMoreMagazines(final int nextPage) {
        // Kept in the field so the scroll listener can see whether a load is still running and
        // loadMagazines can cancel it.
        pageTask = new AsyncTask<Void, Void, List<MagData>>() {

            @Override
            protected List<MagData> doInBackground(Void... voids) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("storeID", storeId);
                params.put("categoryID", categoryIds);
                params.put("page", String.valueOf(nextPage));
                params.put("lib_id", libraryId);
                params.put("lang", languageCodes);
                params.put("collection", collectionCodes);
                Call<MagDataResponse> call = ApiServiceFactory.maglistsService().getBibliLibraryMagazines(params);
                try {
                    Response<MagDataResponse> response;
                    response = call.execute();
                    // A null body makes the getHits call below throw; the catch turns that into a
                    // null result, so nothing is appended.
                    MagDataResponse magData = response.body();

                    // The hits are taken only while the field list is empty, which the scroll
                    // listener ensures by clearing it first, and while no new listing has
                    // cancelled the task. Updating loadedPage here makes the next scroll to the
                    // end ask for the following page.
                    if (MagazineCategoryDetailActivity.this.magazines.size() == 0 && !isCancelled()) {
                        MagazineCategoryDetailActivity.this.magazines = magData.getHits();
                        loadedPage = magData.getPage();
                        totalPages = magData.getNbPages();
                        return MagazineCategoryDetailActivity.this.magazines;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Also reached when the buffer was not empty or the task was cancelled.
                return null;
            }

            @Override
            protected void onPostExecute(List<MagData> magData) {
                super.onPostExecute(magData);

                // An empty or missing page leaves the grid unchanged.
                if (magData != null && magData.size() > 0) {
                    // Appends after the items already shown, into the adapter that loadMagazines
                    // created.
                    magazineAdapter.addMagazines(magData);
                }
                showContent();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void init() {
        CoordinatorLayout parentLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout_category_detail);

        magazineDetailParent = (RelativeLayout) findViewById(R.id.magazine_detail_parent_layout);

        progressView = (MProgress) findViewById(R.id.category_detail_progress);

        // The progress view starts hidden; showLoading reveals it when the first request begins.
        progressView.setVisibility(View.GONE);

        mainLayout = (LinearLayout) findViewById(R.id.layout_main);
        selectedItemsRecycler = (RecyclerView) findViewById(R.id.recyclerview_selected_items);
        availableItemsRecycler = (RecyclerView) findViewById(R.id.recyclerview_available_items);
        magazinesRecycler = (RecyclerView) findViewById(R.id.recyclerview_category_magazines);
        // The grid and filter row stay hidden until a response decides what to show.
        magazinesRecycler.setVisibility(View.GONE);
        availableItemsRecycler.setVisibility(View.GONE);
        scrollTopButton = (Button) findViewById(R.id.btn_to_scroll_top);
        backButton = (ImageView) findViewById(R.id.img_back_navigation);
        statusText = (TextView) findViewById(R.id.txt_status);
        statusText.setVisibility(View.GONE);

        // Portrait and landscape read their column counts from separate integer resources.
        if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
            gridLayoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.grid_count));
        } else {
            gridLayoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.grid_count_land));
        }

        // Tells the RecyclerView that item changes do not resize the view itself, so it can skip
        // layout passes.
        magazinesRecycler.setHasFixedSize(true);
        magazinesRecycler.setLayoutManager(gridLayoutManager);
        // Both chip rows scroll sideways.
        availableItemsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        selectedItemsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        magazinesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // getChildCount counts the item views laid out right now, getItemCount counts all
                // items in the adapter.
                int visibleItemCount = gridLayoutManager.getChildCount();
                int totalCount = gridLayoutManager.getItemCount();
                int firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();
                // The scroll-to-top button appears once the first visible item is at position 10
                // or later.
                if (firstVisibleItem >= 10) {
                    scrollTopButton.setVisibility(View.VISIBLE);
                } else {
                    scrollTopButton.setVisibility(View.GONE);
                }
                // Reached the end of the list: load the next page if there is one
                if ((visibleItemCount + firstVisibleItem) == totalCount) {
                    nextPage = loadedPage;
                    nextPage++;
                    // With totalPages 3, loadedPage 1 gives nextPage 2 and loads it; after page 2,
                    // nextPage 3 is not below 3, so paging stops. A load still running blocks a
                    // second request.
                    if (totalPages > nextPage && (pageTask == null || pageTask.getStatus() == AsyncTask.Status.FINISHED)) {
                        // Emptying the buffer is what lets loadMoreMagazines accept its page,
                        // since it takes hits only into an empty list.
                        magazines.clear();
                        // Without a network nothing is sent; the next scroll to the end recomputes
                        // nextPage and tries again.
                        if (AppUtils.isNetworkAvailable(MagazineCategoryDetailActivity.this)) {
                            loadMoreMagazines(nextPage);
                        }
                    }
                }

            }
        });

        // SNAP_TO_START aligns the target item with the top of the grid instead of just bringing
        // it into view.
        final RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(this) {
            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };

        scrollTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scroller is reused on each tap, so its target is set again before every
                // start.
                smoothScroller.setTargetPosition(0);
                gridLayoutManager.
                        startSmoothScroll(smoothScroller);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        String languagesString = AppPreferences.getInstance(this).getLanguages();

        // The preference holds a comma-separated list and only its first entry is used: "en,fr"
        // gives "en".
        if (languagesString != null && !languagesString.equalsIgnoreCase("")) {
            String[] languages = languagesString.split(",");
            language = languages[0];
        } else {
            language = "";
        }
        CollectionsData category = new CollectionsData();
        category.setName(categoryName + "");
        // Opened on a collection, the chip is tagged "" so it counts as a collection filter by
        // name; onCreate has set categoryName to collectionName in that case. Otherwise it is a
        // category filter by code.
        if (collectionName != null && !collectionName.equalsIgnoreCase("")) {
            category.setBelongsTo("");
        } else {
            category.setBelongsTo("cat");
        }

        category.setFirst(true);
        category.setCode("" + categoryId);
        selectedCollections.add(category);
        selectedCollectionsAdapter = new SelectedCollectionsAdapter(selectedCollections, MagazineCategoryDetailActivity.this, MagazineCategoryDetailActivity.this);
        selectedItemsRecycler.setAdapter(selectedCollectionsAdapter);

        if (AppUtils.isNetworkAvailable(this)) {
            // A null collection becomes "", which the request sends as no collection filter.
            if (collectionName == null || collectionName.equalsIgnoreCase("")) {
                collectionName = "";
            }
            // The first listing uses the first preferred language; later listings send only the
            // languages held by the chips.
            loadMagazines(categoryIds, collectionName, language);
        } else {
            statusText.setText(R.string.no_internet);
            statusText.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onCollectionSelected(CollectionsData aCollection, int position) {
        final HashMap<String, String> eventValue;
        // Analytics differ by chip kind: languages and collections are both logged and sent,
        // categories are only logged.
        if (aCollection.getBelongsTo() != null && aCollection.getBelongsTo().equalsIgnoreCase("lang")) {
            eventValue = new HashMap<>();
            eventValue.put("OS", "Android");
            eventValue.put("Action", "CP - " + categoryName + " - " + aCollection.getName());
            eventValue.put("Page", "Category Page");
            eventValue.put("Type", "Language");
            AppUtils.logEvent(this, eventValue);

            HashMap<String, String> magEv = new HashMap<String, String>();
            magEv.put("Page", "" + categoryName);
            magEv.put("Type", "Language");
            magEv.put("Name", "" + aCollection.getName());
            magEv.put("Os", "android");
            AppUtils.sendEvent(this, magEv);
        } else if (aCollection.getBelongsTo() != null && aCollection.getBelongsTo().equalsIgnoreCase("cat")) {
            eventValue = new HashMap<>();
            eventValue.put("OS", "Android");
            eventValue.put("Action", "CP - " + categoryName + " - " + aCollection.getName());
            eventValue.put("Page", "Category Page");
            eventValue.put("Type", "Category");

            AppUtils.logEvent(MagazineCategoryDetailActivity.this, eventValue);

        } else if (aCollection.getBelongsTo() == null || aCollection.getBelongsTo().equalsIgnoreCase("")) {
            HashMap<String, String> magEv = new HashMap<String, String>();
            magEv.put("Page", "" + categoryName);
            magEv.put("Type", "Collection");
            magEv.put("Name", "" + aCollection.getName());
            magEv.put("Os", "android");
            AppUtils.sendEvent(this, magEv);

            eventValue = new HashMap<>();
            eventValue.put("OS", "Android");
            eventValue.put("Action", "CP - " + categoryName + " - " + aCollection.getName());
            eventValue.put("Page", "Category Page");
            eventValue.put("Type", "Collection");

            AppUtils.logEvent(this, eventValue);
        }

        // The chip is appended without a check for one already in the list.
        selectedCollections.add(aCollection);
        selectedCollectionsAdapter.notifyDataSetChanged();


        // Rebuilds all three filters from every selected chip, not just the new one.
        StringBuffer collectionString = new StringBuffer();
        StringBuffer languageString = new StringBuffer();
        StringBuffer categoryString = new StringBuffer();

        if (selectedCollections != null && selectedCollections.size() > 0) {
            for (CollectionsData collection : selectedCollections) {
                // A null or "" tag means a collection, sent by name; "lang" and "cat" chips are
                // sent by code.
                if (collection.getBelongsTo() == null || collection.getBelongsTo().equalsIgnoreCase("")) {
                    collectionString.append(collection.getName() + ",");
                } else if (collection.getBelongsTo() != null && collection.getBelongsTo().equalsIgnoreCase("lang")) {
                    languageString.append(collection.getCode() + ",");
                } else if (collection.getBelongsTo() != null && collection.getBelongsTo().equalsIgnoreCase("cat")) {
                    categoryString.append(collection.getCode() + ",");
                }

            }
            // Drops the trailing comma: "Kids,Comics," becomes "Kids,Comics".
            if (collectionString.length() > 0) {
                collectionString = collectionString.deleteCharAt(collectionString.length() - 1);
            }
            if (languageString.length() > 0) {
                languageString = languageString.deleteCharAt(languageString.length() - 1);
            }
            if (categoryString.length() > 0) {
                categoryString = categoryString.deleteCharAt(categoryString.length() - 1);

                // categoryIds changes only when a category chip is selected; otherwise it keeps
                // its earlier value.
                categoryIds = categoryString.toString();
            }
            loadMagazines(categoryIds, collectionString.toString(), languageString.toString());
        } else {
            loadMagazines(categoryIds, "", "");
        }

    }

    @Override
    public void onCollectionRemoved(CollectionsData collection, int position) {
        if (selectedCollections != null && selectedCollections.size() > 0) {
            // Removes by position, so the adapter's position must match the index in this list.
            selectedCollections.remove(position);
            selectedCollectionsAdapter.notifyDataSetChanged();

            StringBuffer collectionString = new StringBuffer();
            StringBuffer languageString = new StringBuffer();
            StringBuffer categoryString = new StringBuffer();

            // Rebuilds the filters from the chips that remain, with the same rules as
            // onCollectionSelected.
            for (CollectionsData collectionData : selectedCollections) {
                if (collectionData.getBelongsTo() == null || collectionData.getBelongsTo().equalsIgnoreCase("")) {
                    collectionString.append(collectionData.getName() + ",");
                } else if (collectionData.getBelongsTo() != null && collectionData.getBelongsTo().equalsIgnoreCase("lang")) {
                    languageString.append(collectionData.getCode() + ",");
                } else if (collectionData.getBelongsTo() != null && collectionData.getBelongsTo().equalsIgnoreCase("cat")) {
                    categoryString.append(collectionData.getCode() + ",");
                }
            }

            if (collectionString.length() > 0) {
                collectionString = collectionString.deleteCharAt(collectionString.length() - 1);
            }
            if (languageString.length() > 0) {
                languageString = languageString.deleteCharAt(languageString.length() - 1);
            }
            if (categoryString.length() > 0) {
                categoryString = categoryString.deleteCharAt(categoryString.length() - 1);
            }
            // Unlike onCollectionSelected, categoryIds is overwritten here even when no category
            // chip is left.
            categoryIds = categoryString.toString();
            // One chip left on a screen opened on a collection means only the collection chip is
            // left, so no category is sent.
            if (selectedCollections.size() == 1 && !collectionName.equals("")) {
                loadMagazines("", collectionString.toString(), languageString.toString());
            } else
                loadMagazines(categoryIds, collectionString.toString(), languageString.toString());
        } else {
            // With no chips left the listing restarts with no filters at all.
            categoryIds = "";
            loadMagazines("", "", "");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenType = getResources().getString(R.string.screen_type);
        // Must run before setContentView so the layout is inflated in the locked orientation.
        if (screenType.equalsIgnoreCase("1")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_magazine_category_detail);

        // The database stays open for the activity's lifetime and is closed in onDestroy.
        localStore = new DatabaseHelper(this);
        if (localStore != null) {
            localStore.open();
        }

        userDetails = localStore.getUserDetails();
        if (getIntent().hasExtra("categoryname")) {
            categoryName = getIntent().getStringExtra("categoryname");
        }

        if (getIntent().hasExtra("collection")) {
            collectionName = getIntent().getStringExtra("collection");
        }

        libraryId = AppPreferences.getInstance(this).getLibraryId();
        // The first category whose name matches the title, ignoring case, gives the code.
        categories = localStore.getCategories("1");
        for (Category category : categories) {
            if (category.getName().equalsIgnoreCase(categoryName)) {
                categoryId = category.getCategory_id();
                break;
            }
        }
        // The two fixed titles take fixed codes and a display title in place of any database
        // match.
        if (categoryName != null && categoryName.equalsIgnoreCase("NEW ARRIVALS")) {
            categoryId = "NA";
            categoryName = "New Arrivals";
        } else if (categoryName != null && categoryName.equalsIgnoreCase("POPULAR ON EVROREX")) {
            categoryId = "BS";
            categoryName = "Popular On Evrorex";
        }

        // When nothing matched, the screen lists everything under the localized "all" title.
        if (categoryId == null || categoryId.equalsIgnoreCase("")) {
            categoryId = "";
            categoryName = getResources().getString(R.string.all);
        }

        categoryIds = categoryId;
        storeId = userDetails.getStoreID();
        String ageRatingIds = userDetails.getAgeRating();
        // Opened on a collection, the category filter is dropped and the collection name becomes
        // the title.
        if (collectionName != null && !collectionName.equalsIgnoreCase("")) {
            categoryIds = "";
            categoryName = collectionName;
        }

        String language = "" + AppPreferences.getInstance(this).getString("store_language", "mag_lang='All'");

        // init reads categoryName, categoryId, categoryIds, collectionName, storeId and libraryId,
        // so it runs only after they are set.
        init();
    }

    @Override
    protected void onDestroy() {
        // Closes the database opened in onCreate.
        localStore.close();
        super.onDestroy();
    }
}
