package com.dorvidex.newgraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvidex.customclass.SmartFragmentStatePagerAdapter;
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
public class EventsTest {
    /**
     * Set before every test from AppRunner; tests both edit its state and read the requests it
     * received by index.
     */
    StandInBackend backend;

    @Before
    public void resetBackend() throws Exception {
        backend = AppRunner.backend();
        // Reset runs before each test because assertions index backend.received(...) from 0 and
        // tests edit backend.state() directly.
        backend.reset();
    }

    @Test
    public void listsEventsByDateAndAddsAndRemovesOneFromMyAgenda() throws Exception {
        MainFragmentActivity activity = AppRunner.start();
        // Logs in through the Profile tab; the agenda button and the people_id the backend
        // receives later rest on this signed-in user.
        AppRunner.tapDock(activity, "Profile");
        ((EditText) activity.findViewById(R.id.loginEmailEditText)).setText("maya@example.com");
        ((EditText) activity.findViewById(R.id.loginPasswordEditText)).setText("password1");
        activity.findViewById(R.id.loginImageView).performClick();
        AppRunner.settle();

        AppRunner.tapDock(activity, "Events");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(Arrays.asList("All Events", "Live Music", "Trivia & Tastings"), titles(pager));
        ListView list = (ListView) page(pager, 0).findViewById(R.id.eventsListView);
        List<String> firstTexts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            List<String> row = AppRunner.texts(AppRunner.row(list, i));
            // Month headers carry a single text and are taken whole; event rows take their second
            // text, which the expected list shows to be the title.
            firstTexts.add(row.size() == 1 ? row.get(0) : row.get(1));
        }
        assertEquals(Arrays.asList("November", "Bluegrass on the Patio", "December", "Thursday Trivia", "Holiday Lights Live Music",
                "January", "New Year Beer Tasting"), firstTexts);

        // Row 4 above is Holiday Lights Live Music: November, Bluegrass on the Patio, December,
        // Thursday Trivia, then it.
        AppRunner.row(list, 4).performClick();
        AppRunner.settle();
        // The pager id is looked up again because the event details screen now holds its own pager
        // of tabs.
        ViewPager tabs = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(Arrays.asList("Info", "Attendees", "Documents", "Surveys"), titles(tabs));
        android.view.View info = page(tabs, 0);
        List<String> shown = AppRunner.texts(info);
        for (String text : new String[]{"Holiday Lights Live Music", "December 18th at 8:00PM CST", "December 18th at 11:00PM CST", "Cedar Hollow Downtown",
                "Live music and a winter warmer release on the lit-up patio.", "Band lineup", "Speakers", "Maya Anderson", "Remove from My Agenda"}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }

        TextView attend = (TextView) info.findViewById(R.id.attendEventTextView);
        // The user is already on this event's agenda, so the first tap sends attend_event no; the
        // stored attendeeLink drops 701 and keeps 703, and the same label view turns to Add.
        info.findViewById(R.id.attendEventButton).performClick();
        AppRunner.settle();
        JsonObject sent = backend.received("attendEvent").get(0);
        assertEquals(Arrays.asList("603", "701", "no"), Arrays.asList(sent.get("event_id").getAsString(), sent.get("people_id").getAsString(), sent.get("attend_event").getAsString()));
        assertEquals("[\"703\"]", attendees("603").toString());
        assertEquals("Add to My Agenda", attend.getText().toString());

        // A second tap sends yes, and 701 is appended after 703 rather than put back in its old
        // place.
        info.findViewById(R.id.attendEventButton).performClick();
        AppRunner.settle();
        assertEquals("yes", backend.received("attendEvent").get(1).get("attend_event").getAsString());
        assertEquals("[\"703\",\"701\"]", attendees("603").toString());
        assertEquals("Remove from My Agenda", attend.getText().toString());

        // Without an answer from the server the change is undone.
        backend.stop();
        // With the backend stopped the label flips to Add at once, then waitFor holds until it
        // reverts; finally restarts the backend even if the wait fails, and the stored attendees
        // stay as they were.
        try {
            info.findViewById(R.id.attendEventButton).performClick();
            assertEquals("Add to My Agenda", attend.getText().toString());
            AppRunner.waitFor(() -> attend.getText().toString().equals("Remove from My Agenda"));
        } finally {
            backend.start();
        }
        assertEquals("[\"703\",\"701\"]", attendees("603").toString());
    }

    @Test
    public void aRowReusedForAnEventWithALocationShowsTheLocation() throws Exception {
        // Blanks the location of the first stored event, which shows at row 1 under its month
        // header, so that row's location view is GONE.
        backend.state().getAsJsonArray("eventItem").get(0).getAsJsonObject().addProperty("location", "");
        MainFragmentActivity activity = AppRunner.start();
        AppRunner.tapDock(activity, "Events");
        ListView list = (ListView) page((ViewPager) activity.findViewById(R.id.pager), 0).findViewById(R.id.eventsListView);
        android.view.View row = AppRunner.row(list, 1);
        assertEquals(android.view.View.GONE, row.findViewById(R.id.eventLocationTextView).getVisibility());

        // Scrolling on, the list hands the same row to the next event, which has a location.
        row = list.getAdapter().getView(3, row, list);
        // Position 3 is Thursday Trivia; the recycled row must make the location view visible
        // again rather than keep GONE from its last use.
        assertEquals("Thursday Trivia", ((TextView) row.findViewById(R.id.eventTitleTextView)).getText().toString());
        assertEquals(android.view.View.VISIBLE, row.findViewById(R.id.eventLocationTextView).getVisibility());
    }

    @Test
    public void aLoggedInUserOfAConferenceAppSeesAnEventThatHasNoEventGroup() throws Exception {
        // Changes the business's app type and empties the first event's eventGroup_id before
        // start; the stored login makes the user signed in.
        backend.state().getAsJsonArray("business").get(0).getAsJsonObject().addProperty("appType_id", "4");
        backend.state().getAsJsonArray("eventItem").get(0).getAsJsonObject().addProperty("eventGroup_id", "");
        ShellTest.storeLogin("701", true);
        MainFragmentActivity activity = AppRunner.start();
        AppRunner.tapDock(activity, "Events");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertTrue(AppRunner.rowTexts(page(pager, 0)).contains("Bluegrass on the Patio"));
    }

    private JsonArray attendees(String eventId) {
        // Linear scan of the stored events by id; a missing id throws AssertionError so the test
        // fails naming the id instead of returning null.
        for (com.google.gson.JsonElement e : backend.state().getAsJsonArray("eventItem")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(eventId)) {
                return e.getAsJsonObject().getAsJsonArray("attendeeLink");
            }
        }
        throw new AssertionError("no event " + eventId);
    }

    private static List<String> titles(ViewPager pager) {
        List<String> titles = new ArrayList<>();
        // Collects each page title in adapter order; a null title would throw here.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        return titles;
    }

    private static android.view.View page(ViewPager pager, int position) {
        // Relies on the adapter having registered a fragment at that position and returns that
        // fragment's root view.
        return ((SmartFragmentStatePagerAdapter) pager.getAdapter()).getRegisteredFragment(position).getView();
    }
}
