/*
 * Checks the punch-card section end to end: a visitor is turned away with an alert, and after
 * logging in the section lists the person's cards with their completion and redemption counts. The
 * @Before method only resets the backend and forgets broadcast receivers, so each test starts the
 * activity itself. The helpers then read the card list and open cards by row. The test changes a
 * punch directly in backend.state(), so the later assertions only pass if going back to the list
 * fetches the cards from the backend again.
 */
package com.dorvidex.newgraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvidex.standin.StandInBackend;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PunchCardsTest {
    StandInBackend backend;
    /**
     * Assigned by the test after AppRunner.start(); list(), openCard() and text() all read from
     * it, so calling them before that throws a NullPointerException.
     */
    MainFragmentActivity activity;

    @Before
    public void resetBackend() throws Exception {
        backend = AppRunner.backend();
        backend.reset();
        AppRunner.forgetLocalBroadcastReceivers();
    }

    ListView list() {
        return (ListView) activity.findViewById(R.id.listView);
    }

    /** Taps the card list's row (row 0 is the section's header) and returns the card's punch rows, true where checked. */
    List<Boolean> openCard(int row) {
        AppRunner.row(list(), row).performClick();
        AppRunner.settle();
        List<Boolean> checked = new ArrayList<>();
        // Starts at 1 and stops before getCount() - 1, so the adapter's first and last entries are
        // left out; a card with four punch rows between them gives a list of four booleans, one
        // per punch.
        for (int i = 1; i < list().getAdapter().getCount() - 1; i++) {
            checked.add(AppRunner.row(list(), i).findViewById(R.id.checkMarkImageView).getVisibility() == View.VISIBLE);
        }
        return checked;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theLoggedInPersonsCardsShowTheirPunchesAndAFullCardShowsAsComplete() throws Exception {
        activity = AppRunner.start();
        AppRunner.tapSideMenu(activity, "Punch Cards");
        // The neutral button dismisses the login-required alert, and the login screen is left in
        // front to be filled in.
        assertEquals("You must login or sign up in order to use punch cards.", AppRunner.answerAlert(DialogInterface.BUTTON_NEUTRAL));
        ((TextView) activity.findViewById(R.id.loginEmailEditText)).setText("nora@example.com");
        ((TextView) activity.findViewById(R.id.loginPasswordEditText)).setText("password5");
        activity.findViewById(R.id.loginImageView).performClick();
        AppRunner.settle();

        assertTrue(AppRunner.shown(activity) instanceof PunchCardsFragment);
        // The first updatePunchCards request the backend recorded carries the logged-in person's
        // id as login_id.
        assertEquals("705", backend.received("updatePunchCards").get(0).get("login_id").getAsString());
        assertTrue(AppRunner.texts(AppRunner.row(list(), 1)).contains("33.33% - Redeemed 1 time"));
        // Each row's text joins completion and redemption count; 75.0% on the second card matches
        // three of its four punches being checked below.
        assertTrue(AppRunner.texts(AppRunner.row(list(), 2)).contains("75.0% - Redeemed 0 times"));

        assertEquals(Arrays.asList(true, true, true, false), openCard(2));
        assertEquals("PRZ-6V3Q", text(R.id.serverCodeTextView));
        // The congratulations text stays hidden while any punch on the card is still open.
        assertEquals(View.GONE, activity.findViewById(R.id.congratulationsTextView).getVisibility());

        // The waitstaff punches the open code on the backend; going back and in again refreshes the card.
        JsonObject open = backend.state().getAsJsonArray("punchCard").get(1).getAsJsonObject().getAsJsonArray("punchesArray").get(3).getAsJsonObject();
        // Punches the fourth entry of the second card's punchesArray, the one openCard(2) reported
        // as false at index 3.
        open.addProperty("punched", "yes");
        activity.onBackPressed();
        AppRunner.settle();
        // The list row already reads 100.0% after the back press, so the refreshed data is in
        // place before the card is reopened.
        assertTrue(AppRunner.texts(AppRunner.row(list(), 2)).contains("100.0% - Redeemed 0 times"));
        assertEquals(Arrays.asList(true, true, true, true), openCard(2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.congratulationsTextView).getVisibility());
        assertEquals("PRZ-6V3Q", text(R.id.serverCodeTextView));
    }
}
