package com.evrorex.bibliotheca.task;

import android.content.Context;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.evrorex.bibliotheca.api.ApiServiceFactory;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.models.Forex;
import com.evrorex.bibliotheca.models.ForexPrice;
import com.evrorex.bibliotheca.models.GetMagazineData;
import com.evrorex.bibliotheca.models.IssueDetailsHolder;
import com.evrorex.bibliotheca.models.Issues;
import com.evrorex.bibliotheca.models.MagazineIssuesResponse;
import com.evrorex.bibliotheca.models.SingleIssuePrice;
import com.evrorex.bibliotheca.models.UserDetails;
import com.evrorex.bibliotheca.utils.AppPreferences;
import com.evrorex.bibliotheca.utils.EvrorexApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the first page of a magazine's issues and bundles everything the issue list needs: the
 * issues with their download state, a price per issue, the gold status, the user's purchases, the
 * user and the forex price. The magazine's data is stored on the way. params: 0 magazine id, 1
 * the publish date to page from ("" for the newest issues). A failed load gives null.
 */
public class IssuesLoadTask extends AsyncTask<String, Void, IssueDetailsHolder> {

    public interface Listener {
        void onIssueDetailsLoaded(IssueDetailsHolder issueDetailsHolder);
    }

    private Listener listener;
    private Context context;

    public IssuesLoadTask(Listener listener) {
        this.listener = listener;
        this.context = contextOf(listener);
    }

    @Override
    protected IssueDetailsHolder doInBackground(String... params) {
        String magazineId = params[0];
        try {
            DatabaseHelper database = openDatabase(context);
            UserDetails userDetails = database.getUserDetails();

            MagazineIssuesResponse response = fetchIssues(context, userDetails, magazineId, params[1]);
            if (response == null) {
                return null;
            }
            GetMagazineData magazine = storeMagazine(database, magazineId, response);
            ArrayList<Issues> issues = listOrEmpty(response.getIssues());
            markDownloaded(database, magazineId, issues);
            ForexPrice forexPrice = forexPriceFor(database, userDetails, response.getCurrency_symbol());

            IssueDetailsHolder holder = new IssueDetailsHolder();
            holder.setIssueList(issues);
            holder.setIssuePriceList(buildPrices(issues, forexPrice));
            holder.setGoldStatus(response.getGold_status() != null ? response.getGold_status() : "0");
            holder.setUserDetails(userDetails);
            holder.setMetaData(magazine);
            holder.setSubscribedIssueListArray(listOrEmpty(response.getSubscribed()));
            holder.setSingleIssuePurchasedList(listOrEmpty(response.getPurchased()));
            holder.setForexPrice(forexPrice);
            return holder;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(IssueDetailsHolder issueDetailsHolder) {
        super.onPostExecute(issueDetailsHolder);
        if (listener != null) {
            listener.onIssueDetailsLoaded(issueDetailsHolder);
        }
    }

    /**
     * The listener is the issue list fragment; its activity gives the database and preferences.
     */
    static Context contextOf(Object listener) {
        return ((Fragment) listener).requireContext().getApplicationContext();
    }

    static DatabaseHelper openDatabase(Context context) {
        DatabaseHelper database = new DatabaseHelper(context);
        if (!database.getDatabase().isOpen()) {
            database.open();
        }
        return database;
    }

    /**
     * One page of issues, at most 20. "" asks for the newest page, a publish date for the issues
     * published before it.
     */
    static MagazineIssuesResponse fetchIssues(Context context, UserDetails userDetails, String magazineId, String date) throws IOException {
        Map<String, String> map = new HashMap<>();
        map.put("mid", magazineId);
        map.put("storeID", userDetails.getStoreID());
        map.put("lib_id", AppPreferences.getInstance(context).getLibraryId());
        map.put("uid", userDetails.getUserID());
        map.put("date", date);
        return ApiServiceFactory.maglistsService().getMagazineIssues(map).execute().body();
    }

    /**
     * Stores the magazine sent with the page, so getMagazineData and getMagazineName know it. A
     * page without one falls back to the stored record.
     */
    static GetMagazineData storeMagazine(DatabaseHelper database, String magazineId, MagazineIssuesResponse response) {
        GetMagazineData magazine = response.getMagazine();
        if (magazine != null) {
            if (magazine.getMid() == null || magazine.getMid().isEmpty()) {
                magazine.setMid(magazineId);
            }
            database.saveMagazineData(magazine);
            return magazine;
        }
        ArrayList<GetMagazineData> stored = database.getMagazineData(magazineId);
        return stored != null && stored.size() > 0 ? stored.get(0) : null;
    }

    /**
     * A finished download is the edition's file at storagePath/Library/<mid>/<mid>/<eid>. Editions
     * still downloading (status "1") already have a partial file and are left as they are.
     */
    static void markDownloaded(DatabaseHelper database, String magazineId, ArrayList<Issues> issues) {
        ArrayList<String> downloadingIds = database.getEditionIds(magazineId, "1");
        for (Issues issue : issues) {
            File edition = new File(EvrorexApp.storagePath + "/Library/" + magazineId + "/" + magazineId + "/" + issue.getEditionId());
            if (edition.exists() && !downloadingIds.contains(issue.getEditionId())) {
                issue.setDownloadPercentage("100");
            }
        }
    }

    /**
     * The rate of the user's country converts store prices into the local currency. Without a
     * usable stored rate, prices stay in the store's currency at rate "1", so the price task
     * always has a rate.
     */
    static ForexPrice forexPriceFor(DatabaseHelper database, UserDetails userDetails, String storeSymbol) {
        ForexPrice forexPrice = new ForexPrice();
        ArrayList<Forex> rates = database.getForexRates(userDetails.getCountry_Code());
        if (rates != null && rates.size() > 0 && isNumber(rates.get(0).getRate())) {
            forexPrice.setForexPrice(rates.get(0).getRate());
            forexPrice.setCurrencySymbol(symbolOf(rates.get(0).getCurrencyCode()));
        } else {
            forexPrice.setForexPrice("1");
            forexPrice.setCurrencySymbol(storeSymbol != null && !storeSymbol.isEmpty() ? storeSymbol : "$");
        }
        return forexPrice;
    }

    /** An edition with no price, or one that says free, costs nothing. */
    public static boolean isFree(String editionPrice) {
        return editionPrice.isEmpty() || editionPrice.contains("FREE") || editionPrice.contains("Free")
                || editionPrice.contains("free");
    }

    /**
     * One price per issue, in the same order. Free issues get "", which the adapters count as
     * purchased; the others get the converted price the price task shows later.
     */
    static ArrayList<SingleIssuePrice> buildPrices(ArrayList<Issues> issues, ForexPrice forexPrice) {
        ArrayList<SingleIssuePrice> prices = new ArrayList<>();
        float rate = Float.parseFloat(forexPrice.getForexPrice());
        for (Issues issue : issues) {
            SingleIssuePrice singleIssuePrice = new SingleIssuePrice();
            String editionPrice = issue.getEditionPrice() != null ? issue.getEditionPrice() : "";
            if (isFree(editionPrice)) {
                singleIssuePrice.setPrice("");
            } else if (isNumber(editionPrice)) {
                String price = String.valueOf(Math.round(Float.parseFloat(editionPrice) * rate * 100.0) / 100.0);
                singleIssuePrice.setPrice(forexPrice.getCurrencySymbol() + " " + price);
            } else {
                singleIssuePrice.setPrice(editionPrice);
            }
            singleIssuePrice.setPaymentThroughGoogle(false);
            prices.add(singleIssuePrice);
        }
        return prices;
    }

    static <T> ArrayList<T> listOrEmpty(ArrayList<T> list) {
        return list != null ? list : new ArrayList<T>();
    }

    private static boolean isNumber(String value) {
        try {
            Float.parseFloat(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String symbolOf(String currencyCode) {
        try {
            return Currency.getInstance(currencyCode).getSymbol();
        } catch (Exception e) {
            return currencyCode != null ? currencyCode : "$";
        }
    }
}
