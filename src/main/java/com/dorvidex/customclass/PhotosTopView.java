/*
 * Shows a paged photo header with a row of page dots, plus a title and description for the current
 * photo, and a timer that advances the pages. setUpPhotosTopView stores the section and photo
 * list, fills the text for photo 0, and then builds the pager, dots and timer in setUpPhotoSlider.
 * A Handler reruns mStatusChecker every mInterval milliseconds to move to the next page, wrapping
 * to the first, and a manual page change restarts that countdown. Tapping a photo or the view
 * calls featuredItemClicked, which can open a menu item detail, and onDetachedFromWindow stops the
 * timer.
 */
package com.dorvidex.customclass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvidex.models.MenuItem;
import com.dorvidex.models.PhotoItem;
import com.dorvidex.models.Section;
import com.dorvidex.newgraphics.MainFragmentActivity;
import com.dorvidex.newgraphics.MenuItemDetailFragment;
import com.dorvidex.newgraphics.R;

import java.util.ArrayList;

public class PhotosTopView extends RelativeLayout {

    Section currentSection;

    TextView descriptionTextView;
    TextView titleTextView;
    ViewPager photoSlider;
    /**
     * Replaced by setUpPhotosTopView; the adapter, the timer and the click handler all read it, so
     * they see the list last passed in.
     */
    ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();
    ImagePagerAdapter adapter;
    ArrayList<ReusedImageView> dotsArray;
    /**
     * True only while mStatusChecker is changing the page, so onPageSelected can tell timer-driven
     * changes from swipes.
     */
    boolean isAutoScroll = false;

    public PhotosTopView(Context context) {
        super(context);
        init();
    }

    public PhotosTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotosTopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("NewApi")
    public PhotosTopView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        RelativeLayout.inflate(getContext(), R.layout.photostopview, this);

        titleTextView = (TextView) findViewById(R.id.titleTextView);

        descriptionTextView = (TextView) findViewById(R.id.descriptionTextView);
        descriptionTextView.setMaxLines(2);

        // Makes the background view half transparent.
        findViewById(R.id.backgroundView).setAlpha(0.5f);
    }

    public void setUpPhotosTopView(Section section, ArrayList<PhotoItem> photoItems) {
        currentSection = section;
        photos = photoItems;

        // photos must be set first, since both calls below read it; the text for the first photo
        // is shown before the pager exists.
        updatePhotoSliderInfo(0);
        setUpPhotoSlider();
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return photos != null ? photos.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the image view itself, so an identity comparison is enough.
            return view == ((ReusedImageView) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new image view is built for each page the pager asks for, and destroyItem removes
            // it again.
            ReusedImageView rev = new ReusedImageView(getContext());
            rev.setScaleType(ImageView.ScaleType.CENTER_CROP);
            rev.setImageWithName(photos.get(position).imageName);

            rev.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    featuredItemClicked();
                }

            });

            ((ViewPager) container).addView(rev, 0);

            return rev;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((ReusedImageView) object);
        }
    }

    /**
     * Delay between automatic page changes, in milliseconds.
     */
    private int mInterval = 5000;
    private Handler mHandler;

    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                isAutoScroll = true;
                // Example: with 3 photos and page 2 showing, nextPage is 3, which is not below the
                // size, so the slider wraps to page 0.
                int nextPage = photoSlider.getCurrentItem() + 1;
                if (nextPage >= photos.size()) {
                    nextPage = 0;
                }

                photoSlider.setCurrentItem(nextPage, true);
            } finally {
                isAutoScroll = false;
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        }
    };

    public void setUpPhotoSlider() {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                featuredItemClicked();
            }
        });

        // A second setup call cancels the pending run first, so only one timer chain is active.
        if (mHandler == null) {
            mHandler = new Handler();
        } else {
            mHandler.removeCallbacks(mStatusChecker);
        }

        photoSlider = (ViewPager) findViewById(R.id.photoSlider);

        dotsArray = new ArrayList<ReusedImageView>();

        ReusedImageView dot = (ReusedImageView) findViewById(R.id.firstPageDot);
        dotsArray.add(dot);

        LinearLayout dotsHolder = (LinearLayout) findViewById(R.id.pageControlHolder);
        // The holder is emptied and the layout's first dot re-added, so repeated setup does not
        // stack dots; one more dot per extra photo follows, and with zero or one photo only the
        // first dot remains.
        dotsHolder.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(5, 5, 5, 5);
        dotsHolder.addView(dot, params);
        for (int x = 1; x < photos.size(); x++) {
            ReusedImageView newDot = new ReusedImageView(getContext());
            newDot.setImageResource(R.drawable.small_gray_circle);
            LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            newParams.setMargins(5, 5, 5, 5);
            dotsHolder.addView(newDot, newParams);
            dotsArray.add(newDot);
        }

        adapter = new ImagePagerAdapter();
        photoSlider.setAdapter(adapter);

        photoSlider.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int arg0) {

            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            public void onPageSelected(int position) {
                // For a swipe, the pending run is cancelled here and reposted below, restarting
                // the 5000 ms countdown; timer-driven changes skip this because mStatusChecker
                // reschedules itself.
                if (!isAutoScroll) {
                    mHandler.removeCallbacks(mStatusChecker);
                }

                // The dot at the selected index turns white and all others gray.
                for (int x = 0; x < dotsArray.size(); x++) {
                    ReusedImageView imageView = dotsArray.get(x);
                    if (position == x) {
                        imageView.setImageResource(R.drawable.small_white_circle);
                    } else {
                        imageView.setImageResource(R.drawable.small_gray_circle);
                    }
                }

                updatePhotoSliderInfo(position);

                if (!isAutoScroll) {
                    mHandler.postDelayed(mStatusChecker, mInterval);
                }
            }
        });

        photoSlider.requestDisallowInterceptTouchEvent(true);

        mHandler.postDelayed(mStatusChecker, mInterval);
    }

    public void updatePhotoSliderInfo(int page) {
        // With no photos nothing changes; an empty title or description hides its text view so it
        // takes no space.
        if (photos != null && photos.size() > 0) {
            String theTitle = photos.get(page).title;
            String theDescription = photos.get(page).description;
            titleTextView.setText(theTitle);
            descriptionTextView.setText(theDescription);
            if (theTitle.length() > 0) {
                titleTextView.setVisibility(VISIBLE);
            } else {
                titleTextView.setVisibility(GONE);
            }
            if (theDescription.length() > 0) {
                descriptionTextView.setVisibility(VISIBLE);
            } else {
                descriptionTextView.setVisibility(GONE);
            }
        }
    }

    public void featuredItemClicked() {
        // Only sections whose template_id equals "18", ignoring case, react to taps.
        if (currentSection.template_id.equalsIgnoreCase("18")) {
            // The context must be a MainFragmentActivity for this cast.
            MainFragmentActivity activity = (MainFragmentActivity) getContext();
            ArrayList<MenuItem> items = activity.business.menuItemArray;
            for (int x = 0; x < items.size(); x++) {
                MenuItem item = items.get(x);
                // The first menu item whose theId matches the current photo's theId, ignoring
                // case, opens in a detail fragment; if none matches, nothing happens.
                if (item.theId.equalsIgnoreCase(photos.get(photoSlider.getCurrentItem()).theId)) {
                    UniversalMethods.pushToFragment((FragmentActivity)getContext(), MenuItemDetailFragment.newInstance(currentSection, false, item, currentSection.isGlobalMenu()));
                    break;
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the timer and drops the Handler; setUpPhotoSlider creates a new one if called
        // again.
        if (mHandler != null) {
            mHandler.removeCallbacks(mStatusChecker);
            mHandler = null;
        }
        super.onDetachedFromWindow();
    }
}
