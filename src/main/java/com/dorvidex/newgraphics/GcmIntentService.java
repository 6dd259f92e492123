/*
 * Handles incoming push messages on the IntentService worker thread. onHandleIntent keeps only
 * messages whose business id, or business-group id in multi-conference mode, matches the app's
 * configured one. For those it may download an attached image, reports receipt when a
 * sentNotification_id is present, and then calls sendNotification. sendNotification posts a
 * big-picture or big-text notification and, if the screen is off, takes timed wake locks.
 * Per-message state passes from onHandleIntent to sendNotification through instance fields, so the
 * two run in that order for each intent.
 */
package com.dorvidex.newgraphics;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.dorvidex.customclass.DatabaseConnector;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.PhotoItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.O)
public class GcmIntentService extends IntentService {

    /**
     * Every notification is posted with this one id, so each new one replaces the previous one in
     * the tray.
     */
    public static final int NOTIFICATION_ID = 1;

    private NotificationManager mNotificationManager;

    NotificationCompat.Builder builder;

    /**
     * Bitmap downloaded from the current message's attachment URL; null when the download failed.
     */
    Bitmap Images;

    /**
     * Set for each matching message and selects the big-picture branch in sendNotification.
     */
    boolean hasImage;

    String notificationImageName;

    String sentNotification_id;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Reset for each intent so that an id or image name from an earlier message is not reused.
        sentNotification_id = "";
        notificationImageName = null;

        Bundle extras = intent.getExtras();

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle

            // Example: when isMultiConference is true, only businessGroup_id is compared, ignoring
            // case, with DatabaseConnector.BusinessGroupId; otherwise business_id is compared with
            // BusinessId. A message for another business posts nothing.
            if ((DatabaseConnector.isMultiConference && extras.getString("businessGroup_id") != null && extras.getString("businessGroup_id").equalsIgnoreCase(DatabaseConnector.BusinessGroupId)) || (!DatabaseConnector.isMultiConference && extras.getString("business_id") != null && extras.getString("business_id").equalsIgnoreCase(DatabaseConnector.BusinessId))) {

                String ims = extras.getString("attachment-url");

                if (ims != null) {
                    // The download runs synchronously on this worker thread. hasImage becomes true
                    // even when getBitmapFromURL returns null.
                    Images = getBitmapFromURL(ims);

                    if (extras.getString("attachment-url-name") != null) {
                        notificationImageName = extras.getString("attachment-url-name");
                    }
                    hasImage = true;

                } else {
                    hasImage = false;
                }

                // When the sender supplied an id, receipt is reported and the id is kept so that
                // the notification's tap intent can carry it.
                if (extras.getString("sentNotification_id") != null) {
                    ContentValues c = new ContentValues();
                    c.put("_command", "receivedNotification");
                    c.put("sentNotification_id", extras.getString("sentNotification_id"));
                    sentNotification_id = extras.getString("sentNotification_id");
                    UniversalMethods.receivedNotification(null, c);
                }

                // Nothing is posted unless both message and title are present, as checked in
                // sendNotification.
                sendNotification(extras.getString("message"), extras.getString("title"));
            }
        }

        // Completes the wakeful intent started by the receiver. It runs whether or not the message
        // matched.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    @SuppressLint("Wakelock")
    private void sendNotification(String msg, String title) {

        if ((msg != null) && (title != null)) {

            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intent = new Intent(this, MainFragmentActivity.class);
            intent.putExtra("sentNotification_id", sentNotification_id);

            // The request code comes from the current time, cast to int, so each notification gets
            // a distinct PendingIntent instead of reusing an earlier one with other extras.
            PendingIntent contentIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, 0);

            // The list is static and shared with MainFragmentActivity. It is created lazily, and
            // every posted message is appended to it.
            if (MainFragmentActivity.notificationMessages == null) {
                MainFragmentActivity.notificationMessages = new ArrayList<String>();
            }

            MainFragmentActivity.notificationMessages.add(msg);

            // Android 8.0 and later need a channel before posting. Creating one that already
            // exists does not make a duplicate.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Create a NotificationChannel
                NotificationChannel notificationChannel = new NotificationChannel("alerts", "Alerts", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription("General notifications for updates or offers.");

                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            Notification.Builder mBuilder;

            if (hasImage) {

                // For an image message the tap intent is replaced. It opens PhotoGalleryFragment
                // with a one-item photo list built from the attachment's name, with
                // MainFragmentActivity as parent on the back stack. The sentNotification_id extra
                // is not carried on this path.
                intent = new Intent(this, PhotoGalleryFragment.class);

                ArrayList<PhotoItem> photoItems = new ArrayList<PhotoItem>();

                PhotoItem photoItem = new PhotoItem();
                photoItem.imageName = notificationImageName;

                photoItems.add(photoItem);

                intent.putExtra("photoItems", photoItems);
                intent.putExtra("photoItem", photoItem);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(MainFragmentActivity.class);
                stackBuilder.addNextIntent(intent);

                // Request code 0 with FLAG_UPDATE_CURRENT means successive image notifications
                // share one PendingIntent, whose extras are replaced by the newest.
                contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // The channel id must match the "alerts" channel created above.
                    mBuilder = new Notification.Builder(this, "alerts");

                } else {
                    mBuilder = new Notification.Builder(this);
                }

                // The same downloaded bitmap serves as both the large icon and the expanded
                // picture.
                mBuilder.setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setStyle(new Notification.BigPictureStyle()
                                .bigLargeIcon(Images).bigPicture(Images))
                        .setContentText(msg)
                        .setAutoCancel(true);

            } else {

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    mBuilder = new Notification.Builder(this, "alerts");

                } else {
                    mBuilder = new Notification.Builder(this);
                }

                // Big-text style lets a long message expand past one line.
                mBuilder.setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg)
                        .setAutoCancel(true);
            }

            mBuilder.setContentIntent(contentIntent);

            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            boolean screenOn;

            // isInteractive exists from API 20; older versions fall back to isScreenOn.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
                screenOn = powerManager.isInteractive();

            } else {
                screenOn = powerManager.isScreenOn();
            }

            // While the screen is off, a full wake lock with ACQUIRE_CAUSES_WAKEUP turns the
            // screen on and a partial lock keeps the CPU running. Both time out on their own after
            // 10000 ms.
            if (!screenOn) {
                int flags = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
                PowerManager.WakeLock wl = powerManager.newWakeLock(flags, "MyLock");
                wl.acquire(10000);

                PowerManager.WakeLock wl_cpu = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
                wl_cpu.acquire(10000);
            }
        }
    }

    /**
     * Opens an HTTP connection and decodes the response body into a Bitmap. It returns null on
     * IOException, and decodeStream also returns null when the data is not a decodable image.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
