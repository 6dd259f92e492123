// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not served; the push service is a host
// that can't run here). A test delivers a message by calling onMessageReceived on the subclass.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called with each data message; the app overrides it. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Called when the push token changes; the app overrides it. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
