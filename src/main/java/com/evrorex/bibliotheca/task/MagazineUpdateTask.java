package com.evrorex.bibliotheca.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.evrorex.bibliotheca.api.ApiServiceFactory;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.models.Purchases;
import com.evrorex.bibliotheca.models.UserDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

/**
 * Refreshes the signed-in user's stored favourites on start, then lets the activity go on with
 * showLoginMessage. A guest has nothing to refresh.
 */
public class MagazineUpdateTask extends AsyncTask<Void, Void, Void> {

    public interface UpdateListener {
        void showLoginMessage();
    }

    private DatabaseHelper database;
    private UpdateListener listener;

    /**
     * init must be called before execute. The activity must implement UpdateListener.
     */
    public void init(Activity activity, DatabaseHelper database) {
        this.database = database;
        this.listener = (UpdateListener) activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        refreshFavourites(database);
        return null;
    }

    /**
     * Stores the signed-in user's favourites from the server (also run right after a sign-in).
     * A failed call keeps the favourites stored last time.
     */
    public static void refreshFavourites(DatabaseHelper database) {
        try {
            UserDetails userDetails = database.getUserDetails();
            String userId = userDetails.getUserID();
            if (userId != null && !userId.isEmpty() && !userId.equals("0")) {
                Map<String, String> map = new HashMap<>();
                map.put("uid", userId);
                map.put("storeID", userDetails.getStoreID());

                Call<List<Purchases>> call = ApiServiceFactory.maglistsService().getFavourites(map);
                List<Purchases> favourites = call.execute().body();
                if (favourites != null) {
                    database.saveFavourites(new ArrayList<>(favourites));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (listener != null) {
            listener.showLoginMessage();
        }
    }
}
