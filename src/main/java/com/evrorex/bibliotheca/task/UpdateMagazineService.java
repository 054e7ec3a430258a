/*
 * Refreshes stored categories and forex rates off the main thread. enqueueWork queues an intent
 * under a fixed job id, and onHandleWork opens the database if it is closed before
 * DataSyncTask.syncCategoriesAndRates fills it.
 */
package com.evrorex.bibliotheca.task;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.evrorex.bibliotheca.db.DatabaseHelper;

/**
 * Refreshes the stored categories and forex rates in the background on every connected start.
 */
public class UpdateMagazineService extends JobIntentService {

    /**
     * JobIntentService needs the same job id for every enqueue of this service class.
     */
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
        DataSyncTask.syncCategoriesAndRates(database);
    }
}
