/*
 * Exercises the Our Team pages and the signed-in user's profile editor through Robolectric. Before
 * every test the StandInBackend is reset and the activity is started, and every helper works on
 * that activity. Browsing tests pick a ViewPager tab, read its grid and follow a profile's links,
 * checking each intent the activity starts and the contact operations written. Editing tests first
 * sign in from the Profile dock and open EditProfile. They then check that saving stores the new
 * fields, the hashed password and an uploaded picture. They also cover what the editor shows
 * offline or with the server stopped, and that unequal new passwords are refused before any
 * request is sent.
 */
package com.dorvidex.newgraphics;

import static com.dorvidex.newgraphics.AppRunner.alertMessage;
import static com.dorvidex.newgraphics.AppRunner.settle;
import static com.dorvidex.newgraphics.AppRunner.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dorvidex.customclass.SmartFragmentStatePagerAdapter;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.standin.StandInBackend;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
    StandInBackend backend;
    MainFragmentActivity activity;

    @Before
    public void resetBackend() throws Exception {
        backend = AppRunner.backend();
        backend.reset();
        activity = AppRunner.start();
    }


    /**
     * Sets the tab and settles before asking the adapter for the fragment at that position, so the
     * returned view belongs to the tab that is now current.
     */
    private View page(int position) {
        ViewPager pager = (ViewPager) AppRunner.shown(activity).getView().findViewById(R.id.pager);
        pager.setCurrentItem(position);
        settle();
        return ((SmartFragmentStatePagerAdapter) pager.getAdapter()).getRegisteredFragment(position).getView();
    }

    private void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Gives action and data as one string, such as "android.intent.action.VIEW tel:…".
     * getNextStartedActivity consumes each intent, so successive calls read started activities in
     * order, and a call with none left would throw here.
     */
    private String nextStarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getAction() + " " + intent.getData();
    }

    /**
     * Headers and people are separate grid children: a header yields one text and a person two.
     * Child 3 of the Brewers tab is therefore its second person, after header, person, header.
     */
    private void openBen() {
        AppRunner.tapSideMenu(activity, "Our Team");
        ((GridView) page(1).findViewById(R.id.gridView1)).getChildAt(3).performClick();
        settle();
    }

    /**
     * Only the first URLSpan is clicked. The text must be a Spanned holding at least one link, or
     * this throws.
     */
    private void clickLink(int id) {
        TextView view = (TextView) activity.findViewById(id);
        ((Spanned) view.getText()).getSpans(0, view.length(), URLSpan.class)[0].onClick(view);
    }

    @Test
    public void peopleAreListedByLetterPerTabSearchedAndOpenTheirProfile() {
        AppRunner.tapSideMenu(activity, "Our Team");
        ViewPager pager = (ViewPager) AppRunner.shown(activity).getView().findViewById(R.id.pager);
        // The three page titles are joined with spaces so a single comparison checks their order.
        assertEquals("Everyone Brewers Taproom Crew", pager.getAdapter().getPageTitle(0) + " " + pager.getAdapter().getPageTitle(1) + " " + pager.getAdapter().getPageTitle(2));
        assertEquals(Arrays.asList("A", "Anderson, Maya", "Cedar Hollow Taproom", "B", "Brooks, Ben", "Cedar Hollow Taproom"),
                texts(page(1).findViewById(R.id.gridView1)));
        assertEquals(Arrays.asList("C", "Castillo, Carla", "Cedar Hollow Taproom", "D", "Diaz, Derek", "Cedar Hollow Taproom"),
                texts(page(2).findViewById(R.id.gridView1)));

        View everyone = page(0);
        GridView grid = (GridView) everyone.findViewById(R.id.gridView1);
        // Eight adapter entries, the same number as the four letter headers and four people shown
        // across the two other tabs.
        assertEquals(8, grid.getAdapter().getCount());
        type(everyone, R.id.searchEditText, "ben");
        settle();
        // Lowercase "ben" keeps the entry whose name contains "Ben", so matching ignores case. One
        // header and one person remain, and child 1 below is that person.
        assertEquals(Arrays.asList("B", "Brooks, Ben", "Cedar Hollow Taproom"), texts(grid));

        grid.getChildAt(1).performClick();
        settle();
        List<String> profile = texts(AppRunner.shown(activity).getView());
        assertTrue(profile.containsAll(Arrays.asList("Ben Brooks", "Cedar Hollow Taproom | Assistant Brewer", "ben@example.com",
                "512-555-0112", "https://www.example.com/ben", "Ben runs the cellar and the barrel program.", "Add to Address Book")));
        // The edit button is hidden on another person's profile. logInAndEditProfile relies on it
        // being usable on the signed-in user's own profile.
        assertEquals(View.GONE, activity.findViewById(R.id.editInfoButton).getVisibility());
    }

    @Test
    public void aProfileHandsCallsMailLinksAndContactsToTheDevice() {
        openBen();
        clickLink(R.id.mobilePhoneTextView);
        // The tel: URI holds the displayed number without its dashes.
        assertEquals("android.intent.action.VIEW tel:5125550112", nextStarted());
        clickLink(R.id.emailTextView);
        assertEquals("android.intent.action.VIEW mailto:ben@example.com", nextStarted());
        clickLink(R.id.webTextView);
        assertEquals("android.intent.action.VIEW https://www.example.com/ben", nextStarted());
        activity.findViewById(R.id.peopleFacebookButton).performClick();
        assertEquals("android.intent.action.VIEW https://www.example.com/facebook/ben", nextStarted());

        // WRITE_CONTACTS is granted, and the contacts Data query returns a cursor with no rows
        // before the add button is pressed.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        shadowOf(activity.getContentResolver()).setCursor(ContactsContract.Data.CONTENT_URI, new BaseCursor() {  // no contacts yet
            @Override
            public boolean moveToNext() {
                return false;
            }

            @Override
            public void close() {
            }
        });
        activity.findViewById(R.id.addressBookButton).performClick();
        settle();
        assertEquals("The contact has been successfully added.", alertMessage());
        // Operations are read back by index: entry 1 must carry the name and entry 2 the phone
        // number. A change in the insert order breaks these checks.
        List<ContentProviderOperation> added = shadowOf(activity.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
        assertTrue(added.get(1).toString().contains("Ben Brooks"));
        assertTrue(added.get(2).toString().contains("512-555-0112"));
    }

    private void logIn() {
        AppRunner.tapDock(activity, "Profile");
        type(activity.getWindow().getDecorView(), R.id.loginEmailEditText, "maya@example.com");
        type(activity.getWindow().getDecorView(), R.id.loginPasswordEditText, "password1");
        // The signed-in user's record is the one read back later as people[0] of the backend
        // state.
        activity.findViewById(R.id.loginImageView).performClick();
        settle();
    }

    private void logInAndEditProfile() {
        logIn();
        activity.findViewById(R.id.editInfoButton).performClick();
        settle();
        assertTrue(AppRunner.shown(activity) instanceof EditProfile);
    }

    @Test
    public void ownProfileSavesTheEditsAndTheNewPhoto() throws Exception {
        logInAndEditProfile();
        View form = AppRunner.shown(activity).getView();
        // The editor fetches the signed-in person's details. The first getPeopleInfo request must
        // ask for theId 701, and the form starts from the stored job title.
        assertEquals("701", backend.received("getPeopleInfo").get(0).get("theId").getAsString());
        assertEquals("Head Brewer", ((EditText) form.findViewById(R.id.jobTitleEditText)).getText().toString());

        type(form, R.id.jobTitleEditText, "Brewmaster");
        type(form, R.id.mobilePhoneEditText, "512-555-0177");
        type(form, R.id.newPasswordEditText, "newpass1");
        type(form, R.id.reenterNewPasswordEditText, "newpass1");

        // Tapping the picture opens a dialog whose library button starts a chooser. The real
        // GET_CONTENT image request is wrapped in its EXTRA_INTENT.
        form.findViewById(R.id.profilePictureImageView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.photoLibraryButton).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.getAction() + " " + pick.getType());
        // A 64×48 PNG is written into app storage and handed back as a file URI in the chooser's
        // result, as a picker would return it.
        File photo = new File(activity.getFilesDir(), "me.png");
        PhotosTest.writeImage(photo, "png");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        settle();

        // Saving goes through the top right button. After the alert, the stored password must
        // equal createSHA512 of the new text, and the stored photo file must equal the local
        // bytes.
        activity.findViewById(R.id.topRightButton).performClick();
        settle();
        assertEquals("This profile has been successfully updated", alertMessage());

        JsonObject maya = backend.state().getAsJsonArray("people").get(0).getAsJsonObject();
        assertEquals("Brewmaster", maya.get("jobTitle").getAsString());
        assertEquals(UniversalMethods.createSHA512("newpass1"), maya.get("password").getAsString());
        assertEquals("701", backend.received("uploadpeopleimage.php").get(0).get("people_id").getAsString());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), backend.file(maya.get("photo").getAsString()));

        List<String> profile = texts(AppRunner.shown(activity).getView());
        assertTrue(profile.containsAll(Arrays.asList("Cedar Hollow Taproom | Brewmaster", "512-555-0177")));
        // Waits until the cache directory holds a file named "url=" plus the new photo name, so
        // the refreshed profile has loaded the uploaded picture.
        AppRunner.waitFor(() -> Arrays.asList(activity.getCacheDir().list()).stream().anyMatch(name -> name.startsWith("url=" + maya.get("photo").getAsString())));
    }

    @Test
    public void ownProfileOfflineStillShowsTheDetailsToEdit() {
        logIn();
        // The active network is saved here and restored in finally, so a failing click cannot
        // leave later steps without a network.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        try {
            activity.findViewById(R.id.editInfoButton).performClick();
            settle();
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(network);
        }
        // Offline, the alert reports no connection, yet the editor is still shown with the stored
        // job title.
        assertEquals("Sorry, please check your internet connection.", alertMessage());
        assertEquals("Head Brewer", ((EditText) AppRunner.shown(activity).getView().findViewById(R.id.jobTitleEditText)).getText().toString());
    }

    @Test
    public void ownProfileWithoutTheServerStillShowsTheDetailsToEdit() throws Exception {
        logIn();
        // backend.start() runs in finally, so the server is back even when the wait fails.
        backend.stop();
        try {
            activity.findViewById(R.id.editInfoButton).performClick();
            settle();
            // The refreshing overlay going away marks the failed request as finished before the
            // form is checked.
            AppRunner.waitFor(() -> activity.findViewById(R.id.refreshingView).getVisibility() == View.GONE);
        } finally {
            backend.start();
        }
        assertEquals("Head Brewer", ((EditText) AppRunner.shown(activity).getView().findViewById(R.id.jobTitleEditText)).getText().toString());
    }

    @Test
    public void ownProfileRefusesNewPasswordsThatDiffer() {
        logInAndEditProfile();
        View form = AppRunner.shown(activity).getView();
        type(form, R.id.newPasswordEditText, "newpass1");
        type(form, R.id.reenterNewPasswordEditText, "newpass2");
        activity.findViewById(R.id.topRightButton).performClick();
        settle();
        assertEquals("The new password you have entered does not match with the reenter new password field.", alertMessage());
        // No updatePerson request reaches the backend, so the mismatch is caught on the device
        // before saving.
        assertTrue(backend.received("updatePerson").isEmpty());
    }
}
