/*
 * Drives MainFragmentActivity's navigation through its real views. Helpers read side menu rows
 * straight from the list adapter, find dock items by title, tap views, send back key events, and
 * read browser intents and the stored login from the "MainFragmentActivity" preferences. Each test
 * resets the backend and may edit its state or store a login before starting the app. It then
 * checks which fragment AppRunner reports as shown, the top title, and the alpha of row titles:
 * 255 marks the selected section and 127 the others. Adverts are checked by moving the main
 * looper's clock forward.
 */
package com.dorvidex.newgraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvidex.customclass.ScrollingCategoryFragment;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.standin.StandInBackend;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The app's shell: side menu, dock, back, default section, website/widgets, multi-section list, logout, adverts. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Side menu names, in order, for a visitor with no stored login; the logged-in tests copy and
     * edit it.
     */
    static final List<String> PUBLIC_SIDE = Arrays.asList("Home", "News", "Photos", "Events", "Surveys", "Services", "Locations",
            "Connect", "Website", "Our Team", "Profile", "Documents", "Menu", "Offers", "Punch Cards", "Beer Finder", "More",
            "My Likes", "Settings", "Waitlist");

    StandInBackend backend;

    @Before
    public void resetBackend() throws Exception {
        backend = AppRunner.backend();
        backend.reset();
    }

    static String title(MainFragmentActivity a) {
        return ((TextView) a.findViewById(R.id.topText)).getText().toString();
    }

    static void tap(View view) {
        // Asserting performClick's result makes a tap on a view with no click listener fail the
        // test instead of passing silently.
        assertTrue(view.performClick());
        AppRunner.settle();
    }

    /** A stored login, as the login screen leaves it. */
    static void storeLogin(String id, boolean visible) {
        // commit() writes at once, so the login is in place before the activity started next reads
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainFragmentActivity", Context.MODE_PRIVATE).edit()
                .putString("loginID", id).putBoolean("loginVisible", visible).commit();
    }

    static String storedLogin() {
        // Empty when no login is stored, which is also what logout leaves behind.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainFragmentActivity", Context.MODE_PRIVATE).getString("loginID", "");
    }

    /** The side menu's rows as the list draws them (row 0 is the header, the last the footer). */
    static List<View> sideRows(MainFragmentActivity a) {
        ListView side = (ListView) a.findViewById(R.id.rightSideListView);
        ListAdapter adapter = side.getAdapter();
        List<View> rows = new ArrayList<>();
        // Skips the adapter's first and last entries; getView with a null convertView builds a
        // fresh row each time, so a row reflects the adapter's current data whether or not it is
        // on screen.
        for (int i = 1; i < adapter.getCount() - 1; i++) {
            rows.add(adapter.getView(i, null, side));
        }
        return rows;
    }

    static List<String> sideNames(MainFragmentActivity a) {
        List<String> names = new ArrayList<>();
        for (View row : sideRows(a)) {
            // Rows are matched by their titleTextView text, which is what sideRow and PUBLIC_SIDE
            // compare against.
            names.add(((TextView) row.findViewById(R.id.titleTextView)).getText().toString());
        }
        return names;
    }

    static View sideRow(MainFragmentActivity a, String name) {
        // An absent name gives indexOf -1, so get throws instead of returning some other row.
        return sideRows(a).get(sideNames(a).indexOf(name));
    }

    /** Opens the side menu with the top-right button and taps the named row. */
    static void tapSide(MainFragmentActivity a, String name) {
        // The top-right button toggles the menu, so it is tapped only when the menu is closed.
        if (!a.rightMenu.isMenuShowing()) {
            tap(a.findViewById(R.id.topRightMenuButton));
        }
        tap(sideRow(a, name));
    }

    static View dockItem(MainFragmentActivity a, String name) {
        // Walks the dock's direct children and matches each one's titleTextView text against the
        // name.
        LinearLayout dock = (LinearLayout) a.findViewById(R.id.dockItemHolder);
        for (int i = 0; i < dock.getChildCount(); i++) {
            if (((TextView) dock.getChildAt(i).findViewById(R.id.titleTextView)).getText().toString().equals(name)) {
                return dock.getChildAt(i);
            }
        }
        // Throws with the name so a missing dock item fails clearly rather than with a null.
        throw new AssertionError("no dock item " + name);
    }

    static List<String> dockNames(MainFragmentActivity a) {
        return AppRunner.texts(a.findViewById(R.id.dockItemHolder));
    }

    static int alpha(View row) {
        // Alpha of the title's current text color, which the tests read as the selected or dimmed
        // state.
        return Color.alpha(((TextView) row.findViewById(R.id.titleTextView)).getCurrentTextColor());
    }

    static void pressBack(MainFragmentActivity a) {
        // Sends a full down then up pair so the activity sees a complete back press.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppRunner.settle();
    }

    static String browsed(MainFragmentActivity a) {
        // Each call takes one started intent off the queue, so call it once per browser open.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    static JsonObject section(StandInBackend backend, String id) {
        // Linear search of the backend's section array by id; tests edit the returned object in
        // place, so changes show up in what the backend serves next.
        for (int i = 0; i < backend.state().getAsJsonArray("section").size(); i++) {
            JsonObject s = backend.state().getAsJsonArray("section").get(i).getAsJsonObject();
            if (s.get("id").getAsString().equals(id)) {
                return s;
            }
        }
        throw new AssertionError("no section " + id);
    }

    @Test
    public void sideMenuOpensListsTheSectionsAndOpensTheTappedOne() throws Exception {
        MainFragmentActivity a = AppRunner.start();
        View menuButton = a.findViewById(R.id.topRightMenuButton);
        tap(menuButton);
        assertTrue(a.rightMenu.isMenuShowing());
        // The same button toggles the menu open and shut.
        tap(menuButton);
        assertFalse(a.rightMenu.isMenuShowing());

        assertEquals(PUBLIC_SIDE, sideNames(a));
        assertTrue(AppRunner.texts(a.headerView).contains("1.0"));

        tapSide(a, "Our Team");
        assertFalse(a.rightMenu.isMenuShowing());
        assertTrue(AppRunner.shown(a) instanceof ScrollingCategoryFragment);
        assertEquals("Our Team", title(a));
        // Opening a section makes its side row fully opaque and dims Home's.
        assertEquals(255, alpha(sideRow(a, "Our Team")));
        assertEquals(127, alpha(sideRow(a, "Home")));

        // poweredByLocation "bottom": the About buttons sit in the footer.
        tap(menuButton);
        tap(a.footerView.findViewById(R.id.aboutAnchor5Button));
        assertTrue(AppRunner.shown(a) instanceof AboutAnchor5Fragment);
        // The About button leaves the menu closed behind the new screen.
        assertEquals("About Harbor Supply", title(a));
        assertFalse(a.rightMenu.isMenuShowing());
    }

    @Test
    public void aStoredInvisibleLoginHidesTheProfileSectionFromSideAndDock() throws Exception {
        // Login 705 stored with loginVisible false: Profile leaves both the side menu and the
        // dock, and Logout is added at the end of the side menu.
        storeLogin("705", false);
        MainFragmentActivity a = AppRunner.start();
        List<String> expected = new ArrayList<>(PUBLIC_SIDE);
        expected.remove("Profile");
        expected.add("Logout");
        assertEquals(expected, sideNames(a));
        assertEquals(Arrays.asList("Home", "Events", "Menu", "Offers"), dockNames(a));
    }

    @Test
    public void dockShowsItsSectionsInOrderAndHighlightsTheOpenOne() throws Exception {
        MainFragmentActivity a = AppRunner.start();
        // Dock order follows the sections, and Home starts selected at 255.
        assertEquals(Arrays.asList("Home", "Events", "Menu", "Offers", "Profile"), dockNames(a));
        assertEquals(255, alpha(dockItem(a, "Home")));

        tap(dockItem(a, "Menu"));
        assertTrue(AppRunner.shown(a) instanceof ScrollingCategoryFragment);
        assertEquals("Menu", title(a));
        assertEquals(255, alpha(dockItem(a, "Menu")));
        assertEquals(127, alpha(dockItem(a, "Home")));

        tap(dockItem(a, "Profile"));
        // The Profile item without a login opens the login screen yet still takes the highlight.
        assertTrue(AppRunner.shown(a) instanceof LoginFragment);
        assertEquals(255, alpha(dockItem(a, "Profile")));
        assertEquals(127, alpha(dockItem(a, "Menu")));
    }

    @Test
    public void aDockSectionWithoutAnIconOfItsOwnStillShowsInTheDock() throws Exception {
        // Section 116 loses its imagePack before start; the dock still lists all five items.
        section(backend, "116").remove("imagePack");
        MainFragmentActivity a = AppRunner.start();
        assertEquals(Arrays.asList("Home", "Events", "Menu", "Offers", "Profile"), dockNames(a));
    }

    @Test
    public void backButtonAndBackKeyReturnAndABackInterfaceScreenDecidesFirst() throws Exception {
        MainFragmentActivity a = AppRunner.start();
        tap(a.findViewById(R.id.topRightMenuButton));
        tap(a.footerView.findViewById(R.id.aboutAnchor5Button));
        // The back button shows once a screen is pushed over Home.
        assertEquals(View.VISIBLE, a.findViewById(R.id.topBackButton).getVisibility());
        tap(a.findViewById(R.id.topBackButton));
        assertTrue(AppRunner.shown(a) instanceof HomeFragment);

        tap(a.findViewById(R.id.topRightMenuButton));
        tap(a.footerView.findViewById(R.id.aboutAnchor5Button));
        pressBack(a);
        assertTrue(AppRunner.shown(a) instanceof HomeFragment);
        assertEquals("Home", title(a));
        // The home screen comes back with its custom buttons once.
        List<String> home = AppRunner.texts(a.findViewById(R.id.fragmentHolder));
        // Equals 1 when the first and last occurrence are the same entry, so a second copy of the
        // home buttons would make it larger.
        assertEquals(1, home.lastIndexOf("View Our Menu") - home.indexOf("View Our Menu") + 1);

        // The survey screen (a BackInterface) asks before leaving its first question.
        HomeScreenTest.tapHomeText(a, "How was your visit?");
        assertTrue(AppRunner.shown(a) instanceof SurveyItemIntroFragment);
        tap(a.findViewById(R.id.startSurveyButton));
        assertTrue(AppRunner.shown(a) instanceof SurveyItemFragment);
        pressBack(a);
        // The survey screen keeps the first back press and shows a confirmation instead of
        // leaving.
        assertTrue(AppRunner.shown(a) instanceof SurveyItemFragment);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Are you sure you want to cancel this survey?", dialog.getMessage().toString());
        // Confirming returns to the intro, and a second back then reaches Home.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(AppRunner.shown(a) instanceof SurveyItemIntroFragment);
        pressBack(a);
        assertTrue(AppRunner.shown(a) instanceof HomeFragment);
    }

    @Test
    public void theAppOpensOnTheBusinessesDefaultSectionAndLogoutReturnsThere() throws Exception {
        backend.state().getAsJsonArray("business").get(0).getAsJsonObject().addProperty("defaultSectionId", "102");
        AppRunner.start().finish();  // the refresh stores the business that names its default section

        // Login 701 adds a Logout row so that the logout path can be tested from a non-home
        // section.
        storeLogin("701", true);
        MainFragmentActivity a = AppRunner.start();
        // Section 102 is shown first, titled News, instead of Home.
        assertTrue(AppRunner.shown(a) instanceof NewsFragment);
        assertEquals("News", title(a));

        tap(dockItem(a, "Menu"));
        tapSide(a, "Logout");
        assertTrue(AppRunner.shown(a) instanceof NewsFragment);
        // Logout clears loginID to an empty string and returns to the default section rather than
        // Home.
        assertEquals("", storedLogin());
        assertFalse(sideNames(a).contains("Logout"));
    }

    @Test
    public void websiteAndWidgetsOpenTheBrowserOnTheirAddresses() throws Exception {
        MainFragmentActivity a = AppRunner.start();
        tapSide(a, "Website");
        // The Website row opens its section's own address and leaves Home on screen.
        assertEquals("https://www.example.com/cedarhollow/about", browsed(a));
        assertTrue(AppRunner.shown(a) instanceof HomeFragment);

        // Without an address of its own the section opens the business's.
        section(backend, "109").addProperty("website", "");
        tap(a.findViewById(R.id.topLeftButton));  // Home's Refresh
        tapSide(a, "Website");
        // Section 109's empty website makes the row use the business's address instead.
        assertEquals("https://www.example.com/cedarhollow", browsed(a));

        tapSide(a, "More");
        tap(multiSectionRow(a, "Widgets"));
        // The Widgets row builds its address from section 124 and business 247.
        assertEquals("https://widgets.example/widgetsPlain.php?section=124&business_id=247", browsed(a));
    }

    static View multiSectionRow(MainFragmentActivity a, String name) {
        // Reads the fragment AppRunner reports as shown, so this is only valid while a
        // MultiSectionListFragment is in front.
        ListView list = (ListView) AppRunner.shown(a).getView().findViewById(R.id.multiSectionsListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.titleTextView)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void multiSectionListListsItsLinkedSectionsAndOpensOneOnTheStack() throws Exception {
        MainFragmentActivity a = AppRunner.start();
        tapSide(a, "More");
        assertTrue(AppRunner.shown(a) instanceof MultiSectionListFragment);
        assertEquals("More", title(a));
        ListView list = (ListView) AppRunner.shown(a).getView().findViewById(R.id.multiSectionsListView);
        // The list's rows are the sections linked to More, in this order.
        assertEquals(Arrays.asList("Testimonials", "Widgets", "Website", "Settings"), AppRunner.texts(list));

        tap(multiSectionRow(a, "Testimonials"));
        assertTrue(AppRunner.shown(a) instanceof TestimonialsFragment);
        assertEquals(255, alpha(sideRow(a, "More")));  // the list stays selected for its linked section
        // Back pops the linked section and returns to the list.
        pressBack(a);
        assertTrue(AppRunner.shown(a) instanceof MultiSectionListFragment);
    }

    @Test
    public void logoutForgetsTheLoginAndReturnsHome() throws Exception {
        storeLogin("701", true);
        MainFragmentActivity a = AppRunner.start();
        List<String> names = sideNames(a);
        // A stored login adds sections that are not in PUBLIC_SIDE, with Logout last.
        assertTrue(names.containsAll(Arrays.asList("Videos", "Upload", "Favorites")));
        assertEquals("Logout", names.get(names.size() - 1));

        tap(dockItem(a, "Menu"));
        tapSide(a, "Logout");
        assertTrue(AppRunner.shown(a) instanceof HomeFragment);
        assertEquals("Home", title(a));
        assertEquals("", storedLogin());
        // After logout the side menu is back to the public list.
        assertEquals(PUBLIC_SIDE, sideNames(a));
    }

    @Test
    public void theBannerShowsEachAdvertInTurnAndOpensWhatItNames() throws Exception {
        MainFragmentActivity a = AppRunner.start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.advertisementHolder).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));  // the refreshed adverts take over
        // The advert shown at the 8 s mark is still up at 15 s; one more second, reaching 16 s,
        // brings the other, matching the 8 s turn noted further down.
        String first = a.currentAdvertisement.theId;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(first, a.currentAdvertisement.theId);
        tapAdvert(a);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String second = a.currentAdvertisement.theId;
        assertNotEquals(first, second);
        // The two turns together show adverts 2001 and 2002, in either order.
        assertEquals(new HashSet<>(Arrays.asList("2001", "2002")), new HashSet<>(Arrays.asList(first, second)));
        tapAdvert(a);
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void onALowDensityScreenTheAppOpensWithItsBanner() throws Exception {
        MainFragmentActivity a = AppRunner.start();
        View banner = a.findViewById(R.id.advertisementHolder);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner's height is 60/375 of the screen width in integer pixels; a width of 750
        // would give 750 * 60 / 375 = 120.
        assertEquals(UniversalMethods.getScreenWidth() * 60 / 375, banner.getLayoutParams().height);
    }

    @Test
    public void theBannerStopsTurningOnceTheAppIsClosed() throws Exception {
        ActivityController<MainFragmentActivity> controller = AppRunner.create();
        MainFragmentActivity a = AppRunner.resume(controller);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // The activity is paused, stopped and destroyed before the clock moves on.
        controller.pause().stop().destroy();
        String shown = a.currentAdvertisement.theId;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));  // past the advert's 8 s
        // No switch happens after destroy, even though 10 s is past the 8 s turn.
        assertEquals(shown, a.currentAdvertisement.theId);
    }

    /** Taps the banner: the url advert opens the browser, the location advert the South Lamar location. */
    void tapAdvert(MainFragmentActivity a) {
        // Read before tapping; only 2001 is checked as the browser case, and any other id is
        // expected to open the location screen.
        String id = a.currentAdvertisement.theId;
        tap(a.findViewById(R.id.advertisementHolder));
        if (id.equals("2001")) {
            assertEquals("https://www.example.com/cedarhollow/holiday", browsed(a));
        } else {
            assertEquals("Cedar Hollow South Lamar", title(a));
        }
    }
}
