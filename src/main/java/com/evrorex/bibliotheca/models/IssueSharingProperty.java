package com.evrorex.bibliotheca.models;

import android.net.Uri;

/**
 * What a share needs: the cover image, the text and the share channel.
 */
public class IssueSharingProperty {

    private Uri screenShotUri;
    private String shareUrl;
    private int shareBy;

    public Uri getScreenShotUri() {
        return screenShotUri;
    }

    public void setScreenShotUri(Uri screenShotUri) {
        this.screenShotUri = screenShotUri;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setShareBy(int shareBy) {
        this.shareBy = shareBy;
    }
}
