/*
 * Runs the app with DatabaseConnector.isMultiConference set, so it opens on a list of conferences
 * instead of one business's home. The tests cover a list built from the shipped group and then
 * from the backend's preview, entering a conference and leaving it through the side menu, a group
 * text colour the app cannot read, the stored group on a later start, and a load that fails while
 * the backend is stopped. The flag and DatabaseConnector.BusinessId are static, so each test sets
 * the flag inside try and restores both in finally; otherwise later tests in the same JVM would
 * start in the wrong mode.
 */
package com.dorvidex.newgraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvidex.customclass.DatabaseConnector;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.standin.StandInBackend;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultiConferenceTest {
    StandInBackend backend;

    @Before
    public void resetBackend() throws Exception {
        backend = AppRunner.backend();
        backend.reset();
        AppRunner.forgetLocalBroadcastReceivers();
    }

    static Fragment shown(MainFragmentActivity activity) {
        return AppRunner.shown(activity);
    }

    /** The conference names the list holds, in order (the list's row 0 is the group's header). */
    static List<String> conferenceNames(MainFragmentActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.conferencesListView);
        List<String> names = new ArrayList<>();
        // Starts after the header views, and asks the adapter for a fresh row at each position
        // with no view to reuse, so rows off screen are read too.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.businessNameTextView)).getText().toString());
        }
        return names;
    }

    /** Taps the shown row of the list whose text view holds the label. */
    static void tapRow(ListView list, int textViewId, String label) {
        // Searches only the child views laid out now, unlike conferenceNames, so the row must be
        // on screen; rows without the text view are skipped by the null check.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(textViewId);
            if (text != null && text.getText().toString().equals(label)) {
                list.getChildAt(i).performClick();
                AppRunner.settle();
                return;
            }
        }
        throw new AssertionError("no row " + label + " in " + AppRunner.texts(list));
    }

    /** Starts the app in the multi-conference build, opens the list and the named conference's preview. */
    static MainFragmentActivity openConference(String name) throws Exception {
        MainFragmentActivity activity = AppRunner.start();
        // In multi-conference mode the app opens on ConferencesFragment, and tapping a name opens
        // its detail screen.
        assertTrue(shown(activity) instanceof ConferencesFragment);
        tapRow((ListView) activity.findViewById(R.id.conferencesListView), R.id.businessNameTextView, name);
        assertTrue(shown(activity) instanceof ConferenceDetailFragment);
        return activity;
    }

    @Test
    public void listsTheConferencesEntersOneAndItsBackRowReturnsToTheList() throws Exception {
        DatabaseConnector.isMultiConference = true;
        try {
            // The backend's preview is renamed before start, so the test can tell whether the list
            // shows the shipped names or the server's.
            JsonObject brewFest = backend.preview().getAsJsonArray("businessListPreviewData").get(1).getAsJsonObject();
            brewFest.addProperty("name", "Hill Country Brew Fest 2027");

            // The list shows the shipped group first, then the stand-in's.
            ActivityController<MainFragmentActivity> controller = AppRunner.create().start();
            MainFragmentActivity activity = controller.get();
            assertEquals(Arrays.asList("Cedar Hollow Taproom", "Hill Country Brew Fest"), conferenceNames(activity));
            // Finishing the lifecycle lets the preview request go out, and waitFor holds until the
            // renamed entry is listed.
            controller.postCreate(null).resume().visible();
            AppRunner.waitFor(() -> conferenceNames(activity).contains("Hill Country Brew Fest 2027"));
            AppRunner.settle();
            assertEquals(Arrays.asList("Cedar Hollow Taproom", "Hill Country Brew Fest 2027"), conferenceNames(activity));
            assertEquals("5", backend.received("getBusinessListPreviewData").get(0).get("businessGroup_id").getAsString());
            // No business is loaded while only the list is shown.
            assertTrue(backend.received("getBusiness").isEmpty());
            // The preview is cached in the files directory under businessListPreviewData followed
            // by the group id, and read back as UTF-8.
            assertTrue(new String(Files.readAllBytes(new File(activity.getFilesDir(), "businessListPreviewData5").toPath()), "UTF-8").contains("Brew Fest 2027"));

            tapRow((ListView) activity.findViewById(R.id.conferencesListView), R.id.businessNameTextView, "Hill Country Brew Fest 2027");
            assertTrue(shown(activity) instanceof ConferenceDetailFragment);
            List<String> detail = AppRunner.texts(shown(activity).getView());
            assertTrue(detail.contains("Two days of Texas craft beer, seminars and food trucks."));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.continueLayout).getVisibility());

            // Continue loads the conference's business from the stand-in and shows its home.
            activity.findViewById(R.id.continueButton).performClick();
            AppRunner.waitFor(() -> shown(activity) instanceof HomeFragment);
            AppRunner.settle();
            // Entering sends the conference's id, stores it as business_id, sets it on the
            // activity's business and caches that business in its own file.
            assertEquals("248", backend.received("getBusiness").get(0).get("business_id").getAsString());
            assertEquals("248", UniversalMethods.getStoredStringForKey(activity, "business_id"));
            assertEquals("248", activity.business.theId);
            assertTrue(new File(activity.getFilesDir(), "businessData248").exists());
            assertTrue(AppRunner.texts(activity.findViewById(R.id.fragmentHolder)).contains("Opening Day Tastings"));

            // The side menu's last row goes back to the list.
            activity.rightMenu.toggle();
            AppRunner.settle();
            tapRow((ListView) activity.findViewById(R.id.rightSideListView), R.id.titleTextView, "Conferences");
            assertTrue(shown(activity) instanceof ConferencesFragment);
            // Going back to the list clears the stored business_id.
            assertEquals("", UniversalMethods.getStoredStringForKey(activity, "business_id"));
            assertEquals(Arrays.asList("Cedar Hollow Taproom", "Hill Country Brew Fest 2027"), conferenceNames(activity));
        } finally {
            DatabaseConnector.isMultiConference = false;
            DatabaseConnector.BusinessId = "247";
        }
    }

    @Test
    public void aGroupTextColorTheAppCannotReadStillListsTheServersConferences() throws Exception {
        DatabaseConnector.isMultiConference = true;
        try {
            // The group's text colour is set to a value the app cannot read; the list must still
            // show the server's names.
            backend.preview().addProperty("businessTextColor", "3B2A1A");
            backend.preview().getAsJsonArray("businessListPreviewData").get(1).getAsJsonObject().addProperty("name", "Hill Country Brew Fest 2027");
            MainFragmentActivity activity = AppRunner.start();
            assertEquals(Arrays.asList("Cedar Hollow Taproom", "Hill Country Brew Fest 2027"), conferenceNames(activity));
        } finally {
            DatabaseConnector.isMultiConference = false;
            DatabaseConnector.BusinessId = "247";
        }
    }

    @Test
    public void aSecondStartListsTheStoredGroupWithItsAccentedNames() throws Exception {
        DatabaseConnector.isMultiConference = true;
        try {
            String name = "F\u00eate de la Bi\u00e8re";  // the stored group holds it as UTF-8 bytes
            backend.preview().getAsJsonArray("businessListPreviewData").get(1).getAsJsonObject().addProperty("name", name);
            MainFragmentActivity first = AppRunner.start();
            AppRunner.waitFor(() -> conferenceNames(first).contains(name));
            // The first activity is finished once the server's names are listed, so they have been
            // stored.
            first.finish();

            // The second start does not wait for the server, so its list comes from the stored
            // group, and the accented name must come back unchanged.
            MainFragmentActivity second = AppRunner.create().start().get();
            assertEquals(Arrays.asList("Cedar Hollow Taproom", name), conferenceNames(second));
        } finally {
            DatabaseConnector.isMultiConference = false;
            DatabaseConnector.BusinessId = "247";
        }
    }

    @Test
    public void enteringWithoutTheServerWarnsAndReturnsToTheList() throws Exception {
        DatabaseConnector.isMultiConference = true;
        try {
            MainFragmentActivity activity = openConference("Hill Country Brew Fest");
            // The backend is stopped only after the preview is shown, so the list and preview
            // load, and only the conference's business fails.
            backend.stop();
            activity.findViewById(R.id.continueButton).performClick();
            // The failed load goes back to the list with an alert, and no business_id is stored.
            AppRunner.waitFor(() -> shown(activity) instanceof ConferencesFragment);
            AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Please connect to an active internet connection and try to load this again.", shadowOf(alert).getMessage().toString());
            assertEquals("", UniversalMethods.getStoredStringForKey(activity, "business_id"));
        } finally {
            // The backend is restarted in finally, so later tests find it running even when this
            // one fails.
            backend.start();
            DatabaseConnector.isMultiConference = false;
            DatabaseConnector.BusinessId = "247";
        }
    }
}
