/*
 * Shows the magazines of one library in a scrolling grid, fetching them page by page from the
 * magazine-list service and opening whichever magazine is tapped. onCreateView opens the database
 * to get the user's store ID, picks the first preferred language and starts the first-page
 * request, whose result goes through showMagazines to build the grid and its adapter. A scroll
 * listener then calls loadPage for the following page whenever the last item comes into view, and
 * each page is appended to the adapter's list. currentPage and totalPages, set from each
 * successful response, decide whether more pages are asked for. A tap on a cover goes through
 * openMagazine, either to an issue screen or to the host activity.
 */
package com.evrorex.bibliotheca.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.evrorex.bibliotheca.IssueActivityNew;
import com.evrorex.bibliotheca.LibraryMagazineActivity;
import com.evrorex.bibliotheca.R;
import com.evrorex.bibliotheca.api.ApiServiceFactory;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.models.MagData;
import com.evrorex.bibliotheca.models.MagDataResponse;
import com.evrorex.bibliotheca.models.UserDetails;
import com.evrorex.bibliotheca.utils.AppPreferences;
import com.evrorex.bibliotheca.utils.AppUtils;
import com.evrorex.bibliotheca.utils.ImageLoader;
import com.evrorex.bibliotheca.views.MProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;

public class LibraryDetailFragment extends Fragment {
    private RecyclerView magazineList;
    private MProgress progressBar;
    private TextView internetText;

    private ImageLoader imageLoader;

    private GridLayoutManager layoutManager;

    /**
     * Both are written on a background thread by the request tasks and read on the main thread by
     * the scroll listener. They start at 0, so nothing is paged before the first response:
     * totalPages 0 is not greater than nextPage 1.
     */
    private int currentPage;
    private int totalPages;

    private MagazineAdapter adapter;

    private Button scrollTopButton;

    /**
     * Only the first page's magazines are added here. Later pages go straight into the adapter's
     * own list, which is the list onConfigurationChanged rebuilds from.
     */
    private List<MagData> magazines = new ArrayList<>();

    private int nextPage = 0;
    /**
     * Holds the hits of the last page loaded. The scroll listener clears it before each loadPage,
     * and loadPage's background step keeps a response only while this list is empty.
     */
    private List<MagData> pageMagazines = new ArrayList<>();
    // The page load in flight, if any: the end of the list asks for no other page meanwhile.
    private AsyncTask<String, Void, List<MagData>> pageTask;

    private String libId;
    private String libName;
    /**
     * Stays "" when the user has no stored languages, and is then sent as an empty lang parameter.
     */
    private String language = "";

    private UserDetails userDetails;

    private Context context;

    private LinearLayout.LayoutParams itemLayoutParams;
    private DisplayMetrics metrics;
    private String screenType;
    private DatabaseHelper database;

    /**
     * Only the value "bibli", in any case, sends taps to the issue screen; any other value leaves
     * them to the host activity.
     */
    private String bibliSource="";

    /**
     * Packs the library ID and name into the arguments that onCreate reads back. No "bibli" key is
     * set, so unless the caller adds one, bibliSource keeps its default "".
     */
    public static Fragment newInstance(String libId, String libName) {
        Fragment fragment = new LibraryDetailFragment();
        Bundle args = new Bundle();
        args.putString("libId", libId);
        args.putString("libName", libName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the database helper, network checks, grid managers, intents and event tracking,
        // so it is set before any view work begins.
        this.context = context;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes cover sizes for the new orientation, and rebuilds the grid with the magazines
        // shown so far, so its holders use them.
        updateItemLayoutParams();
        showMagazines(adapter == null ? null : adapter.magazines, true);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenType = getActivity().getResources().getString(R.string.screen_type);

        if (getArguments() != null) {
            libId = getArguments().getString("libId");
            libName = getArguments().getString("libName");
            bibliSource = getArguments().getString("bibli", "");
        }

        imageLoader = new ImageLoader(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_library_detail, container, false);
        magazineList  = (RecyclerView) view.findViewById(R.id.library_magazine_list_view);
        progressBar = (MProgress) view.findViewById(R.id.library_detail_progress);
        internetText = (TextView) view.findViewById(R.id.library_detail_internet_text_view);
        internetText.setVisibility(View.GONE);

        scrollTopButton = view.findViewById(R.id.btn_to_scroll_top);
        scrollTopButton.setVisibility(View.GONE);

        // The helper is opened here and closed in onDestroyView. The user details must be read
        // before the first request, because each background step takes the store ID from them.
        database = new DatabaseHelper(context);
        if (database != null) {database.open();}
        userDetails = database.getUserDetails();

        updateItemLayoutParams();

        String userLangs = AppPreferences.getInstance(getActivity()).getLanguages();
        if(userLangs!=null && !userLangs.equalsIgnoreCase("")) {
            // Only the first entry of the comma-separated list is used: "a,b" gives "a".
            String[] theLangs = userLangs.split(",");
            language = theLangs[0];
        }else{
            language = "";
        }

        loadLibraryMagazines(libId, libName);

        magazineList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                if(pastVisibleItems>= 10)
                    scrollTopButton.setVisibility(View.GONE);
                else
                    scrollTopButton.setVisibility(View.GONE);

                // The last item is on screen when the first visible position plus the visible
                // count equals the item count. Only then is the next page asked for, and only
                // while it is below totalPages and no page is loading: currentPage 2 with
                // totalPages 3 gives nextPage 3, so no request is made.
                if((visibleItemCount+pastVisibleItems == totalItemCount)){
                    // nextPage is always one past the page the server last reported.
                    nextPage = currentPage;
                    nextPage = nextPage+1;
                    if(totalPages > nextPage && (pageTask == null || pageTask.getStatus() == AsyncTask.Status.FINISHED)){
                        // Emptying the list is what lets loadPage's background step accept the
                        // coming response.
                        pageMagazines.clear();

                        if (AppUtils.isNetworkAvailable(getActivity())) {
                            loadPage(libId, libName, nextPage);
                        }

                    }
                }

            }
        });


        // SNAP_TO_START brings item 0 flush with the top edge instead of stopping as soon as it is
        // visible.
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getActivity()){
            @Override protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };



        scrollTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                smoothScroller.setTargetPosition(0);
                layoutManager.startSmoothScroll(smoothScroller);

            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Closes the helper opened in onCreateView; a recreated view opens a new one.
        database.close();
        super.onDestroyView();
    }

    private void loadLibraryMagazines(final String libId, final String libName) {

        if(AppUtils.isNetworkAvailable(context)) {

            // Runs on the thread pool with libId and libName as arguments, although only the first
            // argument goes into the request.
            new AsyncTask<String, Void, List<MagData>>() {
                @Override
                protected List<MagData> doInBackground(String... args) {
                    MagDataResponse response = null;

                    List<MagData> loadedMagazines = null;

                    HashMap<String, String> libraryParams = new HashMap<String, String>();
                    libraryParams.put("lib_id", args[0]);
                    libraryParams.put("storeID", userDetails.getStoreID());
                    libraryParams.put("lang", language);

                    Call<MagDataResponse> maglistsCall = ApiServiceFactory.maglistsService().getBibliLibraryMagazines(libraryParams);
                    try {
                        // execute() runs the call synchronously on this background thread; body()
                        // is null for a non-success response, and any exception is logged, so both
                        // cases end in a null result.
                        response = maglistsCall.execute().body();

                        if (response != null) {
                            // The new list is always empty here, so it is replaced by the hits
                            // from the response.
                            loadedMagazines = new ArrayList<>();
                            if (loadedMagazines.size() == 0) {
                                loadedMagazines = response.getHits();
                                // Every non-null response reaches this line, so the paging fields
                                // always reflect the first page after this task.
                                currentPage = response.getPage();
                                totalPages = response.getNbPages();
                                return loadedMagazines;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(List<MagData> magazines) {
                    super.onPostExecute(magazines);

                    // An empty or failed first load still reaches showMagazines, which ignores an
                    // empty list. A failed one also shows the no-internet text, as on the category
                    // screen. The progress bar is hidden either way.
                    if(magazines == null) {
                        internetText.setVisibility(View.VISIBLE);
                    }
                    if(magazines != null && magazines.size()>0) {
                        // This branch and the next differ only in what is passed on: a null result
                        // becomes an empty list before showMagazines sees it.
                        LibraryDetailFragment.this.magazines.addAll(magazines);
                    }else{
                        magazines = new ArrayList<>();
                        LibraryDetailFragment.this.magazines.addAll(magazines);
                    }

                    showMagazines(magazines, false);

                    progressBar.setVisibility(View.GONE);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressBar.setVisibility(View.VISIBLE);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, libId, libName);
        }else{
            progressBar.setVisibility(View.GONE);
            internetText.setVisibility(View.VISIBLE);
        }

    }

    private void loadPage(final String libId, final String libName, final int page) {
        if(AppUtils.isNetworkAvailable(context)) {

            // Kept in the field so the scroll listener can see whether this task has finished
            // before asking for another page.
            pageTask = new AsyncTask<String, Void, List<MagData>>() {

                @Override
                protected List<MagData> doInBackground(String... args) {
                    MagDataResponse response = null;



                    HashMap<String, String> libraryParams = new HashMap<String, String>();
                    libraryParams.put("lib_id", args[0]);
                    libraryParams.put("storeID", userDetails.getStoreID());
                    // Unlike the first load, the page number is sent, taken from the scroll
                    // listener's nextPage.
                    libraryParams.put("page", String.valueOf(page));
                    libraryParams.put("lang", language);

                    Call<MagDataResponse> maglistsCall = ApiServiceFactory.maglistsService().getBibliLibraryMagazines(libraryParams);
                    try {
                        response = maglistsCall.execute().body();

                        if (response != null) {
                            // If pageMagazines is not empty, the response is dropped, the paging
                            // fields stay unchanged and null is returned.
                            if(pageMagazines.size()==0) {
                                pageMagazines = response.getHits();

                                currentPage = response.getPage();
                                totalPages = response.getNbPages();

                                return pageMagazines;

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(List<MagData> magazines) {
                    super.onPostExecute(magazines);

                    // Appends straight to the adapter, which showMagazines has built by then only
                    // if the first page had magazines.
                    if(magazines!= null && magazines.size()>0)
                        adapter.addMagazines(magazines);

                    progressBar.setVisibility(View.GONE);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressBar.setVisibility(View.VISIBLE);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, libId, libName);
        }else{
            // Without a network, the no-internet text is hidden rather than shown, unlike the
            // first load.
            progressBar.setVisibility(View.GONE);
            internetText.setVisibility(View.GONE);
        }
    }

    /**
     * A "bibli" source starts the issue screen for a result, with request code 450, passing the
     * magazine and library IDs. Otherwise the tap goes to the host, which must be a
     * LibraryMagazineActivity for the cast to hold; a null host, as after detaching, is skipped.
     */
    private void openMagazine(String magazineId) {

        if(!bibliSource.equals("") && bibliSource.equalsIgnoreCase("bibli")) {
            Intent i = new Intent(context, IssueActivityNew.class);
            i.putExtra("magazine_id", magazineId);
            i.putExtra("libraryId", libId);
            startActivityForResult(i, 450);
        }else{
            LibraryMagazineActivity libraryMagazineActivity = (LibraryMagazineActivity) getActivity();
            if (libraryMagazineActivity != null) {
                libraryMagazineActivity.openMagazine(magazineId);
            }

        }
    }

    /**
     * Does nothing when the fragment is detached or the list is null or empty. It builds a new
     * grid manager and adapter when there is no adapter yet or the orientation changed; otherwise
     * it appends to the existing adapter.
     */
    private void showMagazines(List<MagData> magazines, boolean changedOrientation) {
        if (isAdded() && magazines != null && magazines.size() > 0) {
            if( (magazineList.getAdapter() == null) || changedOrientation )
            {
                // Gets current activity orientation
                int currentOrientation = getResources().getConfiguration().orientation;
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    // The column count comes from separate integer resources for portrait and
                    // landscape.
                    layoutManager = new GridLayoutManager(context, getResources().getInteger(R.integer.grid_count));
                } else {
                    layoutManager = new GridLayoutManager(context, getResources().getInteger(R.integer.grid_count_land));
                }

                magazineList.setHasFixedSize(true);
                magazineList.setLayoutManager(layoutManager);
                adapter = new MagazineAdapter(magazines);
                magazineList.setAdapter(adapter);
            }
            else
            {
                ((MagazineAdapter)magazineList.getAdapter()).addMagazines(magazines);
            }
        }
    }

    /**
     * Computes the cover size from the full display size, the orientation and the screen_type
     * resource. These params are used only when view holders are created, which is why
     * onConfigurationChanged also rebuilds the adapter.
     */
    public void updateItemLayoutParams() {
        metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if (AppUtils.getOrientation(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
            if(screenType.equals("2") || screenType.equals("3")) {
                // The width is four fifths of the height, with integer division at each step: a
                // 1920-pixel height gives 320 tall and 320/5*4 = 256 wide; with the fifth-based
                // branch below it gives 384 tall and 76*4 = 304 wide.
                int itemWidth = (metrics.heightPixels/6)/5*4;
                int itemHeight = metrics.heightPixels/6;
                itemLayoutParams = new LinearLayout.LayoutParams(itemWidth, itemHeight);
            }else{
                int itemWidth = (metrics.heightPixels/5)/5*4;
                int itemHeight = metrics.heightPixels / 5;
                itemLayoutParams = new LinearLayout.LayoutParams(itemWidth, itemHeight);
            }

        } else {
            if(screenType.equals("2") || screenType.equals("3")) {
                // Casting truncates the width: a 1920x1080 display gives 295 by 360 here, and 548
                // by 240 in the other branch.
                itemLayoutParams = new LinearLayout.LayoutParams((int) (metrics.widthPixels / 6.5), metrics.heightPixels / 3);
            }else{
                itemLayoutParams = new LinearLayout.LayoutParams((int) (metrics.widthPixels / 3.5), (int) (metrics.heightPixels / 4.5));
            }
        }
    }


    /**
     * Owns its own copy of the magazines, so clearing pageMagazines or the fragment's list never
     * changes what the grid shows.
     */
    class MagazineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<MagData> magazines = new ArrayList<>();

        MagazineAdapter(List<MagData> magazines) {
            this.magazines.addAll(magazines);
        }

        public void addMagazines(List<MagData> magazines) {
            this.magazines.addAll(magazines);
            // Refreshes every row, not just the appended range.
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new MagazineViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.magazine_category_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
            final MagazineViewHolder holder = (MagazineViewHolder) viewHolder;

            holder.nameText.setText(magazines.get(i).getMagName());
            // The cover URL is a fixed host prefix followed by the magazine's image path.
            imageLoader.load("https://cdn.media.example/" + magazines.get(i).getImgPath(), holder.coverImage);
        }

        @Override
        public int getItemCount() {
            return magazines.size();
        }

        class MagazineViewHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            ImageView coverImage;
            LinearLayout container;


            public MagazineViewHolder(View itemView) {
                super(itemView);
                container = (LinearLayout) itemView.findViewById(R.id.cv);
                nameText = (TextView) itemView.findViewById(R.id.magazineName);
                coverImage = (ImageView) itemView.findViewById(R.id.magazineImg);
                // When the params are null, the cover keeps the size set in the item layout.
                if (itemLayoutParams != null)
                    coverImage.setLayoutParams(itemLayoutParams);

                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // NO_POSITION comes back while the holder is being removed or the data is
                        // changing, and such taps are ignored. magazines here is the adapter's
                        // list, so the position matches the item tapped.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            AppUtils.trackEvent(context, "HP - Magazine Click", "Home Page", "Magazine Page");
                            openMagazine(magazines.get(position).getObjectID());
                        }
                    }
                });
            }
        }
    }
}
