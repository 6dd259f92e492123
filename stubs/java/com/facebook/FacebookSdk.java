// Stand-in for the Facebook SDK (not served; sharing needs the Facebook app, a host that can't run here).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile boolean initialized;

    private FacebookSdk() {
    }

    /** Only records that the app asked for initialisation. */
    public static void sdkInitialize(Context applicationContext) {
        initialized = true;
    }
}
