/*
 * Exercises the beer finder screen under Robolectric: place searches, location fixes, the item
 * filter, the details and item pages it opens, and the alerts for failures. A Geocoder shadow
 * answers name lookups from a static map that @Before fills with two places and @After clears, so
 * any other name geocodes to an empty list. openFinder must run first, since it sets the activity
 * and finder fields that search and results use. results flattens each row's texts, so a store
 * name is followed by its distance.
 */
package com.dorvidex.newgraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FinderTest.PlaceGeocoder.class)
public class FinderTest {
    /**
     * Set by openFinder and read by every helper and test that follows it.
     */
    MainFragmentActivity activity;
    FinderFragment finder;

    /**
     * Robolectric's ShadowGeocoder answers only the listener form of getFromLocationName on SDK 33+, so the blocking
     * form the app calls would wait for a geocoder service; this shadow answers it from the places a test gives.
     */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Static, so shared across tests and cleared after each one; keyed by the exact search
         * text.
         */
        static final Map<String, Address> places = new HashMap<>();

        /**
         * Applies only on SDK 33 and above; replies through the listener with the registered
         * Address as a one-item list, or an empty list.
         */
        @Implementation(minSdk = 33)
        protected void getFromLocationName(String name, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
                double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
            Address place = places.get(name);
            listener.onGeocode(place == null ? Collections.<Address>emptyList() : Collections.singletonList(place));
        }
    }

    static void place(String name, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        PlaceGeocoder.places.put(name, address);
    }

    @Before
    public void resetBackend() throws Exception {
        AppRunner.backend().reset();
        // Clears local broadcast receivers from earlier tests, then registers a nearby postal code
        // and a far city for the search tests.
        AppRunner.forgetLocalBroadcastReceivers();
        place("78704", 30.2430, -97.7700);
        place("Denver, CO", 39.7392, -104.9903);
    }

    @After
    public void forgetPlaces() {
        PlaceGeocoder.places.clear();
    }

    void openFinder() throws Exception {
        activity = AppRunner.start();
        AppRunner.tapSideMenu(activity, "Beer Finder");
        finder = (FinderFragment) AppRunner.shown(activity);
        // Opening the finder must itself request coarse location permission, checked through the
        // last request the shadow activity saw.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    void search(String text) {
        EditText field = (EditText) finder.getView().findViewById(R.id.searchEditText);
        field.setText(text);
        // onEditorAction with IME_ACTION_DONE acts as the user pressing done, which starts the
        // search; settle follows so results are in place before assertions.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppRunner.settle();
    }

    List<String> results() {
        // Flattened row texts, such as a name followed by its distance 1.4.
        return AppRunner.rowTexts(finder.getView().findViewById(R.id.locationsListView));
    }

    @Test
    public void placeSearchKeepsWhatIsWithin100MilesNearestFirstAndFiltersByItem() throws Exception {
        openFinder();
        search("78704");
        // Three stores fall within 100 miles of 78704, ordered by distance 1.4, 2.9, 5.9.
        assertEquals(Arrays.asList("Barton Springs Market", "1.4", "Eastside Bottle Shop", "2.9", "North Loop Grocery", "5.9"), results());

        finder.getView().findViewById(R.id.beerFilterButtonLayout).performClick();
        ListView filters = (ListView) finder.getView().findViewById(R.id.beerFilterListView);
        assertEquals(Arrays.asList("All Beers", "Cedar Hollow Lager 6-pack", "Hill Country IPA 4-pack"), AppRunner.rowTexts(filters));
        // getView with no convertView builds row 2, the IPA filter, and clicking it applies it;
        // the store at 5.9 drops out under that filter.
        filters.getAdapter().getView(2, null, filters).performClick();
        AppRunner.settle();
        assertEquals("Hill Country IPA 4-pack", ((TextView) finder.getView().findViewById(R.id.filterTextView)).getText().toString());
        assertEquals(Arrays.asList("Barton Springs Market", "1.4", "Eastside Bottle Shop", "2.9"), results());
    }

    @Test
    public void keysTypedOnAKeyboardReachTheSearchField() throws Exception {
        openFinder();
        EditText field = (EditText) finder.getView().findViewById(R.id.searchEditText);
        // Each key goes as a down then an up event; 7 and 8 are typed and DEL removes the 8,
        // leaving 7.
        for (int key : new int[]{KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_DEL}) {
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals("7", field.getText().toString());
    }

    @Test
    public void aLocationFixArrivingAfterAPlaceSearchLeavesItsResults() throws Exception {
        openFinder();
        // Grants permission, enables the network provider and answers the permission request
        // before searching, so a later fix can reach the finder.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) activity.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppRunner.settle();
        search("78704");
        List<String> found = results();

        android.location.Location here = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(30.2747);
        here.setLongitude(-97.7404);
        here.setTime(System.currentTimeMillis());
        // A fix arriving after the place search must not replace its results with ones measured
        // from the fix.
        shadowOf(locations).simulateLocation(here);
        AppRunner.settle();
        assertEquals(found, results());
    }

    @Test
    public void currentLocationFindsTheNearestAndOpensItsDetailsAndItem() throws Exception {
        openFinder();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        LocationManager locations = (LocationManager) activity.getSystemService(LocationManager.class);
        android.location.Location here = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(30.2747);
        here.setLongitude(-97.7404);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The last known location is set before the permission answer so the locate button has a
        // fix to use.
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppRunner.settle();

        finder.getView().findViewById(R.id.locateButton).performClick();
        AppRunner.settle();
        assertEquals("Current Location", ((EditText) finder.getView().findViewById(R.id.searchEditText)).getText().toString());
        // Measured from the fix, the order differs from the place search: the store at 1.2 now
        // leads and the third is at 3.2.
        assertEquals(Arrays.asList("Eastside Bottle Shop", "1.2", "Barton Springs Market", "1.4", "North Loop Grocery", "3.2"), results());

        ListView list = (ListView) finder.getView().findViewById(R.id.locationsListView);
        // Row 0 is the nearest store; tapping it opens its details page.
        list.getAdapter().getView(0, null, list).performClick();
        AppRunner.settle();
        Fragment details = AppRunner.shown(activity);
        assertEquals(Arrays.asList("Eastside Bottle Shop", "(512) 555-0210", "1400 E 6th St\nAustin, TX 78702", "2 Beers Offered",
                "Cedar Hollow Lager 6-pack", "Call", "Map"), AppRunner.texts(details.getView()));
        details.getView().findViewById(R.id.callButton).performClick();
        // The dialer URI keeps the dashes and drops the parentheses and space of the shown number.
        assertEquals("tel:512-555-0210", shadowOf(activity).getNextStartedActivity().getDataString());
        // A maps app is registered before tapping Map so the geo intent can be started.
        AppRunner.addMapsApp(activity);
        details.getView().findViewById(R.id.mapButton).performClick();
        // The two shown address lines are joined by a semicolon and space and URL-encoded into q:
        // %3B is the semicolon, %2C the comma and + a space.
        assertEquals("geo:0,0?q=1400+E+6th+St%3B+Austin%2C+TX+78702", shadowOf(activity).getNextStartedActivity().getDataString());

        // Tapping the item label opens the item detail fragment, whose Learn More button opens the
        // item's web page.
        details.getView().findViewById(R.id.beerLabel).performClick();
        AppRunner.settle();
        Fragment item = AppRunner.shown(activity);
        assertTrue(item instanceof FinderObjectDetailsFragment);
        assertTrue(AppRunner.texts(item.getView()).containsAll(Arrays.asList("Cedar Hollow Lager 6-pack", "Helles lager", "4.8%", "18",
                "Year round", "Crisp and bready, brewed with Texas-grown barley.", "Learn More")));
        item.getView().findViewById(R.id.websiteButton).performClick();
        assertEquals("https://www.example.com/cedarhollow/lager", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPlaceThatCannotBeFoundAlerts() throws Exception {
        openFinder();
        search("Atlantis");
        // An unregistered name geocodes to an empty list, which raises the address alert and
        // leaves the list empty.
        assertEquals("Something went wrong searching for the address you entered. Double check your address and internet connection and try again.", AppRunner.alertMessage());
        assertEquals(Collections.emptyList(), results());
    }

    @Test
    public void nothingWithin100MilesAlerts() throws Exception {
        openFinder();
        search("Denver, CO");
        // Denver geocodes, but no store lies within 100 miles, so the distance alert shows
        // instead.
        assertEquals("We were unable to find any results within 100 miles of the search.", AppRunner.alertMessage());
        assertEquals(Collections.emptyList(), results());
    }

    @Test
    public void refusedLocationPermissionAlerts() throws Exception {
        openFinder();
        // Tapping locate and then denying permission shows the alert, hides the progress bar again
        // and lists nothing.
        finder.getView().findViewById(R.id.locateButton).performClick();
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        AppRunner.settle();
        assertEquals("You must allow location access in order to find our beer near you.", AppRunner.alertMessage());
        assertEquals(View.GONE, finder.getView().findViewById(R.id.progressBar1).getVisibility());
        assertEquals(Collections.emptyList(), results());
    }
}
