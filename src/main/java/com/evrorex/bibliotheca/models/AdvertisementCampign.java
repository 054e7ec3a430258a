package com.evrorex.bibliotheca.models;

import java.util.ArrayList;

/**
 * An ad campaign for a magazine: the interactive items to store for it.
 */
public class AdvertisementCampign {

    private ArrayList<String> interactives;

    public ArrayList<String> getInteractives() {
        return interactives;
    }
}
