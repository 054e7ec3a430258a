package com.evrorex.bibliotheca.task;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.evrorex.bibliotheca.api.ApiServiceFactory;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.models.SyncData;
import com.evrorex.bibliotheca.models.UserDetails;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;

/**
 * Refreshes the stored categories and forex rates in the background on every connected start.
 */
public class UpdateMagazineService extends JobIntentService {

    private static final int JOB_ID = 1001;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, UpdateMagazineService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        DatabaseHelper database = new DatabaseHelper(this);
        if (!database.getDatabase().isOpen()) {
            database.open();
        }
        try {
            UserDetails userDetails = database.getUserDetails();
            Map<String, String> map = new HashMap<>();
            map.put("storeID", userDetails.getStoreID());
            map.put("country", userDetails.getCountry_Code());

            Call<SyncData> call = ApiServiceFactory.biblimetaService().getSyncData(map);
            SyncData data = call.execute().body();
            // A failed call keeps what is stored.
            if (data != null) {
                if (data.getCategories() != null) {
                    database.saveCategories(data.getCategories());
                }
                if (data.getForex() != null) {
                    database.saveForexRates(data.getForex());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
