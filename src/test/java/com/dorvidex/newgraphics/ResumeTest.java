/*
 * Tests the intro message, queued push alerts and queued outgoing work handled on resume. The
 * intro text is read from the first business record in backend.state() and shown once per distinct
 * text. Push messages that arrive while paused are shown one alert at a time. Contact messages,
 * survey answers and a push token saved in SharedPreferences are sent and then marked done. Tests
 * drive the lifecycle through an ActivityController, change or stop the backend between resumes,
 * and check the "MainFragmentActivity" preferences against the server tables the backend keeps.
 */
package com.dorvidex.newgraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.dorvidex.customclass.A5FirebaseMessagingService;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.standin.StandInBackend;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

/** The work MainFragmentActivity does on every resume. */
@RunWith(RobolectricTestRunner.class)
public class ResumeTest {
    StandInBackend backend;

    @Before
    public void resetBackend() throws Exception {
        backend = AppRunner.backend();
        backend.reset();
    }

    static void pauseAndResume(ActivityController<MainFragmentActivity> controller) {
        controller.pause().resume();
        AppRunner.settle();
    }

    static String alertShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog still showing counts, so an alert already dismissed reads as null rather
        // than its old message.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    static void tapOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainFragmentActivity", Context.MODE_PRIVATE);
    }

    JsonArray table(String name) {
        JsonObject server = backend.state().getAsJsonObject("server");
        // A missing table reads as empty, so size checks work before anything has been sent.
        return server.has(name) ? server.getAsJsonArray(name) : new JsonArray();
    }

    void setIntroMessage(String text) {
        // The app only sees the new text after it fetches the business again, which is why the
        // second case taps Refresh first.
        backend.state().getAsJsonArray("business").get(0).getAsJsonObject().addProperty("androidIntroMessage", text);
    }

    @Test
    public void theIntroMessageShowsOncePerText() throws Exception {
        setIntroMessage("Trivia moves to Wednesdays.");
        ActivityController<MainFragmentActivity> controller = AppRunner.create();
        AppRunner.resume(controller);
        pauseAndResume(controller);
        // Checked after pauseAndResume rather than straight after the first resume.
        assertEquals("Trivia moves to Wednesdays.", alertShown());
        tapOk();
        pauseAndResume(controller);
        // The same text, once acknowledged with OK, does not come back on the next resume.
        assertNull(alertShown());

        // A different text counts as unseen even though an earlier one was acknowledged.
        setIntroMessage("Now open Mondays.");
        ShellTest.tap(controller.get().findViewById(R.id.topLeftButton));  // Home's Refresh
        pauseAndResume(controller);
        assertEquals("Now open Mondays.", alertShown());
    }

    @Test
    public void queuedPushMessagesShowOneAfterAnother() throws Exception {
        ActivityController<MainFragmentActivity> controller = AppRunner.create();
        AppRunner.resume(controller);
        // Pausing first makes both messages arrive while the activity is not in front, so they
        // wait in the static queue.
        controller.pause();
        try {
            A5FirebaseMessagingService service = Robolectric.setupService(A5FirebaseMessagingService.class);
            for (String text : new String[]{"Happy hour starts now", "Trivia tonight at 7"}) {
                Map<String, String> data = new HashMap<>();
                data.put("business_id", "247");
                data.put("title", "Cedar Hollow");
                data.put("message", text);
                service.onMessageReceived(new RemoteMessage(data));
            }
            controller.resume();
            AppRunner.settle();
            // The alerts come in arrival order, the second only after the first is confirmed.
            assertEquals("Happy hour starts now", alertShown());
            tapOk();
            assertEquals("Trivia tonight at 7", alertShown());
            tapOk();
            assertTrue(MainFragmentActivity.notificationMessages.isEmpty());
        } finally {
            // notificationMessages is static; clearing it in finally keeps the queue from reaching
            // other tests even when an assertion fails.
            MainFragmentActivity.notificationMessages = null;
        }
    }

    /** A contact message and a survey queued earlier, and a stored push token. */
    static void queueWork(MainFragmentActivity activity) {
        // The first and last name are stored apart and arrive on the server joined as "Ana Ruiz".
        UniversalMethods.storeContactEmail(activity, "Ana", "Ruiz", "ana@example.com", "Do you host private parties?");
        UniversalMethods.storeSurvey(activity, "901", "yes,,4,,More patio heaters");
        UniversalMethods.storeStringForKey(activity, "tok-123", "token");
    }

    @Test
    public void queuedMessagesAndSurveysAreSentAndRemovedAndTheTokenIsSent() throws Exception {
        ActivityController<MainFragmentActivity> controller = AppRunner.create();
        queueWork(controller.get());
        AppRunner.resume(controller);

        JsonObject message = table("contactMessages").get(0).getAsJsonObject();
        assertEquals("Ana Ruiz", message.get("name").getAsString());
        assertEquals("Do you host private parties?", message.get("message").getAsString());
        // Once sent, the AwaitingMessages and Surveys keys are left as empty strings rather than
        // removed.
        assertEquals("", prefs().getString("AwaitingMessages", null));
        JsonObject survey = table("surveyResponses").get(0).getAsJsonObject();
        assertEquals("901", survey.get("survey_id").getAsString());
        assertEquals("yes,,4,,More patio heaters", survey.get("results").getAsString());
        assertEquals("", prefs().getString("Surveys", null));
        JsonObject token = table("deviceTokens").get(0).getAsJsonObject();
        assertEquals("tok-123", token.get("token").getAsString());
        assertEquals("android", token.get("type").getAsString());
    }

    @Test
    public void queuedWorkStaysQueuedUntilTheServerAnswersSuccess() throws Exception {
        ActivityController<MainFragmentActivity> controller = AppRunner.create();
        queueWork(controller.get());
        // With the backend stopped, the sends during this resume fail; finally starts it again so
        // the later resume and other tests can reach it.
        backend.stop();
        try {
            AppRunner.resume(controller);
        } finally {
            backend.start();
        }
        // AwaitingMessages still reads "0" and Surveys "901", the survey id stored above, and no
        // contact message reached the server.
        assertEquals("0", prefs().getString("AwaitingMessages", null));
        assertEquals("901", prefs().getString("Surveys", null));
        assertEquals(0, table("contactMessages").size());

        // The next resume, with the backend up, sends the queued work and empties both keys.
        pauseAndResume(controller);
        assertEquals(1, table("contactMessages").size());
        assertEquals("", prefs().getString("AwaitingMessages", null));
        assertEquals("", prefs().getString("Surveys", null));
        assertFalse(table("surveyResponses").size() == 0);
    }
}
