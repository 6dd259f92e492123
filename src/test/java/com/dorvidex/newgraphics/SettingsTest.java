/*
 * Covers the Settings list, where each notification audience has a tick box and a zip field with a
 * save button sits below them. Every test starts the app and opens Settings in @Before. row() then
 * uses getChildAt, which only returns rows the list has laid out, so positions 0 to 4 depend on
 * all rows fitting the configured screen. One test sends a tick and a zip, then checks the server
 * tables and the redrawn screen after a Home refresh. The other removes the network and checks
 * that neither change is sent.
 */
package com.dorvidex.newgraphics;

import static com.dorvidex.newgraphics.AppRunner.alertMessage;
import static com.dorvidex.newgraphics.AppRunner.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvidex.standin.StandInBackend;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SettingsTest {
    StandInBackend backend;
    MainFragmentActivity activity;

    @Before
    public void resetBackend() throws Exception {
        backend = AppRunner.backend();
        backend.reset();
        activity = AppRunner.start();
        AppRunner.tapSideMenu(activity, "Settings");
    }

    /** Rows: 0 header, 1-2 the audiences, 3 the zip field, 4 the save button. */
    private View row(int position) {
        return ((ListView) activity.findViewById(R.id.settingsListView)).getChildAt(position);
    }

    private boolean ticked(int position) {
        // A box counts as ticked only when its drawable was created from R.drawable.checkbox_on.
        return shadowOf(((ImageView) row(position).findViewById(R.id.checkboxButton)).getDrawable()).getCreatedFromResId() == R.drawable.checkbox_on;
    }

    private JsonObject serverRow(String table) {
        // Reads the first row of a server table; a table that was never written makes
        // getAsJsonArray return null and this throw.
        return backend.state().getAsJsonObject("server").getAsJsonArray(table).get(0).getAsJsonObject();
    }

    @Test
    public void audiencesAndZipAreKeptPerDeviceAndShownAfterTheRefresh() {
        assertEquals("Specials and offers", ((TextView) row(2).findViewById(R.id.nameTextView)).getText().toString());
        // Before any tap the first audience is ticked and the second is not.
        assertTrue(ticked(1) && !ticked(2));
        row(2).findViewById(R.id.checkboxButton).performClick();
        settle();
        JsonObject choice = serverRow("audienceChoices");
        // Ticking row 2 sends audience 2102 with checked "yes" at once, without pressing save.
        assertEquals("2102 yes", choice.get("notificationAudience_id").getAsString() + " " + choice.get("checked").getAsString());

        EditText zip = (EditText) row(3).findViewById(R.id.editText);
        assertEquals("78701", zip.getText().toString());
        zip.setText("78702");
        row(4).findViewById(R.id.button).performClick();
        settle();
        assertEquals("Settings have been successfully saved.", alertMessage());
        assertEquals("78702", serverRow("notificationZips").get("zip").getAsString());
        // The zip row carries the same device_id as the audience choice.
        assertEquals(choice.get("device_id").getAsString(), serverRow("notificationZips").get("device_id").getAsString());

        // Counting getBusiness requests first shows that Home's Refresh adds exactly one.
        int refreshes = backend.received("getBusiness").size();
        AppRunner.tapDock(activity, "Home");
        activity.findViewById(R.id.topLeftButton).performClick();
        settle();
        assertEquals(refreshes + 1, backend.received("getBusiness").size());
        AppRunner.tapSideMenu(activity, "Settings");
        // Both boxes ticked and the new zip after the refresh show the screen is rebuilt from the
        // refreshed data.
        assertTrue(ticked(1) && ticked(2));
        assertEquals("78702", ((EditText) row(3).findViewById(R.id.editText)).getText().toString());
    }

    @Test
    public void withNoConnectionTheTickRevertsAndTheZipIsNotSaved() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is read as no connection; the original is put back in finally so
        // other tests keep theirs.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        try {
            row(2).findViewById(R.id.checkboxButton).performClick();
            settle();
            assertEquals("You are not connected to the internet", alertMessage());
            // The tick does not stay when it cannot be sent.
            assertTrue(!ticked(2));

            row(4).findViewById(R.id.button).performClick();
            settle();
            assertEquals("You must have an internet connection to save settings", alertMessage());
            // Neither the audience nor the zip request reached the backend.
            assertTrue(backend.received("sendNotificationAudience").isEmpty() && backend.received("sendNotificationZip").isEmpty());
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(network);
        }
    }
}
