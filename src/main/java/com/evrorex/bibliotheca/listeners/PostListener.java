/*
 * Callbacks for post actions (bookmark, download, share), a loaded post icon and loading-state
 * changes; isFav and isDownload arrive as Strings rather than booleans.
 */
package com.evrorex.bibliotheca.listeners;

import android.graphics.drawable.Drawable;

import com.evrorex.bibliotheca.models.PostModels;

public interface PostListener {
    void onBookmark(String postId, String postType, String isFav);
    void onDownload(String postId, String postType, String isDownload);
    void onShare(String articleTitle, String articleContent, String articleUrl);

    void onPostIconLoaded(Drawable drawable, PostModels.Post post);

    void onLoadingChanged(boolean isLoading);
}
