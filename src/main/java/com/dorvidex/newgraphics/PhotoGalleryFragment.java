/*
 * Shows a full-screen, swipeable gallery of photos that opens on the photo tapped in the grid.
 * pushToPhotoGalleryFragment packs the photo list, the tapped photo, the section, the category and
 * a subcategory id into Intent extras. onCreate reads them back, narrows the list to the category
 * and subcategory, finds the tapped photo's index and binds a ViewPager through ImagePagerAdapter.
 * Each page change refreshes the title and description views from photoItems at the new index. The
 * share button appears only when exactly one photo remains, and it shares the image held by that
 * single page view.
 */
package com.dorvidex.newgraphics;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.PhotoItem;
import com.dorvidex.models.Section;
import com.dorvidex.models.SectionCategory;
import com.dorvidex.models.SubCategory;

import java.io.Serializable;
import java.util.ArrayList;

import timber.log.Timber;

public class PhotoGalleryFragment extends Activity {

    /**
     * Index into photoItems of the page to open first; it stays 0 when the tapped photo is not
     * found in the list.
     */
    private int currentPosition = 0;
    /**
     * Photos the pager shows. onCreate may replace this with the filtered list, and the adapter
     * and setUpPageWithCurrentPosition both read it, so it has to be final before the adapter is
     * attached.
     */
    private ArrayList<PhotoItem> photoItems;
    PhotoItem item;
    Section section;
    SectionCategory category;
    String subCategoryId;

    /**
     * Last page view the adapter created. With a single photo this is that photo's view, which the
     * share button exports.
     */
    ReusedImageView onlyImageView;

    /**
     * The extra keys here must match the ones onCreate reads. The list and the photo objects
     * travel as serialized extras, and the subcategory id travels as a plain string.
     */
    public static void pushToPhotoGalleryFragment(FragmentActivity activity, ArrayList<PhotoItem> chosenArray, PhotoItem item, Section section, SectionCategory category, String subCategoryId) {
        Intent intent = new Intent(activity, PhotoGalleryFragment.class);
        intent.putExtra("photoItems", chosenArray);
        intent.putExtra("photoItem", item);
        intent.putExtra("photoSection", section);
        intent.putExtra("photoCategory", category);
        intent.putExtra("subCategoryId",subCategoryId);

        activity.startActivity(intent);
    }

    /* VIEW CODE */

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.photogallery_fragment);

        // Each extra is read separately, and a missing one leaves its field null. An exception
        // while reading is caught, so every extra read after the failing one stays unset.
        Intent passedIntent = getIntent();
        if (passedIntent != null) {
            try {
                Serializable obj = passedIntent.getSerializableExtra("photoSection");
                if (obj != null) {
                    section = (Section) obj;
                }
                obj = passedIntent.getSerializableExtra("photoCategory");
                if (obj != null) {
                    category = (SectionCategory) obj;
                }
                obj = passedIntent.getSerializableExtra("photoItem");
                if (obj != null) {
                    item = (PhotoItem) obj;
                }
                obj = passedIntent.getSerializableExtra("photoItems");
                if (obj != null) {
                    photoItems = (ArrayList<PhotoItem>) obj;
                }
                subCategoryId = passedIntent.getStringExtra("subCategoryId");


            } catch (Exception e) {
            }
        }

    try {
        Timber.d("GALLERY: SECTIONID: %s", section.theId);
        Timber.d("GALLERY: CATEGORYID: %s", category.theId);
        Timber.d("GALLERY: SUBCATEGORYID: %s", subCategoryId);

        // FILTER THE GALLERY TO BE SPECIFIC TO THE APPROPRIATE PHOTO
        if (section != null && category != null && !category.theId.equalsIgnoreCase("-1")) {
            Timber.d("GALLERY: CHECK 3");

            // CATEGORY
            ArrayList<PhotoItem> newPhotoArray = new ArrayList<>();
            for ( PhotoItem innerItem : photoItems ) {
                Timber.d("GALLERY: INNER ITEM ID: " + innerItem.theId);
                Timber.d("GALLERY: OBJECT ARRAY: " + category.objectArray);

                if (category.objectArray.contains(innerItem.theId)) {

                    // SUBCATEGORY
                    if (subCategoryId != null && !subCategoryId.equalsIgnoreCase("-1")) {
                        for (SubCategory innerSubCat : category.subCategoriesArray) {
                            if (innerSubCat.theId.equalsIgnoreCase(subCategoryId)) {

                                if (innerSubCat.objectArray.contains(innerItem.theId)) {
                                    newPhotoArray.add(innerItem);
                                }
                                // The search stops at the first subcategory with a matching id. If
                                // no id matches, the photo is left out.
                                break;
                            }
                        }

                    } else {
                        newPhotoArray.add(innerItem);
                    }

                }

            }
            // KEEP THE PASSED PHOTOS IF THE FILTER LEAVES NONE
            if (newPhotoArray.size() > 0) {
                photoItems = newPhotoArray;
            }
        }
    } catch (Exception e) {
    }

        Timber.d("ITEM: %s", item);

        // indexOf relies on PhotoItem equality. When it finds nothing, the loop falls back to a
        // case-insensitive image name match. For example, with photos named x.jpg and y.jpg and a
        // tapped photo named Y.JPG, currentPosition becomes 1; with no match at all it stays 0.
        currentPosition = photoItems.indexOf(item); // we can directly access position
        if (currentPosition == -1)  {
            currentPosition = 0;
            for (int i = 0; i < photoItems.size(); i++) {
                PhotoItem photoItem = photoItems.get(i);
                if (photoItem.imageName.equalsIgnoreCase(item.imageName)) {
                    currentPosition = i;
                    break;
                }
            }
        }

        Timber.d("CURRENT POSITION: %s", currentPosition);

        // The tapped photo is only needed to find currentPosition; nothing later in this class
        // reads it.
        item = null;
        ViewPager mPager = (ViewPager) findViewById(R.id.view_pager);
        ImagePagerAdapter imageAdapter = new ImagePagerAdapter();

        ImageView shareButton = (ImageView) findViewById(R.id.shareButton);
        // Sharing is offered only for a one-photo gallery, because onlyImageView then refers to
        // the one page that exists.
        if (photoItems.size() == 1) {
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    Uri uri = null;
                    // If the bitmap can't be turned into a local Uri, the chooser still opens, but
                    // without an EXTRA_STREAM attached.
                    if (onlyImageView != null) {
                        try {
                            uri = UniversalMethods.getLocalBitmapUri(PhotoGalleryFragment.this, onlyImageView);
                        } catch (Exception e) {
                        }
                    }
                    if (uri != null) {
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    }
                    startActivity(Intent.createChooser(shareIntent, "Share Photo"));

                }
            });
        } else {
            shareButton.setVisibility(View.GONE);
        }
        mPager.setAdapter(imageAdapter);

        // A new pager already starts at page 0, so it only moves when another page is needed.
        if (currentPosition != 0) {
            mPager.setCurrentItem(currentPosition);
        }
        // The listener is added after setCurrentItem, so the initial jump never reaches it; the
        // explicit call at the end of onCreate fills the text for the first page instead.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pos) {
                setUpPageWithCurrentPosition(pos);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // Asks parent views not to intercept touch events, so horizontal swipes reach the pager.
        mPager.requestDisallowInterceptTouchEvent(true);
        setUpPageWithCurrentPosition(currentPosition);
    }

    /**
     * pos must be a valid index into photoItems. The pager supplies one because getCount returns
     * photoItems.size().
     */
    public void setUpPageWithCurrentPosition(int pos) {
        TextView pageTitle = (TextView) findViewById(R.id.photoTitleTextView);
        TextView pageDescription = (TextView) findViewById(R.id.photoDescriptionTextView);
        pageTitle.setText(photoItems.get(pos).title);
        pageDescription.setText(photoItems.get(pos).description);
    }

    public void topBackButtonPressed(View view) {
        finish();
    }

    /* IMAGE ADAPTER */

    private class ImagePagerAdapter extends PagerAdapter {
        public int getCount() {
            return photoItems.size();
        }

        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the page key, so a page matches its
            // key only when they are the same object.
            return view == ((ReusedImageView) object);
        }

        public Object instantiateItem(ViewGroup container, int position) {
            ReusedImageView imageView = new ReusedImageView(PhotoGalleryFragment.this);
            // Converts 10 dp into pixels using the screen density; at a density of 2.0 the padding
            // is 20 px on each side.
            int padding = (int) (10 * PhotoGalleryFragment.this.getResources().getDisplayMetrics().density);
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            PhotoItem photoToImageWith = photoItems.get(position);
            imageView.setImageWithName(photoToImageWith.imageName);
            // This is overwritten on every page creation, so with several photos it holds
            // whichever page was built last.
            onlyImageView = imageView;
            ((ViewPager) container).addView(imageView, 0);

            // A tap on the image shows or hides the top and bottom menus together. The choice
            // follows the top menu's current visibility.
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    View topMenuView = findViewById(R.id.photoTopMenu);
                    View bottomMenuView = findViewById(R.id.photoBottomMenu);
                    if (topMenuView.getVisibility() == View.VISIBLE) {
                        topMenuView.setVisibility(View.INVISIBLE);
                        bottomMenuView.setVisibility(View.INVISIBLE);
                    } else {
                        topMenuView.setVisibility(View.VISIBLE);
                        bottomMenuView.setVisibility(View.VISIBLE);
                    }
                }
            });
            return imageView;
        }

        /**
         * Removes the same view that instantiateItem added and returned as this page's key.
         */
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((ReusedImageView) object);

        }
    }

}
