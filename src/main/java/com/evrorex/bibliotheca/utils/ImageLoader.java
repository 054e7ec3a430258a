/*
 * Loads an image url into an ImageView with Glide bound to the given context, after
 * AppConfig.apiUrl may reroute the url to another server.
 */
package com.evrorex.bibliotheca.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads remote images into views through Glide.
 */
public class ImageLoader {

    private Context context;

    public ImageLoader(Context context) {
        this.context = context;
    }

    public void load(String url, ImageView imageView) {
        Glide.with(context).load(AppConfig.apiUrl(url)).into(imageView);
    }
}
