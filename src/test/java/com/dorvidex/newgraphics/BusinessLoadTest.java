/*
 * Follows where MainFragmentActivity gets its business data across starts: the shipped asset on
 * create, then the getBusiness reply applied and stored in businessData247 on resume. On a later
 * create it reuses the stored reply, and it keeps the asset when the server is down. Tests rename
 * the backend's first section so the dock's first title shows which source was applied.
 */
package com.dorvidex.newgraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvidex.standin.StandInBackend;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BusinessLoadTest {
    StandInBackend backend;

    /**
     * The backend is one shared instance for the JVM, so its state is reset before each test.
     */
    @Before
    public void resetBackend() throws Exception {
        backend = AppRunner.backend();
        backend.reset();
    }

    /**
     * This assumes the dock has at least one child, each with a titleTextView.
     */
    static String firstDockName(MainFragmentActivity activity) {
        LinearLayout dock = (LinearLayout) activity.findViewById(R.id.dockItemHolder);
        return ((TextView) dock.getChildAt(0).findViewById(R.id.titleTextView)).getText().toString();
    }

    void renameHomeSection(String name) {
        // Only the next reply carries the new name; the shipped asset still says "Home".
        JsonObject home = backend.state().getAsJsonArray("section").get(0).getAsJsonObject();
        home.addProperty("name", name);
    }

    @Test
    public void firstStartShowsTheAssetThenStoresAndAppliesTheRefresh() throws Exception {
        renameHomeSection("Welcome");
        ActivityController<MainFragmentActivity> controller = AppRunner.create();
        MainFragmentActivity activity = controller.get();
        // No reply has been applied before resume, so the dock still shows the asset's name.
        assertEquals("Home", firstDockName(activity));

        AppRunner.resume(controller);
        assertEquals("Welcome", firstDockName(activity));
        assertEquals("Welcome", activity.menuItems.get(0).name);
        File stored = new File(activity.getFilesDir(), "businessData247");
        assertTrue(new String(Files.readAllBytes(stored.toPath()), "UTF-8").contains("\"Welcome\""));
        assertTrue(AppRunner.shown(activity) instanceof HomeFragment);
    }

    @Test
    public void secondStartLoadsTheStoredReplyBeforeAnyNetworkCall() throws Exception {
        renameHomeSection("Caf\u00e9 Home");  // the stored reply holds it as UTF-8 bytes
        AppRunner.start().finish();
        // This is the baseline count after the first run, which stored its reply.
        int refreshes = backend.received("getBusiness").size();
        // Renamed after storing, so a fresh fetch would show up as "Newer Home" instead of the
        // stored name.
        renameHomeSection("Newer Home");

        ActivityController<MainFragmentActivity> second = AppRunner.create();
        assertEquals("Caf\u00e9 Home", firstDockName(second.get()));
        // An unchanged count proves create read the file, not the network.
        assertEquals(refreshes, backend.received("getBusiness").size());

        // Within the business's refreshPeriod (300 s) the resume does not ask again.
        AppRunner.resume(second);
        assertEquals(refreshes, backend.received("getBusiness").size());
        assertEquals("Caf\u00e9 Home", firstDockName(second.get()));
    }

    @Test
    public void withNoServerTheAppOpensOnTheAssetAndTheRefreshFails() throws Exception {
        // With the backend stopped, the getBusiness request fails.
        backend.stop();
        try {
            MainFragmentActivity activity = AppRunner.start();
            assertEquals("Home", firstDockName(activity));
            assertTrue(AppRunner.shown(activity) instanceof HomeFragment);
            // A failed refresh leaves nothing stored.
            assertFalse(new File(activity.getFilesDir(), "businessData247").exists());
            // The refreshing indicator is hidden again after the failure.
            assertEquals(View.GONE, activity.findViewById(R.id.refreshingView).getVisibility());
        } finally {
            // Restarted in finally so later tests in the same JVM find the shared backend running.
            backend.start();
        }
    }
}
