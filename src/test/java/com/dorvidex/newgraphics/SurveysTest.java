/*
 * Drives the survey screens of a started app through real taps, then checks the requests the app
 * sent and the state the backend holds afterwards. Each test starts from a reset backend and a
 * freshly started activity. The helpers open a survey by its list title, tap a view by id and
 * settle, read the texts under the fragment holder, and read one entry of the backend's surveyItem
 * array. The last two tests skip the screens and work directly on the SurveyItem objects of the
 * loaded business.
 */
package com.dorvidex.newgraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Parcel;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.SurveyItem;
import com.dorvidex.standin.StandInBackend;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SurveysTest {
    StandInBackend backend;
    MainFragmentActivity activity;

    @Before
    public void startApp() throws Exception {
        // Order matters: the backend is reset and leftover local broadcast receivers are dropped
        // before the activity starts, so the activity loads the reset data.
        backend = AppRunner.backend();
        backend.reset();
        AppRunner.forgetLocalBroadcastReceivers();
        activity = AppRunner.start();
    }

    /** Opens Surveys from the side menu and taps the row with this title. */
    void openSurvey(String title) {
        AppRunner.tapSideMenu(activity, "Surveys");
        ListView list = (ListView) activity.findViewById(R.id.surveysListView);
        // Walks the adapter's rows and clicks the first one whose texts include the title. If no
        // row matches, the test fails with the title in the message.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppRunner.texts(AppRunner.row(list, i)).contains(title)) {
                AppRunner.row(list, i).performClick();
                AppRunner.settle();
                return;
            }
        }
        throw new AssertionError("no survey " + title);
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
        AppRunner.settle();
    }

    List<String> screen() {
        return AppRunner.texts(activity.findViewById(R.id.fragmentHolder));
    }

    JsonObject survey(int index) {
        // Reads the backend's current state rather than the app's copy, so it shows the tallies
        // after a post.
        return backend.state().getAsJsonArray("surveyItem").get(index).getAsJsonObject();
    }

    @Test
    public void answeringAllQuestionKindsPostsTheSurveyAndShowsTheStandInsTallies() {
        openSurvey("How was your visit?");
        assertTrue(screen().containsAll(Arrays.asList("3 Questions", "Three quick questions about your last visit.")));
        tap(R.id.startSurveyButton);
        assertTrue(screen().contains("Would you recommend us to a friend?"));
        // Three answers follow: yes, a rating that reads 4 after one tap of increase, and a free
        // text typed into the response field.
        tap(R.id.yesButton);
        tap(R.id.nextQuestionButton);
        tap(R.id.increaseButton);
        assertEquals("4", ((TextView) activity.findViewById(R.id.ratingTextView)).getText().toString());
        tap(R.id.nextQuestionButton);
        ((TextView) activity.findViewById(R.id.responseEditText)).setText("More IPAs, please");
        tap(R.id.topLeftButton);  // Previous, then Next again: the answer is still there
        tap(R.id.nextQuestionButton);
        assertEquals("More IPAs, please", ((TextView) activity.findViewById(R.id.responseEditText)).getText().toString());
        tap(R.id.nextQuestionButton);
        assertEquals("Would you like to submit this survey?", AppRunner.answerAlert(DialogInterface.BUTTON_POSITIVE));

        // The tallies show once the getBusiness refresh that follows the upload has been applied.
        AppRunner.waitFor(() -> screen().containsAll(Arrays.asList("Would you recommend us to a friend?", "100%", "How would you rate the beer?", "80%")));
        JsonObject post = backend.received("postSurvey").get(0);
        assertEquals("901", post.get("survey_id").getAsString());
        // The answers are joined in question order with a double comma, so yes, 4 and the text
        // become yes,,4,,More IPAs, please.
        assertEquals("yes,,4,,More IPAs, please", post.get("results").getAsString());
        // Besides the request, the backend's server record of the response must carry the runner's
        // device id. The second result of the first survey must now read 80%.
        JsonObject recorded = backend.state().getAsJsonObject("server").getAsJsonArray("surveyResponses").get(0).getAsJsonObject();
        assertEquals(AppRunner.DEVICE_ID, recorded.get("device_id").getAsString());
        assertEquals("80%", survey(0).getAsJsonArray("surveyResults").get(1).getAsJsonObject().get("percent").getAsString());
    }

    @Test
    public void chooseModeSubmitsTheSurveyWithTheChosenMenuItem() {
        openSurvey("Vote: Favorite Bite");
        assertTrue(screen().contains("Select Favorite"));
        tap(R.id.startSurveyButton);
        assertEquals("Choose", ((TextView) activity.findViewById(R.id.topText)).getText().toString());
        // In choose mode the survey screen hosts a MenusFragment as its first child fragment, and
        // its list is read from that child's view.
        MenusFragment choices = (MenusFragment) AppRunner.shown(activity).getChildFragmentManager().getFragments().get(0);
        ListView menu = (ListView) choices.getView().findViewById(R.id.menuListView);
        assertEquals(6, menu.getAdapter().getCount());  // the header and every item of the menu
        // Row 2 is the item whose id, 1202, is expected both as the whole results string and as
        // the item_id of the first tally of the second survey.
        AppRunner.row(menu, 2).performClick();
        assertEquals("Would you like to submit the survey with this selection?", AppRunner.answerAlert(DialogInterface.BUTTON_POSITIVE));

        AppRunner.waitFor(() -> screen().containsAll(Arrays.asList("1", "Hazy Hollow", "100%")));
        assertEquals("1202", backend.received("postSurvey").get(0).get("results").getAsString());
        JsonObject first = survey(1).getAsJsonArray("surveyResults").get(0).getAsJsonObject();
        assertEquals("1202", first.get("item_id").getAsString());
    }

    @Test
    public void aSurveyAlreadyTakenOpensOnItsResultsInsteadOfItsQuestions() {
        openSurvey("Patio Poll");
        tap(R.id.startSurveyButton);
        tap(R.id.noButton);
        tap(R.id.nextQuestionButton);
        AppRunner.answerAlert(DialogInterface.BUTTON_POSITIVE);
        // Waits for the tallies of the first submission before reopening the same survey.
        AppRunner.waitFor(() -> screen().contains("0%"));

        openSurvey("Patio Poll");
        assertTrue(AppRunner.shown(activity) instanceof SurveyItemFragment);
        AppRunner.waitFor(() -> screen().containsAll(Arrays.asList("Should we add more patio heaters?", "0%")));
        // No start-button text or question heading is shown, and the backend still holds only one
        // postSurvey request, so reopening did not submit again.
        assertTrue(!screen().contains("Start Survey") && !screen().contains("Question 1"));
        assertEquals(1, backend.received("postSurvey").size());
    }

    @Test
    public void aSurveyTakenByALoggedInUserMarksOnlyThatSurveyAsTaken() {
        // Stores a login id and a local answer for survey 901 without using the screens. After
        // that, the first survey item counts as taken and the third does not.
        UniversalMethods.storeStringForKey(activity, "701", "loginID");
        UniversalMethods.storeSurvey(activity, "901", "yes,,4,,More IPAs, please");
        assertTrue(activity.business.surveyItems.get(0).userHasTakenSurvey(activity, false));
        assertFalse(activity.business.surveyItems.get(2).userHasTakenSurvey(activity, false));
    }

    @Test
    public void aSurveyRestoredFromAParcelStillKnowsWhoTookIt() {
        UniversalMethods.storeStringForKey(activity, "703", "loginID");
        Parcel parcel = Parcel.obtain();
        activity.business.surveyItems.get(2).writeToParcel(parcel, 0);
        // The parcel is rewound after writing so createFromParcel reads from its start. The
        // restored copy must still report the survey as taken for login 703.
        parcel.setDataPosition(0);
        SurveyItem restored = SurveyItem.CREATOR.createFromParcel(parcel);
        assertEquals("Patio Poll", restored.title);
        assertTrue(restored.userHasTakenSurvey(activity, false));
    }
}
