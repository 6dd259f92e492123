// Stand-in for the Facebook SDK's ShareDialog (not served): the share sheet belongs to the Facebook app,
// a host that can't run here, so canShow reports "not available" and show() does nothing.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {

    public enum Mode {
        NATIVE
    }

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /** The Facebook app is not available here, so no content type can be shown. */
    public static boolean canShow(Class<?> contentType) {
        return false;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    /** No Facebook app to hand the content to: nothing happens and no callback fires. */
    public void show(ShareLinkContent content, Mode mode) {
    }

    /** No Facebook app to hand the content to: nothing happens and no callback fires. */
    public void show(SharePhotoContent content, Mode mode) {
    }
}
