package com.dorvidex.newgraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvidex.standin.StandInBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationsTest {
    StandInBackend backend;
    /**
     * Set by openDowntown; tapLink reads started intents from it, so a test must open the location
     * first.
     */
    MainFragmentActivity activity;

    @Before
    public void resetBackend() throws Exception {
        backend = AppRunner.backend();
        backend.reset();
    }

    /** Starts the app, taps Locations in the side menu, then the Downtown row; returns the location's page. */
    Fragment openDowntown() throws Exception {
        activity = AppRunner.start();
        AppRunner.tapSideMenu(activity, "Locations");
        Fragment list = AppRunner.shown(activity);
        assertTrue(list instanceof LocationsFragment);
        // The list shows two locations, the first with an extra note line below its city.
        assertEquals(Arrays.asList("Cedar Hollow Downtown", "Austin, TX", "Happy hour 3-6 pm daily", "Cedar Hollow South Lamar", "Austin, TX"),
                AppRunner.texts(list.getView()));
        ListView rows = (ListView) list.getView().findViewById(R.id.locationsListView);
        // getView with no convertView builds row 0, the Downtown location, and clicking it opens
        // that location's pager screen.
        rows.getAdapter().getView(0, null, rows).performClick();
        AppRunner.settle();
        return AppRunner.shown(activity);
    }


    /** The page of the pager (a user swipe to it) as its fragment. */
    static <T extends Fragment> T page(Fragment pagerScreen, int index, Class<T> type) {
        ((ViewPager) pagerScreen.getView().findViewById(R.id.pager)).setCurrentItem(index);
        AppRunner.settle();
        // Returns the first child fragment of the wanted class and throws AssertionError when none
        // is present.
        for (Fragment f : pagerScreen.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    Intent tapLink(View page, int textViewId) {
        TextView view = (TextView) page.findViewById(textViewId);
        // The text must be Spanned with at least one URLSpan; the first span is clicked as a tap
        // on the link would.
        URLSpan[] spans = ((Spanned) view.getText()).getSpans(0, view.getText().length(), URLSpan.class);
        spans[0].onClick(view);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void locationPageShowsItAndHandsOnToMapsDialerEmailAndBrowser() throws Exception {
        Fragment screen = openDowntown();
        ViewPager pager = (ViewPager) screen.getView().findViewById(R.id.pager);
        // Four pages; index 2 is titled Events, matching the EventsFragment looked up in the next
        // test.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Events", pager.getAdapter().getPageTitle(2));
        View info = page(screen, 0, LocationFragment.class).getView();
        List<String> texts = AppRunner.texts(info);
        assertTrue(texts.containsAll(Arrays.asList("412 Congress Ave", "Suite 100", "Austin, TX 78701", "3 pm - 12 am",
                "Kid and dog friendly until 9 pm.", "downtown@example.com", "512-555-0140", "Parking")));

        AppRunner.addMapsApp(activity);
        info.findViewById(R.id.addressHolderLayout).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        // The map URI puts the coordinates both in the geo part and in q, with the location name
        // in parentheses and spaces as +.
        assertEquals("geo:30.2669,-97.7428?q=30.2669,-97.7428(Cedar+Hollow+Downtown)", map.getDataString());

        // The dialer URI drops the dashes of the shown number 512-555-0140; the mail link becomes
        // a mailto URI.
        assertEquals("tel:5125550140", tapLink(info, R.id.phoneTextView).getDataString());
        assertEquals("mailto:downtown@example.com", tapLink(info, R.id.emailTextView).getDataString());
        ((ViewGroup) info.findViewById(R.id.websiteLinksHolder)).getChildAt(0).performClick();
        // The first website link opens the browser with an ACTION_VIEW intent to its URL.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/cedarhollow/parking", browser.getDataString());
    }

    @Test
    public void linksOpenTheLocationsMenuServicesEventsAndOffers() throws Exception {
        Fragment screen = openDowntown();
        List<String> events = AppRunner.rowTexts(page(screen, 2, EventsFragment.class).getView());
        assertTrue(events.toString(), events.containsAll(Arrays.asList("Holiday Lights Live Music", "New Year Beer Tasting")));
        List<String> offers = AppRunner.rowTexts(page(screen, 3, OffersFragment.class).getView());
        assertTrue(offers.toString(), offers.containsAll(Arrays.asList("Happy Hour Pints", "Free Soft Pretzel")));
        // Growler Fill Special must not appear among this location's offers.
        assertFalse(offers.contains("Growler Fill Special"));

        View info = page(screen, 0, LocationFragment.class).getView();
        ViewGroup services = (ViewGroup) info.findViewById(R.id.servicesLinearLayout);
        // Child 1 of the services layout is the Services link; its detail button opens a screen
        // whose first page is a ServicesFragment.
        assertEquals("Services", ((TextView) services.getChildAt(1).findViewById(R.id.detailTextView)).getText().toString());
        services.getChildAt(1).findViewById(R.id.detailButton).performClick();
        AppRunner.settle();
        assertTrue(AppRunner.rowTexts(page(AppRunner.shown(activity), 0, ServicesFragment.class).getView()).contains("Private Barrel Room"));

        activity.onBackPressed();
        AppRunner.settle();
        // After back, the Info page is found again from the shown screen rather than reusing the
        // earlier view.
        info = page(AppRunner.shown(activity), 0, LocationFragment.class).getView();
        ((ViewGroup) info.findViewById(R.id.menusLinearLayout)).getChildAt(1).findViewById(R.id.detailButton).performClick();
        AppRunner.settle();
        List<String> menu = AppRunner.rowTexts(page(AppRunner.shown(activity), 0, MenusFragment.class).getView());
        assertTrue(menu.toString(), menu.contains("Hill Country IPA"));
    }

    @Test
    public void documentDownloadsFromTheStandInAndOpens() throws Exception {
        Fragment screen = openDowntown();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Storage read permission is granted before the documents page is used.
        ListView docs = (ListView) page(screen, 1, DocumentsFragment.class).getView().findViewById(R.id.documentsListView);
        View row = docs.getAdapter().getView(0, null, docs);
        assertEquals("Food Menu", ((TextView) row.findViewById(R.id.documentTextView)).getText().toString());
        row.performClick();
        // The download runs on until an activity is started, so the test waits for one instead of
        // a single settle.
        AppRunner.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        File file = new File(open.getData().getPath());
        assertEquals("menu_food.pdf", file.getName());
        // The opened file must be the downloaded PDF, checked by its name and the start of its
        // bytes.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").startsWith("%PDF-1.4\n% Food Menu"));
    }

    @Test
    public void facebookShareNeedsTheFacebookAppThenGoesToTheSdk() throws Exception {
        View info = page(openDowntown(), 0, LocationFragment.class).getView();
        View facebook = info.findViewById(R.id.facebookButton);
        assertEquals(View.VISIBLE, facebook.getVisibility());
        facebook.performClick();
        assertEquals("You must install the native Facebook app in order to share this.", AppRunner.alertMessage());
        // Without the app installed a tap alerts; the dialog is dismissed before retrying.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        PackageInfo facebookApp = new PackageInfo();
        facebookApp.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(facebookApp);
        // After installing a package of that name, the shadow dialog is reset so a null latest
        // dialog proves the second tap raised none, and the callback manager is set.
        ShadowAlertDialog.reset();
        facebook.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(activity.callbackManager);
    }
}
