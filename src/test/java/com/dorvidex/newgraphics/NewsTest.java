/*
 * Opens the News side-menu entry and checks the merged list of news items, tweets and Facebook
 * posts in its order, then opens one row of each kind and follows its outward link. Rows are
 * tapped and the app's back button pressed through two helpers, each of which settles afterward;
 * the list view is looked up again after each back, so no view from the earlier screen is reused.
 */
package com.dorvidex.newgraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Before
    public void resetBackend() throws Exception {
        AppRunner.backend().reset();
    }

    @Test
    public void listsNewsTweetsAndPostsNewestFirstAndOpensEachKind() throws Exception {
        MainFragmentActivity activity = AppRunner.start();
        AppRunner.tapSideMenu(activity, "News");
        ListView list = (ListView) activity.findViewById(R.id.newsListView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is named by its first text: a news item's title, a tweet's handle, a
            // Facebook post's page name.
            titles.add(AppRunner.texts(AppRunner.row(list, i)).get(0));
        }
        assertEquals(Arrays.asList("Cedar Hollow Taproom", "Holiday hours", "@cedarhollow", "Winter Warmer is on tap", "@cedarhollow", "Cedar Hollow Taproom"), titles);

        // A news item: its title, date and text.
        Fragment shown = tap(activity, list, 1);
        assertTrue(shown instanceof NewsItemFragment);
        // The detail's texts must be exactly these three, in this order.
        assertEquals(Arrays.asList("Holiday hours", "12/09/26", "We close at 6 pm on Dec 24 and open at noon on Dec 26."), AppRunner.texts(shown.getView()));
        back(activity);

        // A tweet: its text, and its button opens the tweet in the browser.
        shown = tap(activity, (ListView) activity.findViewById(R.id.newsListView), 2);
        assertTrue(shown instanceof TwitterItemFragment);
        assertTrue(AppRunner.texts(shown.getView()).contains("Trivia is back tonight at South Lamar!"));
        // The tweet's button opens an ACTION_VIEW intent for the tweet's address, read back from
        // the shadow.
        shown.getView().findViewById(R.id.viewOnTwitterButton).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/twitter/cedarhollow/status/1", browser.getDataString());
        back(activity);

        // A Facebook post: its text and its picture, fetched from the picture's address.
        shown = tap(activity, (ListView) activity.findViewById(R.id.newsListView), 0);
        assertTrue(shown instanceof FacebookItemFragment);
        assertTrue(AppRunner.texts(shown.getView()).contains("Holiday Lights Live Music is next Friday."));
        ImageView picture = (ImageView) shown.getView().findViewById(R.id.facebookImage);
        // The picture arrives asynchronously, so the test waits until a drawable is set before
        // checking its intrinsic width.
        AppRunner.waitFor(() -> picture.getDrawable() != null);
        assertEquals(480, picture.getDrawable().getIntrinsicWidth());
        shown.getView().findViewById(R.id.viewOnFacebookTextView).performClick();
        assertEquals("https://www.example.com/facebook/cedarhollow/posts/1001", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Clicks the row at this position through AppRunner.row, settles, and fails unless the
     * fragment now shown has a view.
     */
    private static Fragment tap(MainFragmentActivity activity, ListView list, int position) {
        AppRunner.row(list, position).performClick();
        AppRunner.settle();
        Fragment shown = AppRunner.shown(activity);
        assertNotNull(shown.getView());
        return shown;
    }

    /**
     * Goes back through the top bar's back button, not the system back key, and settles so the
     * earlier screen is in place.
     */
    private static void back(MainFragmentActivity activity) {
        activity.findViewById(R.id.topBackButton).performClick();
        AppRunner.settle();
    }
}
