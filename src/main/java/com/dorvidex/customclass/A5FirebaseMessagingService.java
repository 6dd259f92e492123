/*
 * Receives Firebase data messages, keeps only those addressed to the current business or business
 * group, and turns each into a system notification, downloading an attached image first when one
 * is given. onMessageReceived resets and then fills the instance fields (Images, hasImage,
 * notificationImageName, sentNotification_id), and sendNotification reads them, so the two must
 * run in that order on the same instance. sendNotification also appends the text to
 * MainFragmentActivity.notificationMessages and wakes the screen if it is off. onNewToken saves
 * and uploads each refreshed registration token.
 */
package com.dorvidex.customclass;

import android.annotation.SuppressLint;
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
import android.os.PowerManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorvidex.models.PhotoItem;
import com.dorvidex.newgraphics.MainFragmentActivity;
import com.dorvidex.newgraphics.PhotoGalleryFragment;
import com.dorvidex.newgraphics.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class A5FirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Log tag used by onNewToken.
     */
    private static final String TAG = "MyFirebaseMsgService";
    Notification.Builder builder;
    private  NotificationManager mNotificationManager;
    /**
     * Every notification is posted under this one id, so a new message replaces the one already on
     * screen instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Bitmap from attachment-url, or null if getBitmapFromURL failed. It is read only when
     * hasImage is true, so an older bitmap left here is never shown for a message without an
     * attachment.
     */
    Bitmap Images;
    boolean hasImage;
    String notificationImageName;
    /**
     * Id of the sent notification being handled, passed to MainFragmentActivity as an intent
     * extra; empty when the message carries none.
     */
    String sentNotification_id;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Reset on every message so an id or image name from an earlier message cannot leak into
        // this one's intents.
        sentNotification_id = "";
        notificationImageName = null;

        try {
            Map<String, String> keys = remoteMessage.getData();
            // The JSON object is built only to print the payload; any failure is ignored and does
            // not stop handling.
            JSONObject jsonObject=new JSONObject(keys);
            System.out.println("JSON_OBJECT"+jsonObject.toString());
        } catch (Exception e1) {
        }

        // Accept only a non-empty payload whose id matches, case-insensitively: businessGroup_id
        // against BusinessGroupId in multi-conference mode, otherwise business_id against
        // BusinessId. For example, with isMultiConference false, business_id "abc" matches
        // BusinessId "ABC". Any other message is dropped silently.
        if (!remoteMessage.getData().isEmpty() && ((DatabaseConnector.isMultiConference &&
                remoteMessage.getData().get("businessGroup_id")!=null &&
                remoteMessage.getData().get("businessGroup_id").equalsIgnoreCase(DatabaseConnector.BusinessGroupId)
                ) || (!DatabaseConnector.isMultiConference && remoteMessage.getData().get("business_id")!=null &&
                remoteMessage.getData().get("business_id").equalsIgnoreCase(DatabaseConnector.BusinessId)))){ //a message with a title, a message, and maybe an image was received
            //extract the image if it exists
            if (remoteMessage.getData().get("attachment-url") != null) {
                // The download runs synchronously inside this callback, and sendNotification waits
                // for it to finish.
                Images = getBitmapFromURL(remoteMessage.getData().get("attachment-url"));
                if (remoteMessage.getData().get("attachment-url-name") != null) {
                    notificationImageName = remoteMessage.getData().get("attachment-url-name");
                }
                hasImage = true;
            }
            else{
                hasImage = false;
            }

            // Receipt is reported only when the payload has an id, and it is reported before
            // sendNotification checks that message and title are present.
            if (remoteMessage.getData().get("sentNotification_id") != null) {
                //remember receipt of notification in database
                ContentValues args = new ContentValues();
                args.put("_command","receivedNotification");
                args.put("sentNotification_id", remoteMessage.getData().get("sentNotification_id"));
                sentNotification_id = remoteMessage.getData().get("sentNotification_id");
                UniversalMethods.receivedNotification(null,args);
            }
            sendNotification(remoteMessage.getData().get("message"), remoteMessage.getData().get("title"));
        }
    }

    @SuppressLint("Wakelock")
    @SuppressWarnings("deprecation")
    private void sendNotification(String msg, String title) {
        //send only if data comes
        if (msg!=null && title!=null){
            mNotificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);

            //open the main fragment activity
            Intent intent = new Intent(this, MainFragmentActivity.class);
            intent.putExtra("sentNotification_id",sentNotification_id);
            // The request code comes from the current time in milliseconds, so each notification
            // gets its own PendingIntent instead of reusing one created for an equal intent.
            PendingIntent contentIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), intent,0);


            //add notification to notifications list
            if (MainFragmentActivity.notificationMessages==null){MainFragmentActivity.notificationMessages = new ArrayList<>();}
            // The list is created on first use and grows by one entry for every notification
            // posted.
            MainFragmentActivity.notificationMessages.add(msg);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


                // Android O and later need a channel before posting, so the "alerts" channel is
                // registered here. Registering the same id again on later messages is accepted by
                // the platform.
                NotificationChannel mChannel = new NotificationChannel("alerts", "Alerts", NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setDescription("General notifications for updates or offers.");
                ((NotificationManager) getSystemService(NotificationManager.class)).createNotificationChannel(mChannel);
            }

            Notification.Builder builder;

            //configure the notification for a message of a message with an image
            if (hasImage){

                //open photo gallery fragment, loading notification picture
                //Create a new Intent
                intent = new Intent(this, PhotoGalleryFragment.class);
                // The gallery receives the notification image as a PhotoItem that carries only its
                // name, both on its own and as a one-element list. This replaces the earlier
                // intent, so the sentNotification_id extra is not delivered on this path.
                PhotoItem photoItem = new PhotoItem();
                photoItem.imageName = notificationImageName;
                ArrayList<Object> photoItems = new ArrayList<>();
                photoItems.add(photoItem);
                intent.putExtra("photoItems", photoItems);
                intent.putExtra("photoItem", photoItem);

                // Create the TaskStackBuilder
                TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);

                // Add the intent, which inflates the back stack
                taskStackBuilder.addParentStack(MainFragmentActivity.class);
                // addParentStack puts MainFragmentActivity beneath the gallery, so pressing Back
                // from the gallery returns to the main activity. With request code 0 and
                // FLAG_UPDATE_CURRENT, a matching existing PendingIntent has its extras updated.
                taskStackBuilder.addNextIntent(intent);

                // Get the PendingIntent containing the entire back stack
                contentIntent =
                        taskStackBuilder.getPendingIntent(0,
                                PendingIntent.FLAG_UPDATE_CURRENT);

                // On Android O and later the builder must name the "alerts" channel, or the
                // notification is not shown.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder = new Notification.Builder(this,"alerts");
                }
                else{
                    builder = new Notification.Builder(this);
                }

                // Images serves as both the large icon and the expanded picture; it can be null
                // when the download failed.
                builder.setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setStyle(new Notification.BigPictureStyle()
                                .bigLargeIcon(Images)
                                .bigPicture(Images))
                        .setContentText(msg)
                        .setAutoCancel(true);
            }

            else
            {

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder = new Notification.Builder(this,"alerts");
                }
                else{
                    builder = new Notification.Builder(this);
                }

                // Big-text style lets a long message expand to its full text instead of being cut
                // to one line.
                builder.setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg)
                        .setAutoCancel(true);
            }
            builder.setContentIntent(contentIntent);
            mNotificationManager.notify(NOTIFICATION_ID, builder.build());


            //Wake the device if the screen is off
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            boolean isScreenOff;
            // isInteractive exists from API 20 (KITKAT_WATCH) onward; older devices use the
            // deprecated isScreenOn.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                isScreenOff = !pm.isInteractive(); // true when the screen is off
            } else {
                isScreenOff = !pm.isScreenOn();
            }
            if (isScreenOff) {
                // ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE keeps it lit
                // briefly after release. The 10000 ms timeout releases the lock after 10 seconds
                // without an explicit release call.
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
                wl.acquire(10000);
                // A partial lock keeps the CPU running for the same 10 seconds, independent of the
                // screen.
                PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
                wl_cpu.acquire(10000);
            }

        }


    }

    @Override
    public void onNewToken(String s) {
        Log.d(TAG, "Refreshed token");
        // The token is stored under the key "token" and then uploaded, both through the activity
        // that MainFragmentActivity.getAppActivity returns.
        UniversalMethods.storeStringForKey(MainFragmentActivity.getAppActivity(), s, "token");
        UniversalMethods.uploadDeviceToken(MainFragmentActivity.getAppActivity(), s);
    }

    /**
     * Opens a connection to src and decodes the response body as a bitmap. It returns null on any
     * IOException (including a malformed URL), and BitmapFactory also yields null when the bytes
     * are not a decodable image.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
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
