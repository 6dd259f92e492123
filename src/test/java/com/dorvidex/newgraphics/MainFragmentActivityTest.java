/*
 * Starts MainFragmentActivity against the reset backend and checks the frame it builds: the top
 * bar visible, HomeFragment shown, the dock's five tabs in order, and the side menu list.
 */
package com.dorvidex.newgraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentActivityTest {

    @Before
    public void resetBackend() throws Exception {
        AppRunner.backend().reset();
    }

    @Test
    public void opensWithTopBarDockAndSideMenuFromTheBusiness() throws Exception {
        MainFragmentActivity activity = AppRunner.start();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.topMenu).getVisibility());
        assertTrue(AppRunner.shown(activity) instanceof HomeFragment);

        // Tab titles are read from each dock child's titleTextView, in child order.
        LinearLayout dock = (LinearLayout) activity.findViewById(R.id.dockItemHolder);
        List<String> dockNames = new ArrayList<>();
        for (int i = 0; i < dock.getChildCount(); i++) {
            dockNames.add(((TextView) dock.getChildAt(i).findViewById(R.id.titleTextView)).getText().toString());
        }
        assertEquals(Arrays.asList("Home", "Events", "Menu", "Offers", "Profile"), dockNames);

        ListView side = (ListView) activity.findViewById(R.id.rightSideListView);
        // The side list's adapter holds two rows more than menuItems; the test pins that
        // difference.
        assertEquals(activity.menuItems.size() + 2, side.getAdapter().getCount());
        assertEquals("Home", activity.menuItems.get(0).name);
        // texts gathers the strings of the header's views, so this needs one of them to equal 1.0
        // exactly.
        assertTrue(AppRunner.texts(activity.headerView).contains("1.0"));
    }
}
