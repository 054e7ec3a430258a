/*
 * Shows a grid of magazine issues, each with a cover, a title and a download control, and turns
 * taps into calls on an IssueActionListener. The constructor copies the issue and price lists from
 * an IssueDetailsHolder and splits edition ids into free, subscribed, single-purchased and owned
 * sets. Those sets, together with goldStatus and subscriptionId, decide the view type, which
 * download widgets show and whether opening an issue goes through the new-user and login checks.
 * Download progress comes in through updateDownloadProgress and markDownloaded, which change the
 * stored Issues and refresh only the matching rows. Purchase changes come in through
 * updatePurchases, which rebuilds the owned set and redraws every row.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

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

public class RecentIssueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives every user action from the rows. Tap handlers check it for null, but the download
     * click handler calls it directly, so it should be set before the first bind.
     */
    private IssueActionListener listener;
    /**
     * Starts empty. Non-empty values unlock issues in openEdition, and values longer than two
     * characters hide the download control in onBindViewHolder.
     */
    private String subscriptionId = "";
    /**
     * Kept index-aligned with issues, so the price at index i belongs to the issue at index i. The
     * constructor depends on this when it finds free editions.
     */
    private ArrayList<SingleIssuePrice> issuePrices = new ArrayList<SingleIssuePrice>();
    private ArrayList<Issues> issues = new ArrayList<Issues>();

    /**
     * Union of free, single-purchased and subscribed edition ids, and it may hold duplicates. It
     * is only used for contains checks, so duplicates do no harm.
     */
    private ArrayList<String> ownedEditionIds = new ArrayList<String>();

    private ArrayList<String> subscribedIssueIds = new ArrayList<String>();
    private ArrayList<String> singlePurchasedIds = new ArrayList<String>();
    private ArrayList<String> freeEditionIds = new ArrayList<String>();
    /**
     * Ids of editions currently downloading. A row whose id is listed shows the pause icon instead
     * of the download icon.
     */
    private ArrayList<String> downloadingIds = new ArrayList<>();

    Context context;
    /**
     * Compared against the codes "1" to "4". Codes "1", "2" and "4" unlock every issue, and "3"
     * selects view type 3.
     */
    private String goldStatus;
    private UserDetails userDetails;
    private String magGold;
    /**
     * The constructor resumes this Glide manager so that paused image requests start again.
     */
    private com.bumptech.glide.RequestManager requestManager;
    ImageLoader imageLoader;
    /**
     * Cover size in pixels, fixed by the constructor from the screen size. Every view holder uses
     * it for its thumbnail and item layout.
     */
    private int itemWidth, itemHeight;
    private AppPreferences prefs;


    /**
     * Caches the child views of one grid cell and sends taps on the title, cover and read button
     * to the adapter.
     */
    private class IssueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private AppCompatTextView titleView;

        private RelativeLayout itemLayout;
        private AppCompatImageView thumbnail;
        private AppCompatButton readButton;
        private FrameLayout downloadLayout;
        private ImageView downloadIcon;
        private ImageView completeIcon;
        private ProgressBar progressBar;
        private TextView percentageText;
        private TextView dummyText;

        private FrameLayout goldIcon;


        /**
         * Needs itemWidth, itemHeight and context from the outer adapter, so holders must only be
         * created after the constructor has set them.
         */
        public IssueViewHolder(View itemView) {
            super(itemView);
            thumbnail = (AppCompatImageView) itemView.findViewById(R.id.issue_list_item_read_image_view);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.issue_item_layout);
            titleView = (AppCompatTextView) itemView.findViewById(R.id.issue_list_item_read_title);

            readButton = (AppCompatButton) itemView.findViewById(R.id.issue_list_item_read_button);
            downloadLayout = itemView.findViewById(R.id.mFrameDwldlayout);
            downloadIcon = itemView.findViewById(R.id.mDownloadImg);
            completeIcon = itemView.findViewById(R.id.mDownComplete);
            progressBar = itemView.findViewById(R.id.mDownloadProgress);
            percentageText = itemView.findViewById(R.id.download_percentage);
            dummyText = itemView.findViewById(R.id.dummy_textview);

            goldIcon = itemView.findViewById(R.id.mag_issue_gold_icon);

            titleView.setOnClickListener(this);
            thumbnail.setOnClickListener(this);
            readButton.setOnClickListener(this);

            thumbnail.setLayoutParams(new FrameLayout.LayoutParams(itemWidth, itemHeight));
            // Extra 80dp below the cover for the title and actions
            itemLayout.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth,
                    itemHeight + (int) AppUtils.dpToPx(80f, context)));

        }

        @Override
        public void onClick(View view) {
            int adapterPosition = getAdapterPosition();
            // A row being rebound has no position yet, and a tap on it does nothing.
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return;
            }
            // The cover and the read button both open the issue, while the title shows the
            // description instead.
            switch (view.getId()) {
                case R.id.issue_list_item_read_button:
                    openEdition(adapterPosition);
                    break;
                case R.id.issue_list_item_read_image_view:
                    openEdition(adapterPosition);
                    break;
                case R.id.issue_list_item_read_title:
                    openDescription(adapterPosition);
                    break;
            }
        }
    }

    /**
     * Passes empty strings for the type and the second title, so the listener only gets the
     * edition's name and description.
     */
    private void openDescription(int position) {
        AppUtils.trackEvent(context, "MP - Recent Issue - Description", "Magazine Page", "");
        if (listener != null) {
            listener.onShowDescription("",
                    "",
                    issues.get(position).getEditionName(),
                    issues.get(position).getEditionDescription());
        }
    }

    /**
     * Unlocked issues (free, subscribed, gold codes "1", "2" or "4", or a non-empty
     * subscriptionId) go through the new-user and login checks first. A locked issue goes straight
     * to onReadIssue, with no login check. For example, with goldStatus "2" and a user id of "0",
     * onLoginRequired is called.
     */
    private void openEdition(int position) {
        AppUtils.trackEvent(context, "MP - Recent Issue - Magazine Click", "Magazine Page", "Magazine Reader Page");
        if (listener != null) {
            String editionId = issues.get(position).getEditionId();
            if (freeEditionIds.contains(editionId) || subscribedIssueIds.contains(editionId) ||
                    goldStatus.equalsIgnoreCase("1") || goldStatus.equalsIgnoreCase("2")
                    || goldStatus.equalsIgnoreCase("4") || (subscriptionId != null && !subscriptionId.isEmpty())) {
                if (isNewUser()) {
                    listener.onNewUserClick();
                    return;
                } else {
                    if (hasUserId()) {
                        listener.onReadIssue(editionId);
                    } else {
                        listener.onLoginRequired();
                    }
                    return;
                }
            }
            listener.onReadIssue(editionId);
        }
    }

    /**
     * The stored flag defaults to "0", so a missing preference counts as not a new user.
     */
    private boolean isNewUser() {
        return prefs.getString("isNewUser", "0")
                .equalsIgnoreCase("1");
    }

    /**
     * A null user, a null or empty id, or the id "0" all count as not logged in.
     */
    private boolean hasUserId() {
        return !(userDetails == null || userDetails.getUserID() == null
                || userDetails.getUserID().isEmpty() || userDetails.getUserID().equalsIgnoreCase("0"));
    }

    /**
     * Reads display metrics and screen orientation from the activity, so it must be built with an
     * attached activity.
     */
    public RecentIssueAdapter(Activity activity, boolean useHeaderAsGrid, com.bumptech.glide.RequestManager requestManager, IssueDetailsHolder issueDetailsHolder) {
        this.requestManager = requestManager;
        this.requestManager.resumeRequests();
        this.context = activity;
        imageLoader = new ImageLoader(activity);
        // When set, the first issue is shown elsewhere and skipped here
        if (useHeaderAsGrid) {
            // Starts at index 1 so the first issue and its price are left out. The price list must
            // be at least as long as the issue list, or get(i) throws.
            for (int i = 1; i < issueDetailsHolder.getIssueList().size(); i++) {
                issues.add(issueDetailsHolder.getIssueList().get(i));
                issuePrices.add(issueDetailsHolder.getIssuePriceList().get(i));
            }
        } else {
            issues.addAll(issueDetailsHolder.getIssueList());
            issuePrices.addAll(issueDetailsHolder.getIssuePriceList());
        }
        this.goldStatus = issueDetailsHolder.getGoldStatus();
        this.userDetails = issueDetailsHolder.getUserDetails();
        this.magGold = issueDetailsHolder.getMetaData().getMag_gold();

        this.subscribedIssueIds.addAll(issueDetailsHolder.getSubscribedIssueListArray());
        this.singlePurchasedIds.addAll(issueDetailsHolder.getSingleIssuePurchasedList());
        // An empty price string marks the edition as free. It is added to both freeEditionIds and
        // ownedEditionIds.
        for (int i = 0; i < issuePrices.size(); i++) {
            if (issuePrices.get(i).getPrice().isEmpty()) {
                ownedEditionIds.add(issues.get(i).getEditionId());
                freeEditionIds.add(issues.get(i).getEditionId());
            }
        }
        ownedEditionIds.addAll(issueDetailsHolder.getSingleIssuePurchasedList());
        ownedEditionIds.addAll(issueDetailsHolder.getSubscribedIssueListArray());

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // Each cell is sized from one fifth (or one quarter) of the screen's long side, with width
        // equal to four fifths of the height. For example, portrait height 1920 on another
        // screen_type gives itemW 480, width 384 and height 480. Integer division rounds down at
        // each step, so height 1000 divided by 5 gives 200 and width 160.
        if (AppUtils.getOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
            if (context.getResources().getString(R.string.screen_type)
                    .equals("2") || context.getResources().getString(R.string.screen_type)
                    .equals("3")) {
                int itemW = (screenHeight / 5);
                itemWidth = (itemW / 5) * 4;
                itemHeight = itemW;
            } else {
                int itemW = (screenHeight / 4);
                itemWidth = (itemW / 5) * 4;
                itemHeight = itemW;
            }
        } else {
            int itemW = (screenWidth / 5);
            itemWidth = (itemW / 5) * 4;
            itemHeight = itemW;
        }
        prefs = AppPreferences.getInstance(context);
    }

    /**
     * Every view type uses the same layout. getItemViewType's value does not change how a row
     * looks.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.issue_new_list_read_item, parent, false);

        return new IssueViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return issues.size();
    }

    // 2: readable issue, 3: gold status "3", 1: otherwise
    @Override
    public int getItemViewType(int position) {
        String editionId = issues.get(position).getEditionId();
        if ((subscriptionId == null || subscriptionId.isEmpty() || subscriptionId.equals("0")) &&
                !goldStatus.equalsIgnoreCase("1") && !goldStatus.equalsIgnoreCase("2") && !goldStatus.equalsIgnoreCase("4")
                && !ownedEditionIds.contains(editionId)) {
            if (goldStatus.equalsIgnoreCase("3")) {
                return 3;
            }
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Empties the issue, price and id lists but not downloadingIds, and it does not notify
     * RecyclerView. A notify call is needed afterwards so the view does not read indexes that no
     * longer exist.
     */
    public void clear() {
        issuePrices.clear();
        issues.clear();
        ownedEditionIds.clear();
        subscribedIssueIds.clear();
        singlePurchasedIds.clear();
        freeEditionIds.clear();
    }

    /**
     * Checks every row, so the same edition appearing more than once is marked complete in each
     * place.
     */
    public void markDownloaded(String editionId) {
        for (int i = 0; i < issues.size(); i++) {
            if (editionId.equals(issues.get(i).getEditionId())) {
                issues.get(i).setDownloadPercentage("100");
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final IssueViewHolder issueViewHolder = (IssueViewHolder) holder;

        // Gold code "4" hides the download control. So does a subscriptionId longer than two
        // characters when the gold code is neither "1" nor "2". Otherwise only the percentage text
        // is hidden.
        if (!goldStatus.equalsIgnoreCase("4")) {
            if (subscriptionId != null && subscriptionId.length() > 2 && !goldStatus.equalsIgnoreCase("1") && !goldStatus.equalsIgnoreCase("2")) {
                issueViewHolder.downloadLayout.setVisibility(View.GONE);
                issueViewHolder.percentageText.setVisibility(View.GONE);
            } else {
                issueViewHolder.percentageText.setVisibility(View.GONE);
            }
        } else {
            issueViewHolder.downloadLayout.setVisibility(View.GONE);
            issueViewHolder.percentageText.setVisibility(View.GONE);
        }

        // A value of exactly "100" shows the complete icon and hides all progress widgets.
        if (issues.get(position)
                .getDownloadPercentage()
                .equals("100")) {
            issueViewHolder.downloadIcon.setVisibility(View.GONE);
            issueViewHolder.completeIcon.setVisibility(View.VISIBLE);
            issueViewHolder.percentageText.setVisibility(View.GONE);
            issueViewHolder.dummyText.setVisibility(View.GONE);
            issueViewHolder.progressBar.setVisibility(View.GONE);
        } else {
            try {
                if (downloadingIds.contains(issues.get(position).getEditionId())) {
                    issueViewHolder.downloadIcon.setImageResource(R.drawable.pause);
                } else {
                    issueViewHolder.downloadIcon.setImageResource(R.drawable.download);
                }
                // Empty and "0" both mean no progress. In that case the bar is reset to 0 and the
                // percentage and spacer views are hidden.
                if (!issues.get(position).getDownloadPercentage().equals("")
                        && !issues.get(position).getDownloadPercentage().equals("0")) {
                    issueViewHolder.dummyText.setVisibility(View.INVISIBLE);
                    issueViewHolder.percentageText.setText(issues.get(position).getDownloadPercentage() + "%");

                } else {
                    issueViewHolder.percentageText.setVisibility(View.GONE);
                    issueViewHolder.dummyText.setVisibility(View.GONE);
                    issueViewHolder.progressBar.setProgress(0);
                }
                // A value that is not a number throws here and is caught. The bar keeps its old
                // progress, but the visibility changes after the catch still run.
                issueViewHolder.progressBar.setProgress(Integer.parseInt(issues.get(position).getDownloadPercentage()));

            } catch (Exception e) {
                e.printStackTrace();
            }

            issueViewHolder.downloadIcon.setVisibility(View.VISIBLE);
            issueViewHolder.progressBar.setVisibility(View.VISIBLE);
            issueViewHolder.completeIcon.setVisibility(View.GONE);
        }

        // Captures the bound position, so a click sends the issue that was at that index at bind
        // time, along with the adapter's current purchase lists.
        issueViewHolder.downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDownloadClick(issues.get(position), subscribedIssueIds, singlePurchasedIds);
            }
        });

        issueViewHolder.titleView.setText(issues.get(position).getEditionName() + " ");

        // Only magGold "1" leaves the gold badge as the layout defines it. Any other value hides
        // it.
        if (!magGold.equals("1")) {
            issueViewHolder.goldIcon.setVisibility(View.GONE);
        }
        imageLoader.load("https://cdn.media.example/" + issues.get(position).getEditionImage(), issueViewHolder.thumbnail);
    }


    /**
     * Cancels any Glide request tied to the recycled cover, so a late image cannot appear in a
     * cell that was bound to another issue.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder != null) {
            final AppCompatImageView imageView = ((IssueViewHolder) holder).thumbnail;
            if (imageView != null) {
                com.bumptech.glide.Glide.with(context).clear(imageView);
            }
        }
        super.onViewRecycled(holder);
    }


    /**
     * Rebinds each row showing this edition, without changing any stored data. This is useful
     * after downloadingIds changes which icon a row should show.
     */
    public void refreshItem(String editionId) {
        for (int i = 0; i < issues.size(); i++) {
            if (editionId.equals(issues.get(i).getEditionId())) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Replaces both purchase lists, then rebuilds ownedEditionIds from them plus freeEditionIds so
     * free editions stay owned. The user and gold status are also replaced before every row is
     * redrawn.
     */
    public void updatePurchases(PurchaseNotifyModel purchaseNotifyModel) {
        this.subscribedIssueIds.clear();
        this.singlePurchasedIds.clear();

        this.subscribedIssueIds.addAll(purchaseNotifyModel.getSubscribedIssueList());
        this.singlePurchasedIds.addAll(purchaseNotifyModel.getSingleIssuePurchase());

        ownedEditionIds.clear();
        ownedEditionIds.addAll(singlePurchasedIds);
        ownedEditionIds.addAll(subscribedIssueIds);
        ownedEditionIds.addAll(freeEditionIds);

        this.userDetails = purchaseNotifyModel.getUserDetails();
        this.goldStatus = purchaseNotifyModel.getGoldStatus();

        notifyDataSetChanged();

    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes the caller makes to it
     * show up on the next bind.
     */
    public void setDownloadingIds(ArrayList<String> downloadingIds) {
        this.downloadingIds.clear();
        this.downloadingIds = downloadingIds;
    }

    public void setListener(IssueActionListener listener) {
        this.listener = listener;
    }

    public interface IssueActionListener {
        void onDownloadClick(Issues issue, ArrayList<String> subscribedIssueIds, ArrayList<String> singlePurchasedIds);

        void onShowDescription(String type, String arabicTitle, String editionName, String editionDescription);

        void onReadIssue(String editionId);

        void onNewUserClick();

        void onLoginRequired();
    }

    /**
     * Uses the "download" extra when present, otherwise "process_progress". The chosen string is
     * stored as the row's percentage and read back by onBindViewHolder.
     */
    public void updateDownloadProgress(Intent intent, String editionID) {
        for (int i = 0; i < issues.size(); i++) {
            if (editionID.equals(issues.get(i).getEditionId())) {
                try {
                    if (intent.getStringExtra("download") != null) {
                        issues.get(i).setDownloadPercentage(intent.getStringExtra("download"));
                        notifyItemChanged(i);
                    } else {
                        issues.get(i).setDownloadPercentage(intent.getStringExtra("process_progress"));
                        notifyItemChanged(i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
