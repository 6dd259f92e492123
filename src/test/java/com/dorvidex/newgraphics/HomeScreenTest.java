/*
 * Checks the home screen: each pager's texts across all its pages, the custom buttons, and that
 * tapping each opens the screen it names, plus the punch card pager for a signed-in user and the
 * screen after recreation. find searches visible views depth-first for an exact text; tapHomeText
 * pages through the pagers until find succeeds, then taps the nearest clickable ancestor.
 * pagerTexts gathers distinct texts from every page of one pager, and home returns through the
 * Home dock item between taps.
 */
package com.dorvidex.newgraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvidex.customclass.ScrollingCategoryFragment;
import com.dorvidex.models.PhotoItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home screen (template 3): its pagers of homescreenfragments pages and its custom buttons. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Home pagers in the order tapHomeText pages through them; once the text is found, later
     * pagers are not moved.
     */
    static final int[] PAGERS = {R.id.punchCardPagerView, R.id.dailyOfferPagerView, R.id.offerPagerView, R.id.newsPagerView, R.id.eventsPagerView};

    @Before
    public void resetBackend() throws Exception {
        AppRunner.backend().reset();
    }

    static TextView find(View view, String text) {
        // An invisible view hides its whole subtree, so text on hidden layouts is never matched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches the exact full text and returns the first hit in depth-first child order.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Swipes the home pager that holds the text to its page, then taps the text (its nearest clickable view). */
    static void tapHomeText(MainFragmentActivity a, String text) {
        View home = a.findViewById(R.id.fragmentHolder);
        for (int id : PAGERS) {
            ViewPager pager = (ViewPager) home.findViewById(id);
            // Pages forward only while the text is missing, the pager is shown and pages remain; a
            // hidden pager is skipped.
            for (int page = 0; find(home, text) == null && pager.isShown() && page < pager.getAdapter().getCount(); page++) {
                pager.setCurrentItem(page);
                AppRunner.settle();
            }
        }
        // If no pager brings the text on screen, view is null and the next line throws, failing
        // the test.
        View view = find(home, text);
        // Climbs from the text view to the first ancestor with a click listener and taps that.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        ShellTest.tap(view);
    }

    static List<String> pagerTexts(MainFragmentActivity a, int pagerId) {
        ViewPager pager = (ViewPager) a.findViewById(pagerId);
        List<String> texts = new ArrayList<>();
        // Setting each page in turn leaves the pager on its last page; texts are kept once each,
        // in first-seen order.
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page);
            AppRunner.settle();
            for (String text : AppRunner.texts(pager)) {
                if (!texts.contains(text)) {
                    texts.add(text);
                }
            }
        }
        return texts;
    }

    static void home(MainFragmentActivity a) {
        ShellTest.tap(ShellTest.dockItem(a, "Home"));
    }

    @Test
    public void homeShowsItsPagersAndButtonsAndEachOpensWhatItNames() throws Exception {
        MainFragmentActivity a = AppRunner.start();
        assertTrue(AppRunner.shown(a) instanceof HomeFragment);
        assertTrue(pagerTexts(a, R.id.dailyOfferPagerView).contains("Happy Hour Pints"));
        assertTrue(pagerTexts(a, R.id.offerPagerView).containsAll(Arrays.asList("Free Soft Pretzel", "Free Pint on Us")));
        assertTrue(pagerTexts(a, R.id.eventsPagerView).containsAll(Arrays.asList("Bluegrass on the Patio", "New Year Beer Tasting")));
        assertTrue(pagerTexts(a, R.id.newsPagerView).containsAll(Arrays.asList("Holiday hours", "Bar top at night", "How was your visit?")));
        List<String> screen = AppRunner.texts(a.findViewById(R.id.fragmentHolder));
        assertTrue(screen.containsAll(Arrays.asList("View Our Menu", "Join the Waitlist", "Sign up for Punch Cards", "Notification settings")));

        tapHomeText(a, "Bluegrass on the Patio");
        assertTrue(AppRunner.shown(a) instanceof ScrollingCategoryFragment);
        assertEquals("Bluegrass on the Patio", ShellTest.title(a));
        home(a);
        tapHomeText(a, "Free Pint on Us");
        assertTrue(AppRunner.shown(a) instanceof OffersDetailFragment);
        home(a);
        tapHomeText(a, "Happy Hour Pints");
        assertTrue(AppRunner.shown(a) instanceof OffersDetailFragment);
        assertEquals("Happy Hour Pints", ShellTest.title(a));
        home(a);
        tapHomeText(a, "Winter Warmer is on tap");
        // The news photo starts an activity whose class name is PhotoGalleryFragment, with the
        // tapped PhotoItem as an extra.
        Intent gallery = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoGalleryFragment.class.getName(), gallery.getComponent().getClassName());
        assertEquals("news_winter.png", ((PhotoItem) gallery.getSerializableExtra("photoItem")).imageName);
        tapHomeText(a, "Bar top at night");
        gallery = shadowOf(a).getNextStartedActivity();
        // The album item passes its four photos as a list under photoItems instead of a single
        // photoItem.
        assertEquals(4, ((ArrayList<?>) gallery.getSerializableExtra("photoItems")).size());

        tapHomeText(a, "View Our Menu");
        // The menu button is checked by screen title rather than by fragment class.
        assertEquals("Menu", ShellTest.title(a));
        home(a);
        tapHomeText(a, "Join the Waitlist");
        assertTrue(AppRunner.shown(a) instanceof WaitlistFragment);
        home(a);
        tapHomeText(a, "Sign up for Punch Cards");
        assertEquals("Punch Cards", ShellTest.title(a));
        home(a);
        tapHomeText(a, "Notification settings");
        assertTrue(AppRunner.shown(a) instanceof SettingsFragment);
    }

    @Test
    public void aLoggedInUserSeesThePunchCardPagerAndOpensACard() throws Exception {
        // A stored login for 705 shows the punch card pager and hides the sign-up button layout.
        ShellTest.storeLogin("705", false);
        MainFragmentActivity a = AppRunner.start();
        assertTrue(pagerTexts(a, R.id.punchCardPagerView).containsAll(Arrays.asList("Mug Club", "Pretzel Passport")));
        assertEquals(View.GONE, a.findViewById(R.id.punchCardButtonLayout).getVisibility());
        tapHomeText(a, "Mug Club");
        assertTrue(AppRunner.shown(a) instanceof PunchCardDetailsFragment);
    }

    @Test
    public void theHomeScreenComesBackWithItsPagesAndButtonsAfterARotation() throws Exception {
        ShellTest.storeLogin("705", false);
        ActivityController<MainFragmentActivity> controller = AppRunner.create();
        AppRunner.resume(controller);
        // recreate builds a new activity, so the instance is read from the controller only
        // afterwards.
        controller.recreate();
        AppRunner.settle();
        MainFragmentActivity a = controller.get();
        assertTrue(AppRunner.shown(a) instanceof HomeFragment);
        assertTrue(pagerTexts(a, R.id.punchCardPagerView).contains("Mug Club"));
        assertTrue(pagerTexts(a, R.id.eventsPagerView).contains("Bluegrass on the Patio"));
        assertTrue(AppRunner.texts(a.findViewById(R.id.fragmentHolder)).contains("View Our Menu"));
    }
}
