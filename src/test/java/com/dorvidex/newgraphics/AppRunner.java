package com.dorvidex.newgraphics;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvidex.standin.StandInBackend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a user does: the stand-in backend on loopback, the setting pointed at it,
 * then MainFragmentActivity under Robolectric. Shared by the tests and the start.
 */
public class AppRunner {
    /**
     * Static, so one backend serves every test in the JVM. Tests clear its state with reset rather
     * than starting a new one.
     */
    public static StandInBackend backend;
    /** The device's ANDROID_ID, which the app sends as device_id. */
    public static final String DEVICE_ID = "test-device";

    /** Starts the stand-in backend once for this JVM and points the app's backend setting at it. */
    public static StandInBackend backend() throws Exception {
        // Started only on the first call. Later calls return the same running backend.
        if (backend == null) {
            backend = new StandInBackend(asset("businessData247.txt"), asset("businessListPreviewData5.txt"));
            backend.start();
            System.setProperty("backend.url", backend.url());
        }
        return backend;
    }

    public static String asset(String name) throws Exception {
        // The path is relative to the working directory, so tests must run from the module root.
        return new String(Files.readAllBytes(Paths.get("src/main/assets", name)), StandardCharsets.UTF_8);
    }

    /** Starts MainFragmentActivity and waits until the getBusiness refresh has been applied. */
    public static MainFragmentActivity start() throws Exception {
        return resume(create());
    }

    /** Builds and creates MainFragmentActivity (onCreate loads the stored or shipped business). */
    public static ActivityController<MainFragmentActivity> create() throws Exception {
        backend();
        // A device's package always carries its signing certificate; Robolectric's has none.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.dorvidex.newgraphics").signatures = new Signature[]{new Signature("0102")};
        // A device always has an ANDROID_ID; Robolectric's has none unless the test gave one.
        android.content.ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
        // Only fills in an ANDROID_ID when none is set, so an id a test chose is kept.
        if (Settings.Secure.getString(settings, Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(settings, Settings.Secure.ANDROID_ID, DEVICE_ID);
        }
        return Robolectric.buildActivity(MainFragmentActivity.class).create();
    }

    /** Resumes a created activity (onResume sends getBusiness) and lets the refresh finish. */
    public static MainFragmentActivity resume(ActivityController<MainFragmentActivity> controller) {
        // postCreate(null) runs with no saved state, as on a fresh start.
        MainFragmentActivity activity = controller.start().postCreate(null).resume().visible().get();
        settle();
        return activity;
    }

    /** Runs posted work until the background tasks have finished and the main looper is idle. */
    public static void settle() {
        // Waits until the backend's request count has stayed the same for 400 ms, capped at 15 s.
        // For example, a last request at 1.0 s ends settling at about 1.4 s. With no backend the
        // count stays 0, so settling ends after about 400 ms.
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 15000;
        long lastCount = -1;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            long count = backend == null ? 0 : backend.requestCount();
            if (count != lastCount) {
                lastCount = count;
                quietSince = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - quietSince > 400) {
                break;
            }
            sleep(20);
        }
        // A final idle runs the work posted by the last reply before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before the first idle, so one that already holds returns at
        // once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** The texts of every shown TextView under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An INVISIBLE or GONE view is skipped along with its whole subtree, even its visible
        // children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Drops the local-broadcast receivers that earlier tests' screens left registered, as a new process starts with none. */
    public static void forgetLocalBroadcastReceivers() throws Exception {
        // Clearing the support library's singleton field makes the next getInstance build a fresh
        // manager with no receivers. This depends on the field keeping the name mInstance.
        java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Taps the side-menu row showing this section name, then lets the screen settle. */
    public static void tapSideMenu(MainFragmentActivity activity, String name) {
        android.widget.ListView side = (android.widget.ListView) activity.findViewById(R.id.rightSideListView);
        for (int i = 0; i < side.getAdapter().getCount(); i++) {
            // A fresh row is built from the adapter, so rows scrolled off screen are found too.
            // performClick on this detached row runs only the row's own listener, not the list's
            // item-click listener.
            View row = side.getAdapter().getView(i, null, side);
            View title = row.findViewById(R.id.titleTextView);
            if (title instanceof TextView && name.equals(((TextView) title).getText().toString())) {
                row.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no side-menu row " + name);
    }

    /** The texts of every row of the first list at or under the view, laid out or not. */
    public static List<String> rowTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof android.widget.ListView) {
            android.widget.ListAdapter adapter = ((android.widget.ListView) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                texts.addAll(texts(adapter.getView(i, null, (ViewGroup) view)));
            }
        }
        // Searches children only while nothing has been found, so the first list in layout order
        // wins.
        for (int i = 0; texts.isEmpty() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts = rowTexts(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }

    /** The message of the alert shown last. */
    public static String alertMessage() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert has been shown.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Installs a maps app that takes geo: links, as a device has. */
    public static void addMapsApp(android.app.Activity activity) {
        android.content.ComponentName maps = new android.content.ComponentName("com.example.maps", "com.example.maps.MapActivity");
        android.content.IntentFilter geo = new android.content.IntentFilter(android.content.Intent.ACTION_VIEW);
        geo.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(maps, geo);
    }

    /** The row the list shows at position (built by its adapter, with the row's own tap listener). */
    public static View row(android.widget.AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the dock item with this title. */
    public static void tapDock(MainFragmentActivity activity, String name) {
        ViewGroup dock = (ViewGroup) activity.findViewById(R.id.dockItemHolder);
        for (int i = 0; i < dock.getChildCount(); i++) {
            if (texts(dock.getChildAt(i)).contains(name)) {
                dock.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no dock item " + name);
    }

    /** Taps a button (AlertDialog.BUTTON_POSITIVE, ...) of the alert shown last and lets the screen settle. */
    public static void tapAlert(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        settle();
    }

    /** The screen now shown in the activity's fragment holder. */
    public static Fragment shown(MainFragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentHolder);
    }

    /** Taps a button of the alert shown last, as tapAlert does, and returns the alert's message. */
    public static String answerAlert(int button) {
        // The message is read before the tap, because the tap may show another alert that becomes
        // the latest.
        String message = alertMessage();
        tapAlert(button);
        return message;
    }
}
