package com.dorvidex.newgraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import com.dorvidex.customclass.SmartFragmentStatePagerAdapter;
import com.dorvidex.standin.StandInBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    StandInBackend backend;

    @Before
    public void resetBackend() throws Exception {
        backend = AppRunner.backend();
        backend.reset();
    }

    @Test
    public void downloadsADocumentOnceAndOpensItInAViewer() throws Exception {
        MainFragmentActivity activity = AppRunner.start();
        AppRunner.openSideMenuSection(activity, "Documents");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("Menus & Guides", pager.getAdapter().getPageTitle(0));
        ListView list = (ListView) ((SmartFragmentStatePagerAdapter) pager.getAdapter()).getRegisteredFragment(0).getView().findViewById(R.id.documentsListView);
        assertEquals(Arrays.asList(Arrays.asList("Food Menu"), Arrays.asList("Event Packages")), AppRunner.rowTexts(list));

        // The device can show PDFs and lets the app read its storage.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File file = new File(Environment.getExternalStorageDirectory(), "menu_food.pdf");
        for (int tap = 0; tap < 2; tap++) {
            AppRunner.row(list, 0).performClick();
            AppRunner.settle();
            Intent viewer = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, viewer.getAction());
            assertEquals("application/pdf", viewer.getType());
            assertEquals(file.getPath(), viewer.getData().getPath());
        }
        assertEquals(1, backend.received("documentServe.php").size());
        assertTrue(file.length() > 0);
        assertTrue(AppRunner.texts(AppRunner.row(list, 0)).get(1).endsWith(" MB"));
    }
}
