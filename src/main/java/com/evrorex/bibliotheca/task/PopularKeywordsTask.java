/*
 * Loads the popular search keywords for a section from a cached service and hands them to a
 * BrowseFragment. The constructor stores the fragment as a KeywordsListener, so the fragment type
 * must implement that interface. doInBackground builds the query map and runs the call
 * synchronously, and onPostExecute delivers the list on the main thread.
 */
package com.evrorex.bibliotheca.task;

import android.os.AsyncTask;

import com.evrorex.bibliotheca.api.ApiServiceFactory;
import com.evrorex.bibliotheca.fragment.BrowseFragment;
import com.evrorex.bibliotheca.search.model.PopularKeywords;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

public class PopularKeywordsTask extends AsyncTask<String, Void, List<PopularKeywords>> {

    public interface KeywordsListener {
        void onKeywordsLoaded(List<PopularKeywords> keywords);
    }

    private KeywordsListener listener;
    String sectionId;

    public PopularKeywordsTask(BrowseFragment fragment,String sectionId){
        this.listener = fragment;
        this.sectionId = sectionId;
    }

    @Override
    protected List<PopularKeywords> doInBackground(String... params) {
        Map<String, String> map=new HashMap<>();
        // A null or empty section id is replaced with "4" and written back to the field.
        if(sectionId==null || sectionId.equalsIgnoreCase(""))
            sectionId="4";

        map.put("sid",sectionId);
        map.put("dev_lang","en");
        map.put("news_lang","en");

        Call<List<PopularKeywords>> call= ApiServiceFactory.devCachedClService().getPopularKeywords(map);

        List<PopularKeywords> keywordList = null;
        try {
            keywordList = call.execute().body();
            // An empty list is turned into null, so the listener gets null both for an empty reply
            // and for an IOException.
            if(keywordList!=null && keywordList.size()>0){
                return keywordList;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<PopularKeywords> keywords) {
        super.onPostExecute(keywords);
        // The listener is called even when the result is null.
        if(listener!=null){
            listener.onKeywordsLoaded(keywords);
        }
    }
}
