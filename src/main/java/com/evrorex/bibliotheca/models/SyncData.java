package com.evrorex.bibliotheca.models;

import java.util.ArrayList;

/**
 * The reference data fetched on first run: categories, forex rates, live notification settings
 * and messages to show.
 */
public class SyncData {

    private ArrayList<Category> categories;
    private ArrayList<Forex> forex;
    private ArrayList<GetLiveNotification> live_notifications;
    private String[] messages;

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public ArrayList<Forex> getForex() {
        return forex;
    }

    public ArrayList<GetLiveNotification> getLive_notifications() {
        return live_notifications;
    }

    public String[] getMessages() {
        return messages;
    }
}
