/*
 * Loads magazines related to one magazine and category, filters them by the user's age rating and
 * passes them to a listener. The calls must be made in order: construct, optionally setMagazineId,
 * then initialize with a fragment or context, then execute with the category id as params[0].
 * initialize picks the fragment as listener if given, else the context, and either must implement
 * MagazinesListener. doInBackground reads the stored user for the store id and fetches the hits;
 * onPostExecute converts them to Magazines on the main thread.
 */
package com.evrorex.bibliotheca.task;

import android.content.Context;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.evrorex.bibliotheca.api.ApiServiceFactory;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.models.MagData;
import com.evrorex.bibliotheca.models.MagDataResponse;
import com.evrorex.bibliotheca.models.Magazines;
import com.evrorex.bibliotheca.models.UserDetails;
import com.evrorex.bibliotheca.utils.AppPreferences;
import com.evrorex.bibliotheca.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;

@SuppressWarnings("unchecked")
public class RelatedMagazinesTask extends AsyncTask<String, Void, ArrayList<MagData>> {

    public interface MagazinesListener {
        void onMagazinesLoaded(ArrayList<Magazines> magazines);
    }

    private DatabaseHelper database;
    private UserDetails userDetails;
    private MagazinesListener listener;
    private Context context;
    /**
     * Defaults to an empty string, so the request carries an empty mid if setMagazineId is never
     * called.
     */
    private String magazineId = "";

    public RelatedMagazinesTask() {
    }

    public void setMagazineId(String magazineId) {
        this.magazineId = magazineId;
    }

    public void initialize(Fragment fragment, Context context) {
        if (fragment != null) {
            listener = (MagazinesListener) fragment;
        } else {
            listener = (MagazinesListener) context;
        }
        database = new DatabaseHelper(context);

        this.context = context;

    }

    private ArrayList<MagData> fetchRelated(String categoryId, String storeId) {

        Map<String, String> params = new HashMap<>();
        params.put("storeID", storeId);
        params.put("categoryID", categoryId);
        params.put("lib_id", AppPreferences.getInstance(context).getLibraryId());
        params.put("mid", magazineId);

        // The request runs synchronously; the library id comes from AppPreferences using the
        // context saved in initialize.
        Call<MagDataResponse> call = ApiServiceFactory.maglistsService().getBibliRelatedMagazines(params);
        try {
            MagDataResponse response = call.execute().body();
            ArrayList<Magazines> relatedList = new ArrayList<>();
            // The list is created empty just above, so hits are returned whenever the body is
            // present; a null body throws, which is caught, and null is returned.
            if (relatedList.size() == 0) {
                // The hits are cast to a list of MagData without a check, which is why the class
                // suppresses unchecked warnings.
                return (ArrayList<MagData>) response.getHits();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected ArrayList<MagData> doInBackground(String... params) {
        // database is null unless initialize ran first. userDetails is kept in a field because
        // onPostExecute needs the age rating.
        database.open();
        userDetails = database.getUserDetails();
        return fetchRelated(params[0], userDetails.getStoreID());
    }

    @Override
    protected void onPostExecute(ArrayList<MagData> data) {
        super.onPostExecute(data);
        // The listener always gets a list, never null: it is empty when the fetch failed or every
        // item was filtered out.
        ArrayList<Magazines> relatedList = new ArrayList<>();

        if (data != null && data.size() > 0) {
            for (MagData item : data) {
                Magazines related = new Magazines();
                related.setMg(item.getIsGold());
                related.setMn(item.getMagName());
                related.setAn_lmi(item.getImgPath());
                related.setMid(item.getObjectID());
				// Items whose age rating the user's rating does not allow are dropped.
				if (AppUtils.isAgeRatingAllowed(userDetails.getAgeRating(), item.getAgeRat())) {
					relatedList.add(related);
				}
            }
        }
        if (listener != null) {
            listener.onMagazinesLoaded(relatedList);
        }
    }
}
