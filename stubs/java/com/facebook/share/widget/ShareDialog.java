// Stand-in for the Facebook SDK's ShareDialog (not served): the share sheet belongs to the Facebook app,
// a host that can't run here, so show() hands the content to that app by an intent, as the SDK's native mode does.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {

    /** The SDK's request code for its share dialog (its default offset 0xface, plus one). */
    public static final int REQUEST_CODE = 0xface + 1;

    public enum Mode {
        NATIVE
    }

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /** As in the SDK, links and photos can always be shown (by the app, else by its web dialog). */
    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class || contentType == SharePhotoContent.class;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        // Ignores the callback manager and never calls the callback. The SDK routes share results
        // to it.
        this.callback = callback;
    }

    public void show(ShareLinkContent content, Mode mode) {
        handToFacebookApp(content.getPlaceId(), new Intent().putExtra("link", String.valueOf(content.getContentUrl())));
    }

    public void show(SharePhotoContent content, Mode mode) {
        handToFacebookApp(content.getPlaceId(), new Intent().putExtra("photo_count", content.getPhotos().size()));
    }

    /** The Facebook app's share activity gets the content; its answer comes back through onActivityResult. */
    private void handToFacebookApp(String placeId, Intent content) {
        content.setAction("com.facebook.platform.PLATFORM_ACTIVITY").setPackage("com.facebook.katana").putExtra("place_id", placeId);
        activity.startActivityForResult(content, REQUEST_CODE);
    }
}
