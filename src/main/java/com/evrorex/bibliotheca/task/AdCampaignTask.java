/*
 * Fetches an ad campaign for one magazine on a worker thread and stores the campaign's interactive
 * items in the local database. doInBackground reads the stored user and the magazine's row, calls
 * one of two ad endpoints depending on AppConfig.isDevServer, then replaces that magazine's stored
 * interactives. params needs at least three strings: index 0 is the magazine id, used for the
 * database lookups and the request, and indexes 1 and 2 go to the request as they are.
 * onPostExecute only calls the base method, so the result reaches no listener.
 */
package com.evrorex.bibliotheca.task;

import android.content.Context;
import android.os.AsyncTask;

import com.evrorex.bibliotheca.api.ApiServiceFactory;
import com.evrorex.bibliotheca.db.DatabaseHelper;
import com.evrorex.bibliotheca.models.AdvertisementCampign;
import com.evrorex.bibliotheca.models.GetMagazineData;
import com.evrorex.bibliotheca.models.UserDetails;
import com.evrorex.bibliotheca.utils.AppConfig;

import java.util.ArrayList;

import retrofit2.Call;

public class AdCampaignTask extends AsyncTask<String, Void, AdvertisementCampign>{

    private DatabaseHelper database;
    private Context context;
    public AdCampaignTask(Context context){
        this.context = context;
    }

    @Override
    protected AdvertisementCampign doInBackground(String... params) {
        // A new helper is created on the worker thread for each run and opened only if it is not
        // already open.
        database = new DatabaseHelper(context);

        if (!database.getDatabase().isOpen()) {
            database.open();
        }

        UserDetails userDetails = database.getUserDetails();
        String userId = userDetails.getUserID();
        if(userId == null || userId.isEmpty())
            userId = "0";

        ArrayList<GetMagazineData> appDetail = database.getMagazineData(params[0]);
        // The request is made only when the first magazine row exists and its ad flag equals "1",
        // ignoring case; in every other case the task returns null without touching the network or
        // the stored interactives.
        if(appDetail!=null && appDetail.size()>0 && appDetail.get(0).getIsAdsupported()!=null && !appDetail.get(0).getIsAdsupported().isEmpty() && appDetail.get(0).getIsAdsupported().equalsIgnoreCase("1")){
            GetMagazineData data = appDetail.get(0);
            Call<AdvertisementCampign> call;
            if(AppConfig.isDevServer){
                // The dev endpoint takes the same arguments as the production one except the final
                // "2".
                call = ApiServiceFactory.servicesRootService().getAdCampaignDev("0", data.getPcat(), data.getOriginCode(), params[1], "1", "0", "", data.getMagLanguage(), params[2], params[0], data.getMag_gold(), "android", "", data.getScat(), userDetails.getStoreID(), userDetails.getCountry_Code(), userId, "en", data.getPubId());
            }
            else{
                call = ApiServiceFactory.getAdsService().getAdCampaign("0", data.getPcat(), data.getOriginCode(), params[1], "1", "0", "", data.getMagLanguage(), params[2], params[0], data.getMag_gold(), "android", "", data.getScat(), userDetails.getStoreID(), userDetails.getCountry_Code(), userId, "en", data.getPubId(),"2");
            }
            try {
                AdvertisementCampign response = call.execute().body();
                // Old interactives are deleted before the body is checked, so a null body or an
                // empty list still clears them; only an exception from execute leaves them in
                // place.
                database.deleteInteractives(params[0]);
                if(response!=null && response.getInteractives()!=null && response.getInteractives().size()>0){
                    database.insertInteractives(params[0],response.getInteractives());
                }
                return response;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(AdvertisementCampign data) {
        super.onPostExecute(data);
    }
}
