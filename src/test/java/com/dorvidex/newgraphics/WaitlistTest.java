/*
 * Robolectric tests of the Waitlist page. Each test starts from a reset backend and may first seed
 * or edit the backend's JSON state. It then opens the page from the side menu, fills the form and
 * taps the button. Finally it checks the requests the backend received, the backend's waitlist
 * array, and the page's layouts and alert texts. The helpers depend on call order: openWaitlist
 * sets activity and page, which fillIn and every later lookup read.
 */
package com.dorvidex.newgraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.dorvidex.standin.StandInBackend;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WaitlistTest {
    StandInBackend backend;
    MainFragmentActivity activity;
    /**
     * Null until openWaitlist runs, so calling fillIn or any findViewById first throws
     * NullPointerException.
     */
    View page;

    @Before
    public void resetBackend() throws Exception {
        // Runs before every test, so edits a test makes to backend.state() do not carry into the
        // next test once reset() has run.
        backend = AppRunner.backend();
        backend.reset();
    }

    /** One party already waits in the Waitlist section (125), in the stand-in's table. */
    void somebodyWaits() {
        JsonArray line = new JsonArray();
        line.add(JsonParser.parseString("{\"id\":\"1\",\"section_id\":\"125\",\"business_id\":\"247\",\"name\":\"Sam Reyes\","
                + "\"phone\":\"512-555-0101\",\"partySize\":\"2\",\"notes\":\"\"}"));
        // Replaces the server's waitlist with this one-entry array. The test that uses it calls it
        // before openWaitlist, so the page already counts this party when it first shows.
        backend.state().getAsJsonObject("server").add("waitlist", line);
    }

    void openWaitlist() throws Exception {
        activity = AppRunner.start();
        AppRunner.tapSideMenu(activity, "Waitlist");
        Fragment waitlist = AppRunner.shown(activity);
        // Fails fast if the "Waitlist" entry opened another fragment, where the field ids below
        // would not be found.
        assertTrue(waitlist instanceof WaitlistFragment);
        page = waitlist.getView();
    }

    void fillIn(String first, String last, String phone, String partySize, String notes) {
        ((TextView) page.findViewById(R.id.nameEditText)).setText(first);
        ((TextView) page.findViewById(R.id.lastNameEditText)).setText(last);
        ((TextView) page.findViewById(R.id.phoneEditText)).setText(phone);
        ((TextView) page.findViewById(R.id.partySizeEditText)).setText(partySize);
        ((TextView) page.findViewById(R.id.notesEditText)).setText(notes);
        // The button is tapped only after all five fields are set, and settle() runs before any
        // caller asserts.
        page.findViewById(R.id.getInLineButton).performClick();
        AppRunner.settle();
    }

    @Test
    public void getInLineShowsThePersonInLineAndGetOutOfLineRemovesThem() throws Exception {
        somebodyWaits();
        openWaitlist();
        assertEquals(View.VISIBLE, page.findViewById(R.id.getInLineLayout).getVisibility());
        // The wait shown before joining, with only the seeded party in line.
        assertEquals("16 minutes", ((TextView) page.findViewById(R.id.waitTextView)).getText().toString());

        fillIn("Ana", "Lopez", "512-555-0199", "4", "High chair please");
        JsonObject sent = backend.received("waitlistGetInLine").get(0);
        // The request carries first and last name joined by one space.
        assertEquals("Ana Lopez", sent.get("name").getAsString());
        assertEquals("4", sent.get("partySize").getAsString());
        // Holds this array object itself; the size check after leaving reads it again, which works
        // only while the backend changes this same array rather than swapping in a new one.
        JsonArray line = backend.state().getAsJsonObject("server").getAsJsonArray("waitlist");
        assertEquals(2, line.size());
        // The new party is appended at index 1, after the seeded one.
        assertEquals("Ana Lopez", line.get(1).getAsJsonObject().get("name").getAsString());
        assertEquals(View.GONE, page.findViewById(R.id.getInLineLayout).getVisibility());
        List<String> inLine = AppRunner.texts(page.findViewById(R.id.inLineLayout));
        // Shows one party ahead (the seeded one) and the same 16 minutes shown before joining.
        assertEquals(Arrays.asList("You are in line.", "Parties ahead of you:", "1", "Estimated wait:", "16 minutes", "Party size:", "4",
                "Notes:", "High chair please", "We will text you when your table is ready.", "Get Out of Line"), inLine);

        page.findViewById(R.id.getOutOfLineButton).performClick();
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you would like to get out of the line?", shadowOf(sure).getMessage().toString());
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle();
        // The request names Ana's entry, id "2", not the seeded "1".
        assertEquals("2", backend.received("waitlistGetOutOfLine").get(0).get("waitingUser_id").getAsString());
        assertEquals(1, line.size());
        assertEquals("You have left the line.", AppRunner.alertMessage());
        assertEquals(View.VISIBLE, page.findViewById(R.id.getInLineLayout).getVisibility());
    }

    @Test
    public void leavingTheWaitlistStopsItsRefreshes() throws Exception {
        openWaitlist();
        fillIn("Ana", "Lopez", "512-555-0199", "2", "");
        AppRunner.tapSideMenu(activity, "Home");
        // Counted after leaving the page, so only refreshes fired after leaving could change it.
        int refreshes = backend.received("updateWaitlist").size();
        // 31000 ms is one second past the 30 s period, so a timer that outlived the page would
        // have fired once.
        AppRunner.sleep(31000);  // the page refreshes every 30 s while it shows a party in line
        AppRunner.settle();
        assertEquals(refreshes, backend.received("updateWaitlist").size());
    }

    @Test
    public void aClosedWaitlistShowsItsClosedText() throws Exception {
        for (JsonElement section : backend.state().getAsJsonArray("section")) {
            if (section.getAsJsonObject().get("id").getAsString().equals("125")) {
                // Section "125" is the Waitlist section seeded in somebodyWaits; the JSON is
                // edited in place before the page opens.
                section.getAsJsonObject().addProperty("waitlistDisabled", "yes");
            }
        }
        openWaitlist();
        assertEquals(View.GONE, page.findViewById(R.id.getInLineLayout).getVisibility());
        assertEquals(Arrays.asList("The waitlist is currently closed."), AppRunner.texts(page.findViewById(R.id.disabledLayout)));
    }

    @Test
    public void anEmptyFieldAlertsAndSendsNothing() throws Exception {
        openWaitlist();
        // Only the last name is empty, and that is enough to block the request.
        fillIn("Ana", "", "512-555-0199", "2", "");
        assertEquals("Please fill in all of the fields.", AppRunner.alertMessage());
        assertTrue(backend.received("waitlistGetInLine").isEmpty());
    }

    @Test
    public void aPartySizeOutside1To6Alerts() throws Exception {
        openWaitlist();
        fillIn("Ana", "Lopez", "512-555-0199", "0", "");
        assertEquals("Party size must be at least 1.", AppRunner.alertMessage());
        // 12345678901 is larger than an int can hold (2147483647). The test expects the same
        // message as for 7 rather than a parse failure.
        fillIn("Ana", "Lopez", "512-555-0199", "12345678901", "");
        assertEquals("For party sizes of 7 or more, please call.", AppRunner.alertMessage());
        // 7 is the first size past the limit; 6 and below pass.
        fillIn("Ana", "Lopez", "512-555-0199", "7", "");
        assertEquals("For party sizes of 7 or more, please call.", AppRunner.alertMessage());
        assertTrue(backend.received("waitlistGetInLine").isEmpty());
        // After every rejection the form stays on screen.
        assertEquals(View.VISIBLE, page.findViewById(R.id.getInLineLayout).getVisibility());
    }
}
