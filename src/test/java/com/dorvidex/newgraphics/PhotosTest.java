/*
 * Checks photo browsing, uploading and picture loading through Robolectric. Before every test it
 * resets a StandInBackend and builds a fresh DeviceMediaStore under the "media" authority.
 * Browsing opens the Photos page, reads the current tab's grid and starts PhotoGalleryFragment
 * with the intent a tapped cell sends. Upload tests reach PhotoUpload first and feed it an image
 * written by writeImage, either at the path the media store recorded for the camera or through a
 * picker result. They then read the alert and count requests and stored photoItem entries. The
 * ReusedImageView tests count imageServe.php requests per picture name, and setupImageURL is
 * checked as a plain function.
 */
package com.dorvidex.newgraphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.ScrollingCategoryFragment;
import com.dorvidex.customclass.SmartFragmentStatePagerAdapter;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.standin.StandInBackend;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
    StandInBackend backend;
    DeviceMediaStore media;

    @Before
    public void resetBackend() throws Exception {
        backend = AppRunner.backend();
        backend.reset();
        media = Robolectric.buildContentProvider(DeviceMediaStore.class).create("media").get();
    }

    @Test
    public void showsATabPerCategoryAndOpensTheGalleryOnTheTappedPhoto() throws Exception {
        MainFragmentActivity activity = AppRunner.start();
        AppRunner.tapSideMenu(activity, "Photos");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(Arrays.asList("All Photos", "The Taproom", "Events"), Arrays.asList(
                pager.getAdapter().getPageTitle(0), pager.getAdapter().getPageTitle(1), pager.getAdapter().getPageTitle(2)));
        // The first tab, All Photos, holds four items before any upload, and the Taproom tab holds
        // three.
        assertEquals(4, grid(pager).getAdapter().getCount());

        pager.setCurrentItem(1);
        AppRunner.settle();
        GridView taproom = grid(pager);
        assertEquals(3, taproom.getAdapter().getCount());
        // Tapping the second Taproom cell starts the gallery. The same intent is replayed into a
        // separately built PhotoGalleryFragment, which must open on index 1 of the three photos.
        AppRunner.row(taproom, 1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoGalleryFragment.class.getName(), intent.getComponent().getClassName());

        PhotoGalleryFragment gallery = Robolectric.buildActivity(PhotoGalleryFragment.class, intent).setup().get();
        ViewPager photos = (ViewPager) gallery.findViewById(R.id.view_pager);
        assertEquals(3, photos.getAdapter().getCount());
        assertEquals(1, photos.getCurrentItem());
        assertEquals("Barrel room", ((TextView) gallery.findViewById(R.id.photoTitleTextView)).getText().toString());
        // Paging to index 2 updates the title with no settle call.
        photos.setCurrentItem(2);
        assertEquals("Patio lights", ((TextView) gallery.findViewById(R.id.photoTitleTextView)).getText().toString());

        // A subcategory that matches none (gone in a refresh) still opens on the tapped photo.
        intent.putExtra("subCategoryId", "10319");
        // The same intent, now carrying a subCategoryId that no item has, must still open on the
        // tapped photo's title.
        gallery = Robolectric.buildActivity(PhotoGalleryFragment.class, intent).setup().get();
        assertEquals("Barrel room", ((TextView) gallery.findViewById(R.id.photoTitleTextView)).getText().toString());
    }

    @Test
    public void uploadsACameraPhotoThatThenShowsInTheGrid() throws Exception {
        MainFragmentActivity activity = openUpload();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Registers a camera activity for ACTION_IMAGE_CAPTURE so the app finds one to start.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        activity.findViewById(R.id.takeNewPhotoButton).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // EXTRA_OUTPUT must be IMAGE, the URI that DeviceMediaStore.call hands back after keeping
        // the file path the app passed.
        assertEquals(DeviceMediaStore.IMAGE, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        File photo = new File(media.path);  // the camera writes the photo into the media store's item for the app's file
        writeImage(photo, "jpg");
        // The picture is written at the recorded path before an OK result with no data intent, so
        // the app must read the photo from the output it chose.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        AppRunner.settle();
        assertNotNull(((ImageView) activity.findViewById(R.id.photoImageView)).getDrawable());

        ((EditText) activity.findViewById(R.id.titleEditText)).setText("Taproom sunset");
        ((EditText) activity.findViewById(R.id.descriptionEditText)).setText("Golden hour on the patio.");
        activity.findViewById(R.id.topRightButton).performClick();
        // Waits until an alert exists, then settles, before the message is read.
        AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AppRunner.settle();

        assertEquals("You have successfully uploaded a photo!", AppRunner.alertMessage());
        JsonObject sent = backend.received("upload_publicphoto.php").get(0);
        assertEquals("Taproom sunset", sent.get("title").getAsString());
        // The upload request must carry business_id 247 along with the title.
        assertEquals("247", sent.get("business_id").getAsString());
        // The new record sits at index 4, after the four seeded entries. Its stored file must hold
        // exactly the bytes written at the camera path.
        JsonObject added = backend.state().getAsJsonArray("photoItem").get(4).getAsJsonObject();
        assertEquals("Golden hour on the patio.", added.get("description").getAsString());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), backend.file(added.get("imageName").getAsString()));
        assertTrue(AppRunner.shown(activity) instanceof ScrollingCategoryFragment);
        GridView photos = grid((ViewPager) activity.findViewById(R.id.pager));
        // The current tab's grid grows from four cells to five, and child 4 is the new photo.
        assertEquals(5, photos.getAdapter().getCount());
        ImageView uploaded = (ImageView) photos.getChildAt(4).findViewById(R.id.photoImageView);
        AppRunner.waitFor(() -> uploaded.getDrawable().getIntrinsicWidth() == 64);  // the camera's picture, not a grey square of the cell's size
        // writeImage draws at 64 by 48, so both intrinsic dimensions show the decoded upload
        // rather than a placeholder.
        assertEquals(48, uploaded.getDrawable().getIntrinsicHeight());
    }

    @Test
    public void sendWithoutATitleAsksForOne() throws Exception {
        MainFragmentActivity activity = openUpload();
        activity.findViewById(R.id.chooseExistingButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Pointing path at a cache file makes the query for IMAGE return that file as its DATA
        // column.
        media.path = new File(activity.getCacheDir(), "library.png").getPath();
        writeImage(new File(media.path), "png");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(DeviceMediaStore.IMAGE));
        AppRunner.settle();
        assertNotNull(((ImageView) activity.findViewById(R.id.photoImageView)).getDrawable());

        // A photo is picked but no title is typed, so the title check is what must fail.
        assertSendAlerts(activity, "You must enter in a title.");
    }

    @Test
    public void sendWithoutAPhotoAsksForOne() throws Exception {
        MainFragmentActivity activity = openUpload();
        ((EditText) activity.findViewById(R.id.titleEditText)).setText("Taproom sunset");
        // The title is set but no photo has been chosen.
        assertSendAlerts(activity, "You must select a photo to upload.");
    }

    @Test
    public void aPictureNamedAgainBeforeItsLayoutLoadsTheLatestName() throws Exception {
        MainFragmentActivity activity = AppRunner.start();
        // The view is named twice before it is attached, so it has no layout size yet. Once it is
        // laid out at 64×48, only the second name may be requested.
        ReusedImageView view = new ReusedImageView(activity);
        view.setImageWithName("first_pick.png");
        view.setImageWithName("second_pick.png");
        activity.addContentView(view, new ViewGroup.LayoutParams(64, 48));
        // Exactly one request for the second name and none for the first show the earlier name was
        // dropped.
        AppRunner.waitFor(() -> requested("second_pick.png") == 1);
        assertEquals(0, requested("first_pick.png"));
    }

    @Test
    public void aPictureRowDetachedBeforeItsLayoutLoadsOnceReattached() throws Exception {
        MainFragmentActivity activity = AppRunner.start();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        ReusedImageView view = new ReusedImageView(activity);
        // The view is added, named, removed and re-added before any layout pass, then named again
        // with the same name. The picture must still be fetched exactly once.
        content.addView(view, 64, 48);
        view.setImageWithName("recycled_row.png");
        content.removeView(view);  // a list recycles the row before it is laid out
        content.addView(view, 64, 48);
        view.setImageWithName("recycled_row.png");
        AppRunner.waitFor(() -> requested("recycled_row.png") == 1);
    }

    @Test
    public void aPictureAddressSetTwiceIsFetchedOnce() throws Exception {
        MainFragmentActivity activity = AppRunner.start();
        ReusedImageView view = new ReusedImageView(activity);
        activity.addContentView(view, new ViewGroup.LayoutParams(64, 48));
        // The address already carries 64×48 in its query. Setting it twice must give a single
        // imageServe.php request.
        String address = backend.url() + "/imageServe.php?url=static_map.png&w=64&h=48";
        view.setImageWithURL(address);
        view.setImageWithURL(address);
        AppRunner.waitFor(() -> view.getDrawable() != null);
        // Settling after the drawable appears lets any second request finish before the count is
        // taken.
        AppRunner.settle();
        assertEquals(1, requested("static_map.png"));
    }

    @Test
    public void aFullPictureAddressKeepsItsSchemeAndPath() {
        // A full http or https address keeps its scheme and path and gets "=w64-h48" appended.
        // "fill" adds "-c", while "fit" adds nothing more.
        assertEquals("https://images.example.com/patio.png=w64-h48",
                UniversalMethods.setupImageURL("https://images.example.com/patio.png", 64, 48, "fit"));
        assertEquals("http://images.example.com/patio.png=w64-h48-c",
                UniversalMethods.setupImageURL("http://images.example.com/patio.png", 64, 48, "fill"));
    }

    /** How many times the stand-in served the picture with this name. */
    private long requested(String name) {
        // Requests without a url field are skipped before names are compared.
        return backend.received("imageServe.php").stream().filter(r -> r.has("url") && r.get("url").getAsString().equals(name)).count();
    }

    private MainFragmentActivity openUpload() throws Exception {
        MainFragmentActivity activity = AppRunner.start();
        AppRunner.tapSideMenu(activity, "Photos");
        // The Upload action is the top left button, and its text is checked before the click.
        TextView upload = (TextView) activity.findViewById(R.id.topLeftButton);
        assertEquals("Upload", upload.getText().toString());
        upload.performClick();
        AppRunner.settle();
        assertTrue(AppRunner.shown(activity) instanceof PhotoUpload);
        return activity;
    }

    private void assertSendAlerts(MainFragmentActivity activity, String message) {
        activity.findViewById(R.id.topRightButton).performClick();
        AppRunner.settle();
        assertEquals(message, AppRunner.alertMessage());
        // Besides the alert, the absence of any upload request and the unchanged count of four
        // photoItem entries show that nothing was sent.
        assertTrue(backend.received("upload_publicphoto.php").isEmpty());
        assertEquals(4, backend.state().getAsJsonArray("photoItem").size());
    }

    private static GridView grid(ViewPager pager) {
        SmartFragmentStatePagerAdapter adapter = (SmartFragmentStatePagerAdapter) pager.getAdapter();
        // Reads the fragment registered for the pager's current item, so callers must set and
        // settle the tab first.
        return (GridView) adapter.getRegisteredFragment(pager.getCurrentItem()).getView().findViewById(R.id.gridView1);
    }

    /**
     * Writes a 64×48 RGB image with one pixel set at (10, 10), creating parent folders first.
     * format is an ImageIO writer name such as "png" or "jpg".
     */
    static void writeImage(File file, String format) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.setRGB(10, 10, 0xC9882B);
        file.getParentFile().mkdirs();
        ImageIO.write(image, format, file);
    }

    /** The device's media store, which Robolectric lacks: one image, kept in the file at path. */
    public static class DeviceMediaStore extends ContentProvider {
        /**
         * The single content URI that this provider hands out.
         */
        static final Uri IMAGE = Uri.parse("content://media/external/images/media/1");
        /**
         * Null until call or a test sets it. query returns it as the only row.
         */
        String path;

        /** The platform scans a camera's file output into the store (Intent.maybeConvertFileToContentUri, targetSdk < 30). */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Whatever method is named, arg is kept as the file path and IMAGE comes back under
            // EXTRA_STREAM. That is the URI the capture intent's EXTRA_OUTPUT then holds.
            path = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, IMAGE);
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query, whatever the URI, projection or selection, returns one row whose DATA
            // column is path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/*"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }
}
