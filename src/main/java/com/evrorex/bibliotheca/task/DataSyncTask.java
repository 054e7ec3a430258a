package com.evrorex.bibliotheca.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.evrorex.bibliotheca.api.ApiServiceFactory;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.models.SyncData;
import com.evrorex.bibliotheca.models.UserDetails;
import com.evrorex.bibliotheca.utils.AppPreferences;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;

/**
 * First-run sync: fetches categories, forex rates and live notification settings for the user's
 * store and country and stores them, then clears the first-run flags so the next start takes the
 * update path.
 */
public class DataSyncTask extends AsyncTask<Void, Void, String[]> {

    public interface DataSyncListener {
        void onDataSynced(String[] messages);

        void onUpdateFinished();
    }

    private Activity activity;
    private DatabaseHelper database;
    private DataSyncListener listener;

    /**
     * init must be called before execute. The activity must implement DataSyncListener.
     */
    public void init(Activity activity, DatabaseHelper database) {
        this.activity = activity;
        this.database = database;
        this.listener = (DataSyncListener) activity;
    }

    @Override
    protected String[] doInBackground(Void... params) {
        String[] messages = null;
        SyncData data = syncCategoriesAndRates(database);
        if (data != null) {
            if (data.getLive_notifications() != null) {
                database.saveLiveNotifications(data.getLive_notifications());
            }
            messages = data.getMessages() != null ? data.getMessages() : new String[0];
        }

        // The flags are cleared even when the sync fails: another first run would write the
        // default user row over a user who has signed in since, and UpdateMagazineService fetches
        // categories and forex rates again on every connected start.
        AppPreferences prefs = AppPreferences.getInstance(activity);
        prefs.putBoolean("APP_FIRST_TIME", false);
        prefs.putBoolean("APP_FIRST_TIME_V6", false);
        return messages;
    }

    /**
     * Fetches the sync data for the stored user's store and country and stores its categories and
     * forex rates. A failed call keeps what is stored and gives null.
     */
    static SyncData syncCategoriesAndRates(DatabaseHelper database) {
        try {
            UserDetails userDetails = database.getUserDetails();
            Map<String, String> map = new HashMap<>();
            map.put("storeID", userDetails.getStoreID());
            map.put("country", userDetails.getCountry_Code());

            Call<SyncData> call = ApiServiceFactory.biblimetaService().getSyncData(map);
            SyncData data = call.execute().body();
            if (data != null) {
                if (data.getCategories() != null) {
                    database.saveCategories(data.getCategories());
                }
                if (data.getForex() != null) {
                    database.saveForexRates(data.getForex());
                }
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A failed sync reports no messages, but the start goes on to the update path either way.
     */
    @Override
    protected void onPostExecute(String[] messages) {
        super.onPostExecute(messages);
        if (listener != null) {
            if (messages != null) {
                listener.onDataSynced(messages);
            }
            listener.onUpdateFinished();
        }
    }
}
