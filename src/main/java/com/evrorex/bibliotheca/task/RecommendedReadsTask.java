/*
 * Fetches recommended articles for a store and user and wraps them as a single home section for a
 * BrowseFragment. The constructor starts the task on the thread pool with the store id and user id
 * as params 0 and 1, then stores the fragment as the SectionsListener. The listener is read only
 * in onPostExecute, on the main thread.
 */
package com.evrorex.bibliotheca.task;

import com.evrorex.bibliotheca.api.ApiServiceFactory;
import com.evrorex.bibliotheca.api.ApiServices;
import com.evrorex.bibliotheca.fragment.BrowseFragment;
import com.evrorex.bibliotheca.models.GetDetailedArticles;
import com.evrorex.bibliotheca.models.HomeSection;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;

public class RecommendedReadsTask extends AsyncTask<String, Void, ArrayList<HomeSection>> {

    public interface SectionsListener {
        void onSectionsLoaded(ArrayList<HomeSection> list);
    }

    private SectionsListener listener;


    public RecommendedReadsTask(BrowseFragment fragment, String storeId, String userId) {
        executeOnExecutor(THREAD_POOL_EXECUTOR,
                storeId,
                userId);

        this.listener = fragment;
    }

    @Override
    protected ArrayList<HomeSection> doInBackground(String... params) {
        ApiServices apiServices = ApiServiceFactory.maglistsCachedService();
        ArrayList<HomeSection> sectionList = new ArrayList<>();

        Map<String, String> map = new HashMap<>();
        map.put("storeID", params[0]);
        map.put("uid", params[1]);
        // The request runs synchronously on the worker thread; a null body makes getmArticlesList
        // throw, which is caught, and an empty section list is returned.
        Call<GetDetailedArticles> call = apiServices.getRecomonddedReads(map);
        try {
            GetDetailedArticles response = call.execute().body();
            ArrayList<GetDetailedArticles.Articles> articlesResponse = response.getmArticlesList();
            HomeSection section;
            if (articlesResponse != null && articlesResponse.size() > 0) {
                // A non-empty article list gives a section of type 2 with a subtitle; an empty or
                // null list still adds a section, of type 8 with an empty subtitle.
                section = new HomeSection("RECOMMENDED READS", "Based on topics you follow", 2, articlesResponse, false);
                sectionList.add(section);

            } else {
                section = new HomeSection("RECOMMENDED READS", "", 8, articlesResponse, false);
                sectionList.add(section);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return sectionList;
    }

    @Override
    protected void onPostExecute(ArrayList<HomeSection> data) {
        super.onPostExecute(data);
        // doInBackground always returns a list, so on failure the listener gets an empty list
        // rather than nothing.
        if (listener != null && data!=null) {
            listener.onSectionsLoaded(data);
        }
    }
}
