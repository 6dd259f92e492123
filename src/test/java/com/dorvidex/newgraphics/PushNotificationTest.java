/*
 * Checks how the app handles Firebase and GCM pushes for business 247. Such a message is reported
 * to the backend as received, posted as a notification on the "alerts" channel and queued in
 * MainFragmentActivity.notificationMessages, which is shown as an alert on the next resume.
 * Tapping the notification opens the app again. Messages built by push() carry a business_id,
 * which decides whether they are handled at all, and optionally a sentNotification_id, which links
 * them to rows in the backend's server state. A separate test covers how onNewToken and the
 * following resume post the device token.
 */
package com.dorvidex.newgraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dorvidex.customclass.A5FirebaseMessagingService;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.standin.StandInBackend;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    StandInBackend backend;
    Application app;

    @Before
    public void resetBackend() throws Exception {
        backend = AppRunner.backend();
        backend.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void clearQueuedMessages() {
        // notificationMessages is static, so without this a queue from one test would carry into
        // the next; messageForAnotherBusinessIsDropped relies on it being null at the start.
        MainFragmentActivity.notificationMessages = null;
    }

    /** A push's data: business_id, title, message, then the given extra keys and values. */
    static Map<String, String> push(String businessId, String... extra) {
        Map<String, String> data = new HashMap<>();
        data.put("business_id", businessId);
        data.put("title", "Happy hour");
        data.put("message", "Half-price pints until 7pm");
        // Reads extra as key/value pairs; the i + 1 < extra.length bound drops a trailing key with
        // no value, so three extras give one pair.
        for (int i = 0; i + 1 < extra.length; i += 2) {
            data.put(extra[i], extra[i + 1]);
        }
        return data;
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    JsonObject sentNotification(String id) {
        JsonObject server = backend.state().getAsJsonObject("server");
        // Uses an empty array when sentNotifications is absent, so callers get null rather than an
        // exception before the first push is recorded; the waitFor calls poll on that null.
        for (com.google.gson.JsonElement e : server.has("sentNotifications") ? server.getAsJsonArray("sentNotifications") : new JsonArray()) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    void assertShownOnAlerts(Notification notification) {
        // Every push built by push() should produce this channel id, title and body.
        assertEquals("alerts", notification.getChannelId());
        assertEquals("Happy hour", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Half-price pints until 7pm", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void firebaseMessageIsRecordedNotifiedAlertedOnResumeAndItsTapOpensTheApp() throws Exception {
        ActivityController<MainFragmentActivity> controller = AppRunner.create();
        AppRunner.resume(controller);

        Robolectric.setupService(A5FirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage(push("247", "sentNotification_id", "9001")));
        // Polled with waitFor rather than read straight after the call, since the backend row may
        // not exist yet when onMessageReceived returns.
        AppRunner.waitFor(() -> sentNotification("9001") != null);
        assertEquals("247", backend.received("receivedNotification").get(0).get("business_id").getAsString());
        // The backend sets received to "1" on the sentNotification row whose id the push carried.
        assertEquals("1", sentNotification("9001").get("received").getAsString());
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertShownOnAlerts(notification);

        // The queued message is shown as an alert when the app next comes to the front.
        controller.pause().resume();
        AppRunner.settle();
        // The latest dialog created after the resume is the queued message's alert.
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Half-price pints until 7pm", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle();
        // Confirming the alert takes the message off the queue, leaving an empty list rather than
        // null.
        assertTrue(MainFragmentActivity.notificationMessages.isEmpty());

        // Tapping the notification opens the app with the notification's id, which it reports as opened.
        notification.contentIntent.send();
        // getNextStartedActivity hands back the intent the content intent started; it targets
        // MainFragmentActivity.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainFragmentActivity.class.getName(), opened.getComponent().getClassName());
        // Building a fresh activity from that intent is what reports the open; the backend then
        // marks the row opened = "1" and records an openedNotification request carrying id 9001.
        Robolectric.buildActivity(MainFragmentActivity.class, opened).setup();
        AppRunner.waitFor(() -> "1".equals(sentNotification("9001").get("opened").getAsString()));
        assertEquals("9001", backend.received("openedNotification").get(0).get("sentNotification_id").getAsString());
    }

    @Test
    public void pictureMessageOpensThePhotoGalleryOnThePicture() throws Exception {
        AppRunner.start();

        // attachment-url points at the backend's imageServe.php for a 64 by 48 image and
        // attachment-url-name gives the file name; with these the notification carries
        // EXTRA_PICTURE and its tap leads to the gallery.
        Robolectric.setupService(A5FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push("247",
                "attachment-url", backend.url() + "/imageServe.php?w=64&h=48", "attachment-url-name", "patio_night.png")));
        Notification notification = notifications().get(0);
        assertShownOnAlerts(notification);
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));

        notification.contentIntent.send();
        Intent galleryIntent = shadowOf(app).getNextStartedActivity();
        // The content intent names PhotoGalleryFragment as its component, so it is built here as
        // an activity.
        assertEquals(PhotoGalleryFragment.class.getName(), galleryIntent.getComponent().getClassName());
        PhotoGalleryFragment gallery = Robolectric.buildActivity(PhotoGalleryFragment.class, galleryIntent).setup().get();
        // The gallery asks imageServe.php for the picture by the name given in
        // attachment-url-name.
        AppRunner.waitFor(() -> backend.received("imageServe.php").stream().anyMatch(r -> r.has("url") && r.get("url").getAsString().equals("patio_night.png")));
        // The pager holds exactly the one attached picture, with the share button shown.
        assertEquals(1, ((ViewPager) gallery.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.shareButton).getVisibility());
    }

    @Test
    public void messageForAnotherBusinessIsDropped() throws Exception {
        AppRunner.start();

        Robolectric.setupService(A5FirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage(push("999", "sentNotification_id", "9003")));
        AppRunner.settle();
        assertTrue(backend.received("receivedNotification").isEmpty());
        assertTrue(notifications().isEmpty());
        assertNull(MainFragmentActivity.notificationMessages);
    }

    @Test
    public void newTokenIsStoredThenSentOnResumeAndKeptForTheDevice() throws Exception {
        // Sets ANDROID_ID so the stored token row can be matched to device-a.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-a");
        ActivityController<MainFragmentActivity> controller = AppRunner.create();
        MainFragmentActivity activity = AppRunner.resume(controller);
        // No token is stored yet, so this first resume posts nothing.
        assertTrue(backend.received("postDeviceToken").isEmpty());

        Robolectric.setupService(A5FirebaseMessagingService.class).onNewToken("fcm-token-1");
        AppRunner.settle();
        // onNewToken stores the token under the key "token".
        assertEquals("fcm-token-1", UniversalMethods.getStoredStringForKey(activity, "token"));

        controller.pause().resume();
        // Two postDeviceToken requests are expected in all; the one at index 1 is checked as the
        // resume's.
        AppRunner.waitFor(() -> backend.received("postDeviceToken").size() == 2);
        List<JsonObject> posts = backend.received("postDeviceToken");
        assertEquals(2, posts.size());
        JsonObject resumed = posts.get(1);
        assertEquals("fcm-token-1", resumed.get("token").getAsString());
        assertEquals("android", resumed.get("type").getAsString());
        assertEquals("247", resumed.get("business_id").getAsString());
        JsonArray tokens = backend.state().getAsJsonObject("server").getAsJsonArray("deviceTokens");
        // Both posts come from the same device and leave a single deviceTokens row for device-a.
        assertEquals(1, tokens.size());
        assertEquals("device-a", tokens.get(0).getAsJsonObject().get("device_id").getAsString());
        assertEquals("fcm-token-1", tokens.get(0).getAsJsonObject().get("token").getAsString());
    }

    @Test
    public void gcmMessageGoesThroughTheReceiverToTheServiceAndIsNotified() throws Exception {
        AppRunner.start();

        // Builds the GCM RECEIVE broadcast by hand, copying each push() entry into an intent extra
        // and limiting it to the app's package.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        for (Map.Entry<String, String> e : push("247", "sentNotification_id", "9002").entrySet()) {
            gcm.putExtra(e.getKey(), e.getValue());
        }
        app.sendBroadcast(gcm);
        AppRunner.settle();
        // The broadcast's visible effect is a started GcmIntentService; Robolectric only records
        // started services, so its intent is run through handleIntent below.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        AppRunner.waitFor(() -> sentNotification("9002") != null);
        assertEquals("1", sentNotification("9002").get("received").getAsString());
        assertShownOnAlerts(notifications().get(0));
        // The activity is not resumed again here, so the message is still waiting in the queue.
        assertEquals("Half-price pints until 7pm", MainFragmentActivity.notificationMessages.get(0));
    }
}
