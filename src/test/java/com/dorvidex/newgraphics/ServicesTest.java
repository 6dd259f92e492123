/*
 * Opens the Services section and checks the tabbed lists its pager shows. The checks cover page
 * titles, each row's title and button labels, and the HTML description rendered with bullet spans.
 * They also cover the document download behind a row: the first tap on the documents holder asks
 * for the storage permission. After DocumentsTest.grantStorage, a second tap downloads the file to
 * external storage and starts a view intent for it.
 */
package com.dorvidex.newgraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvidex.customclass.SmartFragmentStatePagerAdapter;
import com.dorvidex.standin.StandInBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    StandInBackend backend;

    @Before
    public void resetBackend() throws Exception {
        backend = AppRunner.backend();
        backend.reset();
    }

    @Test
    public void listsServicesWithTheirHtmlAndOpensTheirDocument() throws Exception {
        MainFragmentActivity activity = AppRunner.start();
        AppRunner.tapSideMenu(activity, "Services");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(Arrays.asList("Events & Parties", "Tours & Classes"), Arrays.asList(pager.getAdapter().getPageTitle(0), pager.getAdapter().getPageTitle(1)));
        // getRegisteredFragment(0) returns the first tab's fragment, whose view holds the services
        // list.
        ListView list = (ListView) ((SmartFragmentStatePagerAdapter) pager.getAdapter()).getRegisteredFragment(0).getView().findViewById(R.id.servicesListView);
        assertEquals(Arrays.asList("Celebrate with us"), AppRunner.texts(AppRunner.row(list, 0)));
        assertEquals("Keg and Party Catering", AppRunner.texts(AppRunner.row(list, 2)).get(0));

        View room = AppRunner.row(list, 1);
        List<String> texts = AppRunner.texts(room);
        // Index 1 of the row's texts is left out of this check.
        assertEquals(Arrays.asList("Private Barrel Room", "Request a date", "Event Packages", "Room Photos"),
                Arrays.asList(texts.get(0), texts.get(2), texts.get(3), texts.get(4)));
        Spanned description = (Spanned) ((TextView) room.findViewById(R.id.descriptionTextView)).getText();
        // List items in the description's HTML come back as BulletSpans; there are three, and the
        // second one's text is trimmed before comparing.
        BulletSpan[] bullets = description.getSpans(0, description.length(), BulletSpan.class);
        assertEquals(3, bullets.length);
        assertEquals("Screen and sound system", description.subSequence(description.getSpanStart(bullets[1]), description.getSpanEnd(bullets[1])).toString().trim());

        // The first tap asks for the storage permission; the tap after granting it downloads and opens the document.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");  // the device's PDF type
        room.findViewById(R.id.documentsHolder).performClick();
        AppRunner.settle();
        DocumentsTest.grantStorage(activity);
        room.findViewById(R.id.documentsHolder).performClick();
        AppRunner.settle();
        // The download asks documentServe.php for the file by name.
        assertEquals("event_packages.pdf", backend.received("documentServe.php").get(0).get("url").getAsString());
        File file = new File(Environment.getExternalStorageDirectory(), "event_packages.pdf");
        // The saved file begins with the "%PDF" header, so the downloaded bytes were written as
        // received.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").startsWith("%PDF"));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The view intent uses the type registered for pdf above and points at the saved file's
        // path.
        assertEquals(file.getPath(), viewer.getData().getPath());
    }
}
