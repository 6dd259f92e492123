/*
 * Opens the Documents section and follows one document through the storage-permission prompt, a
 * single download and repeated opening in a viewer. grantStorage plays the system's part in the
 * permission flow and checks the app's answer.
 */
package com.dorvidex.newgraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import org.robolectric.shadows.ShadowActivity;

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
        AppRunner.tapSideMenu(activity, "Documents");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The business has one document tab.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("Menus & Guides", pager.getAdapter().getPageTitle(0));
        // The page's fragment is taken from the adapter's registry to reach its list.
        ListView list = (ListView) ((SmartFragmentStatePagerAdapter) pager.getAdapter()).getRegisteredFragment(0).getView().findViewById(R.id.documentsListView);
        // rowTexts builds each row from the adapter, so rows need not be on screen.
        assertEquals(Arrays.asList("Food Menu", "Event Packages"), AppRunner.rowTexts(list));

        // The first tap asks for the storage permission; once granted, the app asks for another tap.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");  // the device's PDF type
        AppRunner.row(list, 0).performClick();
        AppRunner.settle();
        grantStorage(activity);

        // Then it downloads the document once and opens it in a viewer at each tap.
        File file = new File(Environment.getExternalStorageDirectory(), "menu_food.pdf");
        // The first tap downloads the document; the second reuses the file, as the count below
        // proves.
        for (int tap = 0; tap < 2; tap++) {
            AppRunner.row(list, 0).performClick();
            AppRunner.settle();
            // Each tap starts one viewer, and each call consumes one start.
            Intent viewer = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, viewer.getAction());
            assertEquals("application/pdf", viewer.getType());
            assertEquals(file.getPath(), viewer.getData().getPath());
        }
        // One request covers both taps, and grantStorage saw none before them.
        assertEquals(1, backend.received("documentServe.php").size());
        assertTrue(file.length() > 0);
        // After the download, the row's second text shows the size in MB.
        assertTrue(AppRunner.texts(AppRunner.row(list, 0)).get(1).endsWith(" MB"));
    }

    /** Grants the storage permission the app asked for, as the system's prompt does, and checks the app's answer. */
    static void grantStorage(MainFragmentActivity activity) {
        // The first recorded start is the permission prompt from the first tap.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // The result is delivered by hand, as the prompt's answer, so the app's callback shows its
        // alert.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Success! You can access downloaded documents. Please try again.", AppRunner.alertMessage());
        // This is a static method, so it reaches the backend through AppRunner.
        assertTrue(AppRunner.backend.received("documentServe.php").isEmpty());
    }
}
