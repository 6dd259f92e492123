/*
 * Tests the video features of a started app with a logged-in user: browsing the list into a
 * profile and the player, starring a favourite, and uploading a recording along with the checks on
 * its form. Helpers start the activity with login values stored before it resumes, tap side-menu
 * sections, and find a video row by its text. Upload runs against DeviceMediaStore, a content
 * provider registered under the media authority. Its static file list links the written recording
 * and the inserted picture, which the test reads back to set the recording's metadata and to
 * compare the uploaded picture bytes.
 */
package com.dorvidex.newgraphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.standin.StandInBackend;
import com.dorvidex.titleboxingspecific.VideoPlayerFragment;
import com.dorvidex.titleboxingspecific.VideoProfileFragment;
import com.dorvidex.titleboxingspecific.VideosFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideosTest {
    StandInBackend backend;

    @Before
    public void resetBackend() throws Exception {
        // Each test starts from reset backend data, and alertOnDone edits that data before the
        // activity starts.
        backend = AppRunner.backend();
        backend.reset();
    }

    /** Starts the app with Maya (701, visible) logged in, as LoginFragment stores her. */
    static MainFragmentActivity startLoggedIn() throws Exception {
        // The login values are written between creating and resuming the activity, so they are
        // already stored when it resumes.
        ActivityController<MainFragmentActivity> controller = AppRunner.create();
        UniversalMethods.storeStringForKey(controller.get(), "701", "loginID");
        UniversalMethods.storeBoolForKey(controller.get(), true, "loginVisible");
        return AppRunner.resume(controller);
    }

    /** Taps the side-menu row of the section named name (row 0 is the header). */
    static void tapSideMenu(MainFragmentActivity activity, String name) {
        ListView side = (ListView) activity.findViewById(R.id.rightSideListView);
        for (int i = 0; i < activity.menuItems.size(); i++) {
            if (activity.menuItems.get(i).name.equals(name)) {
                // The row is built through the adapter with no recycled view instead of being
                // taken from the list's children, so it does not depend on which rows are on
                // screen.
                side.getAdapter().getView(i + 1, null, side).performClick();
                AppRunner.settle();
                return;
            }
        }
        throw new AssertionError("no side-menu row " + name);
    }

    static Fragment shown(MainFragmentActivity activity) {
        return AppRunner.shown(activity);
    }

    /** The row of the shown video list whose texts include title, or null. */
    static View videoRow(MainFragmentActivity activity, String title) {
        // Looks inside the shown fragment's own view, so it finds the list of whichever video
        // screen is current. Each row is created afresh from the adapter.
        ListView list = (ListView) shown(activity).getView().findViewById(R.id.videoListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppRunner.texts(row).contains(title)) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void videosListOpensAVideoItsProfileAndThePlayer() throws Exception {
        MainFragmentActivity activity = startLoggedIn();
        tapSideMenu(activity, "Videos");
        assertTrue(shown(activity) instanceof VideosFragment);
        assertTrue(AppRunner.texts(shown(activity).getView()).containsAll(Arrays.asList("All Videos", "Mashing In", "Filling the Barrels")));

        videoRow(activity, "Filling the Barrels").performClick();
        AppRunner.settle();
        assertTrue(shown(activity) instanceof VideoProfileFragment);
        View profile = shown(activity).getView();
        assertTrue(AppRunner.texts(profile).containsAll(Arrays.asList("Filling the Barrels", "Behind the Scenes", "Carla Castillo", "Ben Brooks")));
        assertTrue(((TextView) profile.findViewById(R.id.videoDateTextView)).getText().toString().endsWith(" - Cedar Hollow South Lamar, TX"));
        ImageView picture = (ImageView) profile.findViewById(R.id.videoProfileImageView);
        // The test waits until the profile picture has become a bitmap, then taps it to open the
        // player.
        AppRunner.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);

        picture.performClick();
        AppRunner.settle();
        assertTrue(shown(activity) instanceof VideoPlayerFragment);
        // While the player is shown, the top bar is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.topMenu).getVisibility());
    }

    @Test
    public void starSetsTheFavouriteAndTheFavouritesListShowsItAfterTheRefresh() throws Exception {
        MainFragmentActivity activity = startLoggedIn();
        tapSideMenu(activity, "Videos");
        videoRow(activity, "Filling the Barrels").performClick();
        AppRunner.settle();
        // getBusiness requests are counted before the star tap, so the check below proves the tap
        // caused exactly one more refresh.
        int refreshes = backend.received("getBusiness").size();
        shown(activity).getView().findViewById(R.id.favoriteImageView).performClick();
        AppRunner.settle();
        JsonObject sent = backend.received("setFavorite").get(0);
        assertEquals("true", sent.get("isFavorite").getAsString());
        assertEquals("701", sent.get("people_id").getAsString());
        assertEquals("1302", sent.get("object_id").getAsString());
        // The backend's favourite data must hold the pair of login 701 and video 1302, the same
        // ids the setFavorite request sent.
        assertTrue(backend.state().get("favorite").toString().contains("\"people_id\":\"701\",\"object_id\":\"1302\""));
        assertEquals(refreshes + 1, backend.received("getBusiness").size());

        tapSideMenu(activity, "Favorites");
        assertTrue(shown(activity) instanceof VideosFragment);
        View row = videoRow(activity, "Filling the Barrels");
        // In the Favorites list, the starred video's row shows its picture view.
        assertEquals(View.VISIBLE, row.findViewById(R.id.videoProfileImageView).getVisibility());
        row.performClick();
        AppRunner.settle();
        ImageView star = (ImageView) shown(activity).getView().findViewById(R.id.favoriteImageView);
        // The star's drawable must come from the favorite_btn_on resource, so after the refresh
        // the profile shows the video as a favourite.
        assertEquals(R.drawable.favorite_btn_on, shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void uploadRecordsAVideoAndTheVideosListShowsIt() throws Exception {
        MainFragmentActivity activity = startLoggedIn();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Camera";
        // Registers an activity for the video capture action, so the shadow package manager
        // resolves the intent that the Upload screen starts.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
        // DeviceMediaStore names its picture files inside the pictures folder, and both folders
        // must exist before files in them are written.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).mkdirs();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
        tapSideMenu(activity, "Upload");

        // The camera records into the file the app named; the device can read a frame of it.
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        try (OutputStream out = activity.getContentResolver().openOutputStream(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // Twelve bytes are written, and 12 is the data_size the upload must report below.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        String moviePath = DeviceMediaStore.files.get(0).getAbsolutePath();
        // Metadata for the recorded path: 320 by 240 pixels and 2000 ms long. One frame is
        // registered at 1,000,000 microseconds, that is 1 s into the clip.
        ShadowMediaMetadataRetriever.addMetadata(moviePath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(moviePath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(moviePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(moviePath, 1000000L, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        // Delivers RESULT_OK for the capture intent, as a camera returning would, and settles so
        // the form is shown.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        AppRunner.settle();

        // The title plus position 1 of each spinner lead to the title, location 302, section 1352
        // and trainer 702 checked on the stored video below.
        View form = shown(activity).getView();
        ((EditText) form.findViewById(R.id.titleEditText)).setText("Kegging Day");
        ((Spinner) form.findViewById(R.id.homeLocationSpinner)).setSelection(1);
        ((Spinner) form.findViewById(R.id.sectionSpinner)).setSelection(1);
        ((Spinner) form.findViewById(R.id.trainerSpinner)).setSelection(1);
        activity.findViewById(R.id.topRightButton).performClick();
        AppRunner.settle();

        JsonObject sent = backend.received("uploadvideoimage.php").get(0);
        // The request names 702 as owner, the same id as the chosen trainer, and the venue of the
        // chosen location. peopleId is the logged-in 701.
        assertEquals("702", sent.get("ownerId").getAsString());
        assertEquals("Cedar Hollow South Lamar", sent.get("venueName").getAsString());
        assertEquals("12", sent.get("data_size").getAsString());
        assertEquals("701", sent.get("peopleId").getAsString());
        JsonArray videos = backend.state().getAsJsonArray("video");
        JsonObject added = videos.get(videos.size() - 1).getAsJsonObject();
        assertEquals("Kegging Day", added.get("title").getAsString());
        assertEquals("1352", added.get("section_id").getAsString());
        assertEquals("302", added.get("location_id").getAsString());
        assertEquals("702", added.get("trainer_id").getAsString());
        assertEquals("701", added.get("uploader_id").getAsString());
        // The picture stored for the new video must equal, byte for byte, the file
        // DeviceMediaStore holds at index 1.
        assertArrayEquals(Files.readAllBytes(DeviceMediaStore.files.get(1).toPath()), backend.file(added.get("picture_url").getAsString()));

        assertEquals("The video has been successfully added.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(shown(activity) instanceof VideosFragment);
        // After tapping the third section tab, the list holds the new video and no longer shows
        // Mashing In.
        shown(activity).getView().findViewById(R.id.sectionThreeTextView).performClick();
        assertNotNull(videoRow(activity, "Kegging Day"));
        assertNull(videoRow(activity, "Mashing In"));
    }

    @Test
    public void uploadWithoutATitleAsksForOne() throws Exception {
        // The title check comes first: no recording is made here either, yet the title message is
        // the one shown.
        assertEquals("You must enter a title.", alertOnDone(null, ""));
    }

    @Test
    public void uploadWithNoLocationAsksForOne() throws Exception {
        // The location, trainer and section checks come before the recording check, since each of
        // these runs also has no recording.
        assertEquals("You must select a location.", alertOnDone("location", "Kegging Day"));
    }

    @Test
    public void uploadWithNoTrainerAsksForOne() throws Exception {
        assertEquals("You must select a trainer.", alertOnDone("people", "Kegging Day"));
    }

    @Test
    public void uploadWithNoSectionAsksForOne() throws Exception {
        assertEquals("You must select a section.", alertOnDone("videoSection", "Kegging Day"));
    }

    @Test
    public void uploadWithoutARecordingAsksForOne() throws Exception {
        // With a title, locations, trainers and sections all present, the missing recording is the
        // only gap left.
        assertEquals("You must record a video.", alertOnDone(null, "Kegging Day"));
    }

    /** Empties the named business list (if any), opens Upload with no recording, types the title, taps Done: the alert. */
    String alertOnDone(String emptied, String title) throws Exception {
        if (emptied != null) {
            // Gson's add replaces the named member, so the business loaded at start has nothing of
            // that kind to choose.
            backend.state().add(emptied, new JsonArray());
        }
        MainFragmentActivity activity = startLoggedIn();
        tapSideMenu(activity, "Upload");
        ((EditText) shown(activity).getView().findViewById(R.id.titleEditText)).setText(title);
        activity.findViewById(R.id.topRightButton).performClick();
        AppRunner.settle();
        // Every validation failure must stop before any upload request is sent.
        assertTrue(backend.received("uploadvideoimage.php").isEmpty());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The device's media provider: scans the camera's file into a media item, stores inserted images in files. */
    public static class DeviceMediaStore extends ContentProvider {
        /**
         * Static so the test can read the files the provider created. Each file's list index is
         * its URI id.
         */
        static final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // Cleared on creation so each test's ids start again at 0.
            files.clear();
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // The file path arrives as arg. The file is added as a video item and its URI is
            // returned under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, add(Uri.parse("content://media/external/video/media"), new File(arg)));
            return out;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Each insert gets a new file in the pictures folder named after the index it is about
            // to take. For example, media1.jpg gets id 1 when one file is already listed.
            return add(uri, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "media" + files.size() + ".jpg"));
        }

        static Uri add(Uri table, File file) {
            files.add(file);
            // The id appended to the table URI is the new file's list index, for example 0 for the
            // first file.
            return ContentUris.withAppendedId(table, files.size() - 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file at the URI id's index, with the mode string converted to
            // ParcelFileDescriptor flags.
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            // Returns one row whose DATA column holds the file's absolute path, whatever
            // projection, selection or order is asked for.
            cursor.addRow(new Object[]{files.get((int) ContentUris.parseId(uri)).getAbsolutePath()});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Updates and deletes change nothing: update reports one row and delete reports none.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
