/*
 * Drives the Connect screen: its contact rows and link taps, and the contact form with its
 * confirmation and validation alerts. It also covers the offline queue in the AwaitingMessages
 * preference, sent on the next resume, and, with BusinessId "1", the vendor lead form. For the
 * lead form it checks required fields and a back press while the request is pending. Each test
 * gets reset backend state and a resumed activity on Connect. Tests that change the static
 * BusinessId put back "247" in finally so later tests see the usual business.
 */
package com.dorvidex.newgraphics;

import static com.dorvidex.newgraphics.AppRunner.alertMessage;
import static com.dorvidex.newgraphics.AppRunner.settle;
import static com.dorvidex.newgraphics.AppRunner.tapAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.dorvidex.customclass.DatabaseConnector;
import com.dorvidex.standin.StandInBackend;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * A fixed phone-sized screen, 411 by 891 dp at xxhdpi, keeps the layout the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ConnectContactTest {
    StandInBackend backend;
    ActivityController<MainFragmentActivity> controller;
    MainFragmentActivity activity;

    @Before
    public void resetBackend() throws Exception {
        backend = AppRunner.backend();
        backend.reset();
        // The controller is kept so the offline test can stop and restart this same activity.
        controller = AppRunner.create();
        activity = AppRunner.resume(controller);
        AppRunner.tapSideMenu(activity, "Connect");
    }


    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String nextBrowsed() {
        // Each call consumes one recorded start, so two link taps need two calls.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getAction() + " " + intent.getData();
    }

    /**
     * This reads the activity's private preferences and gives "" when the key is absent.
     */
    private String awaiting() {
        return activity.getPreferences(Context.MODE_PRIVATE).getString("AwaitingMessages", "");
    }

    /** Opens "Message us", fills the form and taps Send. */
    private void sendMessage(String first, String message) {
        activity.findViewById(R.id.messageUsHolder).performClick();
        settle();
        assertTrue(AppRunner.shown(activity) instanceof ContactFragment);
        // Opening the form shows this notice first; it is checked before typing.
        assertEquals("Send us a note and we will reply within one business day.", alertMessage());
        type(R.id.firstNameEditText, first);
        type(R.id.lastNameEditText, "Lee");
        type(R.id.emailEditText, "ana@example.com");
        type(R.id.messageEditText, message);
        // The top right button sends the form.
        activity.findViewById(R.id.topRightButton).performClick();
        settle();
    }

    @Test
    public void connectShowsTheContactRowsOpensTheLinksAndSendsAMessage() {
        // The whole Connect view is searched, so these texts may come from any of its rows.
        assertTrue(AppRunner.texts(AppRunner.shown(activity).getView()).containsAll(Arrays.asList("412 Congress Ave", "Suite 100", "Austin, TX 78701", "512-555-0140", "Untappd")));
        activity.findViewById(R.id.facebookHolder).performClick();
        // The action and the link are joined with a space so one assert checks both.
        assertEquals("android.intent.action.VIEW https://www.example.com/facebook/cedarhollow", nextBrowsed());
        ((ListView) activity.findViewById(R.id.connectListView)).getChildAt(1).performClick();
        assertEquals("android.intent.action.VIEW https://www.example.com/untappd/cedarhollow", nextBrowsed());

        sendMessage("Ana", "Do you host private parties?");
        // Nothing is sent until the positive button below confirms.
        assertEquals("Would you like to submit this form?", alertMessage());
        tapAlert(AlertDialog.BUTTON_POSITIVE);

        // After the reset this test's message is the only one, so index 0 is it.
        JsonObject sent = backend.state().getAsJsonObject("server").getAsJsonArray("contactMessages").get(0).getAsJsonObject();
        // name holds the first and last names together, as "Ana Lee".
        assertEquals("Ana Lee ana@example.com Do you host private parties?",
                sent.get("name").getAsString() + " " + sent.get("email").getAsString() + " " + sent.get("message").getAsString());
        // An empty preference means nothing was queued.
        assertEquals("", awaiting());
        assertTrue(activity.findViewById(R.id.thanksWordTextView).isShown());
    }

    @Test
    public void aMessageNeedsAFirstName() {
        sendMessage("", "Hello");
        assertEquals("No first name was entered.", alertMessage());
        // Validation stops the request before it reaches the server.
        assertTrue(backend.received("sendContactEmail").isEmpty());
    }

    @Test
    public void aMessageNeedsAMessage() {
        sendMessage("Ana", "");
        assertEquals("No message was entered.", alertMessage());
        assertTrue(backend.received("sendContactEmail").isEmpty());
    }

    @Test
    public void withNoConnectionTheMessageWaitsAndGoesOnTheNextResume() {
        // The current network is saved so it can be restored.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        try {
            sendMessage("Ana", "Are you open on Sunday?");
            tapAlert(AlertDialog.BUTTON_POSITIVE);
            assertEquals("You aren't currently connected to the internet, but the next time you connect and open the app, the message will send.", alertMessage());
            // After queuing, the preference is no longer empty.
            assertEquals("0", awaiting());
            assertTrue(backend.received("sendContactEmail").isEmpty());
        } finally {
            // The network is restored before the restart so the next resume can send.
            shadowOf(connectivity).setActiveNetworkInfo(network);
        }
        controller.pause().stop();
        // This replays the lifecycle of a user leaving and reopening the app.
        controller.restart().start().resume();
        settle();
        // The queued message is sent on resume and the preference is cleared.
        assertEquals("Are you open on Sunday?", backend.received("sendContactEmail").get(0).get("message").getAsString());
        assertEquals("", awaiting());
    }

    @Test
    public void theVendorBuildPostsTheLeadForm() {
        // With BusinessId "1", Message us opens the vendor form instead of the usual one.
        DatabaseConnector.BusinessId = "1";
        try {
            activity.findViewById(R.id.messageUsHolder).performClick();
            settle();
            assertTrue(AppRunner.shown(activity) instanceof OOTBContactFragment);
            type(R.id.firstNameEditText, "Ana");
            type(R.id.lastNameEditText, "Lee");
            type(R.id.emailEditText, "ana@example.com");
            type(R.id.companyEditText, "Lee Catering");
            type(R.id.messageEditText, "Please send a quote.");
            activity.findViewById(R.id.topRightButton).performClick();
            settle();
            assertEquals("Your message has been sent!", alertMessage());
            JsonObject lead = backend.state().getAsJsonObject("server").getAsJsonArray("leads").get(0).getAsJsonObject();
            // The fields are joined in one string; Type is always "Android App" for a lead from
            // this form.
            assertEquals("Ana Lee ana@example.com Lee Catering Please send a quote. Android App", lead.get("FirstName").getAsString() + " "
                    + lead.get("LastName").getAsString() + " " + lead.get("Email").getAsString() + " " + lead.get("Company").getAsString() + " "
                    + lead.get("_Comments2").getAsString() + " " + lead.get("Type").getAsString());
            // After success, the screen returns to Connect.
            assertTrue(AppRunner.shown(activity) instanceof ConnectFragment);
        } finally {
            DatabaseConnector.BusinessId = "247";
        }
    }

    @Test
    public void leavingTheVendorFormBeforeItsReplyKeepsTheAppRunning() {
        DatabaseConnector.BusinessId = "1";
        try {
            activity.findViewById(R.id.messageUsHolder).performClick();
            settle();
            type(R.id.firstNameEditText, "Ana");
            type(R.id.lastNameEditText, "Lee");
            type(R.id.emailEditText, "ana@example.com");
            type(R.id.messageEditText, "Please send a quote.");
            // Both the tap and the back press happen while this thread holds the backend's lock,
            // before settle below lets the reply be handled.
            synchronized (backend) {  // the lead form's server answers slowly
                activity.findViewById(R.id.topRightButton).performClick();
                ShellTest.pressBack(activity);
            }
            settle();
            assertTrue(AppRunner.shown(activity) instanceof ConnectFragment);
            // Leaving early still lets the lead reach the server exactly once.
            assertEquals(1, backend.state().getAsJsonObject("server").getAsJsonArray("leads").size());
        } finally {
            DatabaseConnector.BusinessId = "247";
        }
    }

    @Test
    public void theVendorFormNeedsTheRequiredFields() {
        DatabaseConnector.BusinessId = "1";
        try {
            activity.findViewById(R.id.messageUsHolder).performClick();
            settle();
            type(R.id.firstNameEditText, "Ana");
            // The last name and the message are left empty.
            type(R.id.emailEditText, "ana@example.com");
            activity.findViewById(R.id.topRightButton).performClick();
            settle();
            assertEquals("Be sure to enter in at least your first name, last name, email address, and a message.", alertMessage());
            // No request reaches the lead endpoint.
            assertTrue(backend.received("leadcapture_01.asp").isEmpty());
        } finally {
            DatabaseConnector.BusinessId = "247";
        }
    }
}
