/*
 * Builds a paged screen for one section, with one child fragment per page, and can place a header
 * view above the pager. The header is either the first three photos or the first upcoming event,
 * and it is only added when the section enables the slider. When there is a header, the page sits
 * inside a TopScrollView, and updateCurrentListView hands the selected page's list or grid to that
 * scroll view so drags can pass from the outer scroll to the inner list. newInstance stores the
 * arguments, and onCreateView reads them back, sets up the title bar, builds or reuses the pager,
 * sizes it after layout and selects the first page. onResume passes the resume call on to the
 * child pages of the known types.
 */
package com.dorvidex.customclass;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorvidex.models.EventItem;
import com.dorvidex.models.PhotoItem;
import com.dorvidex.models.Section;
import com.dorvidex.models.SectionCategory;
import com.dorvidex.newgraphics.EventsFragment;
import com.dorvidex.newgraphics.MainFragmentActivity;
import com.dorvidex.newgraphics.MenusFragment;
import com.dorvidex.newgraphics.OffersFragment;
import com.dorvidex.newgraphics.PeopleFragment;
import com.dorvidex.newgraphics.PhotoUpload;
import com.dorvidex.newgraphics.PhotosFragment;
import com.dorvidex.newgraphics.R;
import com.dorvidex.newgraphics.ServicesFragment;

import java.io.Serializable;
import java.util.ArrayList;

import timber.log.Timber;

public class ScrollingCategoryFragment_memoryIssue extends CustomFragment
{
    private static final long serialVersionUID = -4849324381323944149L;

    private ViewPager mPager;
    /**
     * When the view is recreated and mPager is reused, this is set back to the pager's existing
     * adapter, so the posted runnable refreshes the adapter the pager actually shows.
     */
    private SmartFragmentStatePagerAdapter mPagerAdapter;
    /**
     * Used as the first Boolean given to setupPage for sections whose template is not "5".
     */
    private boolean goesBack;

    private String titleString;
    /**
     * Page titles indexed by pager position; when null, getPageTitle falls back to the section's
     * category names.
     */
    private ArrayList<String> sectionHeaderArray;
    /**
     * Pages in pager order: the adapter, updateCurrentListView and onResume all use a page's index
     * here as its pager position.
     */
    private ArrayList<CustomFragment> fragmentList;

    /**
     * Only assigned when a header view exists; otherwise it stays null, and updateCurrentListView
     * catches the resulting exception.
     */
    TopScrollView scrollView = null;

    /**
     * The fragment list goes straight onto the field rather than into the Bundle, and
     * "ignorePageUpdates" is always written as false.
     */
    public static ScrollingCategoryFragment_memoryIssue newInstance(Section currentSection, boolean goesBack, String titleString, ArrayList<String> sectionHeaderArray, ArrayList<CustomFragment> fragmentList)
    {
        ScrollingCategoryFragment_memoryIssue fragment = new ScrollingCategoryFragment_memoryIssue();
        Bundle args = new Bundle();
        args.putSerializable("section", currentSection);
        args.putBoolean("ignorePageUpdates", false);
        args.putBoolean("goesBack", goesBack);
        args.putString("titleString", titleString);
        args.putStringArrayList("sectionHeaderArray", sectionHeaderArray);
        fragment.fragmentList = fragmentList;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if(args != null)
        {
            try
            {
                this.goesBack = args.getBoolean("goesBack");
                this.titleString = args.getString("titleString");
                this.sectionHeaderArray = args.getStringArrayList("sectionHeaderArray");
                // The field is only replaced when the arguments hold an entry under
                // "fragmentList"; otherwise the value set by newInstance stays.
                Serializable serialObj =  args.getSerializable("fragmentList");
                if(serialObj != null)
                    this.fragmentList = (ArrayList<CustomFragment>) serialObj;
            }
            catch(Exception ex)
            {
            }}

        // Optional header view shown above the pager for photo and event sections
        RelativeLayout newTopView = null;
        // A header is only considered when the first page is not a MenusFragment; which header is
        // built depends on the first page's type.
        if(this.currentSection != null && this.currentSection.showSlider)
        {
            if(fragmentList != null && fragmentList.size() > 0 && !MenusFragment.class.isInstance(fragmentList.get(0)))
            {
                if(PhotosFragment.class.isInstance(fragmentList.get(0)))
                {
                    // At least three photos are needed, and the loop then copies the first three
                    // in list order; with five photos, items 0 to 2 are used.
                    if(getBusiness().photoItems.size() >= 3)
                    {
                        ArrayList<PhotoItem> photoItemTop3Array = new ArrayList<PhotoItem>();
                        for(PhotoItem photo : getBusiness().photoItems)
                        {
                            if(photoItemTop3Array.size() == 3)
                                break;
                            photoItemTop3Array.add(photo);
                        }

                        if(photoItemTop3Array.size() > 0)
                        {
                            PhotosTopView photosTopView = new PhotosTopView(getActivity());
                            photosTopView.setUpPhotosTopView(this.currentSection, photoItemTop3Array);
                            newTopView = photosTopView;
                        }
                    }

                }else if(EventsFragment.class.isInstance(fragmentList.get(0)))
                {
                    EventItem nextItem = null;
                    // The current time is in milliseconds, while startDate is parsed as seconds
                    // and multiplied by 1000. The first event in list order whose start is now or
                    // later is picked, so the result depends on the order of eventItems. Entries
                    // whose startDate cannot be parsed are skipped.
                    long epoch = System.currentTimeMillis();
                    for(EventItem item : getBusiness().eventItems)
                    {
                        try
                        {
                            if(!(epoch > (Long.parseLong(item.startDate) * 1000)))
                            {
                                nextItem = item;
                                break;
                            }
                        }catch(Exception ex)
                        {
                        }
                    }

                    if(nextItem != null)
                    {
                        NextEventView nextEventView = new NextEventView(getActivity());
                        nextEventView.setUpNextEventView((MainFragmentActivity) getActivity(), this.currentSection, nextItem);
                        newTopView = nextEventView;
                    }
                }
            }
        }

        View rootView = null;
        // With a header, the scrolling layout is used and the header is inserted at index 0 of
        // mainHolder, above the pager.
        if(newTopView != null)
        {
            rootView = inflater.inflate(
                    R.layout.activity_screen_slide_scroll, container, false);
            ViewGroup mainHolderViewGroup = (ViewGroup) rootView.findViewById(R.id.mainHolder);
            mainHolderViewGroup.addView(newTopView, 0);
            scrollView = (TopScrollView) rootView.findViewById(R.id.scrollView1);
            // The scroll view takes focus before its descendants, so a child list does not get
            // focus first.
            scrollView.setFocusableInTouchMode(true);
            scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        }
        else
            rootView = inflater.inflate(
                    R.layout.activity_screen_slide, container, false);

         // For template "5", any old listener on the shared top-left button is cleared first. When
         // uploads are allowed, the page is set up with an "Upload" button that pushes a
         // PhotoUpload fragment for this section.
         if(this.currentSection.template_id.equalsIgnoreCase("5"))
         {
             getActivity().findViewById(R.id.topLeftButton).setOnClickListener(null);
             if(getBusiness().allowPhotoUpload != null && getBusiness().allowPhotoUpload.equalsIgnoreCase("yes"))
             {
                 this.setupPage(titleString, this.currentSection.theId, Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(false), "Upload", "");
                 getActivity().findViewById(R.id.topLeftButton).setOnClickListener(new View.OnClickListener()
                 {
                     public void onClick(View paramAnonymousView)
                     {
                         CustomFragment customFragment = PhotoUpload.newInstance(ScrollingCategoryFragment_memoryIssue.this.currentSection, false);
                         UniversalMethods.pushToFragment(ScrollingCategoryFragment_memoryIssue.this.getActivity(), customFragment);
                     }
                 });
             }else
                 this.setupPage(titleString, this.currentSection.theId, Boolean.valueOf(false), Boolean.valueOf(true), Boolean.valueOf(false));
         }
         else
             this.setupPage(titleString, this.currentSection.theId, Boolean.valueOf(goesBack), Boolean.valueOf(true), Boolean.valueOf(false));

        // A fresh adapter and pager layout are made on every call, but the new adapter is only
        // attached when no pager exists yet.
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        View thePager = inflater.inflate(R.layout.paging_fragment, container, false);
        // mPager outlives the view as a field. On reuse, its old parent LinearLayout is emptied so
        // it can be added to the new layout, its existing adapter is kept, and old page listeners
        // are removed so they do not pile up.
        if(this.mPager == null)
        {
            this.mPager = (ViewPager)thePager.findViewById(R.id.pager);
            this.mPager.setAdapter(mPagerAdapter);
        }else
        {
            ((LinearLayout) this.mPager.getParent()).removeAllViews();
            this.mPagerAdapter = (SmartFragmentStatePagerAdapter) this.mPager.getAdapter();
            this.mPager.clearOnPageChangeListeners();
        }

        if(newTopView != null)
        {
            // Page changes only need to reach the scroll view when the scrolling layout with a
            // header is in use.
            this.mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
                public void onPageScrolled(int i, float v, int i2){}
                public void onPageSelected(int i){updateCurrentListView(i);}
                public void onPageScrollStateChanged(int i){}
            });
        }

        PagerTabStrip tabStrip = (PagerTabStrip)thePager.findViewById(R.id.pager_header);
        tabStrip.setTextColor(getBusiness().primaryColor);
        tabStrip.setTabIndicatorColor(getBusiness().primaryColor);
        tabStrip.setBackgroundColor(Color.WHITE);
        tabStrip.setDrawFullUnderline(true);

        final LinearLayout initialLayout = (LinearLayout) rootView.findViewById(R.id.initialLayout);

        // The height is set once now and again after layout, because the holder may not have been
        // laid out yet and can report 0 here.
        if(newTopView != null)
        {
            try
            {
                int mainHeight = getActivity().findViewById(R.id.fragmentHolder).getHeight();
                ViewGroup.LayoutParams initialLayoutParams = initialLayout.getLayoutParams();
                initialLayoutParams.height = mainHeight;
                initialLayout.setLayoutParams(initialLayoutParams);
            }catch(Exception ex){}

            rootView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // After layout, both initialLayout and the pager are set to the holder's
                        // height, so the pager fills one screen below the header.
                        int mainHeight = getActivity().findViewById(R.id.fragmentHolder).getHeight();
                        ViewGroup.LayoutParams paramsInitial = initialLayout.getLayoutParams();
                        paramsInitial.height = mainHeight;
                        initialLayout.setLayoutParams(paramsInitial);

                        ViewGroup.LayoutParams params = mPager.getLayoutParams();
                        params.height = mainHeight;
                        mPager.setLayoutParams(params);
                        // This links the current page's list to the scroll view for the first
                        // time, since no page-change event fires for the initial page.
                        updateCurrentListView(mPager.getCurrentItem());
                        mPagerAdapter.notifyDataSetChanged();
                    }catch(Exception ex)
                    {
                        Timber.d(ex, "HEIGHT ERROR RUN");
                    }
                }
            });
        }

        // The pager is added at index 0 of initialLayout, whether it was just created or detached
        // above.
        initialLayout.addView(mPager, 0);

        // Category positions are assumed to match pager positions. The condition reads (no initial
        // id or "all", and category id "-1") or (category id equals the initial id). For example,
        // with category ids ["-1","12","7"] and initial id "7", page 2 is selected. If nothing
        // matches, the pager's current page is left as it is.
        int i = 0;
        for (SectionCategory category : this.currentSection.getCategoryArray(getActivity()))
        {
            if((this.currentSection.initialCategoryId == null || this.currentSection.initialCategoryId.length() == 0 || currentSection.initialCategoryId.equalsIgnoreCase("all")) && category.theId.equalsIgnoreCase("-1")
                    || this.currentSection.initialCategoryId != null && this.currentSection.initialCategoryId.length() > 0 && this.currentSection.initialCategoryId.equalsIgnoreCase(category.theId))
            {
                this.mPager.setCurrentItem(i);
                break;
            }
            i++;
        }

        return rootView;
    }

    /**
     * Hands the list or grid of the page at pos to the scroll view. Pages without a
     * currentSection, or of other types, are skipped. Errors such as an index out of range or a
     * missing scroll view are only logged.
     */
    public void updateCurrentListView(int pos)
    {
        try
        {
            CustomFragment customFragment = fragmentList.get(pos);
            if(customFragment.currentSection != null)
            {
                if (MenusFragment.class.isInstance(customFragment))
                {
                    scrollView.setListView(((MenusFragment) customFragment).lv);
                } else if (PhotosFragment.class.isInstance(customFragment))
                {
                    scrollView.setGridView(((PhotosFragment) customFragment).lv);
                } else if (EventsFragment.class.isInstance(customFragment))
                {
                    scrollView.setListView(((EventsFragment) customFragment).lv);
                }
            }
        }catch(Exception ex)
        {
            Timber.d(ex, "Update Current ListView");
        }
    }

    /**
     * Pages and their count come directly from fragmentList, so the list must not change without
     * notifying the adapter.
     */
    private class ScreenSlidePagerAdapter extends SmartFragmentStatePagerAdapter
    {
        public ScreenSlidePagerAdapter(FragmentManager fm)
        {super(fm);}

        @Override
        public Fragment getItem(int position)
        {return fragmentList.get(position);}

        @Override
        public int getCount() {return fragmentList.size();}

        @Override
        public CharSequence getPageTitle(int position)
        {
            if(sectionHeaderArray != null)
                return sectionHeaderArray.get(position);
            else
                return ScrollingCategoryFragment_memoryIssue.this.currentSection.getCategoryArray(getActivity()).get(position).name;
        }

        /**
         * Null observers are ignored instead of being passed to the superclass.
         */
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver)
        {
            if(dataSetObserver != null)
                super.unregisterDataSetObserver(dataSetObserver);
        }
    }

    /**
     * onResume is called by hand on each child page of the six listed types; pages of any other
     * type are not touched, and any exception ends the loop silently.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        try
        {
            if (fragmentList != null)
            {
                for (int x = 0; x < fragmentList.size(); x++)
                {
                    CustomFragment cFragment = fragmentList.get(x);
                    if (OffersFragment.class.isInstance(cFragment))
                    {
                        ((OffersFragment) cFragment).onResume();
                    }
                    else if (MenusFragment.class.isInstance(cFragment))
                    {
                        ((MenusFragment) cFragment).onResume();
                    }
                    else if (EventsFragment.class.isInstance(cFragment))
                    {
                        ((EventsFragment) cFragment).onResume();
                    }
                    else if (ServicesFragment.class.isInstance(cFragment))
                    {
                        ((ServicesFragment) cFragment).onResume();
                    }
                    else if (PhotosFragment.class.isInstance(cFragment))
                    {
                        ((PhotosFragment) cFragment).onResume();
                    }
                    else if (PeopleFragment.class.isInstance(cFragment))
                    {
                        ((PeopleFragment) cFragment).onResume();
                    }
                }
            }
        }catch(Exception ex)
        {}
    }

    /**
     * Only logs when the fragment becomes visible; visibility is still passed on to the superclass
     * first.
     */
    @Override
    public void setMenuVisibility(final boolean visible)
    {
        super.setMenuVisibility(visible);
        if (visible) {
            Timber.d("THIS REAPPEAR JUST ACTUALLY HAPPENED!!!");
        }
    }
}
