/*
 * Hosts every screen of the app in one activity: it loads a business's JSON configuration from a
 * cached internal file, falling back to a bundled asset, and turns it into a shared Business model
 * that drives the right-hand sliding menu, the bottom dock, the rotating advertisement strip and
 * the fragment shown in fragmentHolder. Sections are routed to fragments by their template id
 * string in pushToSectionFragment, which every menu row, dock item and helper funnels through.
 * Each resume asks DatabaseConnector for fresh data, and databaseResponse writes the reply to disk
 * on a background thread, records the refresh time, reloads the business on the UI thread and
 * broadcasts success or failure. In multi-conference mode the stored "business_id" decides whether
 * a conference list or one business is shown. Camera and gallery requests keep their callback and
 * target path in fields between dispatch and onActivityResult.
 */
package com.dorvidex.newgraphics;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.DatabaseConnector;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.ScrollingCategoryFragment;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.Advertisement;
import com.dorvidex.models.Business;
import com.dorvidex.models.BusinessGroup;
import com.dorvidex.models.Location;
import com.dorvidex.models.People;
import com.dorvidex.models.Section;
import com.dorvidex.models.SectionCategory;
import com.dorvidex.titleboxingspecific.TitleLoginFragment;
import com.dorvidex.titleboxingspecific.UploadFragment;
import com.dorvidex.titleboxingspecific.VideosFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * Implements DatabaseConnector.NetworkOperator so that it can receive the replies to the requests
 * it starts, which arrive in databaseResponse.
 */
public class MainFragmentActivity extends FragmentActivity implements DatabaseConnector.NetworkOperator {

    /**
     * The loaded business model that the menu, dock, ads and routing all read;
     * loadBusinessWithJsonObject creates it only once and refills the same instance, so holders of
     * the reference see later refreshes.
     */
    public Business business;

    protected Dialog SplashDialog;
    /**
     * Read once in onCreate and then reset to false, so a recreated activity does not show the
     * splash again unless the flag is set anew.
     */
    static boolean showSplashScreen = false;

    /**
     * Shows a non-cancelable full-screen dialog; the timer below dismisses it after 10000 ms in
     * case nothing else removes it first.
     */
    protected void showSplashScreen() {
        SplashDialog = new Dialog(this, R.style.SplashScreen);
        SplashDialog.setContentView(R.layout.splash_screen);
        SplashDialog.setCancelable(false);
        SplashDialog.show();

// Set timer to remove splash screen just in case
        new Timer().schedule(new TimerTask() {
            public void run() {
                MainFragmentActivity.this.removeSplashScreen();
            }
        }, 10000);
    }

    /**
     * Safe to call more than once: the field is nulled after dismissing, so a second call from the
     * timer or another caller finds null and does nothing.
     */
    protected void removeSplashScreen() {
        if (SplashDialog != null) {
            SplashDialog.dismiss();
            SplashDialog = null;
        }
    }

    //Shared Preferences
    SharedPreferences prefs;

    //Loading Map
    public static ConcurrentHashMap<String,String> loadingMap = new ConcurrentHashMap<String, String>();

    /**
     * Built by loadBusinessGroup from cached or bundled preview data; firstLoadBusiness checks the
     * stored business_id against its previewBusinessesArray.
     */
    public BusinessGroup businessGroup;
    /**
     * Static queue of alert texts shared across instances; displayNotificationMessages shows the
     * head and removes it only when the user dismisses the alert.
     */
    public static ArrayList<String> notificationMessages;

    //Rightside Menu

    public SlidingMenu rightMenu;

    /**
     * Callback for a screen that asked for a refresh; it is called from databaseResponse once the
     * reply has been handled.
     */
    public interface RefreshInterface {
        void businessFinishedRefreshing();
    }

    /**
     * Holds at most one pending listener: a new refreshBusinessWithInterface call replaces the
     * previous one, and pushToFragment clears it so a screen that has been left is not called
     * back.
     */
    RefreshInterface refreshInterface;
    /**
     * Adapter of the side menu list; it reads menuItems directly.
     */
    RightSideMenuListAdapter rightSideMenuListAdapter;
    /**
     * Side menu sections after filtering and sorting in updateRightMenu; null until that first
     * runs, which makes the adapter report zero rows.
     */
    ArrayList<Section> menuItems;


    /**
     * Implemented by fragments that want the hardware back key; returning false from
     * backButtonPressed makes onKeyDown consume the press.
     */
    interface BackInterface {
        Boolean backButtonPressed();
    }

    /**
     * Cleared on every push; onKeyDown consults the fragment currently in fragmentHolder, not this
     * field.
     */
    BackInterface backInterface;

    /**
     * Both header and footer are inflated from the same sidemenu_header layout; the header shows
     * versionTextView1 and the footer versionTextView2, and poweredByLocation chooses which of
     * them shows its sideMenuViewHolder.
     */
    View headerView;
    View footerView;

    /**
     * Application context stored in onCreate; getAppContext returns null before the first
     * onCreate.
     */
    private static Context context;
    /**
     * The most recently created instance, stored at the very start of onCreate.
     */
    private static MainFragmentActivity mainActivity;

    /**
     * Returns whatever onCreate stored, so callers running before any onCreate get null.
     */
    public static Context getAppContext() {
        return MainFragmentActivity.context;
    }

    /**
     * Same lifetime rule as getAppContext: null until an instance has run onCreate.
     */
    public static MainFragmentActivity getAppActivity() {
        return mainActivity;
    }


    /**
     * Order matters here: the instance is stored first, the layout is set before any findViewById,
     * and the old cache is purged before firstLoadBusiness reads cached files.
     */
    @SuppressLint({"InlinedApi", "LongLogTag", "CommitPrefEdits"})
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede the block below, which obtains the activity through getAppActivity.
        mainActivity = this;
        // Computes a SHA digest of each signing certificate of the package, Base64-encodes it and
        // logs it; a missing package or algorithm is swallowed and startup continues.
        try {
            MainFragmentActivity context = MainFragmentActivity.getAppActivity();
            PackageInfo info = context.getPackageManager().getPackageInfo("com.dorvidex.newgraphics", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d("KeyHash:", keyHash);

                Timber.e("KEY HASH: %s", keyHash);
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }

        // Has to come before the font setup and firstLoadBusiness, which look up views in this
        // layout.
        setContentView(R.layout.main_activity);

        // Set only after the key hash block, so getAppContext is still null while that block runs.
        context = getApplicationContext();
        deleteInitialCachedData();

        // The flag is consumed here so that only this launch shows the splash.
        if (showSplashScreen) {
            showSplashScreen();
            showSplashScreen = false;
        }

        // The three top bar labels share one custom font.
        TextView setFontsArray[] = {(TextView)findViewById(R.id.topText), (TextView)findViewById(R.id.topRightButton), (TextView)findViewById(R.id.topLeftButton)};
        UniversalMethods.setCustomFontTrebuchet(this, setFontsArray);

        // Loads the business from disk or assets on the UI thread, so the first screen is in place
        // before onResume starts the network refresh.
        firstLoadBusiness();

        Intent intent = getIntent();
        // When the activity was opened from a notification carrying a non-empty
        // sentNotification_id, an "openedNotification" command with that id is reported.
        if (intent.hasExtra("sentNotification_id")) {
            String sentNotification_id = intent.getStringExtra("sentNotification_id");
            if (sentNotification_id != null && !sentNotification_id.equals("")) {
                ContentValues columnsToAdd = new ContentValues();
                columnsToAdd.put("_command", "openedNotification");
                columnsToAdd.put("sentNotification_id", sentNotification_id);
                UniversalMethods.openedNotification(null, columnsToAdd);
            }
        }
    }

    /**
     * Android creates activities through a public no-argument constructor, so this one has to
     * exist and do nothing.
     */
    public MainFragmentActivity() {
    }

    /**
     * One-time cache purge gated by the preference key "initialDelete1.3"; the flag is committed
     * as "yes" before any deletion, so a failure partway through does not make the purge run again
     * on a later launch.
     */
    public void deleteInitialCachedData() {
        try {
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            String initialDelete = pref.getString("initialDelete" + "1.3", "no");
            if (initialDelete.equalsIgnoreCase("no")) {
                SharedPreferences.Editor e = pref.edit();
                e.putString("initialDelete" + "1.3", "yes");
                e.commit();

                // A null listing makes the loop throw, and the outer catch ends the purge quietly.
                String[] array = this.getFilesDir().list();
                for (String file : array) {
                    String fileCopy = file;
                    // Derives a base name from the stored name: exactly four "::" parts keep only
                    // the first, and more than four drop the last four and rejoin the rest. For
                    // example "a::b::c::d" gives "a" and "x::y::1::2::3::4" gives "x::y"; names
                    // with fewer than four parts stay unchanged.
                    String[] params = fileCopy.split("::");
                    if (params.length == 4) {
                        fileCopy = params[0];
                    }
                    else if (params.length > 4) {
                        fileCopy = "";
                        for (int i = 0; i < params.length - 4; i++) {
                            if (fileCopy.equals("")) {
                                fileCopy = params[i];
                            } else {
                                fileCopy += "::" + params[i];
                            }
                        }
                    }
                    // Cached image names of the form "url=...&w=..." are cut down to the text
                    // between "url=" and the first "&w=", so "url=abc&w=100" becomes "abc".
                    if (fileCopy.startsWith("url=") && fileCopy.contains("&w=")) {
                        Pattern regex = Pattern.compile(Pattern.quote("url=") + "(.*?)" + Pattern.quote("&w="));
                        Matcher matcher = regex.matcher(fileCopy);
                        if (matcher.find()) {
                            fileCopy = matcher.group(1);
                        }
                    }
                    // A name with malformed percent escapes makes decode throw; the catch leaves
                    // fileCopy as it was.
                    try {
                        fileCopy = URLDecoder.decode(fileCopy, "UTF-8");
                    } catch (Exception ee) {

                    }
                    Timber.d("POST CHECK: %s", fileCopy);
                    // Only a file whose decoded base name equals "businessData", ignoring case, is
                    // kept; every other file in the internal files directory is deleted.
                    if (!"businessData".equalsIgnoreCase(fileCopy)) {
                        File toDelete = new File(this.getFilesDir(), file);
                        if (toDelete.delete()) {
                            Timber.d("%s", file);
                            Timber.d("SUCCESSFUL DELETE: " + file);
                        } else {
                            Timber.d("DELETE FAILED...");
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Each resume runs a non-forced refresh, which still honours the refresh period; the intro
     * message check below reads the business already in memory, because the refresh completes
     * asynchronously.
     */
    @Override
    public void onResume() {
        super.onResume();

        getBusiness(true, false);
        UniversalMethods.uploadSurveys(this,false);
        UniversalMethods.uploadContactEmails(this);
        displayNotificationMessages();
        willShowUpdateIntroMessage();

        // The stored push token is re-uploaded on each resume, but only when it is non-null and
        // non-empty.
        if (UniversalMethods.getStoredStringForKey(this, "token") != null && UniversalMethods.getStoredStringForKey(this, "token").length() > 0) {
            UniversalMethods.uploadDeviceToken(MainFragmentActivity.getAppActivity(), UniversalMethods.getStoredStringForKey(this, "token"));
        }
        Timber.d("WE ARE RESUMING MAIN FRAGMENT");
    }

    /**
     * Stores the URL-encoded intro message under a key per business id and shows an alert only
     * when the stored value is non-null and differs from the new one, ignoring case. A null intro
     * message makes URLEncoder.encode throw, and the catch then skips the alert.
     */
    public void willShowUpdateIntroMessage() {
        try {
            if (business != null) {
                String storedString = "IntroMessageDisplayed" + business.theId;
                String storedMessage = UniversalMethods.getStoredStringForKey(this, storedString);
                String newMessage = URLEncoder.encode(business.androidIntroMessage, "UTF-8");
                if (business.androidIntroMessage != null && business.androidIntroMessage.length() > 0 && storedMessage != null && !storedMessage.equalsIgnoreCase(newMessage)) {
                    UniversalMethods.storeStringForKey(this, newMessage, storedString);
                    UniversalMethods.showAlert(this, business.androidIntroMessage);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Shows the head of the queue; the click handler removes it and calls this method again, so
     * messages appear one after another in list order until the list is empty.
     */
    public void displayNotificationMessages() {
        if (notificationMessages != null && notificationMessages.size() > 0) {
            UniversalMethods.showAlert(MainFragmentActivity.this, notificationMessages.get(0), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        notificationMessages.remove(0);
                        displayNotificationMessages();
                    } catch (Exception e) {

                    }
                }
            }, false);
        }
    }

    /**
     * The menu is set up first because loadBusinessWithJsonObject later calls updateRightMenu,
     * which needs rightMenu, headerView and footerView to exist.
     */
    public void firstLoadBusiness() {
        // If not initialized, setup the right menu.
        if (rightMenu == null) {
            setUpRightMenu();
        }

        // If using MultiConference, load the business group.
        if (DatabaseConnector.isMultiConference) {
            loadBusinessGroup();

            // Set the BusinessId, or discard it if not found.
            boolean foundBusiness = false;
            // A stored business_id is kept only when it appears in the group preview list and
            // local data exists for it; it then becomes DatabaseConnector.BusinessId. For example,
            // a stored "17" listed in the group with local data selects business 17, while one
            // that is not listed, or listed without local data, is removed from storage.
            if (DatabaseConnector.isMultiConference && UniversalMethods.getStoredStringForKey(this, "business_id").length() > 0) {
                for (Business b : businessGroup.previewBusinessesArray) {
                    if (b.theId.equalsIgnoreCase(UniversalMethods.getStoredStringForKey(this, "business_id"))) {
                        if (Business.checkForLocalBusinessData(this, UniversalMethods.getStoredStringForKey(this, "business_id"))) {
                            DatabaseConnector.BusinessId = UniversalMethods.getStoredStringForKey(this, "business_id");
                            foundBusiness = true;
                        }
                        break;
                    }
                }

                if (!foundBusiness) {
                    UniversalMethods.removeString(this, "business_id");
                }
            }
        }

        // Handle showing the conference, or a specific business.
        if (DatabaseConnector.isMultiConference && UniversalMethods.getStoredStringForKey(this, "business_id").length() == 0) {
            business = new Business();
            business.setPropertiesForJSON(this, new JsonObject());
            finishSettingUpApp();
        } else {
            // The cached copy written by databaseResponse comes first; when it is missing, empty
            // or not valid JSON, the bundled asset is used instead, and if that also fails a null
            // object only finishes the setup.
            JsonObject objectToLoad = loadStoredBusinessData(DatabaseConnector.BusinessId);
            if (objectToLoad != null) {
                loadBusinessWithJsonObject(objectToLoad, true);
            } else {
                JsonObject loadedData = localLoad(DatabaseConnector.BusinessId);
                loadBusinessWithJsonObject(loadedData, true);
            }
        }
    }

    /**
     * Prefers the cached preview file and falls back to the bundled asset, so businessGroup is
     * assigned on either path.
     */
    public void loadBusinessGroup() {
        JsonObject objectToLoad = loadBusinessListPreviewData();

        if (objectToLoad != null) {
            businessGroup = new BusinessGroup(this, objectToLoad);
        }
        else {
            localBusinessListPreviewDataLoad();
        }
    }

    /**
     * Reads "businessListPreviewData" plus the group id from internal storage one UTF-8 character
     * at a time; it returns null when the file is missing or empty or is not a JSON object,
     * because the outer catch swallows the parse error.
     */
    public JsonObject loadBusinessListPreviewData() {
        FileInputStream fis = null;
        try {
            StringBuffer fileContent = new StringBuffer("");
            try {
                fis = this.openFileInput("businessListPreviewData" + DatabaseConnector.BusinessGroupId);
            } catch (FileNotFoundException e) {
                return null;
            }

            int ch;
            try {
                InputStreamReader fileReader = new InputStreamReader(fis, "UTF-8");
                // A read error stops appending, and whatever partial text was read still goes to
                // the parser, which may reject it and so produce null.
                while( (ch = fileReader.read()) != -1)
                    fileContent.append((char)ch);
            } catch (IOException e) {
                // Error while reading file
            }

            // An empty file is treated like a missing one, so callers fall back to the bundled
            // asset.
            if (fileContent.length() == 0) {
                return null;
            }

            String s = fileContent.toString();
            JsonParser parser = new JsonParser();
            JsonObject parsedObject = parser.parse(s).getAsJsonObject();

            return parsedObject;
        } catch (Exception e) {
        } finally {
            // The input stream is closed on every path, including the early returns above.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {

                }
            }
        }



        return null;
    }

    /**
     * Fallback that reads the same data from a .txt file bundled in the app's assets; on any
     * failure it logs and still builds a BusinessGroup, with a null object.
     */
    public void localBusinessListPreviewDataLoad() {
        JsonObject loadedObject = null;

        InputStream is = null;
        BufferedReader reader = null;
        try {
            is = getAssets().open("businessListPreviewData" + DatabaseConnector.BusinessGroupId + ".txt");
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            loadedObject = new JsonParser().parse(new JsonReader(reader)).getAsJsonObject();
        } catch (Exception e) {
            Timber.d(e, "LOCAL LOAD ERROR");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // Nothing to do
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Nothing to do
                }
            }
        }

        businessGroup = new BusinessGroup(this, loadedObject);
    }

    /**
     * Any exception while showing the refresh overlay, such as a missing view, is swallowed.
     */
    public void showRefreshingView() {
        try {
            findViewById(R.id.refreshingView).setVisibility(View.VISIBLE);
        } catch (Exception e) {

        }
    }

    /**
     * Counterpart of showRefreshingView with the same swallowing of errors.
     */
    public void hideRefreshingView() {
        try {
            findViewById(R.id.refreshingView).setVisibility(View.GONE);
        } catch (Exception e) {

        }
    }

    /**
     * Returns false when getBusiness starts no request (multi-conference without a chosen
     * business, refresh period not yet over, or offline); it then hides the overlay and drops the
     * callback. On true, databaseResponse later calls the callback and hides the overlay.
     */
    public Boolean refreshBusinessWithInterface(RefreshInterface inter, boolean forceRefresh) {
        refreshInterface = inter;
        showRefreshingView();

        if(!getBusiness(true, forceRefresh)) {
            hideRefreshingView();
            refreshInterface = null;
            return false;
        }
        return true;
    }

    View refreshView;
    /**
     * Hiding uses INVISIBLE rather than GONE, so the top bar keeps its layout.
     */
    public void showHideBackButton(Boolean show) {
        if (show == true) {
            findViewById(R.id.topBackButton).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.topBackButton).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The menu button appears and edge swiping is enabled only when requested and the business
     * does not hide the side menu; otherwise the touch mode is set to none, so the menu cannot be
     * dragged open either. Needs business and rightMenu to be set.
     */
    public void showHideTopMenuButton(Boolean show) {
        if (show == true && business.hideSideMenu == false) {
            findViewById(R.id.topRightMenuButton).setVisibility(View.VISIBLE);
            rightMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        } else {
            findViewById(R.id.topRightMenuButton).setVisibility(View.INVISIBLE);
            rightMenu.setTouchModeAbove(rightMenu.TOUCHMODE_NONE);
        }
    }

    /**
     * A non-empty text replaces the back button with a text button whose listener the caller sets;
     * an empty or null text hides it and removes its listener, but does not bring the back button
     * back.
     */
    public void showLeftButton(String buttonText) {
        TextView leftButton = (TextView)findViewById(R.id.topLeftButton);
        if (buttonText != null && buttonText.length() > 0) {
            showHideBackButton(false);
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setText(buttonText);
        } else {
            leftButton.setVisibility(View.INVISIBLE);
            leftButton.setText("");
            leftButton.setOnClickListener(null);
        }
    }

    public void hideProgressBar() {
        View view = findViewById(R.id.topProgressBar);
        view.setVisibility(View.GONE);
    }

    /**
     * A non-empty text takes the place of the menu button; an empty or null text restores the menu
     * button through showHideTopMenuButton, which still honours hideSideMenu.
     */
    public void showRightButton(String buttonText) {
        TextView rightButton = (TextView)findViewById(R.id.topRightButton);
        if (buttonText != null && buttonText.length() > 0) {
            showHideTopMenuButton(false);
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setText(buttonText);
        } else {
            showHideTopMenuButton(true);
            findViewById(R.id.topRightButton).setVisibility(View.INVISIBLE);
            rightButton.setText("");
            rightButton.setOnClickListener(null);
        }
    }

    // Get business data from the server, cache it, and load the interface with it.
    public Boolean getBusiness(boolean displayAlert, boolean forceRefresh) {
        // In multi-conference mode with no chosen business there is nothing to fetch; false is
        // returned without a failure broadcast.
        if (DatabaseConnector.isMultiConference && UniversalMethods.getStoredStringForKey(this, "business_id").length() == 0) {
            return false;
        }

        // If a refresh period is set, don't refresh if it hasn't been long enough.
        try {
            // Times are in seconds. For example, a last refresh at 1000, now at 1100 and a period
            // of 300 give a difference of 100, which is under 300, so the refresh is skipped. A
            // forced refresh or an empty stored time skips the check, and an unparsable stored
            // time throws into the empty catch, so the refresh goes ahead.
            if (!forceRefresh && UniversalMethods.getRefreshPeriod() > 0) {
                String lastRefreshString = UniversalMethods.getStoredStringForKey(this, "LastBusinessDataRefresh:" + DatabaseConnector.BusinessId);
                if (lastRefreshString.length() > 0) {
                    long lastRefreshTime = Long.parseLong(UniversalMethods.getStoredStringForKey(this, "LastBusinessDataRefresh:" + DatabaseConnector.BusinessId));
                    long currentTime = System.currentTimeMillis() / 1000;
                    long refreshPeriod = UniversalMethods.getRefreshPeriod();
                    long timeDifference = currentTime - lastRefreshTime;
                    Timber.w("REFRESH COMPARE: " + lastRefreshTime + " AND " + refreshPeriod + " AND " + currentTime + " AND DIF " + timeDifference);

                    if (timeDifference < UniversalMethods.getRefreshPeriod()) {
                        // Listeners waiting for a refresh are told it failed even though nothing
                        // was fetched, so they can stop waiting.
                        Intent intent = new Intent("BusinessDataRefreshFailure");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                        Timber.w("DONT REFRESH: " + DatabaseConnector.BusinessId);
                        return false;
                    }
                }
            }
        } catch (Exception e) {}

        Timber.w("DO REFRESH: " + DatabaseConnector.BusinessId);
        // The request runs asynchronously; databaseResponse handles replies whose request string
        // equals DatabaseConnector.getBusiness, the request started here. When offline, the
        // failure broadcast is sent right away and false is returned.
        if (UniversalMethods.isConnectedToInternet(this, displayAlert) == true) {
            new DatabaseConnector(DatabaseConnector.getBusiness, this, this).execute();
        } else {
            Intent intent = new Intent("BusinessDataRefreshFailure");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            return false;
        }

        return true;
    }

    /**
     * Reads the "businessData" plus id file that databaseResponse writes; it returns null when the
     * file is missing, empty or not a JSON object.
     */
    public JsonObject loadStoredBusinessData(String storedBusinessId) {
        FileInputStream fis = null;
        try {
            StringBuffer fileContent = new StringBuffer("");
            try {
                fis = openFileInput("businessData" + storedBusinessId);
            } catch (FileNotFoundException e) {
                return null;
            }

            int ch;
            try {
                InputStreamReader fileReader = new InputStreamReader(fis, "UTF-8");
                while( (ch = fileReader.read()) != -1)
                    fileContent.append((char)ch);
            } catch (IOException e) {
                // Error while reading file
            }

            if (fileContent.length() == 0) {
                return null;
            }

            String s = fileContent.toString();
            JsonParser parser = new JsonParser();
            JsonObject parsedObject = parser.parse(s).getAsJsonObject();

            return parsedObject;
        } catch (Exception e) {

        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {

                }
            }
        }

        return null;
    }

    /**
     * Fallback that reads the business JSON from a .txt file bundled in the app's assets; on any
     * failure it logs and returns null.
     */
    public JsonObject localLoad(String localBusinessId) {
        JsonObject loadedObject = null;

        InputStream is = null;
        BufferedReader reader = null;
        try {
            is = getAssets().open("businessData" + localBusinessId + ".txt");
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            loadedObject = new JsonParser().parse(new JsonReader(reader)).getAsJsonObject();
        } catch (Exception e) {
            Timber.d(e, "LOCAL LOAD ERROR");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // Nothing to do
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Nothing to do
                }
            }
        }

        Timber.d("LOADING 3");
        return  loadedObject;
    }

    /**
     * Parses on the calling thread and posts the view updates to the UI thread; since
     * runOnUiThread runs at once when already on the UI thread, the call from onCreate finishes
     * setup synchronously. databaseResponse passes false so that a refresh does not add the start
     * fragment again.
     */
    public void loadBusinessWithJsonObject(final JsonObject obj, final boolean finishSettingUpApp) {
        // Create business if needed.
        if (business == null) {
            business = new Business();
        }

        if (obj != null) {
            business.setBusinessDataWithJSON(this, obj);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // In multi-conference mode only the top bar colour changes here; the menu and
                    // dock are refreshed only for a single business.
                    findViewById(R.id.topMenu).setBackgroundColor(business.secondaryColor);

                    if (!DatabaseConnector.isMultiConference) {
                        findViewById(R.id.topMenu).setBackgroundColor(business.secondaryColor);
                        updateRightMenu();
                        setUpDockScrollView();
                    }

                    if (finishSettingUpApp) {
                        finishSettingUpApp();
                    }
                }
            });

        } else {
            if (finishSettingUpApp) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishSettingUpApp();
                    }
                });
            }
        }
    }

    /**
     * Adds the first fragment to the empty holder with add, not replace: the conference list when
     * no business is chosen in multi-conference mode, otherwise the home fragment for the first
     * section with template "3".
     */
    public void finishSettingUpApp() {
        boolean firstLoad = false;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (DatabaseConnector.isMultiConference) {
            if (UniversalMethods.getStoredStringForKey(MainFragmentActivity.this, "business_id").length() > 0) {
                updateRightMenu();

                if (business == null) {
                    ConferencesFragment conferencesFragment = ConferencesFragment.newInstance(null, false);
                    ft.add(R.id.fragmentHolder, conferencesFragment);
                    ft.commit();
                } else {
                    HomeFragment homeFragment = HomeFragment.newInstance(findSectionFromTemplate("3"), false);
                    ft.add(R.id.fragmentHolder, homeFragment);
                    ft.commit();
                    firstLoad = true;
                }
            } else {
                ConferencesFragment conferencesFragment = ConferencesFragment.newInstance(null, false);
                ft.add(R.id.fragmentHolder, conferencesFragment);
                ft.commit();
            }
        } else {
            HomeFragment homeFragment = HomeFragment.newInstance(findSectionFromTemplate("3"), false);
            ft.add(R.id.fragmentHolder, homeFragment);
            ft.commit();
            firstLoad = true;
        }

        if (firstLoad) {

            // If a default section is set and it isn't the home section, push to it.
            if (firstLoad && (business.defaultSectionId >= 0)) {
                Section sectionToPush = null;
                for (Section section : business.sectionArray) {
                    if (section.theId.equalsIgnoreCase(business.defaultSectionId + "")) {
                        sectionToPush = section;
                        break;
                    }
                }

                if (sectionToPush != null) {
                    if (!sectionToPush.template_id.equalsIgnoreCase("3") ) {
                        pushToSectionFragment(sectionToPush);
                    }
                }
            }
        }

    }

    public void checkSendGCMToken() {
        Timber.d("DEVICE TOKEN REGISTRATION: WE ARE CHECK SENDING GCM TOKEN");
    }

    /**
     * The dock is registered as an ignored view, so swipes on the dock do not open the menu.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setUpRightMenu() {
        rightMenu = new SlidingMenu(this);
        rightMenu.addIgnoredView(findViewById(R.id.dock));
        rightMenu.setMode(SlidingMenu.RIGHT);
        rightMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The behind offset leaves the screen width minus the width of the slider drawable
            // visible, so the open menu is as wide as that drawable; for example a 1080-pixel
            // screen and a 300-pixel drawable leave 780 pixels of content. API 21 and later use
            // the themed getDrawable overload.
            rightMenu.setBehindOffset(UniversalMethods.getScreenWidth() - getResources().getDrawable(R.drawable.slider_home_off, getTheme()).getIntrinsicWidth());
            rightMenu.setAboveOffset(getResources().getDrawable(R.drawable.slider_home_off, getTheme()).getIntrinsicWidth());
        } else {
            rightMenu.setBehindOffset(UniversalMethods.getScreenWidth() - getResources().getDrawable(R.drawable.slider_home_off).getIntrinsicWidth());
            rightMenu.setAboveOffset(getResources().getDrawable(R.drawable.slider_home_off).getIntrinsicWidth());
        }

        rightMenu.setFadeDegree(0.35f);
        rightMenu.attachToActivity(this, rightMenu.SLIDING_CONTENT);

        rightMenu.setMenu(R.layout.right_menu);

        ListView sideMenuListView = (ListView)rightMenu.findViewById(R.id.rightSideListView);

        headerView = View.inflate(this, R.layout.sidemenu_header, null);
        headerView.findViewById(R.id.versionTextView1).setVisibility(View.VISIBLE);
        headerView.findViewById(R.id.versionTextView2).setVisibility(View.GONE);

        footerView = View.inflate(this, R.layout.sidemenu_header, null);
        footerView.findViewById(R.id.versionTextView1).setVisibility(View.GONE);
        footerView.findViewById(R.id.versionTextView2).setVisibility(View.VISIBLE);

        // Both version labels show the app's version name in white at alpha 127 out of 255, about
        // half opacity; any lookup failure leaves them unset.
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            String version = info.versionName;
            TextView headerView1 = (TextView) headerView.findViewById(R.id.versionTextView1);
            TextView headerView2 = (TextView) footerView.findViewById(R.id.versionTextView2);
            headerView1.setText(version);
            headerView2.setText(version);
            headerView1.setTextColor(Color.argb(127, 255, 255, 255));
            headerView2.setTextColor(Color.argb(127, 255, 255, 255));

        } catch (Exception e) {
        }

        View headerButton1 = headerView.findViewById(R.id.aboutOOTBButton);
        View headerButton2 = headerView.findViewById(R.id.aboutAnchor5Button);
        // Each of the four about buttons in the header and footer pushes AboutAnchor5Fragment and
        // then closes the menu if it is open.
        headerButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UniversalMethods.pushToFragment(MainFragmentActivity.this, AboutAnchor5Fragment.newInstance(null, false));
                if (rightMenu.isMenuShowing()) {
                    rightMenu.toggle();
                }
            }
        });
        headerButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (business.useNonCobrandedGraphics) {
                    UniversalMethods.pushToFragment(MainFragmentActivity.this, AboutAnchor5Fragment.newInstance(null, false));
                } else {
                    UniversalMethods.pushToFragment(MainFragmentActivity.this, AboutAnchor5Fragment.newInstance(null, false));
                }
                if (rightMenu.isMenuShowing()) {
                    rightMenu.toggle();
                }
            }
        });
        View footerButton1 = footerView.findViewById(R.id.aboutOOTBButton);
        View footerButton2 = footerView.findViewById(R.id.aboutAnchor5Button);
        footerButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UniversalMethods.pushToFragment(MainFragmentActivity.this, AboutAnchor5Fragment.newInstance(null, false));
                if (rightMenu.isMenuShowing()) {
                    rightMenu.toggle();
                }
            }
        });
        footerButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (business.useNonCobrandedGraphics) {
                    UniversalMethods.pushToFragment(MainFragmentActivity.this, AboutAnchor5Fragment.newInstance(null, false));
                } else {
                    UniversalMethods.pushToFragment(MainFragmentActivity.this, AboutAnchor5Fragment.newInstance(null, false));
                }
                if (rightMenu.isMenuShowing()) {
                    rightMenu.toggle();
                }
            }
        });

        // Header and footer are added before setAdapter, which older ListView versions require.
        sideMenuListView.addHeaderView(headerView);
        sideMenuListView.addFooterView(footerView);

        // The adapter reports zero rows until updateRightMenu fills menuItems.
        rightSideMenuListAdapter = new RightSideMenuListAdapter();
        sideMenuListView.setAdapter(rightSideMenuListAdapter);
    }

    /**
     * Skipped in multi-conference mode without a chosen business, because business is then only a
     * blank placeholder.
     */
    public void updateRightMenu() {
        if (!DatabaseConnector.isMultiConference || UniversalMethods.getStoredStringForKey(this, "business_id").length() > 0) {
            updateRightMenu(business);
        }
    }

    /**
     * Sets up the menu on demand, then styles it from the given business and rebuilds the list of
     * sections the menu shows.
     */
    public void updateRightMenu(Business b) {
        if (rightMenu == null) {
            setUpRightMenu();
        }

        if (rightMenu == null) {
            return;
        }

        ReusedImageView header = (ReusedImageView)headerView.findViewById(R.id.loginCoverImageView);
        ReusedImageView footer = (ReusedImageView)footerView.findViewById(R.id.loginCoverImageView);
        ReusedImageView aboutLogo = (ReusedImageView)findViewById(R.id.poweredByOOTBImageView);
        if (b.useNonCobrandedGraphics) {
            if (b.useOurEventAppGraphics) {
                header.setImageResource(R.drawable.anchor5_sidebar);
                footer.setImageResource(R.drawable.anchor5_sidebar);
            } else {
                header.setImageResource(R.drawable.anchor5_sidebar);
                footer.setImageResource(R.drawable.anchor5_sidebar);
            }
        } else {
            if (b.useOurEventAppGraphics) {
                header.setImageResource(R.drawable.anchor5_sidebar);
                footer.setImageResource(R.drawable.anchor5_sidebar);
            } else {
                header.setImageResource(R.drawable.anchor5_sidebar);
                footer.setImageResource(R.drawable.anchor5_sidebar);
            }
        }

        // The powered-by image follows the business's hideDockPoweredByOOTB flag.
        if (b.hideDockPoweredByOOTB) {
            rightMenu.findViewById(R.id.poweredByOOTBImageView).setVisibility(View.GONE);
        } else {
            rightMenu.findViewById(R.id.poweredByOOTBImageView).setVisibility(View.VISIBLE);
        }

        rightMenu.setBackgroundColor(b.sidebarColor);

        menuItems = new ArrayList<Section>();

        // A template "16" section is hidden only when the user is logged in but loginVisible is
        // false. A logged-in user with loginVisible true sees every section flagged for the side,
        // and everyone else sees only the public ones.
        for (Section s : b.sectionArray) {
            if (s.showsOnSide.equals("yes")) {
                if (UniversalMethods.getStoredStringForKey(this, "loginID") == null || UniversalMethods.getStoredStringForKey(this, "loginID").length() <= 0 || UniversalMethods.getStoredBoolForKey(this, "loginVisible") == true || s.template_id.equalsIgnoreCase("16") == false) {
                    if (UniversalMethods.getStoredStringForKey(this, "loginID") != null && UniversalMethods.getStoredStringForKey(this, "loginID").length() > 0 && UniversalMethods.getStoredBoolForKey(this, "loginVisible") == true) {
                        menuItems.add(s);
                    } else if (s.privacy.equals("public")) {
                        menuItems.add(s);
                    }
                }
            }
        }

        // Sorted ascending by sidePosition, so positions 3, 1, 2 appear as 1, 2, 3.
        Collections.sort(menuItems, new Comparator<Section>() {
            @Override
            public int compare(Section o1, Section o2) {
                return o1.sidePosition - o2.sidePosition;
            }
        });

        // "bottom" shows the powered-by holder in the footer; any other value shows it in the
        // header.
        if (b.poweredByLocation.equalsIgnoreCase("bottom")) {
            footerView.findViewById(R.id.sideMenuViewHolder).setVisibility(View.VISIBLE);
            headerView.findViewById(R.id.sideMenuViewHolder).setVisibility(View.GONE);
        } else {
            footerView.findViewById(R.id.sideMenuViewHolder).setVisibility(View.GONE);
            headerView.findViewById(R.id.sideMenuViewHolder).setVisibility(View.VISIBLE);
        }

        rightSideMenuListAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the filtered sections plus, when logged in or in multi-conference mode, one extra last
     * row that getView builds as a logout or back-to-conferences entry; for example 5 sections
     * with a login give 6 rows, and position 5 is the extra row.
     */
    public class RightSideMenuListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (menuItems == null) {
                return 0;
            }

            if ((UniversalMethods.getStoredStringForKey(MainFragmentActivity.this, "loginID") != null && UniversalMethods.getStoredStringForKey(MainFragmentActivity.this, "loginID").length() > 0) || DatabaseConnector.isMultiConference) {
                return menuItems.size() + 1;
            } else {
                return menuItems.size();
            }
        }

        @Override
        public Object getItem(int position) {
            // Rows are built from menuItems inside getView, so no item object is exposed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("LongLogTag")
        @Override
        public View getView(int position, View oldView, ViewGroup parent) {
            // A recycled view is reused as is; the font is applied only to newly inflated rows,
            // since recycled ones already have it.
            View view = null;
            Section currSection = null;

            if (oldView == null) {
                view = View.inflate(MainFragmentActivity.this, R.layout.sidemenu_item, null);
                TextView nameLabel = (TextView) view.findViewById(R.id.titleTextView);
                UniversalMethods.setCustomFontTrebuchet(MainFragmentActivity.this, nameLabel, false);
            } else {
                view = oldView;
            }

            ReusedImageView iconView = (ReusedImageView) view.findViewById(R.id.homeImageView);

            // The extra row is a synthetic section with template "logout", which
            // pushToSectionFragment routes to its logout branch; in multi-conference mode its name
            // comes from businessGroupBackButtonText, or "Conferences" when that is empty or
            // cannot be read.
            if (position == menuItems.size()) {
                currSection = new Section();

                if (DatabaseConnector.isMultiConference) {
                    currSection.name = "";
                    try {
                        currSection.name = business.businessGroupBackButtonText;
                    } catch (Exception e) {

                    }
                    if (currSection.name == null || currSection.name.length() == 0) {
                        currSection.name = "Conferences";
                    }
                } else {
                    currSection.name = "Logout";
                }

                currSection.showIcon = "no";
                currSection.template_id = "logout";
                currSection.theId = "logout";

                if (DatabaseConnector.isMultiConference && business != null && business.businessGroupBackButtonImage.length() > 0) {
                    iconView.setImageWithName(business.businessGroupBackButtonImage);
                } else {
                    iconView.setLocalImage(R.drawable.logout_icon);
                }

            } else {
                currSection = menuItems.get(position);
            }

            TextView nameLabel = (TextView) view.findViewById(R.id.titleTextView);
            ReusedImageView bgView = (ReusedImageView)view.findViewById(R.id.backgroundImageView);

                String sectionName = currSection.name;
                String showsIcon = currSection.showIcon;
                final String theId = currSection.theId;

                nameLabel.setText(sectionName);

                // A row is highlighted when its id equals selectedMenuItem or, for a template "24"
                // section, when any of its multiSectionLinks does; highlighted rows get full white
                // text and the "on" background, the rest half opacity.
                boolean isSelected = false;
                if (theId.equalsIgnoreCase(selectedMenuItem)) {
                    isSelected = true;
                } else if (currSection.template_id.equalsIgnoreCase("24") && currSection.multiSectionLinks != null) {
                    for (String link : currSection.multiSectionLinks) {
                        if (link.equalsIgnoreCase(selectedMenuItem)) {
                            isSelected = true;
                            break;
                        }
                    }
                }

                if (isSelected == true) {
                    nameLabel.setTextColor(Color.argb(255, 255, 255, 255));
                    bgView.setBackgroundResource(R.drawable.slider_home_on);
                } else {
                    nameLabel.setTextColor(Color.argb(127, 255, 255, 255));
                    bgView.setBackgroundResource(R.drawable.slider_home_off);
                }


                // The icon is the business dock icon when showIcon is "yes", otherwise the
                // section's image pack dock image when present.
                iconView.setVisibility(View.VISIBLE);
                if (showsIcon.equalsIgnoreCase("yes")) {
                    iconView.setImageWithName(business.dockIcon, -1, false);
                } else if (currSection.imagePack != null) {
                    iconView.setImageWithName(currSection.imagePack.dockImage, -1, false);
                }

                if (isSelected == true) {
                    UniversalMethods.setAlpha(iconView, 255);
                } else {
                    UniversalMethods.setAlpha(iconView, 127);
                }

            // The listener needs an effectively final variable, and currSection is assigned more
            // than once above.
            final Section currSectionCopy = currSection;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pushToSectionFragment(currSectionCopy);
                }
            });

            return view;
        }


    }

    /**
     * Receives the chosen image's name and file path from onActivityResult.
     */
    public interface UserImageOperator {
        public void userImageResponse(String imageName, String imagePath);
    }

    /**
     * Receives the recorded video's name and file path from onActivityResult.
     */
    public interface UserMovieOperator {
        public void userMovieResponse(String movieName, String moviePath);
    }

    /**
     * The operators and names are stored when a capture or pick starts and read in
     * onActivityResult; the paths are filled in by createImageFile and createVideoFile.
     */
    UserImageOperator imageOperator;
    UserMovieOperator movieOperator;
    String imagePath;
    String moviePath;
    String imageName;
    String movieName;

    /**
     * Takes a View argument, the signature Android requires for a layout onClick handler.
     */
    public void topRightMenuButtonPressed(View view) {
        rightMenu.toggle();
    }

    public void topBackButtonPressed(View view) {
        UniversalMethods.popBackStack(this);
    }

    /**
     * Id of the current section, used to highlight the matching menu row and dock item; empty
     * until a section is selected.
     */
    String selectedMenuItem = "";
    /**
     * The advertisement on screen now, read by the ad click handler and replaced by each run of
     * the rotation.
     */
    Advertisement currentAdvertisement = null;
    /**
     * Created once by updateAd, so rebuilding the dock does not start a second rotation loop.
     */
    Handler adHandler = null;

    /**
     * The dock is rebuilt completely so that its highlight matches the menu's.
     */
    public void setRightMenuSelected(String itemToSelect) {
        selectedMenuItem = itemToSelect;
        rightSideMenuListAdapter.notifyDataSetChanged();
        setUpDockScrollView();
    }

    public void pushToSectionFragment(Section s) {
        pushToSectionFragment(s, null);
    }

    /**
     * Routes a section by its template id. Templates 5, 6, 8, 12, 17, 18 and 19 wrap one child
     * fragment per category in a ScrollingCategoryFragment; 11 and 28 open a browser and return
     * without changing fragments; any unknown id falls back to HomeFragment.
     */
    public void pushToSectionFragment(Section s, String pushMode) {
        CustomFragment fragment = null;
        String templateId = s.template_id;

        if (templateId.equals("3")) {
            fragment = HomeFragment.newInstance(s, false);
        } else if (templateId.equals("4")) {
            fragment = NewsFragment.newInstance(s, false);
        } else if (templateId.equals("5")) {
            ArrayList<CustomFragment> fragmentArray = new ArrayList<CustomFragment>();
            for (SectionCategory cat : s.getCategoryArray(this)) {
                fragmentArray.add(PhotosFragment.newInstance(s, true, cat));
            }
            fragment = ScrollingCategoryFragment.newInstance(s, false, s.name, null, fragmentArray);
        } else if (templateId.equals("6")) {
            ArrayList<CustomFragment> fragmentArray = new ArrayList<CustomFragment>();
            for (SectionCategory cat : s.getCategoryArray(this)) {
                fragmentArray.add(EventsFragment.newInstance(s, true, cat, null, null));
            }
            fragment = ScrollingCategoryFragment.newInstance(s, false, s.name, null, fragmentArray);
        } else if (templateId.equals("7")) {
            fragment = SurveysFragment.newInstance(s, false, null);
        } else if (templateId.equals("8")) {
            ArrayList<CustomFragment> fragmentArray = new ArrayList<CustomFragment>();
            for (SectionCategory cat : s.getCategoryArray(this)) {
                fragmentArray.add(ServicesFragment.newInstance(s, true, cat));
            }
            fragment = ScrollingCategoryFragment.newInstance(s, false, s.name, null, fragmentArray);
        } else if (templateId.equals("9")) {
            fragment = LocationsFragment.newInstance(s, false);
        } else if (templateId.equals("10")) {
            fragment = ConnectFragment.newInstance(s, false);
        } else if (templateId.equals("11")) {
            // Template 11 opens the section's own website, or the business website when the
            // section has none.
            if (s.website != null && s.website.length() > 0) {
                UniversalMethods.openBrowser(this, s.website);
            } else {
                UniversalMethods.openBrowser(this, business.website);
            }
            return;
        } else if (templateId.equals("12")) {
            ArrayList<CustomFragment> fragmentArray = new ArrayList<CustomFragment>();
            for (SectionCategory cat : s.getCategoryArray(this)) {
                fragmentArray.add(PeopleFragment.newInstance(s, true, cat, null));
            }
            fragment = ScrollingCategoryFragment.newInstance(s, false, s.name, null, fragmentArray);
        } else if (templateId.equals("13")) {
            fragment = VideosFragment.newInstance(s, false, null, false, null);
        } else if (templateId.equals("14")) {
            fragment = UploadFragment.newInstance(s, false);
        } else if (templateId.equals("15")) {
            fragment = VideosFragment.newInstance(s, false, null, true, null);
        } else if (templateId.equals("17")) {
            ArrayList<CustomFragment> fragmentArray = new ArrayList<CustomFragment>();
            for (SectionCategory cat : s.getCategoryArray(this)) {
                fragmentArray.add(DocumentsFragment.newInstance(s, true, cat, null, null, null, null));
            }
            fragment = ScrollingCategoryFragment.newInstance(s, false, s.name, null, fragmentArray);
        } else if (templateId.equals("18")) {
            ArrayList<CustomFragment> fragmentArray = new ArrayList<CustomFragment>();
            for (SectionCategory cat : s.getCategoryArray(this)) {
                fragmentArray.add(MenusFragment.newInstance(s, true, cat, null));
            }
            fragment = ScrollingCategoryFragment.newInstance(s, false, s.name, null, fragmentArray);
        } else if (templateId.equals("19")) {
            ArrayList<CustomFragment> fragmentArray = new ArrayList<CustomFragment>();
            for (SectionCategory cat : s.getCategoryArray(this)) {
                fragmentArray.add(OffersFragment.newInstance(s, true, cat));
            }
            fragment = ScrollingCategoryFragment.newInstance(s, false, s.name, null, fragmentArray);
        } else if (templateId.equals("16")) {
            // When logged in with loginVisible set, the logged-in person is looked up by id; if
            // they are no longer in the business data, the login is cleared and the login screen
            // is shown instead of a profile.
            if (UniversalMethods.getStoredStringForKey(this, "loginID") != null && UniversalMethods.getStoredStringForKey(this, "loginID").length() > 0 && UniversalMethods.getStoredBoolForKey(this, "loginVisible") == true) {
                People currPerson = null;
                for (People person : business.peopleArray) {
                    if(person.theId.equals(UniversalMethods.getStoredStringForKey(this, "loginID"))) {
                        currPerson = person;
                        break;
                    }
                }
                if (currPerson == null) {
                    UniversalMethods.removeString(this, "loginVisible");
                    UniversalMethods.removeString(this, "loginID");
                    fragment = LoginFragment.newInstance(s, false, null);
                } else {
                    fragment = PeopleProfile.pushToPeopleProfile(this, business, s, currPerson);
                }
            } else {
                fragment = LoginFragment.newInstance(s, false, null);
            }
        } else if (templateId.equals("21")) {
            fragment = TestimonialsFragment.newInstance(s, false);
        } else if (templateId.equals("22")) {
            fragment = PunchCardsFragment.newInstance(s, false);
        } else if (templateId.equals("23")) {
            // Template 23 repeats the pre-push cleanup of pushToFragment but pushes through
            // UniversalMethods.pushToFragment, and returns before the generic push at the end.
            fragment = FinderFragment.newInstance(s, false);
            fragment.currentSection = s;
            refreshInterface = null;
            findViewById(R.id.refreshingView).setVisibility(View.GONE);
            backInterface = null;
            displayNotificationMessages();
            if (rightMenu.isMenuShowing()) {
                rightMenu.toggle();
            }
            UniversalMethods.pushToFragment(this, fragment);
            return;
        } else if (templateId.equals("24")) {
            fragment = MultiSectionListFragment.newInstance(s, false);
        } else if (templateId.equals("25")) {
            fragment = LikesDislikesFragment.newInstance(s, false);
        } else if (templateId.equals("26")) {
            fragment = SettingsFragment.newInstance(s, false);
        } else if (templateId.equals("28")) {
            // Builds a web address from the section id and the business id and opens it in the
            // browser, without changing fragments.
            UniversalMethods.openBrowser(this, "https://widgets.example/widgetsPlain.php?section=" + s.theId + "&business_id=" + business.theId);
            return;
        } else if (templateId.equals("29")) {
            fragment = WaitlistFragment.newInstance(s, false);
        } else if (templateId.equals("logout")) {
            // Log them out.
            UniversalMethods.removeString(this, "loginVisible");
            // Logging out clears both login keys before choosing where to go.
            UniversalMethods.removeString(this, "loginID");

            // In multi-conference mode the chosen business is forgotten and the conference list is
            // shown, so the next firstLoadBusiness also starts from the list.
            if (DatabaseConnector.isMultiConference) {
                // If conferences are enabled, return to the conference
                UniversalMethods.removeString(this, "business_id");
                CustomFragment conferenceFragment = ConferencesFragment.newInstance(null, false);
                conferenceFragment.currentSection = null;
                pushToFragment(conferenceFragment);
                return;
            } else {
                // If not using conferences, go to the home fragment.

                // If there is a default section, use that.
                if (business.defaultSectionId >= 0) {
                    // When the default section exists, the menu and dock are rebuilt, so sections
                    // for logged-in users disappear, and this method recurses with that section.
                    for (Section section : business.sectionArray) {
                        if (section.theId.equalsIgnoreCase(business.defaultSectionId + "")) {
                            s = section;

                            // Update the rightmenu lists, just in case.
                            updateRightMenu();
                            setUpDockScrollView();

                            pushToSectionFragment(s);
                            return;
                        }
                    }
                }
                // Falls back to the first home-template section; if there is none, the synthetic
                // logout section itself is handed to HomeFragment.
                for (Section section : business.sectionArray) {
                    if (section.template_id.equals("3")) {
                        s = section;
                        break;
                    }
                }
                fragment = HomeFragment.newInstance(s, false);
                // Update the rightmenu lists, just in case.
                updateRightMenu();
                setUpDockScrollView();
            }
        } else {
            fragment = HomeFragment.newInstance(s, false);
        }

        // Each pushed fragment is told which section it shows before the transaction runs.
        fragment.currentSection = s;
        pushToFragment(fragment, pushMode);
    }

    /**
     * Returns the first section in sectionArray order whose template id matches exactly, with case
     * counting, or null when none does.
     */
    public Section findSectionFromTemplate(String theTemplateId) {
        for (Section section : business.sectionArray) {
            if(section.template_id.equals(theTemplateId)) {
                return section;
            }
        }
        return null;
    }

    /**
     * The helpers below each push the first section with a fixed template id; a business without
     * such a section passes null on to pushToSectionFragment.
     */
    public void pushToHomeFragment() {
        pushToSectionFragment(findSectionFromTemplate("3"));
    }

    public void pushToPhotosFragment() {
        pushToSectionFragment(findSectionFromTemplate("5"));
    }

    public void pushToNewsFragment() {
        pushToSectionFragment(findSectionFromTemplate("4"));
    }

    public void pushToEventsFragment() {
        pushToSectionFragment(findSectionFromTemplate("6"));
    }

    public void pushToSurveysFragment() {
        pushToSectionFragment(findSectionFromTemplate("7"));
    }

    public void pushToServicesFragment() {
        pushToSectionFragment(findSectionFromTemplate("8"));
    }

    public void pushToLocationsFragment() {
        pushToSectionFragment(findSectionFromTemplate("9"));
    }

    public void pushToConnectFragment() {
        pushToSectionFragment(findSectionFromTemplate("10"));
    }

    public void pushToPeopleFragment() {
        pushToSectionFragment(findSectionFromTemplate("12"));
    }

    public void pushToVideoFragment() {
        pushToSectionFragment(findSectionFromTemplate("13"));
    }

    public void pushToUploadFragment() {
        pushToSectionFragment(findSectionFromTemplate("14"));
    }

    public void pushToFavoriteFragment() {
        pushToSectionFragment(findSectionFromTemplate("15"));
    }

    public void pushToProfileFragment() {
        pushToSectionFragment(findSectionFromTemplate("16"));
    }

    /**
     * Without a push mode the back stack is cleared, so the new fragment becomes the root.
     */
    public void pushToFragment(Fragment fragment) {
        pushToFragment(fragment, null);
    }

    /**
     * Drops the pending refresh callback and back handler of the outgoing screen, hides the
     * overlay, shows queued messages and closes the menu before swapping. "keepStack" records this
     * transaction so back returns to the current screen; any other mode pops every back stack
     * entry first.
     */
    public void pushToFragment(Fragment fragment, String pushMode) {
        refreshInterface = null;
        findViewById(R.id.refreshingView).setVisibility(View.GONE);
        backInterface = null;
        displayNotificationMessages();

        if (rightMenu.isMenuShowing()) {
            rightMenu.toggle();
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (pushMode != null && pushMode.equalsIgnoreCase("keepStack")) {
            ft.addToBackStack(null);
        } else {
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        ft.replace(R.id.fragmentHolder, fragment);
        ft.commit();
    }

    /**
     * Handles the business reply on AsyncTask's background executor: it parses the JSON, takes the
     * id from business[0].id, writes the raw text to "businessData" plus that id and stores the
     * time in seconds. For example, a reply with id "42" writes businessData42 and
     * LastBusinessDataRefresh:42. Invalid JSON, missing keys or a write error send the failure
     * broadcast instead of success.
     */
    @Override
    public void databaseResponse(final String requestString, final String responseString) {
        if (requestString.equalsIgnoreCase(DatabaseConnector.getBusiness)) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    FileOutputStream ous = null;
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject parsedObject = parser.parse(responseString).getAsJsonObject();
                        String businessId = parsedObject.get("business").getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();

                        ous = openFileOutput("businessData" + businessId, Context.MODE_PRIVATE);
                        ous.write(responseString.getBytes());
                        ous.flush();
                        // Stored in seconds, the unit getBusiness compares against the refresh
                        // period.
                        String timeString = (System.currentTimeMillis() / 1000) + "";
                        UniversalMethods.storeStringForKey(MainFragmentActivity.this, timeString, "LastBusinessDataRefresh:" + businessId);

                        // Load the business based on whether it's a MultiConference or not.
                        if ((!DatabaseConnector.isMultiConference && DatabaseConnector.BusinessId.equalsIgnoreCase(businessId)) || (business != null && business.theId != null && business.theId.equalsIgnoreCase(businessId))) {
                            // The business is shared with the screens, so it changes on the UI thread only.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadBusinessWithJsonObject(parsedObject, false);
                                }
                            });
                        }

                        Intent intentSuccess = new Intent("BusinessDataRefreshSuccess");
                        intentSuccess.putExtra("businessId", businessId);
                        LocalBroadcastManager.getInstance(MainFragmentActivity.this).sendBroadcast(intentSuccess);
                    } catch (Exception e) {
                        Intent intent = new Intent("BusinessDataRefreshFailure");
                        LocalBroadcastManager.getInstance(MainFragmentActivity.this).sendBroadcast(intent);
                        Timber.d(e, "FAIL SAVE 1");
                    } finally {
                        if (ous != null) {
                            try {
                                ous.close();
                            } catch (Exception e) {}
                        }
                    }

                    // Runs after both success and failure, so a waiting screen gets its callback
                    // and the overlay is hidden.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                // Stop showing the refresh view and make a call to the interface.
                                if (refreshInterface != null) {
                                    refreshInterface.businessFinishedRefreshing();
                                    refreshInterface = null;
                                }
                                findViewById(R.id.refreshingView).setVisibility(View.GONE);
                        }
                    });
                }
            });
        } else {
            // Other request types only hide the refresh overlay.
            findViewById(R.id.refreshingView).setVisibility(View.GONE);
        }
    }

    /**
     * When the logged-in person is marked isActive "no" in the current data, the login id is
     * removed, an alert is shown, the menu is closed and the back stack is cleared to the login
     * screen for the template "16" section.
     */
    public void checkIfCurrentUserIsActive() {
        if (UniversalMethods.getStoredStringForKey(this, "loginID") != null && UniversalMethods.getStoredStringForKey(this, "loginID").length() > 0) {
            for(People people : business.peopleArray) {
                if (people.theId.equals(UniversalMethods.getStoredStringForKey(this, "loginID")) && people.isActive.equals("no")) {
                    UniversalMethods.removeString(this, "loginID");
                    UniversalMethods.showAlert(this, "Your account has been deactivated so you have been logged out.");

                    if (rightMenu.isMenuShowing()) {
                        rightMenu.toggle();
                    }
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    ft.replace(R.id.fragmentHolder, TitleLoginFragment.newInstance(findSectionFromTemplate("16"), false));
                    ft.commit();
                }
            }
        }
    }

    /**
     * Dock sections after filtering and sorting; rebuilt on each setUpDockScrollView call.
     */
    ArrayList<Section> dockItems;

    /**
     * Same guard as updateRightMenu: nothing is built while the business is only a placeholder.
     */
    public void setUpDockScrollView() {
        if (!DatabaseConnector.isMultiConference || UniversalMethods.getStoredStringForKey(this, "business_id").length() > 0) {
            setUpDockScrollView(business);
        }
    }

    /**
     * Rebuilds the dock from scratch with the same visibility rules as the side menu, using
     * showsOnDock and dockPosition, then sets up the advertisement strip.
     */
    public void setUpDockScrollView(Business b) {
        if (b == null) {
            return;
        }

        findViewById(R.id.dock).setBackgroundColor(b.primaryColor);

        LinearLayout holder = (LinearLayout)findViewById(R.id.dockItemHolder);

        holder.removeAllViews();

        dockItems = new ArrayList<Section>();

        for (Section s : b.sectionArray) {
                if (s.showsOnDock.equals("yes")) {
                    if (UniversalMethods.getStoredStringForKey(this, "loginID") == null || UniversalMethods.getStoredStringForKey(this, "loginID").length() <= 0 || UniversalMethods.getStoredBoolForKey(this, "loginVisible") == true || s.template_id.equalsIgnoreCase("16") == false) {
                        if (UniversalMethods.getStoredStringForKey(this, "loginID") != null && UniversalMethods.getStoredStringForKey(this, "loginID").length() > 0 && UniversalMethods.getStoredBoolForKey(this, "loginVisible") == true) {
                            dockItems.add(s);
                        } else if (s.privacy.equals("public")) {
                            dockItems.add(s);
                        }
                    }
                }
        }

        // Sorted ascending by dockPosition.
        Collections.sort(dockItems, new Comparator<Section>() {
            @Override
            public int compare(Section o1, Section o2) {
                return o1.dockPosition - o2.dockPosition;
            }
        });

        // The back or logout button is inserted before the item at logoutDockPosition; with
        // position 2 and four items the order is item0, item1, back, item2, item3. A position
        // equal to or beyond the item count is never reached, so no button appears.
        for (int i = 0; i < dockItems.size(); i++) {
            // If we are showing a logout button, show it depending on what position we want to show it on.
            if (b.logoutDockPosition == i && DatabaseConnector.isMultiConference == true && b != null && b.businessGroupShowBackButtonInDock) {
                final View dockItem = View.inflate(this, R.layout.dock_item, null);

                // Set for the title text view.
                TextView dockText = (TextView)dockItem.findViewById(R.id.titleTextView);
                UniversalMethods.setCustomFontAvenir(this, dockText);

                if (b.businessGroupBackButtonDockText.length() > 0) {
                    dockText.setText(b.businessGroupBackButtonDockText);
                } else {
                    dockText.setText("Logout");
                }

                // Set for the icon image view.
                ReusedImageView dockView = (ReusedImageView)dockItem.findViewById(R.id.dockImageView);
                if (b.businessGroupBackButtonImage.length() > 0) {
                    dockView.setImageWithName(b.businessGroupBackButtonImage);
                } else {
                    dockView.setLocalImage(R.drawable.logout_icon);
                }

                // The back button is always drawn dimmed, since it never matches the selected
                // section.
                dockText.setTextColor(Color.argb(127, 255, 255, 255));
                UniversalMethods.setAlpha(dockView, 127);

                // Clicking builds a synthetic "logout" section, which routes to the logout branch
                // of pushToSectionFragment.
                dockItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Section newSection = new Section();
                        newSection.showIcon = "no";
                        newSection.template_id = "logout";
                        newSection.theId = "logout";

                        pushToSectionFragment(newSection);
                    }
                });
                holder.addView(dockItem);
            }

            final Section currSection = dockItems.get(i);
            final View dockItem = View.inflate(this, R.layout.dock_item, null);

            // Set for the title text view.
            TextView dockText = (TextView)dockItem.findViewById(R.id.titleTextView);
            UniversalMethods.setCustomFontAvenir(this, dockText);
            dockText.setText(currSection.name);

            // Set for the icon image view.
            ReusedImageView dockView = (ReusedImageView)dockItem.findViewById(R.id.dockImageView);
            // Icon and highlight rules match the side menu rows, so both stay in step after
            // setRightMenuSelected.
            if (currSection.showIcon.equalsIgnoreCase("yes")) {
                dockView.setImageWithName(b.dockIcon, -1, false);
            } else if (currSection.imagePack != null) {
                dockView.setImageWithName(currSection.imagePack.dockImage, -1, false);
            }
            boolean isSelected = false;
            if (currSection.theId.equalsIgnoreCase(selectedMenuItem)) {
                isSelected = true;
            } else if (currSection.template_id.equalsIgnoreCase("24") && currSection.multiSectionLinks != null) {
                for (String link : currSection.multiSectionLinks) {
                    if (link.equalsIgnoreCase(selectedMenuItem)) {
                        isSelected = true;
                        break;
                    }
                }
            }

            if (isSelected == true) {
                UniversalMethods.setAlpha(dockView, 255);
                dockText.setTextColor(Color.argb(255, 255, 255, 255));
            } else {
                dockText.setTextColor(Color.argb(127, 255, 255, 255));
                UniversalMethods.setAlpha(dockView, 127);
            }

            dockItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pushToSectionFragment(currSection);
                }
            });
            holder.addView(dockItem);
        }

        // Set advertisement to show/hide and update them.
        final RelativeLayout adHolder = (RelativeLayout)findViewById(R.id.advertisementHolder);
        // The strip's height is 60/375 of the screen width with integer division, so a 1080-pixel
        // screen gives 64800 / 375 = 172 pixels.
        if (b.advertisements != null && b.advertisements.size() > 0) {
            adHolder.setVisibility(View.VISIBLE);
            int screenWidth = UniversalMethods.getScreenWidth();
            Log.d("LOG", "DOCK SHOULD SCREEN WIDTH: " + screenWidth);
            int advertisementHeight = (screenWidth * 60) / 375;
            Log.d("LOG", "DOCK SHOULD AD HEIGHT: " + advertisementHeight);
            Log.d("LOG", "DOCK SHOULD PIXEL TO DP: " + UniversalMethods.pixelsToDp(advertisementHeight, this));

            adHolder.getLayoutParams().height = advertisementHeight;
            adHolder.requestLayout();
            adHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (currentAdvertisement != null) {
                            // A "location" ad opens the location whose id matches, with the last
                            // section whose id equals the location's section_id; a "url" ad opens
                            // its data in the browser. Errors are swallowed, so a bad ad does
                            // nothing.
                            if (currentAdvertisement.type != null && currentAdvertisement.type.equalsIgnoreCase("location")) {
                                Location location = null;
                                for (Location loc : business.locations) {
                                    if (loc.theId.equalsIgnoreCase(currentAdvertisement.location_id)) {
                                        location = loc;
                                        break;
                                    }
                                }
                                if (location != null) {
                                    Section section = null;
                                    for (Section sec : business.sectionArray) {
                                        if (location.section_id.equalsIgnoreCase(sec.theId)) {
                                            section = sec;
                                        }
                                    }
                                    LocationsFragment.openLocation(MainFragmentActivity.this, business, location, section, true);
                                }
                            } else if (currentAdvertisement.type != null && currentAdvertisement.type.equalsIgnoreCase("url")) {
                                UniversalMethods.openBrowser(MainFragmentActivity.this, currentAdvertisement.data);
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            });
            // Starts the rotation only the first time; later calls find adHandler set and return.
            updateAd();
        } else {
            adHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Removing every pending callback and message stops the ad rotation loop once the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        if (adHandler != null) {
            adHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Each run shows the first ad not yet displayed and marks it, waiting its displayTime seconds,
     * or 15 seconds when that is zero or less. When every ad has been shown, the flags are reset
     * and the run repeats at once with delay 0. For example, ads with times 5, 0 and 10 show for 5
     * s, 15 s and 10 s, then the cycle restarts. An empty list or an exception waits 15 seconds.
     */
    public void updateAd() {
        Log.d("LOG", "UPDATE AD");
        if (adHandler == null) {
            // A Handler created without a Looper uses the current thread's, here the UI thread, so
            // the image update inside run is on the UI thread.
            adHandler = new Handler();
            adHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("LOG", "RUN AD");
                    int timeToDelay = 15000;
                    try {
                        currentAdvertisement = null;
                        for(int i = 0; i < business.advertisements.size(); i++) {
                            Advertisement ad = business.advertisements.get(i);
                            if (ad.displayed == false) {
                                Log.d("LOG", "FOUND AD" + ad.theId);
                                currentAdvertisement = ad;
                                ad.displayed = true;
                                break;
                            }
                        }

                        if (business.advertisements.size() > 0 && currentAdvertisement == null) {
                            Log.d("LOG", "RESETTING ADS");
                            for(int i = 0; i < business.advertisements.size(); i++) {
                                Advertisement ad = business.advertisements.get(i);
                                ad.displayed = false;
                            }
                            timeToDelay = 0;
                        } else if (currentAdvertisement != null) {
                            Log.d("LOG", "DISPLAY AD: " + currentAdvertisement.theId);
                            if (currentAdvertisement.displayTime > 0) {
                                timeToDelay = currentAdvertisement.displayTime * 1000;
                            }
                            ReusedImageView imageView = (ReusedImageView)findViewById(R.id.advertisementImageView);
                            imageView.setImageWithName(currentAdvertisement.image);
                        }
                    } catch(Exception e) {
                        Log.d("LOG", "AD ERROR: " + e);
                    }
                    Log.d("LOG", "POSTING: " + timeToDelay);
                    adHandler.postDelayed(this, timeToDelay);
                }
            }, 0);
        }
    }

    public static final String EXTRA_MESSAGE = "message";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public String currentRegId = "";

    /**
     * Sender ID of the push messaging project.
     */
    String SENDER_ID = "YOUR_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    static final String TAG = "GCMDemo";

    AtomicInteger msgId = new AtomicInteger();
    /**
     * Codes 1, 2, 4 and 5 only tell the user the outcome, and an empty result array, as for a
     * cancelled request, counts as denied. Code 0 broadcasts LocationPermissionResponse whatever
     * the result. Code 3 is the camera request from dispatchTakePictureIntent: when granted, the
     * capture is retried with the stored name and operator.
     */
    @SuppressLint("Override")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                Intent intent = new Intent("LocationPermissionResponse");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                break;
            }
            case 1 : {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UniversalMethods.showAlert(this, "Success! This application can now start phone calls. Please try again.");
                } else {
                    UniversalMethods.showAlert(this, "You need to allow the permission in order to make phone calls.");
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UniversalMethods.showAlert(this, "Success! This application can now add to your contacts. Please try again.");
                } else {
                    UniversalMethods.showAlert(this, "You need to allow the permission in order to add to your contacts.");
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dispatchTakePictureIntent(imageName, imageOperator);
                } else {
                    resetImageOperator();
                }
                break;
            }
            case 4: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UniversalMethods.showAlert(this, "Success! You can now share images. Please try again.");
                } else {
                    UniversalMethods.showAlert(this, "You need to allow the permission in order to share images.");
                }
                break;
            }
            case 5: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UniversalMethods.showAlert(this, "Success! You can access downloaded documents. Please try again.");
                } else {
                    UniversalMethods.showAlert(this, "You need to allow the permission in order to view downloaded documents.");
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Back is offered to the fragment in fragmentHolder first; a missing fragment, or one not
     * implementing BackInterface, throws into the catch, and done stays true, so normal back
     * handling runs. The menu key toggles the menu only while its button is visible and is always
     * consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean done = true;
            try {
                done = ((BackInterface) getSupportFragmentManager().findFragmentById(R.id.fragmentHolder)).backButtonPressed();
            } catch(Exception e) {
                Timber.d("CATCH FAIL");
            }
            if (done) {
                return super.onKeyDown(keyCode, event);
            } else {
                return false;
            }
        } else if(keyCode == KeyEvent.KEYCODE_MENU) {
            if (findViewById(R.id.topRightMenuButton).getVisibility() == View.VISIBLE) {
                rightMenu.toggle();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void sendRegistrationIdToBackend(String token) {
        UniversalMethods.uploadDeviceToken(this, token);
    }

    /**
     * Request codes for onActivityResult; they are separate from the permission request codes,
     * even where the numbers match.
     */
    int REQUEST_TAKE_PHOTO = 1;
    int REQUEST_PICK_PHOTO = 2;
    int REQUEST_TAKE_VIDEO = 3;

    /**
     * The operator and name are stored before starting, so onActivityResult can deliver the picked
     * image to them.
     */
    public void dispatchSelectPictureIntent(String imageName, final UserImageOperator operator) {
        imageOperator = operator;
        this.imageName = imageName;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_PICK_PHOTO);
    }

    /**
     * Without camera permission it requests it with code 3 and stops, but still stores the name
     * and operator so onRequestPermissionsResult can retry with them. A missing camera app or a
     * failed temp file clears the pending state.
     */
    public void dispatchTakePictureIntent(final String imageName, final UserImageOperator operator) {
        // Ask for the camera permission first if it hasn't been granted.
        boolean ok = true;
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ok = false;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 3);
            }
        } catch(Exception e) {
        }

        imageOperator = operator;
        this.imageName = imageName;
        if (ok) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {

                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // createImageFile has already stored imagePath, which onActivityResult passes
                    // back, since the camera writes to that file.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                } else {
                    resetImageOperator();
                }
            } else {
                resetImageOperator();
            }
        }
    }

    /**
     * Records at most 15 seconds into a file from createVideoFile; unlike the photo path, no
     * runtime permission is checked first.
     */
    public void dispatchTakeVideoIntent(final String movieName, final UserMovieOperator operator) {
        movieOperator = operator;
        this.movieName = movieName;
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the video should go
            File videoFile = null;
            try {
                videoFile = createVideoFile();
            } catch (IOException ex) {

            }
            // Continue only if the File was successfully created
            if (videoFile != null) {
                takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 15);
                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
                startActivityForResult(takeVideoIntent, REQUEST_TAKE_VIDEO);
            } else {
                resetVideoOperator();
            }
        } else {
            resetVideoOperator();
        }
    }

    /**
     * Successful results for the three local request codes go to the stored operator. Anything
     * else, including cancelled results, goes once to the stored CallbackManager, which is then
     * dropped. Both operators are cleared at the end, so each request gets at most one callback.
     */
    @SuppressLint("InlinedApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("RESULT");
        boolean done = false;

        if (resultCode == Activity.RESULT_OK) {
            Timber.d("OK");
            if (requestCode == REQUEST_TAKE_PHOTO) {
                done = true;
                if (imageOperator != null) {
                    imageOperator.userImageResponse(imageName, imagePath);
                }
            } else if (requestCode == REQUEST_TAKE_VIDEO) {
                done = true;
                if (movieOperator != null) {
                    movieOperator.userMovieResponse(movieName, moviePath);
                }
            } else if (requestCode == REQUEST_PICK_PHOTO ){
                done = true;
                Timber.d("PICK PHOTO");
                if (imageOperator != null) {
                    // A picked image arrives as a content Uri and is turned into a file path by
                    // getPath before delivery.
                    Uri selectedImageUri = data.getData();
                    imageOperator.userImageResponse(imageName, getPath(selectedImageUri));
                }
            }
        }

        if (done == false && callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
            callbackManager = null;
        }
        resetImageOperator();
        resetVideoOperator();
    }

    /**
     * Receives results that this activity does not handle itself; cleared after a single use.
     */
    CallbackManager callbackManager = null;

    /**
     * Looks up the MediaStore DATA column for the Uri; a null Uri gives null, and a query that
     * returns no cursor falls back to the Uri's own path.
     */
    public String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            cursor.close();
            return path;
        }
        return uri.getPath();
    }

    /**
     * Clears the pending image request so a later result cannot reach an old callback.
     */
    public void resetImageOperator() {
        imageOperator = null;
        imageName = null;
        imagePath = null;
    }

    /**
     * Clears the pending video request in the same way.
     */
    public void resetVideoOperator() {
        movieOperator = null;
        movieName = null;
        moviePath = null;
    }

    /**
     * Creates a uniquely named file in the public Pictures directory; the name has the form JPEG_
     * plus a yyyyMMdd_HHmmss stamp and an underscore, then random digits from createTempFile, then
     * .jpg. Locale.US keeps the stamp in ASCII digits on any device locale, and the path is kept
     * in imagePath.
     */
    public File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        imagePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Same scheme as createImageFile, with an MP4_ prefix and .mp4 suffix in the public Movies
     * directory; the path is kept in moviePath.
     */
    @SuppressLint("InlinedApi")
    public File createVideoFile() throws IOException {
        // Create a video file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String movieFileName = "MP4_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES);
        File movie = File.createTempFile(
                movieFileName,  /* prefix */
                ".mp4",         /* suffix */
                storageDir      /* directory */
        );
        moviePath = movie.getAbsolutePath();
        return movie;
    }
}
