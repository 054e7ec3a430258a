/*
 * Shows the signed-in user's favourite magazines as a grid of covers, with a name search and a
 * login prompt for users who are not signed in. onAttach stores the host context, onCreate
 * prepares the database, image loader and cover size, and onCreateView wires the views before
 * starting loadFavourites. That method reads the user from the local database off the main thread.
 * It then either shows the login layout or, after a one-second delay, loads favourites in a second
 * background task and hands them to the grid through setupGrid. The purchases list holds the full
 * result, while the adapter keeps its own copy that search and refreshes overwrite with
 * replaceItems.
 */
package com.evrorex.bibliotheca.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrorex.bibliotheca.IssueActivityNew;
import com.evrorex.bibliotheca.R;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.loginnew.LoginNewActivity;
import com.evrorex.bibliotheca.models.Purchases;
import com.evrorex.bibliotheca.models.UserDetails;
import com.evrorex.bibliotheca.models.UserId;
import com.evrorex.bibliotheca.utils.AppPreferences;
import com.evrorex.bibliotheca.utils.AppUtils;
import com.evrorex.bibliotheca.utils.ImageLoader;
import com.evrorex.bibliotheca.views.ScrollCallbacks;
import com.evrorex.bibliotheca.views.ScrollHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnQueryTextListener so the SearchView set up in setupSearchView reports text changes
 * and submits straight to this fragment.
 */
public class FavouriteFragment extends Fragment implements SearchView.OnQueryTextListener {

    private Context context;
    private DisplayMetrics displayMetrics;
    private LinearLayout.LayoutParams itemLayoutParams;
    /**
     * Full favourites list from the last load. Searches filter from it rather than from what the
     * grid shows, and the inner background task in loadFavourites replaces it with a new list
     * object.
     */
    ArrayList<Purchases> purchases = new ArrayList<>();
    private DatabaseHelper database;
    /**
     * Read from a string resource in onCreate; computeItemSize compares it with "2" and "3" to
     * pick smaller covers.
     */
    private String screenType;

    private ImageLoader imageLoader;

    private LinearLayout favouriteLayout;
    private RecyclerView recyclerView;
    private FrameLayout animateLayout;
    private FavouriteAdapter adapter;
    private LinearLayout loginLayout;
    private LinearLayout emptyLayout;

    private Button loginButton;

    private TextView loginMessage;
    private ScrollHost scrollCallback;

    private LinearLayout searchLayout;
    private SearchView searchView;

    /**
     * Only "1" triggers the favourites fetch in loadFavourites and selects the favourites login
     * message; any other value selects the bookmarks message. onCreate sets it to "1".
     */
    private String collectionType = "1";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for onCreate, which runs after onAttach and casts this context to ScrollHost.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement ScrollHost, otherwise this cast throws
        // ClassCastException and the fragment cannot be created.
        this.scrollCallback = (ScrollHost) context;

        screenType = this.context.getResources().getString(R.string.screen_type);
        imageLoader = new ImageLoader(context);

        database = new DatabaseHelper(context);
        // Opens the database only when its connection is closed, so an already open connection is
        // reused.
        if(!database.getDatabase().isOpen()){
            database.open();
        }

        getArguments().getInt("position");
        collectionType = "1";

        // Must come after the screenType read, which computeItemSize compares. The size it stores
        // is applied by every view holder the adapter creates.
        computeItemSize(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.favourite_layout, null);

        favouriteLayout = view.findViewById(R.id.mLinearFavourite);
        loginLayout = view.findViewById(R.id.mLinearFavLogin);
        emptyLayout = view.findViewById(R.id.mNothingFoundFavFrag);
        recyclerView = view.findViewById(R.id.mGridFavourite);
        animateLayout = view.findViewById(R.id.favorite_list_animate_layout);

        TextView emptyText = view.findViewById(R.id.mTxtNothingFoundFavFrag);
        loginMessage = view.findViewById(R.id.mTxtLoginMagazineDesc);

        searchLayout = view.findViewById(R.id.fav_search_layout);
        searchView = view.findViewById(R.id.fav_magazine_searchView);

        loginButton = view.findViewById(R.id.mBtnLogFavFrag);

        // Forwards the list's scroll direction to the host; the null checks cover a missing host
        // reference.
        recyclerView.setOnScrollListener(new ScrollCallbacks() {
            @Override
            public void onScrollDown() {
                if (scrollCallback != null) {
                    scrollCallback.onListScrollDown();
                }
            }

            @Override
            public void onScrollUp() {
                if (scrollCallback != null) {
                    scrollCallback.onListScrollUp();
                }
            }
        });

        // Runs after every view is found, because its callbacks show and hide these layouts.
        loadFavourites();

        setLoginClickListener();

        setupSearchView();

        return view;
    }

    private void setupGrid() {
        // Guards the getResources calls below, which throw when the fragment is not attached, for
        // example when an async load finishes after the user has left.
        if (isAdded()) {
            GridLayoutManager gridLayoutManager;
            // Column count comes from integer resources, one for portrait and one for landscape,
            // so refresh can re-run this after a rotation.
            if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
                gridLayoutManager = new GridLayoutManager(context, getResources().getInteger(R.integer.grid_count));
            } else {
                gridLayoutManager = new GridLayoutManager(context, getResources().getInteger(R.integer.grid_count_land));
            }

            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setHasFixedSize(true);

            // The adapter is created once from a copy of purchases. Later calls hand it the
            // purchases loaded since.
            if (adapter == null) {
                adapter = new FavouriteAdapter(context, purchases);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.replaceItems(purchases);
            }
        }
    }

    /**
     * Used when a load ends, with the list as viewToShow: it returns to full opacity over the long
     * animation time. Meanwhile viewToHide fades to transparent and is removed from layout with
     * GONE once its fade ends.
     */
    private void fadeOutView(final View viewToShow, final View viewToHide) {
        if (isAdded()) {
            viewToShow.animate()
                    .alpha(1f)
                    .setDuration(getResources().getInteger(android.R.integer.config_longAnimTime))
                    .setListener(null);

            viewToHide.animate()
                    .alpha(0f)
                    .setDuration(getResources().getInteger(android.R.integer.config_longAnimTime))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            viewToHide.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * Used when a load starts. viewToHide is only dimmed to 30% opacity, so the old grid stays
     * faintly visible. viewToShow fades to full opacity over the short animation time and becomes
     * VISIBLE once that fade ends.
     */
    private void fadeInView(final View viewToHide, final View viewToShow) {
        viewToHide.animate()
                .alpha(0.3f)
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                .setListener(null);

        viewToShow.animate()
                .alpha(1f)
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        viewToShow.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Matches case-insensitively anywhere in the magazine name and always scans the full purchases
     * list, so each query starts afresh. For example, "WEEK" keeps a magazine named "Travel
     * Weekly" but not "Daily News".
     */
    private void filterMagazines(String query) {
        ArrayList<Purchases> filteredList = new ArrayList<>();
        for (Purchases purchase : purchases) {
            if (purchase.getMagName().toLowerCase().contains(query.toLowerCase())) {
                filteredList.add(purchase);
            }
        }

        // A match hides the empty layout and shows only the matches. No match clears the grid and
        // shows the empty layout, so the previous results do not linger.
        if (filteredList.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            adapter.replaceItems(filteredList);
        } else {
            if(adapter != null) {
                adapter.replaceItems(new ArrayList<Purchases>());
            }
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setLoginClickListener() {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same flag is set to false before opening a magazine from a cover click.
                AppPreferences.getInstance(context).putBoolean("collection_store_instance", false);
                Intent intent = new Intent(context, LoginNewActivity.class);
                // Request code 501 tells the login result apart from the magazine page's 104.
                startActivityForResult(intent, 501);
            }
        });
    }

    private void setupSearchView() {
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Links the search view to the host activity's searchable configuration as registered with
        // the SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(this);
        // With no submit button, a query is submitted only through the keyboard's search action.
        searchView.setSubmitButtonEnabled(false);

        // search_src_text and search_close_btn are the ids of the SearchView's own text field and
        // clear button, so these lookups restyle its inner widgets.
        EditText edittext = searchView.findViewById(R.id.search_src_text);
        Typeface myCustomFont = Typeface.createFromAsset(getActivity().getAssets(), "Hind-Light.ttf");
        edittext.setTypeface(myCustomFont);

        ImageView closebutton = searchView.findViewById(R.id.search_close_btn);
        // SRC_ATOP tints only the icon's drawn pixels and keeps its shape.
        closebutton.setColorFilter(getResources().getColor(R.color.search_close_color), PorterDuff.Mode.SRC_ATOP);

        edittext.setHint(getString(R.string.search_fav_magz_1));
        edittext.setHintTextColor(getResources().getColor(R.color.colorHalfTransparent));
        edittext.setTextColor(getResources().getColor(R.color.black));
        edittext.setTextSize(14.0f);
        edittext.setCursorVisible(true);
        edittext.setPadding(0, 0, 0, 0);
    }

    // An empty query restores the full list, anything else filters it by magazine name
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning true below marks the query as handled, so SearchView does not start its own
        // search activity.
        if (query.equals("") || query == null) {
            if (purchases != null && purchases.size() > 0) {
                emptyLayout.setVisibility(View.GONE);
                adapter.replaceItems(purchases);
            }
        } else if (query != null && !query.equals("")) {
            filterMagazines(query);
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The box's X empties the text, which a SearchView never submits; the whole list returns.
        if (newText.isEmpty()) {
            onQueryTextSubmit(newText);
        }
        // Returning false leaves default handling to SearchView. Non-empty text only filters once
        // it is submitted.
        return false;
    }

    public void loadFavourites() {
        // The first stage reads the stored user off the main thread. onPostExecute then runs on
        // the main thread, where views may be changed.
        new AsyncTask<Void, Void, Void>() {
            private UserDetails userDetails;
            @Override
            protected Void doInBackground(Void... params) {
                this.userDetails = database.getUserDetails();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Skips all view work if the fragment left its activity while the database was
                // being read.
                if (isAdded()) {
                    // A non-null, non-empty user id counts as signed in; anything else leads to
                    // the login prompt.
                    if (userDetails.getUserID() != null && !userDetails.getUserID().equals("")) {
                        // Dim the list and show the loading animation while favourites are fetched
                        fadeInView(recyclerView, animateLayout);
                        loginLayout.setVisibility(View.GONE);

                        // Waits 1000 ms before fetching, so the loading layout faded in by
                        // fadeInView is shown first.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (collectionType.equals("1")) {
                                    // Empties the list before the fetch. The adapter holds its own
                                    // copy, so the grid keeps its old items until setupGrid passes
                                    // the new ones.
                                    purchases.clear();
                                    new AsyncTask<Void, Void, Void>() {

                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                                            UserId ui = new UserId();
                                            ui.setUid(userDetails.getUuID());
                                            ui.setUdid(deviceId);
                                            ui.setDev("android");
                                            ui.setOs("android");
                                            // The stored store language setting becomes the
                                            // query's where clause, falling back to mag_lang='All'
                                            // when none is stored. It is combined with the user's
                                            // age rating.
                                            String where = "" + AppPreferences.getInstance(getActivity()).getString("store_language", "mag_lang='All'");
                                            // Replaces the list object. AsyncTask makes this
                                            // assignment visible to onPostExecute on the main
                                            // thread.
                                            purchases = database.getFavourites(userDetails.getAgeRating(), where);
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void result) {
                                            super.onPostExecute(result);
                                            if (purchases.size() > 0) {
                                                emptyLayout.setVisibility(View.GONE);
                                                favouriteLayout.setVisibility(View.VISIBLE);
                                                setupGrid();
                                                // The search box appears only with five or more
                                                // favourites. Nothing here hides it again, so it
                                                // stays visible after a later, shorter load.
                                                if (purchases.size() > 4) {
                                                    searchLayout.setVisibility(View.VISIBLE);
                                                }
                                            } else {
                                                favouriteLayout.setVisibility(View.GONE);
                                                loginLayout.setVisibility(View.GONE);
                                                emptyLayout.setVisibility(View.VISIBLE);
                                            }
                                            // Runs in both branches, so the loading layout fades
                                            // out whether or not favourites were found.
                                            fadeOutView(recyclerView, animateLayout);
                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        }, 1000);


                    } else {
                        // Builds the grid even for a signed-out user, so the adapter exists with
                        // whatever purchases currently holds.
                        setupGrid();
                        favouriteLayout.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.GONE);
                        loginLayout.setVisibility(View.VISIBLE);
                        if (collectionType.equals("1")) {
                            loginMessage.setText(context.getResources().getString(R.string.please_login_to_view_your_favourite_magazines));
                        } else {
                            loginMessage.setText(context.getResources().getString(R.string.please_login_to_view_your_bookmarks));
                        }
                        AppPreferences.getInstance(context).putString("refreshMyCollection", "Logout");
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void refresh() {
        // Re-applies the column count for the current orientation and pushes the current purchases
        // into the adapter.
        setupGrid();
    }

    // Sizes the cover images from the screen size, orientation and screen type
    public void computeItemSize(Context context) {
        // Relies on getActivity() being non-null, which holds from onAttach onwards.
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        if (AppUtils.getOrientation(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
            if (screenType.equals("2") || screenType.equals("3")) {
                // Portrait covers keep a 4:5 width-to-height ratio using integer division. For a
                // 1920-pixel-high screen this gives 1920/6=320 high and 320/5*4=256 wide. The
                // branch below gives 1920/5=384 high and 76*4=304 wide, since 384/5 truncates to
                // 76.
                int width = displayMetrics.heightPixels / 6 / 5 * 4;
                int height = displayMetrics.heightPixels / 6;
                itemLayoutParams = new LinearLayout.LayoutParams(width, height);
            } else {
                int width = displayMetrics.heightPixels / 5 / 5 * 4;
                int height = displayMetrics.heightPixels / 5;
                itemLayoutParams = new LinearLayout.LayoutParams(width, height);
            }
        } else {
            if (screenType.equals("2") || screenType.equals("3")) {
                int height = displayMetrics.heightPixels / 3;
                // In landscape, width and height come from different screen sides, so the ratio
                // follows the screen. For 1920x1080 pixels this gives 1920/6.5 truncated to 295
                // wide and 1080/3=360 high; the other branch gives 548 wide and 240 high.
                itemLayoutParams = new LinearLayout.LayoutParams((int) (displayMetrics.widthPixels / 6.5), height);
            } else {
                itemLayoutParams = new LinearLayout.LayoutParams((int) (displayMetrics.widthPixels / 3.5), (int) (displayMetrics.heightPixels / 4.5));
            }
        }
    }

    /**
     * Shows each purchase as a cover with its name; clicking a cover opens that magazine's issue
     * page.
     */
    private class FavouriteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        List<Purchases> items;
        LayoutInflater inflater;

        public FavouriteAdapter(Context context, List<Purchases> items) {
            // Copies the list, so later clears or reassignments of the fragment's purchases leave
            // the grid unchanged until replaceItems is called.
            this.items = new ArrayList<>();
            this.items.addAll(items);

            this.inflater = LayoutInflater.from(context);
        }

        /**
         * notifyDataSetChanged rebinds every visible row, which also refreshes the positions
         * captured by the click listeners.
         */
        public void replaceItems(List<Purchases> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            MagazineViewHolder holder = (MagazineViewHolder) viewHolder;

            holder.nameText.setText(items.get(position).getMagName());

            // The cover is loaded from a fixed image address followed by the magazine id.
            imageLoader.load("https://images.example/static/mag/" + items.get(position).getMagId(), holder.coverImage);

            // The listener reads the item at the position captured at bind time. Every replacement
            // triggers a rebind, which keeps that position current.
            holder.coverImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AppUtils.trackEvent(context, "MC - Faves - Magazine Click", "My Collections Page", "Magazine Page");
                    AppPreferences.getInstance(context).putBoolean("collection_store_instance", false);

                    Intent intent = new Intent(context, IssueActivityNew.class);
                    // Appending "" turns the numeric id into a String extra.
                    intent.putExtra("magazine_id", items.get(position).getMagId() + "");
                    // Request code 104 tells the magazine page's result apart from the login's
                    // 501.
                    startActivityForResult(intent, 104);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates against the parent with attachToRoot false, so the layout params fit the
            // RecyclerView while the RecyclerView adds the row itself.
            View itemView = inflater.inflate(R.layout.magazine_category_item, parent, false);

            return new MagazineViewHolder(itemView);
        }

        class MagazineViewHolder extends RecyclerView.ViewHolder {

            TextView nameText;
            ImageView coverImage;

            public MagazineViewHolder(View itemView) {
                super(itemView);
                LinearLayout categoryLayout = itemView.findViewById(R.id.cv);
                nameText = itemView.findViewById(R.id.magazineName);
                coverImage = itemView.findViewById(R.id.magazineImg);
                // Every cover shares the one params object built in computeItemSize. It is null
                // only if that method never ran, and then the layout's own size stays.
                if (itemLayoutParams != null) {
                    coverImage.setLayoutParams(itemLayoutParams);
                }
            }
        }
    }
}
