/*
 * Drives the Offers tab through Robolectric against a StandInBackend whose JSON state the tests
 * edit before the activity starts and read back afterwards. resetBackend runs before every test.
 * Each test then fills the activity field with its own AppRunner.start() call, and the helpers
 * depend on that field. allOffers finds the page whose category id is "-1", titles reads each
 * row's title from it, and openOffer clicks the row with a given title. The tests cover a
 * completed one-time redemption, leaving an offer while the redeem answer is held back, and a code
 * the server already holds as redeemed.
 */
package com.dorvidex.newgraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvidex.standin.StandInBackend;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OffersTest {
    StandInBackend backend;
    MainFragmentActivity activity;

    @Before
    public void resetBackend() throws Exception {
        backend = AppRunner.backend();
        backend.reset();
        AppRunner.forgetLocalBroadcastReceivers();
    }

    /** The list of the "All Offers" page. */
    ListView allOffers() {
        // Every child fragment is cast to OffersFragment, so a child of another type throws
        // ClassCastException instead of being skipped.
        for (Fragment f : AppRunner.shown(activity).getChildFragmentManager().getFragments()) {
            if (((OffersFragment) f).categoryObject.theId.equals("-1")) {
                return (ListView) f.getView().findViewById(R.id.offersListView);
            }
        }
        // Fails the test instead of returning null when no child page carries the "-1" id.
        throw new AssertionError("no All Offers page");
    }

    List<String> titles() {
        List<String> titles = new ArrayList<>();
        // allOffers() is looked up again for the count check and for each row, and the count comes
        // from the adapter rather than from the visible children.
        for (int i = 0; i < allOffers().getAdapter().getCount(); i++) {
            titles.add(((TextView) AppRunner.row(allOffers(), i).findViewById(R.id.offerTitleTextView)).getText().toString());
        }
        return titles;
    }

    void openOffer(String title) {
        // indexOf gives -1 for a title not in the list, so an unknown title reaches AppRunner.row
        // as -1 instead of failing here.
        AppRunner.row(allOffers(), titles().indexOf(title)).performClick();
        AppRunner.settle();
    }

    JsonArray redemptions() {
        // Reads the live backend state, so each call sees the redemptions recorded up to that
        // moment.
        return backend.state().getAsJsonObject("server").getAsJsonArray("redemptions");
    }

    @Test
    public void redeemingAOneTimeOfferMarksItRedeemedAndTakesItOffTheList() throws Exception {
        // The growler special becomes active only next month, so its display rule does not hold now.
        long nextMonth = System.currentTimeMillis() / 1000 + 30 * 24 * 3600;
        // The rule is edited before start() so the app loads the changed value. The value is in
        // epoch seconds: now plus 30 × 24 × 3600 = 2,592,000 s. That is why the four expected
        // titles leave this coupon out.
        backend.state().getAsJsonArray("coupon").get(1).getAsJsonObject().getAsJsonArray("displayRules").get(0)
                .getAsJsonObject().addProperty("value", String.valueOf(nextMonth));
        activity = AppRunner.start();
        AppRunner.tapDock(activity, "Offers");
        // The first updateOneTimeOffers request must carry the device id that AppRunner uses.
        assertEquals(AppRunner.DEVICE_ID, backend.received("updateOneTimeOffers").get(0).get("device_id").getAsString());
        assertEquals(Arrays.asList("Free Soft Pretzel", "Free Pint on Us", "Happy Hour Pints", "Birthday Pint"), titles());

        openOffer("Free Soft Pretzel");
        assertTrue(AppRunner.texts(activity.findViewById(R.id.fragmentHolder)).contains("Redemption Code: PRETZEL26"));
        activity.findViewById(R.id.redeemButton).performClick();
        // The first alert's text must start with the waitstaff warning. Only after it is confirmed
        // is a redeem request expected, with the code shown on screen and offer_id 1103 recorded.
        assertTrue(AppRunner.answerAlert(DialogInterface.BUTTON_POSITIVE).startsWith("Only the waitstaff can redeem this offer"));
        assertEquals("PRETZEL26", backend.received("redeemOneTimeOffers").get(0).get("offerCode").getAsString());
        assertEquals("1103", redemptions().get(0).getAsJsonObject().get("offer_id").getAsString());

        // A second alert confirms the redemption. Answering it returns to the
        // ScrollingCategoryFragment, and the redeemed title is gone from the re-read list.
        assertEquals("Your offer has been successfully redeemed!", AppRunner.answerAlert(DialogInterface.BUTTON_POSITIVE));
        assertTrue(AppRunner.shown(activity) instanceof com.dorvidex.customclass.ScrollingCategoryFragment);
        assertEquals(Arrays.asList("Free Pint on Us", "Happy Hour Pints", "Birthday Pint"), titles());
    }

    @Test
    public void leavingAnOfferBeforeTheRedeemAnswersLeavesTheAppUsable() throws Exception {
        activity = AppRunner.start();
        AppRunner.tapDock(activity, "Offers");
        openOffer("Free Pint on Us");
        activity.findViewById(R.id.redeemButton).performClick();
        // The confirm tap and the back press both run inside the block, so any backend work that
        // locks the same object waits until the offer screen has been left.
        synchronized (backend) {  // the server answers slowly
            AppRunner.tapAlert(DialogInterface.BUTTON_POSITIVE);
            ShellTest.pressBack(activity);
        }
        // Once the lock is released, the late answer is let through. The test then requires
        // exactly one redemption, no FLAG_NOT_TOUCHABLE left on the window and the refreshing
        // overlay gone.
        AppRunner.settle();
        assertTrue(AppRunner.shown(activity) instanceof com.dorvidex.customclass.ScrollingCategoryFragment);
        assertEquals(1, redemptions().size());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertEquals(View.GONE, activity.findViewById(R.id.refreshingView).getVisibility());
    }

    @Test
    public void anOfferRedeemedMeanwhileSaysItHasAlreadyBeenRedeemed() throws Exception {
        activity = AppRunner.start();
        AppRunner.tapDock(activity, "Offers");
        openOffer("Free Pint on Us");
        // The waitstaff redeemed this code at the counter while the guest had the offer open.
        JsonObject counter = new JsonObject();
        // This replaces the server's redemptions array with one entry for this offer's id and code
        // before the redeem button is pressed.
        counter.addProperty("offer_id", "1104");
        counter.addProperty("offerCode", "PINT26");
        JsonArray redemptions = new JsonArray();
        redemptions.add(counter);
        backend.state().getAsJsonObject("server").add("redemptions", redemptions);

        activity.findViewById(R.id.redeemButton).performClick();
        // The first alert is confirmed without checking its text. The second must report the
        // earlier redemption.
        AppRunner.answerAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Notice! This offer has already been redeemed!", AppRunner.answerAlert(DialogInterface.BUTTON_POSITIVE));
        // Still one entry, so the attempt adds no second redemption.
        assertEquals(1, redemptions().size());
        assertTrue(AppRunner.shown(activity) instanceof com.dorvidex.customclass.ScrollingCategoryFragment);
    }
}
