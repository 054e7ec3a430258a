/*
 * Shows a magazine's issues as a grid of cards with a cover, a title and a download control, and
 * decides for each issue whether it can be read. Access comes from id lists built in the
 * constructor and kept in step by addIssues and updatePurchases: freeIds (issues whose price is
 * empty), subscribedIds, singlePurchasedIds, and purchasedIds, which gathers these ids. Taps on
 * the cover, title or read button go through the row holder's onClick into onIssueClick or
 * onDescriptionClick, which report to the IssueActionListener, and the download area calls
 * onIssueBuyClicked. Download progress arrives through onDownloadProgress and markDownloaded,
 * which store a percentage string on the Issues object and rebind its row.
 */
package com.evrorex.bibliotheca.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evrorex.bibliotheca.R;
import com.evrorex.bibliotheca.models.IssueDetailsHolder;
import com.evrorex.bibliotheca.models.Issues;
import com.evrorex.bibliotheca.models.PurchaseNotifyModel;
import com.evrorex.bibliotheca.models.SingleIssuePrice;
import com.evrorex.bibliotheca.models.UserDetails;
import com.evrorex.bibliotheca.utils.AppPreferences;
import com.evrorex.bibliotheca.utils.AppUtils;
import com.evrorex.bibliotheca.utils.ImageLoader;

import java.util.ArrayList;

public class IssueReadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Prices in the same order as issues: index i of both lists describes one issue, and an empty
     * price marks that issue free.
     */
    private ArrayList<SingleIssuePrice> issuePrices = new ArrayList<>();
    ImageLoader imageLoader;
    /**
     * Edition ids of issues whose price string is empty; updatePurchases adds them back to
     * purchasedIds after rebuilding it.
     */
    private ArrayList<String> freeIds = new ArrayList<>();
    private com.bumptech.glide.RequestManager requestManager;
    private ArrayList<Issues> issues = new ArrayList<>();
    /**
     * Every edition id the user can read: free, single-purchased and subscribed ones, plus ids
     * passed to addIssues. getItemViewType returns 2 for these.
     */
    private ArrayList<String> purchasedIds = new ArrayList<>();
    Context context;
    /**
     * Cover size in pixels, set once in the constructor and applied by each IssueViewHolder when
     * it is created.
     */
    private int itemWidth, itemHeight;
    private IssueActionListener listener;
    private UserDetails userDetails;
    /**
     * goldStatus is a string code compared against "1" to "4"; magGold equal to "1" keeps the gold
     * badge on each card.
     */
    private String goldStatus, magGold;
    private ArrayList<String> singlePurchasedIds = new ArrayList<>();
    private ArrayList<String> subscribedIds = new ArrayList<>();
    private AppPreferences prefs;
    /**
     * Ids in this list get a pause icon instead of a download icon.
     */
    private ArrayList<String> downloadingIds = new ArrayList<>();
    /**
     * Starts empty; null and empty both count as no promo code in every check.
     */
    private String promoCode = "";

    public IssueReadAdapter(Activity activity, boolean first, com.bumptech.glide.RequestManager requestManager,
                            IssueDetailsHolder objHolder, boolean startFrom) {

        this.requestManager = requestManager;
        requestManager.resumeRequests();
        this.context = activity;
        imageLoader = new ImageLoader(activity);

        // With first set, the issue at index 0 of the holder's lists is left out and the rest are
        // shown; the price list must be at least as long as the issue list.
        if (first) {
            for (int i = 1; i < objHolder.getIssueList().size(); i++) {
                issues.add(objHolder.getIssueList().get(i));
                issuePrices.add((objHolder.getIssuePriceList().get(i)));
            }
        } else {
            issues.addAll(objHolder.getIssueList());
            issuePrices.addAll(objHolder.getIssuePriceList());

        }
        goldStatus = objHolder.getGoldStatus();
        userDetails = objHolder.getUserDetails();
        magGold = objHolder.getMetaData().getMag_gold();
        subscribedIds.addAll(objHolder.getSubscribedIssueListArray());
        singlePurchasedIds.addAll(objHolder.getSingleIssuePurchasedList());
        // Issues without a price are free and count as purchased
        for (int i = 0; i < issuePrices.size(); i++) {
            if (issuePrices.get(i).getPrice().isEmpty()) {
                // Reads issues at the same index as the price, so issues needs at least as many
                // entries as issuePrices.
                String freeissueID = issues.get(i).getEditionId();
                purchasedIds.add(freeissueID);
                freeIds.add(freeissueID);
            }

        }
        // Purchased and subscribed ids are added after the free ones; duplicates do no harm
        // because this list is only queried with contains.
        purchasedIds.addAll(objHolder.getSingleIssuePurchasedList());
        purchasedIds.addAll(objHolder.getSubscribedIssueListArray());
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int widthGrid;
        // Columns per row come from the screen_type string resource and the orientation: "1" gives
        // 2, "2" gives 3 in portrait or 4 in landscape, "3" gives 4 or 6, and any other value
        // gives 2.
        if (activity.getResources().getString(R.string.screen_type).equalsIgnoreCase("1")) {
            widthGrid = 2;
        } else if (activity.getResources().getString(R.string.screen_type).equalsIgnoreCase("2")) {
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                widthGrid = 3;
            } else {
                widthGrid = 4;
            }
        } else if (activity.getResources().getString(R.string.screen_type).equalsIgnoreCase("3")) {
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                widthGrid = 4;
            } else {
                widthGrid = 6;
            }
        } else {
            widthGrid = 2;
        }

        int padding = 20;
        int paddingHeight = 120;
        // Example: a 1080-pixel-wide display with 2 columns gives covers 1080 / 2 - 20 = 520 wide
        // and 540 + 120 = 660 high.
        itemWidth = width / widthGrid - padding;
        itemHeight = width / widthGrid + paddingHeight;
        prefs = AppPreferences.getInstance(activity);

    }

    /**
     * True only when the stored "isNewUser" preference is "1"; a missing value defaults to "0",
     * which gives false.
     */
    private boolean isNewUser() {
        return prefs.getString("isNewUser", "0").equalsIgnoreCase("1");
    }

    /**
     * A user counts as logged in when details exist and the id is neither null, empty nor "0".
     */
    private boolean isLoggedIn() {
        return userDetails != null && userDetails.getUserID() != null &&
                !userDetails.getUserID().isEmpty() && !userDetails.getUserID().equalsIgnoreCase("0");
    }

    /**
     * Sends the tracking event, then passes the issue's name and description with empty id and
     * order strings.
     */
    private void onDescriptionClick(int position) {
        AppUtils.trackEvent(context, "MP - Recent Issue - Description",
                "Magazine Page", "");
        if (listener != null) {
            listener.showDescription(
                    "", "", issues.get(position).getEditionName(),
                    issues.get(position).getEditionDescription()
            );
        }
    }

    private void onIssueClick(int position) {
        AppUtils.trackEvent(context, "MP - Recent Issue - Magazine Click",
                "Magazine Page", "Magazine Reader Page");
        // With no listener set, a tap only records the tracking event.
        if (listener != null) {
            final String editionId = issues.get(position).getEditionId();
            // Readable issues need a known user; others open directly
            if (freeIds.contains(editionId) ||
                    subscribedIds.contains(editionId) ||
                    goldStatus.equalsIgnoreCase("1") ||
                    goldStatus.equalsIgnoreCase("2") ||
                    goldStatus.equalsIgnoreCase("4") ||
                    (promoCode != null && !promoCode.isEmpty())) {
                // The new-user check runs first, so a new user gets onNewUser even when logged in;
                // only after that does login decide between opening the issue and asking to sign
                // in.
                if (isNewUser()) {
                    listener.onNewUser();
                } else {
                    if (isLoggedIn()) {
                        listener.onOpenIssue(editionId);
                    } else {
                        listener.onLoginRequired();
                    }
                }
            } else {
                listener.onOpenIssue(editionId);
            }
        }
    }


    @Override
    public int getItemCount() {
        return issues.size();
    }

    /**
     * Type 2 means readable: a promo code other than empty or "0", gold status 1, 2 or 4, or a
     * purchased id. Type 3 is gold status 3 without any of these, and 1 is every other case, so
     * the purchase checks win over gold status 3.
     */
    @Override
    public int getItemViewType(int position) {
        final String editionId = issues.get(position).getEditionId();
        if (((promoCode != null) && !promoCode.isEmpty() && !promoCode.equals("0"))
                || goldStatus.equalsIgnoreCase("1") ||
                goldStatus.equalsIgnoreCase("2") ||
                goldStatus.equalsIgnoreCase("4") || purchasedIds.contains(editionId)) {
            return 2;
        } else if (goldStatus.equalsIgnoreCase("3")) {
            return 3;
        }
        return 1;
    }

    /**
     * Empties the issue, price and id lists; downloadingIds, goldStatus, magGold and promoCode
     * keep their values, and no change notification is sent here.
     */
    public void clearAll() {
        issuePrices.clear();
        issues.clear();
        purchasedIds.clear();
        subscribedIds.clear();
        singlePurchasedIds.clear();
        freeIds.clear();
    }

    /**
     * Storing "100" makes onBindViewHolder show the finished icon; every row whose edition id
     * matches is marked and rebound.
     */
    public void markDownloaded(String id) {
        for (int i = 0; i < issues.size(); i++) {
            if (id.equals(issues.get(i).getEditionId())) {
                issues.get(i).setDownloadPercentage("100");
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final IssueViewHolder mHolder = (IssueViewHolder) holder;

        // Gold status 4, or a promo code longer than 2 characters without gold status 1 or 2,
        // hides the download control. Otherwise it shows.
        if (!goldStatus.equalsIgnoreCase("4")) {
            if ((promoCode != null) && (promoCode.length() > 2) &&
                    !goldStatus.equalsIgnoreCase("1") &&
                    !goldStatus.equalsIgnoreCase("2")) {
                mHolder.downloadLayout.setVisibility(View.GONE);
                mHolder.percentageText.setVisibility(View.GONE);
            } else {
                mHolder.downloadLayout.setVisibility(View.VISIBLE);
                mHolder.percentageText.setVisibility(View.GONE);

            }
        } else {
            mHolder.downloadLayout.setVisibility(View.GONE);
            mHolder.percentageText.setVisibility(View.GONE);
        }

        // A stored "100" means finished, and only the done icon stays; any other value shows the
        // download or pause icon and a progress bar.
        if (issues.get(position).getDownloadPercentage().equals("100")) {
            mHolder.downloadIcon.setVisibility(View.GONE);
            mHolder.downloadDoneIcon.setVisibility(View.VISIBLE);
            mHolder.percentageText.setVisibility(View.GONE);
            mHolder.dummyText.setVisibility(View.GONE);
            mHolder.progressBar.setVisibility(View.GONE);
        } else {
            try {
                if (downloadingIds.contains(issues.get(position).getEditionId())) {
                    mHolder.downloadIcon.setImageResource(R.drawable.pause);
                } else {
                    mHolder.downloadIcon.setImageResource(R.drawable.download);
                }
                // Example: "45" makes the spacer text INVISIBLE, shows "45%" and sets the bar to
                // 45. An empty string hides the text and zeroes the bar, then parseInt throws
                // NumberFormatException, which the catch prints.
                if (!issues.get(position).getDownloadPercentage().equals("") &&
                        !issues.get(position).getDownloadPercentage().equals("0")) {
                    mHolder.dummyText.setVisibility(View.INVISIBLE);
                    mHolder.percentageText.setText(issues.get(position).getDownloadPercentage() + "%");
                    mHolder.percentageText.setVisibility(View.VISIBLE);
                } else {
                    mHolder.percentageText.setVisibility(View.GONE);
                    mHolder.dummyText.setVisibility(View.GONE);
                    mHolder.progressBar.setProgress(0);
                }
                mHolder.progressBar.setProgress(Integer.parseInt(issues.get(position).getDownloadPercentage()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // These run after the try, so the icon and bar show even when the percentage failed to
            // parse.
            mHolder.downloadIcon.setVisibility(View.VISIBLE);
            mHolder.progressBar.setVisibility(View.VISIBLE);
            mHolder.downloadDoneIcon.setVisibility(View.GONE);
        }

        // Passes the issue at the position bound here together with the adapter's own subscribed
        // and single-purchase list objects.
        mHolder.downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onIssueBuyClicked(issues.get(position), subscribedIds, singlePurchasedIds);
            }

        });
        mHolder.titleView.setText(issues.get(position).getEditionName() + " ");
        // The badge is hidden when the magazine's gold flag is not "1".
        if (!magGold.equals("1")) {
            mHolder.goldIcon.setVisibility(View.GONE);
        }
        // The cover URL is the CDN prefix followed by the edition's image path.
        imageLoader.load("https://cdn.publisher.example/" + issues.get(position).getEditionImage(), mHolder.coverImage);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.issue_new_list_read_item,
                parent, false);
        return new IssueViewHolder(view);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder != null) {
            // The cast holds because onCreateViewHolder builds only IssueViewHolder rows.
            AppCompatImageView view = ((IssueReadAdapter.IssueViewHolder) holder).coverImage;

            if (view != null) {
                // Clear the inner bitmap
                Glide
                        .with(this.context)
                        .clear(view);
            }
        }
        super.onViewRecycled(holder);
    }

    /**
     * result and issuePrices must match index for index, since the free check reads result at each
     * price index. The insert is reported from the old count: with 10 rows and 5 new ones,
     * positions 10 to 14.
     */
    public void addIssues(ArrayList<Issues> result, ArrayList<String> purchasedIds,
                          ArrayList<SingleIssuePrice> issuePrices) {
        int size = issues.size();
        issues.addAll(result);
        this.purchasedIds.addAll(purchasedIds);
        this.issuePrices.addAll(issuePrices);
        for (int i = 0; i < issuePrices.size(); i++) {
            if (issuePrices.get(i).getPrice().isEmpty()) {
                String freeissueID = result.get(i).getEditionId();
                this.purchasedIds.add(freeissueID);
                freeIds.add(freeissueID);
            }

        }
        notifyItemRangeInserted(size, result.size());
    }

    /**
     * Rebinds each row whose edition id matches without changing any stored data.
     */
    public void refreshItem(String editionId) {
        for (int i = 0; i < issues.size(); i++) {
            if (editionId.equals(issues.get(i).getEditionId())) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Rebuilds purchasedIds from the new single-purchase and subscription lists plus freeIds, so
     * ids that addIssues took from its purchasedIds argument stay only if they appear in the new
     * lists. User details and gold status are replaced too, then every row is rebound.
     */
    public void updatePurchases(PurchaseNotifyModel objPurchase) {

        subscribedIds.clear();
        singlePurchasedIds.clear();
        subscribedIds.addAll(objPurchase.getSubscribedIssueList());
        singlePurchasedIds.addAll(objPurchase.getSingleIssuePurchase());
        purchasedIds.clear();
        purchasedIds.addAll(singlePurchasedIds);
        purchasedIds.addAll(subscribedIds);
        purchasedIds.addAll(freeIds);
        userDetails = objPurchase.getUserDetails();
        goldStatus = objPurchase.getGoldStatus();
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list object itself; no rows are rebound here, so the pause icons change
     * on the next bind.
     */
    public void setDownloadingIds(ArrayList<String> downloadingIds) {
        this.downloadingIds.clear();
        this.downloadingIds = downloadingIds;
    }

    /**
     * Stored without rebinding; the new code affects rows from their next bind and clicks from the
     * next tap.
     */
    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    /**
     * Callbacks from rows: showDescription from a title tap, onNewUser, onLoginRequired and
     * onOpenIssue from a cover or read-button tap, and onIssueBuyClicked from the download area.
     */
    public interface IssueActionListener {

        void showDescription(String id, String order, String name, String description);

        void onNewUser();

        void onIssueBuyClicked(Issues issue, ArrayList<String> subscribedIds, ArrayList<String> singlePurchaseIds);

        void onLoginRequired();

        void onOpenIssue(String editionId);
    }

    public void setListener(IssueActionListener listener) {
        this.listener = listener;
    }

    /**
     * The "download" extra is used when present, otherwise "process_progress"; the string is
     * stored as-is for onBindViewHolder to parse, and an exception while storing is printed and
     * skipped.
     */
    public void onDownloadProgress(Intent intent, String id) {
        for (int i = 0; i < issues.size(); i++) {
            if (id.equals(issues.get(i).getEditionId())) {
                try {
                    if (intent.getStringExtra("download") != null) {
                        issues.get(i).setDownloadPercentage(intent.getStringExtra("download"));
                        notifyItemChanged(i);
                    } else {
                        issues.get(i).setDownloadPercentage(intent.getStringExtra("process_progress"));
                        notifyItemChanged(i);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies new prices into positions start to end - 1, taking them from index 0 of the given
     * list and skipping positions past either list's end. Example: start 10, end 15 and three
     * prices replace positions 10 to 12 and leave 13 and 14. freeIds and purchasedIds are not
     * recalculated.
     */
    public void updatePrices(final ArrayList<SingleIssuePrice> issuePrices, final int start, final int end) {
        int prizeIndex = 0;
        for (int i = start; i < end; i++) {
            if (this.issuePrices.size() > i && issuePrices.size() > prizeIndex) {
                this.issuePrices.set(i, issuePrices.get(prizeIndex));
                prizeIndex++;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's views once and sends title, cover and read-button taps to its onClick; as
     * an inner class it reads the adapter's item size.
     */
    private class IssueViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private AppCompatImageView coverImage;
        private AppCompatTextView titleView;
        private AppCompatButton readButton;
        private ImageView downloadIcon, downloadDoneIcon;
        private TextView percentageText, dummyText;
        private FrameLayout goldIcon, downloadLayout;
        private ProgressBar progressBar;

        public IssueViewHolder(View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.issue_list_item_read_image_view);
            titleView = itemView.findViewById(R.id.issue_list_item_read_title);
            readButton = itemView.findViewById(R.id.issue_list_item_read_button);
            downloadLayout = itemView.findViewById(R.id.mFrameDwldlayout);
            downloadIcon = itemView.findViewById(R.id.mDownloadImg);
            downloadDoneIcon = itemView.findViewById(R.id.mDownComplete);
            progressBar = itemView.findViewById(R.id.mDownloadProgress);
            percentageText = itemView.findViewById(R.id.download_percentage);
            dummyText = itemView.findViewById(R.id.dummy_textview);
            goldIcon = itemView.findViewById(R.id.mag_issue_gold_icon);

            titleView.setOnClickListener(this);
            coverImage.setOnClickListener(this);
            readButton.setOnClickListener(this);
            // Every cover gets the fixed itemWidth by itemHeight size computed in the constructor.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(itemWidth, itemHeight);
            coverImage.setLayoutParams(layoutParams);


        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A row being rebound has no position yet, and a tap on it does nothing.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The read button and the cover both open the issue, and the title shows its
            // description.
            switch (v.getId()) {
                case R.id.issue_list_item_read_button:
                    onIssueClick(position);
                    break;
                case R.id.issue_list_item_read_image_view:
                    onIssueClick(position);
                    break;
                case R.id.issue_list_item_read_title:
                    onDescriptionClick(position);
                    break;
            }
        }
    }
}
