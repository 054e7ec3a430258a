package com.evrorex.bibliotheca.task;

import android.content.Context;
import android.os.AsyncTask;

import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.models.ForexPrice;
import com.evrorex.bibliotheca.models.Issues;
import com.evrorex.bibliotheca.models.MagazineIssuesResponse;
import com.evrorex.bibliotheca.models.SingleIssuePrice;
import com.evrorex.bibliotheca.models.UserDetails;

import java.util.ArrayList;

/**
 * Loads the next page of a magazine's issues while the list is scrolled. params: 0 magazine id,
 * 1 the publish date of the last issue shown. A failed load or an empty page gives null, which
 * stops further paging.
 */
public class MoreIssuesLoadTask extends AsyncTask<String, Void, MoreIssuesLoadTask.Result> {

    public interface Listener {
        void onMoreIssuesLoaded(Result result);
    }

    /**
     * One page: the issues, the ids the user owns among them (subscribed or bought) and one price
     * per issue in the same order.
     */
    public static class Result {

        private ArrayList<Issues> issues;
        private ArrayList<String> purchasedIds;
        private ArrayList<SingleIssuePrice> issuePrices;

        Result(ArrayList<Issues> issues, ArrayList<String> purchasedIds, ArrayList<SingleIssuePrice> issuePrices) {
            this.issues = issues;
            this.purchasedIds = purchasedIds;
            this.issuePrices = issuePrices;
        }

        public ArrayList<Issues> getIssues() {
            return issues;
        }

        public ArrayList<String> getPurchasedIds() {
            return purchasedIds;
        }

        // The adapter takes these as the page's prices.
        public ArrayList<SingleIssuePrice> getSinglePurchasedIds() {
            return issuePrices;
        }
    }

    private Listener listener;
    private Context context;

    /**
     * Must be called before execute.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
        this.context = IssuesLoadTask.contextOf(listener);
    }

    @Override
    protected Result doInBackground(String... params) {
        String magazineId = params[0];
        try {
            DatabaseHelper database = IssuesLoadTask.openDatabase(context);
            UserDetails userDetails = database.getUserDetails();

            MagazineIssuesResponse response = IssuesLoadTask.fetchIssues(context, userDetails, magazineId, params[1]);
            if (response == null || response.getIssues() == null || response.getIssues().size() == 0) {
                return null;
            }
            IssuesLoadTask.storeMagazine(database, magazineId, response);
            ArrayList<Issues> issues = response.getIssues();
            IssuesLoadTask.markDownloaded(database, magazineId, issues);
            ForexPrice forexPrice = IssuesLoadTask.forexPriceFor(database, userDetails, response.getCurrency_symbol());

            ArrayList<String> purchasedIds = new ArrayList<>();
            purchasedIds.addAll(IssuesLoadTask.listOrEmpty(response.getSubscribed()));
            purchasedIds.addAll(IssuesLoadTask.listOrEmpty(response.getPurchased()));

            return new Result(issues, purchasedIds, IssuesLoadTask.buildPrices(issues, forexPrice));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onMoreIssuesLoaded(result);
        }
    }
}
