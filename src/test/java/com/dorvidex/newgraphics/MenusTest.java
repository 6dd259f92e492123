/*
 * Exercises the Menu tab and the screens reached from it: the category pager, the sub-category
 * spinner and the search filter, ticks and like votes surviving a business reload, the item
 * detail's link and its two share paths, and the My Likes list. Setup only resets the backend and
 * clears local broadcast receivers; each test starts the activity itself, so it can first change
 * backend data, grant a permission or install a package. Helpers find a category's page among the
 * pager's current child fragments, read row titles through AppRunner.row, and name the drawable
 * resource a view shows.
 */
package com.dorvidex.newgraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvidex.standin.StandInBackend;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {
    /**
     * Kept so tests can change backend data before start and read its requests afterwards.
     */
    StandInBackend backend;
    /**
     * Set by each test when it starts the app, not in setup.
     */
    MainFragmentActivity activity;

    @Before
    public void resetBackend() throws Exception {
        backend = AppRunner.backend();
        backend.reset();
        AppRunner.forgetLocalBroadcastReceivers();
    }

    /** The list of the menu's page for this category (of the pages the pager holds now). */
    ListView page(String category) {
        // Every child fragment is cast to MenusFragment, so another kind of child would throw
        // ClassCastException; a page the pager has not created yet is not found and ends in the
        // AssertionError.
        for (Fragment f : AppRunner.shown(activity).getChildFragmentManager().getFragments()) {
            if (((MenusFragment) f).categoryObject.name.equals(category)) {
                return ((MenusFragment) f).lv;
            }
        }
        throw new AssertionError("no page " + category);
    }

    /** The titles of a menu page's rows, the header row first. */
    List<String> titles(ListView page) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < page.getAdapter().getCount(); i++) {
            titles.add(((TextView) AppRunner.row(page, i).findViewById(R.id.menuTitleTextView)).getText().toString());
        }
        return titles;
    }

    /**
     * Matches by prefix, because an item's title can carry a price suffix, as in "Hazy Hollow -
     * Pint $7"; the first matching row wins.
     */
    View itemRow(ListView page, String titleStart) {
        for (int i = 0; i < page.getAdapter().getCount(); i++) {
            View row = AppRunner.row(page, i);
            if (((TextView) row.findViewById(R.id.menuTitleTextView)).getText().toString().startsWith(titleStart)) {
                return row;
            }
        }
        throw new AssertionError("no item " + titleStart);
    }

    /**
     * Names a view's drawable by the resource id Robolectric's shadow recorded at its creation:
     * the image for an ImageView, the background for any other view.
     */
    static int drawn(View view) {
        return view instanceof ImageView ? shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()
                : shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void menuFiltersByCategorySubCategoryAndSearchAndKeepsTicksAndVotes() throws Exception {
        activity = AppRunner.start();
        AppRunner.tapDock(activity, "Menu");
        ViewPager pager = (ViewPager) AppRunner.shown(activity).getView().findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(Arrays.asList("Full Menu", "Beer", "Food"), Arrays.asList(pager.getAdapter().getPageTitle(0).toString(),
                pager.getAdapter().getPageTitle(1).toString(), pager.getAdapter().getPageTitle(2).toString()));
        // Six rows, counting the page's header row.
        assertEquals(6, page("Full Menu").getAdapter().getCount());
        // Beer lists its header, then three items; only the Hazy Hollow row has its price in the
        // title.
        assertEquals(Arrays.asList("On tap now", "Hill Country IPA", "Hazy Hollow - Pint $7", "Cedar Hollow Lager"), titles(page("Beer")));

        Spinner subCategories = (Spinner) ((View) page("Beer").getParent()).findViewById(R.id.spinner1);
        assertEquals(3, subCategories.getAdapter().getCount());
        // Position 2 is Lagers, so below the header only the lager is left.
        subCategories.setSelection(2);  // Show All, IPAs, Lagers
        AppRunner.settle();
        assertEquals(Arrays.asList("On tap now", "Cedar Hollow Lager"), titles(page("Beer")));

        ((TextView) AppRunner.shown(activity).getView().findViewById(R.id.searchEditText)).setText("HAZY");
        AppRunner.settle();
        assertEquals(Arrays.asList("Everything we pour and plate", "Hazy Hollow - Pint $7"), titles(page("Full Menu")));

        View hazy = itemRow(page("Full Menu"), "Hazy Hollow");
        // The tick and the like are separate controls on the same row; only the like sends a
        // request.
        hazy.findViewById(R.id.checkboxHolder).performClick();
        hazy.findViewById(R.id.likeButton).performClick();
        AppRunner.settle();
        JsonObject vote = backend.received("likeDislikeMenuItem").get(0);
        // The vote carries the item id, the status and this device's id from AppRunner.DEVICE_ID.
        assertEquals(Arrays.asList("1202", "like", AppRunner.DEVICE_ID), Arrays.asList(vote.get("menuItem_id").getAsString(),
                vote.get("status").getAsString(), vote.get("device_id").getAsString()));
        assertEquals("like", backend.state().getAsJsonObject("server").getAsJsonArray("menuVotes").get(0).getAsJsonObject().get("status").getAsString());

        // Home's Refresh reloads the business; the vote comes back from getBusiness, the tick from the device.
        AppRunner.tapDock(activity, "Home");
        activity.findViewById(R.id.topLeftButton).performClick();
        // The first getBusiness request came at startup, so a second one plus the hidden
        // refreshing view means the reload has finished.
        AppRunner.waitFor(() -> backend.received("getBusiness").size() == 2 && activity.findViewById(R.id.refreshingView).getVisibility() == View.GONE);
        AppRunner.tapDock(activity, "Menu");
        // The rows are looked up again, because the old hazy view is not checked after the reload.
        hazy = itemRow(page("Full Menu"), "Hazy Hollow");
        assertEquals(R.drawable.checkbox_on, drawn(hazy.findViewById(R.id.checkboxButton)));
        assertEquals(R.drawable.optlike_on, drawn(hazy.findViewById(R.id.likeButton)));
        // The untouched lager is still unticked, so the tick belongs to the one item.
        assertEquals(R.drawable.checkbox_off, drawn(itemRow(page("Full Menu"), "Cedar Hollow Lager").findViewById(R.id.checkboxButton)));
    }

    @Test
    public void menuItemDetailShowsTheItemAndSharesItByTheShareSheet() throws Exception {
        // Without a Facebook page for the item's location, the item is shared by the system's share sheet.
        backend.state().getAsJsonArray("location").get(0).getAsJsonObject().remove("facebookId");
        activity = AppRunner.start();
        // The share below attaches a .png stream; the storage permission is granted before the
        // detail screen needs it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppRunner.tapDock(activity, "Menu");
        itemRow(page("Full Menu"), "Hill Country IPA").performClick();
        AppRunner.settle();

        List<String> screen = AppRunner.texts(activity.findViewById(R.id.fragmentHolder));
        assertTrue(screen.containsAll(Arrays.asList("Hill Country IPA", "Pint $7", "Pitcher $24", "Brewer notes",
                "Cedar Hollow Downtown", "Vote for your favorite:", "Vote: Favorite Bite")));
        String description = ((TextView) activity.findViewById(R.id.menuItemDescriptionTextView)).getText().toString();
        // The description has the list item's text but no <li> tag, so the HTML is rendered rather
        // than shown as source.
        assertTrue(description.contains("Piney, bright and dry.") && description.contains("Citra and Simcoe hops") && !description.contains("<li>"));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.photoSlider)).getChildCount());
        // With facebookId removed, the Facebook share view is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.socialShareView).getVisibility());

        // The link opens the item's web address in another activity, read back from the shadow.
        activity.findViewById(R.id.linkView).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://www.example.com/cedarhollow/beers/ipa"), browser.getData());

        activity.findViewById(R.id.shareLayout).performClick();
        // The share sheet is a chooser titled Share Menu Item that wraps an ACTION_SEND intent
        // with the image.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Menu Item", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(".png"));
    }

    @Test
    public void menuItemOfALocationOnFacebookIsSharedThroughTheFacebookApp() throws Exception {
        activity = AppRunner.start();
        // Registers a package with the Facebook app's name with the shadow package manager, so the
        // app finds it installed.
        PackageInfo facebookApp = new PackageInfo();
        facebookApp.packageName = "com.facebook.katana";
        facebookApp.applicationInfo = new ApplicationInfo();
        facebookApp.applicationInfo.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(facebookApp);
        AppRunner.tapDock(activity, "Menu");
        itemRow(page("Full Menu"), "Hazy Hollow").performClick();
        AppRunner.settle();
        // Here the location keeps its facebookId, so the share-sheet layout is hidden in favour of
        // the Facebook button.
        assertEquals(View.GONE, activity.findViewById(R.id.shareLayout).getVisibility());

        activity.findViewById(R.id.facebookButton).performClick();
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.katana", facebook.getPackage());
        // The intent goes to the Facebook app's package, with the location's place id and one
        // photo.
        assertEquals("cedarhollowdowntown", facebook.getStringExtra("place_id"));
        assertEquals(1, facebook.getIntExtra("photo_count", 0));
    }

    @Test
    public void myLikesListsWhatThisDeviceLikedOrDisliked() throws Exception {
        // The server's votes are replaced before start: a dislike from this device and a like from
        // another device.
        JsonArray votes = new JsonArray();
        votes.add(vote(AppRunner.DEVICE_ID, "1205", "dislike"));
        votes.add(vote("another-device", "1204", "like"));
        backend.state().getAsJsonObject("server").add("menuVotes", votes);
        activity = AppRunner.start();
        AppRunner.tapSideMenu(activity, "My Likes");
        ListView list = (ListView) activity.findViewById(R.id.likesDislikesListView);
        // titles reads every row of this list, so the expected names here include no header row.
        assertEquals(Arrays.asList("Hill Country IPA"), titles(list));

        // The dislikes button swaps the contents of the same ListView, so the list found above is
        // read again.
        activity.findViewById(R.id.dislikesButton).performClick();
        AppRunner.settle();
        assertEquals(Arrays.asList("Cedar Hollow Lager", "Smoked Brisket Sandwich - Sandwich $14"), titles(list));
    }

    /**
     * Builds a vote with the same three keys that likeDislikeMenuItem sends.
     */
    static JsonObject vote(String device, String item, String status) {
        JsonObject vote = new JsonObject();
        vote.addProperty("menuItem_id", item);
        vote.addProperty("device_id", device);
        vote.addProperty("status", status);
        return vote;
    }
}
