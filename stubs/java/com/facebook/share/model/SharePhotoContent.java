// Stand-in for the Facebook SDK's SharePhotoContent (not served): photos to share, built with its Builder.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SharePhotoContent {

    private final List<SharePhoto> photos;
    private final String placeId;

    private SharePhotoContent(Builder builder) {
        this.photos = Collections.unmodifiableList(new ArrayList<SharePhoto>(builder.photos));
        this.placeId = builder.placeId;
    }

    public List<SharePhoto> getPhotos() {
        return photos;
    }

    public String getPlaceId() {
        return placeId;
    }

    public static final class Builder {

        private final List<SharePhoto> photos = new ArrayList<SharePhoto>();
        private String placeId;

        public Builder addPhoto(SharePhoto photo) {
            if (photo != null) {
                photos.add(photo);
            }
            return this;
        }

        public Builder setPlaceId(String placeId) {
            this.placeId = placeId;
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(this);
        }
    }
}
