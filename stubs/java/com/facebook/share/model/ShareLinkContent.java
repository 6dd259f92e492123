// Stand-in for the Facebook SDK's ShareLinkContent (not served): a link to share, built with its Builder.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {

    private final Uri contentUrl;
    private final String placeId;

    private ShareLinkContent(Builder builder) {
        this.contentUrl = builder.contentUrl;
        this.placeId = builder.placeId;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }

    public String getPlaceId() {
        return placeId;
    }

    public static final class Builder {

        private Uri contentUrl;
        private String placeId;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setPlaceId(String placeId) {
            this.placeId = placeId;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
