/*
 * Shows one magazine's issues in a grid, loads older pages as the user scrolls to the end, and
 * passes user actions up to the hosting activity. When the view is created an IssuesLoadTask runs
 * on the thread pool, and its result in onIssueDetailsLoaded sets the gold status, builds the
 * adapter, attaches the scroll listener and requests prices for the first batch. Each later page
 * arrives in onMoreIssuesLoaded, which appends it to the adapter and to the local issues list and
 * requests prices for just the new index range. Download and purchase events from outside are
 * passed to the adapter only while it exists.
 */
package com.evrorex.bibliotheca.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.googleinappbilling.util.BillingHelper;
import com.evrorex.bibliotheca.ItemSpacingDecoration;
import com.evrorex.bibliotheca.R;
import com.evrorex.bibliotheca.adapter.IssueReadAdapter;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.listeners.IssueListener;
import com.evrorex.bibliotheca.models.ForexPrice;
import com.evrorex.bibliotheca.models.GetMagazineData;
import com.evrorex.bibliotheca.models.GetPriceFromIdentifier;
import com.evrorex.bibliotheca.models.GetPriceResult;
import com.evrorex.bibliotheca.models.IssueDetailsHolder;
import com.evrorex.bibliotheca.models.Issues;
import com.evrorex.bibliotheca.models.PurchaseNotifyModel;
import com.evrorex.bibliotheca.models.UserDetails;
import com.evrorex.bibliotheca.task.IssuesLoadTask;
import com.evrorex.bibliotheca.task.MoreIssuesLoadTask;
import com.evrorex.bibliotheca.task.PriceTask;
import com.evrorex.bibliotheca.utils.AppPreferences;
import com.evrorex.bibliotheca.utils.AppUtils;

import java.util.ArrayList;

public class IssueListFragment extends Fragment implements IssuesLoadTask.Listener, MoreIssuesLoadTask.Listener, PriceTask.PriceListener {

    private RequestManager glideManager;
    private String magazineId;
    private String libraryId;
    private IssueListener callback;
    private GetMagazineData magazineData;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private IssueReadAdapter adapter;
    private BillingHelper billingHelper;
    private ForexPrice forexPrice;
    /**
     * Holds the issues in the order they were handed to the adapter. Its size gives the start
     * index of each new price range, and its last element supplies the timestamp for the next page
     * request.
     */
    private ArrayList<Issues> issues = new ArrayList<>();
    /**
     * Set to true when a next-page task starts and back to false when a non-null result arrives.
     * While it is true the scroll listener starts no further task.
     */
    private boolean loadingMore;
    private String screenType;
    private Button scrollTopButton;
    private boolean goldUser;
    private UserDetails userDetails;
    private DatabaseHelper database;
    /**
     * Starts at "0". It becomes "1" or "2" together with goldUser, or "3" with goldUser left
     * false, and only onIssueDetailsLoaded sets it.
     */
    private String goldStatus="0";
    /**
     * Edition ids that the database returns for this magazine under flag "1". The adapter receives
     * them as its downloading ids.
     */
    private ArrayList<String> editionIds = new ArrayList<>();
    private String magazineName;

    /**
     * Both ids go into the arguments bundle under the keys onCreate reads back, so they are
     * restored when the fragment is recreated.
     */
    public static IssueListFragment newInstance(String mid, String libraryId) {

        IssueListFragment fragment = new IssueListFragment();

        Bundle bundle = new Bundle();

        bundle.putString("arg_magazineId", mid);
        bundle.putString("arg_library_id",libraryId);

        fragment.setArguments(bundle);

        return fragment;

    }

    /**
     * Stamps this fragment's magazine id on the issue, then hands it on with the access code
     * chosen in onIssueBuyClicked and the user id. The two trailing flags are fixed at false and
     * true.
     */
    private void openIssue(Issues folder, String digitalimageFrom, String userid){

        if(callback!=null) {
            folder.setMid(magazineId);
        }

        callback.onIssueOpened(folder,digitalimageFrom,userid,false, true);

    }

    @Override
    public void onMoreIssuesLoaded(MoreIssuesLoadTask.Result result) {

        // Results that arrive after the fragment is detached are dropped, because the adapter has
        // been cleared by then.
        if(!isAdded()){
            return;
        }

        if(result!=null){

            adapter.addIssues(result.getIssues(),result.getPurchasedIds(), result.getSinglePurchasedIds());

            // The index is read before addAll so that the price range covers only the new page.
            // For example, with 20 issues shown and 10 arriving, prices are requested for
            // positions 20 to 30.
            int index = issues.size();
            issues.addAll(result.getIssues());
            loadingMore = false;
            
            GetPriceFromIdentifier priceFromIdentifier = new GetPriceFromIdentifier();
            priceFromIdentifier.setStartPosition(index);
            priceFromIdentifier.setEndPosition(issues.size());
            priceFromIdentifier.setSpecialIssue(false);
            priceFromIdentifier.setIssuesArrayList(result.getIssues());
            fetchPrices(priceFromIdentifier);

        }

        // Runs even when the result is null, so the host is told that loading ended in either
        // case.
        if(callback!=null) {
            callback.onPageLoaded();
        }
    }

    private void clearPendingState() {
        
    }

    /**
     * Passes the index range, the billing helper and the forex price read from the first load to a
     * PriceTask. The prices come back through onPriceResult carrying the same start and end
     * positions.
     */
    private void fetchPrices(GetPriceFromIdentifier priceFromIdentifier) {
        clearPendingState();
        new PriceTask(this, billingHelper, forexPrice, priceFromIdentifier);
    }

    /**
     * The download methods below reload editionIds with flag "1" even when no adapter exists yet.
     * The adapter is only updated if it has been built.
     */
    public void onDownloadStarted(String editionId, String magazineId) {
        editionIds.clear();
        editionIds = database.getEditionIds(magazineId, "1");
        if(adapter!=null) {
            adapter.setDownloadingIds(editionIds);
            // Only the item for this edition is redrawn, not the whole list.
            adapter.refreshItem(editionId);
        }
    }

    public void markDownloaded(String editionId, String magazineId) {
        editionIds.clear();
        editionIds = database.getEditionIds(magazineId,"1");
        if(adapter!=null) {
            adapter.markDownloaded(editionId);
            adapter.setDownloadingIds(editionIds);
        }
    }

    public void onDownloadEnded(String editionId, String magazineId) {
        editionIds.clear();
        editionIds = database.getEditionIds(magazineId, "1");
        if(adapter!=null) {
            adapter.setDownloadingIds(editionIds);
            adapter.refreshItem(editionId);
        }
    }

    @Override
    public void onPriceResult(GetPriceResult priceResult) {
        // A price result can outlive the fragment, so it is ignored once the fragment is no longer
        // added.
        if(!isAdded()){
            return;
        }

        // The start and end positions let the adapter apply the prices only to the range that was
        // requested.
        adapter.updatePrices(priceResult.getPriceArrayList(), priceResult.getStartPosition(), priceResult.getEndPosition());
    }

    public void onDownloadProgress(Intent intent, String packageName, String editionId) {
        if(adapter!=null) {
            adapter.onDownloadProgress(intent, editionId);
        }
    }

    /**
     * Purchase updates are ignored while detached or before the first load has built the adapter.
     */
    public void onPurchaseNotified(PurchaseNotifyModel notifyModel) {

        if(!isAdded()){
            return;
        }

        if(adapter!=null){
            adapter.updatePurchases(notifyModel);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement IssueListener. Otherwise the cast throws a
        // ClassCastException here.
        if (context instanceof Activity){
            this.callback =(IssueListener) this.getActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

            magazineId = getArguments().getString("arg_magazineId");
            libraryId = getArguments().getString("arg_library_id");
        }

        // Glide requests are tied to this fragment's lifecycle. They are paused and resumed
        // manually during scrolling and on detach.
        glideManager = Glide.with(this);

        this.database = new DatabaseHelper(getActivity());
        // The database is opened only if it is not already open. onIssueDetailsLoaded and the
        // download callbacks query it for edition ids.
        if (!database.getDatabase().isOpen()) {
            this.database.open();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_issue_list_fragment_new, container,false);

        screenType = getResources().getString(R.string.screen_type);

        recyclerView  = (RecyclerView) view.findViewById(R.id.issues_fragment_recycler_view_list);
        recyclerView.setHasFixedSize(true);
        scrollTopButton = view.findViewById(R.id.btn_to_scroll_top);

        // The column count depends on the screen_type resource and the orientation. Type "1"
        // always uses 2 columns, type "2" uses 3 in portrait and 4 otherwise, and type "3" uses 4
        // in portrait and 6 otherwise.
        if(screenType.equalsIgnoreCase("1")) {

            recyclerView.addItemDecoration(new ItemSpacingDecoration(5));
            layoutManager = new GridLayoutManager(getActivity(), 2);
            recyclerView.setLayoutManager(layoutManager);

        } else if (screenType.equalsIgnoreCase("2")) {

            recyclerView.addItemDecoration(new ItemSpacingDecoration(5));
            int noOfColumns = 4;
            if (getResources().getConfiguration().orientation  == Configuration.ORIENTATION_PORTRAIT) {
                noOfColumns = 3;
            }
            layoutManager = new GridLayoutManager(getActivity(), noOfColumns);
            recyclerView.setLayoutManager(layoutManager);

        }else if (screenType.equalsIgnoreCase("3")){

            recyclerView.addItemDecoration(new ItemSpacingDecoration(5));
            int noOfColumns = 4;
            if (getResources().getConfiguration().orientation  != Configuration.ORIENTATION_PORTRAIT) {
                noOfColumns = 6;
            }
            layoutManager = new GridLayoutManager(getActivity(), noOfColumns);
            recyclerView.setLayoutManager(layoutManager);

        }

        return view;

    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropping the adapter turns the null-checked download and purchase callbacks into no-ops
        // until a new load builds another adapter.
        if(adapter!=null){
            adapter.clearAll();
            adapter = null;
        }

        if(glideManager!=null) {
            glideManager.pauseRequests();
        }

        this.callback=null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Resumes Glide, which may have been paused by a drag or by an earlier detach, before the
        // first page is requested.
        glideManager.resumeRequests();

        // The second argument is an empty string, whereas the next-page task receives the last
        // issue's timestamp in that position.
        new IssuesLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{magazineId,""});


    }

    @Override
    public void onIssueDetailsLoaded(IssueDetailsHolder issueDetailsHolder) {

        // If any part of the result is missing, or if it contains no issues, nothing is set up: no
        // adapter, no scroll listener, no price request and no onPageLoaded call.
        if(isAdded() && issueDetailsHolder != null && issueDetailsHolder.getMetaData() != null && issueDetailsHolder.getIssueList() != null && issueDetailsHolder.getIssueList().size() > 0) {
            issues.addAll(issueDetailsHolder.getIssueList());

            magazineData = issueDetailsHolder.getMetaData();
            magazineName = issueDetailsHolder.getMetaData().getMag_Name();
            forexPrice = issueDetailsHolder.getForexPrice();
            userDetails = issueDetailsHolder.getUserDetails();

            // Status "1" or "2" makes the user gold with that status, and "3" keeps the status
            // without gold access. For any other value, a geo-based gold user is treated as status
            // "1", and everyone else keeps the defaults.
            if(issueDetailsHolder.getGoldStatus().equalsIgnoreCase("1") || issueDetailsHolder.getGoldStatus().equalsIgnoreCase("2")){
                goldUser = true;
                goldStatus = issueDetailsHolder.getGoldStatus();
            }else if(issueDetailsHolder.getGoldStatus().equalsIgnoreCase("3")){
            	goldStatus = "3";
            }else{
                if(issueDetailsHolder.isGeoBasedGoldUser()){
                    goldUser = true;
                    goldStatus  = "1";
                }
            }

            // Turning off change animations stops item updates such as download progress or prices
            // from cross-fading. The cast throws if the animator is null or of another type, and
            // the catch lets setup continue.
            try {
                ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            }catch (Exception e) {
                e.printStackTrace();
            }

            adapter = new IssueReadAdapter(getActivity(),false,glideManager,issueDetailsHolder, true);
            adapter.setPromoCode(libraryId);
            recyclerView.setAdapter(adapter);

            // Seeds the downloading state from the database so that downloads already in progress
            // show up on the first draw.
            editionIds = database.getEditionIds(magazineId, "1");
            adapter.setDownloadingIds(editionIds);

            adapter.setListener(new IssueReadAdapter.IssueActionListener() {
                @Override
                public void showDescription(String id, String order, String name, String description) {
                    if(callback!=null){
                        callback.onShowDescription(id, order, name, description);
                    }
                }

                @Override
                public void onNewUser() {
                    if(callback!=null){
                        callback.onNewUser();
                    }
                }

                @Override
                public void onIssueBuyClicked(Issues mds,ArrayList<String> purchased, ArrayList<String> singlePurchased) {

                    // A stored new-user flag of "1" sends the user to the new-user handling and
                    // opens nothing.
                    if(AppPreferences.getInstance(getActivity()).getString("isNewUser").equals("1")) {
                        AppUtils.handleNewUser(getActivity());
                    } else {
                    if(mds!=null) {

                        // Gold users get code "1" or "2" from their status. Other users get "3" if
                        // the edition id is in purchased, "4" if it is in singlePurchased, and "5"
                        // otherwise. An id found in both lists gets "3", because purchased is
                        // checked first.
                        if (goldUser) {
                            if(goldStatus.equalsIgnoreCase("1")){
                                openIssue(mds, "1", userDetails.getUserID());
                            }else if(goldStatus.equalsIgnoreCase("2")){
                                openIssue(mds, "2", userDetails.getUserID());
                            }
                        } else {
                            if(purchased.contains(mds.getEditionId())){
                                openIssue(mds, "3", userDetails.getUserID());
                            }else if(singlePurchased.contains(mds.getEditionId())){
                                openIssue(mds, "4", userDetails.getUserID());
                            }else{
                                openIssue(mds, "5", userDetails.getUserID());
                            }
                        }
                    }
                } }

                @Override
                public void onOpenIssue(String editionId) {
                    if (callback != null) {
                        // Uses the magazine name captured from the metadata in
                        // onIssueDetailsLoaded.
                        callback.onReadIssue(magazineName, editionId, "1");
                    }
                }

                @Override
                public void onLoginRequired() {
                    if(callback!=null){
                        callback.onLoginRequired();
                    }
                }
            });

            RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                    // Image loading pauses while the user drags and resumes when scrolling stops.
                    // During a fling (the settling state) the current state is left as it is.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE){
                        glideManager.resumeRequests();
                    }
                    if( newState == RecyclerView.SCROLL_STATE_DRAGGING ){

                        glideManager.pauseRequests();

                    }
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int x, int y) {

                    super.onScrolled(recyclerView, x, y);

                    int visibleItemCount = recyclerView.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                    // The scroll-to-top button appears once the first visible position is 10 or
                    // more.
                    if (pastVisiblesItems >= 10) {
                       scrollTopButton.setVisibility(View.VISIBLE);
                    } else {
                       scrollTopButton.setVisibility(View.GONE);
                    }

                    // Load the next page once the last item is visible, unless the oldest issue is already shown
                    if(((pastVisiblesItems + visibleItemCount) == totalItemCount) && !loadingMore && magazineData!=null && issues!=null && issues.size()>0){
                        // Example: with 20 items loaded, a first visible position of 16 and 4
                        // child views, 16 + 4 = 20 triggers a load of the next page.
                        String pTimestampStr = "";
                        // If reading the timestamp throws, it stays empty and no page is
                        // requested.
                        try { pTimestampStr = issues.get(issues.size()-1).getEditionPublished(); }catch(Exception e) { e.printStackTrace(); }

                        // Paging stops when the last loaded issue carries the magazine's first
                        // issue date from the metadata, since that issue is the oldest one.
                        if (!pTimestampStr.equals("") && !magazineData.getAnd_first_issue_date().equals(pTimestampStr)) {

                            // The flag is set before the task starts, so the further onScrolled
                            // calls that arrive while it runs cannot start a duplicate request.
                            loadingMore = true;

                            if(callback!=null){
                                callback.onMoreIssuesLoading();
                            }

                            MoreIssuesLoadTask task = new MoreIssuesLoadTask();
                            task.setListener(IssueListFragment.this);
                            // The request sends the magazine id and the publish timestamp of the
                            // last issue shown. The result comes back in onMoreIssuesLoaded.
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    new String[]{magazineId,pTimestampStr});

                        }

                    }


                }


            };

            recyclerView.addOnScrollListener(scrollListener);

            // The first price range covers every issue in the initial page, from 0 to the list
            // size.
            GetPriceFromIdentifier priceFromIdentifier = new GetPriceFromIdentifier();
            priceFromIdentifier.setStartPosition(0);
            priceFromIdentifier.setEndPosition(issueDetailsHolder.getIssueList().size());
            priceFromIdentifier.setSpecialIssue(false);
            priceFromIdentifier.setIssuesArrayList(issueDetailsHolder.getIssueList());
            fetchPrices(priceFromIdentifier);

            if(callback!=null){
                callback.onPageLoaded();
            }

            final RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getActivity()) {
                @Override protected int getVerticalSnapPreference() {
                    // SNAP_TO_START brings item 0 level with the top of the list, not just
                    // anywhere into view.
                    return LinearSmoothScroller.SNAP_TO_START;
                }
            };

            scrollTopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The target is set again on each click before the scroller is handed to the
                    // layout manager, so the same scroller can be reused.
                    smoothScroller.setTargetPosition(0);
                    layoutManager.startSmoothScroll(smoothScroller);
                }
            });

        }

    }

}
