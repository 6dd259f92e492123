/*
 * Opens the Testimonials section from the More screen of a started app and checks each row's quote
 * and author. It also checks that only a row with a video shows its web view, loaded with an
 * embedded player page. The backend is reset before the test so the list holds the testimonials it
 * starts with.
 */
package com.dorvidex.newgraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TestimonialsTest {

    @Before
    public void resetBackend() throws Exception {
        AppRunner.backend().reset();
    }

    @Test
    public void listsTheTestimonialsWithTheirVideo() throws Exception {
        MainFragmentActivity activity = AppRunner.start();
        AppRunner.tapSideMenu(activity, "More");
        ListView sections = (ListView) activity.findViewById(R.id.multiSectionsListView);
        // The More row is found by its text, then clicked and settled before the shown fragment is
        // checked.
        AppRunner.row(sections, AppRunner.rowTexts(sections).indexOf("Testimonials")).performClick();
        AppRunner.settle();
        assertTrue(AppRunner.shown(activity) instanceof TestimonialsFragment);

        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertEquals(Arrays.asList("Best patio in Austin and the IPA is outstanding.", "Jamie R.",
                "We held our company party in the barrel room. Flawless.", "Priya S."), AppRunner.rowTexts(list));
        assertEquals(View.GONE, AppRunner.row(list, 0).findViewById(R.id.youtubeWebViewHolder).getVisibility());
        View priya = AppRunner.row(list, 1);
        assertEquals(View.VISIBLE, priya.findViewById(R.id.youtubeWebViewHolder).getVisibility());
        // The web view's content is read back from Robolectric's shadow as the last loadData call
        // and URL-decoded before the checks. Passing the page as the assertion message shows it in
        // full when a check fails.
        String page = URLDecoder.decode(shadowOf((WebView) priya.findViewById(R.id.youtubeWebView)).getLastLoadData().data, "UTF-8");
        assertTrue(page, page.contains("<iframe class='youtube-player'") && page.contains("src='https://www.example.com/youtube/embed/barrel-room-party'"));
    }
}
