/*
 * Shows a section's category pages in a swipeable pager with a tab strip, using arguments packed
 * by newInstance and unpacked in onCreateView before any view is built. The adapter reads the
 * pages from fragmentList and the tab titles from sectionHeaderArray, or from the category array
 * when no titles were given. When the fragment is shown for a survey question, both the pages and
 * the categories are narrowed to the one whose id matches the question's category filter. For a
 * global menu whose first page is a MenusFragment, a search box passes the lowercased query to
 * every MenusFragment page and broadcasts a reload.
 */
package com.dorvidex.customclass;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvidex.models.Section;
import com.dorvidex.models.SectionCategory;
import com.dorvidex.models.SurveyItem;
import com.dorvidex.newgraphics.EventsFragment;
import com.dorvidex.newgraphics.MenusFragment;
import com.dorvidex.newgraphics.OffersFragment;
import com.dorvidex.newgraphics.PeopleFragment;
import com.dorvidex.newgraphics.PhotoUpload;
import com.dorvidex.newgraphics.PhotosFragment;
import com.dorvidex.newgraphics.R;
import com.dorvidex.newgraphics.ServicesFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import timber.log.Timber;

public class ScrollingCategoryFragment extends CustomFragment {
    /**
     * Kept across view recreation: when already set, it is detached from its old parent and its
     * existing adapter is reused instead of the new one.
     */
    private ViewPager mPager;
    private SmartFragmentStatePagerAdapter mPagerAdapter;
    private boolean goesBack;
    private String titleString;
    /**
     * Tab titles by pager position; when null, getPageTitle falls back to the category names.
     */
    private ArrayList<String> sectionHeaderArray;
    /**
     * Pager pages by position; onCreateView may replace this list with a narrowed one, so the
     * adapter always reads the field rather than a copy.
     */
    private ArrayList<CustomFragment> fragmentList;
    private SurveyItem surveyItem;
    /**
     * True only when newInstance received a non-null SurveyItem; it also turns off the second
     * setupPage flag.
     */
    private boolean isSurveyQuestion = false;

    private static final long serialVersionUID = -7257559766230236077L;

    // Default Constructor
    public ScrollingCategoryFragment() {
    }

    /**
     * Passes a null SurveyItem, so the resulting fragment is never in survey-question mode.
     */
    public static ScrollingCategoryFragment newInstance(Section section, boolean goesBack, String title, ArrayList<String> sectionArray, ArrayList<CustomFragment> fragmentList) {
        return newInstance(section, goesBack, title, sectionArray, fragmentList, null);
    }

    /**
     * Everything goes into the argument Bundle so the system can rebuild the fragment through the
     * no-argument constructor; the "section" and "ignorePageUpdates" keys are not read back
     * anywhere in this class.
     */
    public static ScrollingCategoryFragment newInstance(Section section, boolean goesBack, String title, ArrayList<String> sectionArray, ArrayList<CustomFragment> fragmentList, SurveyItem questionObject) {
        ScrollingCategoryFragment fragment = new ScrollingCategoryFragment();

        Bundle args = new Bundle();
        args.putSerializable("section", section);
        args.putBoolean("ignorePageUpdates", false);
        args.putBoolean("goesBack", goesBack);
        args.putString("titleString", title);
        args.putStringArrayList("sectionHeaderArray", sectionArray);
        args.putSerializable("fragmentList", (Serializable) fragmentList);
        boolean isSurveyQuestion = (questionObject != null);
        args.putSerializable("surveyItem", questionObject);
        args.putBoolean("isSurveyQuestion", isSurveyQuestion);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are re-read on every view creation; any exception while casting is swallowed,
        // leaving the fields at their earlier values.
        Bundle args = getArguments();
        if (args != null) {
            try {
                goesBack = args.getBoolean("goesBack");
                titleString = args.getString("titleString");
                sectionHeaderArray = args.getStringArrayList("sectionHeaderArray");
                Object fObject = args.getSerializable("fragmentList");

                if (fObject != null) {fragmentList = (ArrayList<CustomFragment>)fObject;}
                Serializable questionObject = args.getSerializable("surveyItem");
                if (questionObject != null) {
                    this.surveyItem = (SurveyItem)questionObject;
                }
                isSurveyQuestion = args.getBoolean("isSurveyQuestion");
            }
            catch(Exception e) {}
        }

        // ====== JUST IN CASE A SURVEY QUESTION ====== //
        if (isSurveyQuestion && surveyItem != null && surveyItem.category_idFilter != null && surveyItem.category_idFilter.length() > 0 && fragmentList != null && fragmentList.size() > 0) {
            // Check to make sure we don't have a junk category here
            // Find the menu fragment whose category matches the survey filter...
            MenusFragment validFragment = null;
            // Matching is case-insensitive on the category id, and the first hit wins: with filter
            // "12" and pages whose ids are "3" and "12", the second page is chosen. Non-menu pages
            // are skipped, and a failure on one page only skips that page.
            for (CustomFragment fragment : fragmentList) {
                try {
                    if (MenusFragment.class.isInstance(fragment)) {
                        MenusFragment menusFragment = (MenusFragment)fragment;
                        if (menusFragment.categoryObject != null && menusFragment.categoryObject.theId.equalsIgnoreCase(surveyItem.category_idFilter)) {
                            validFragment = menusFragment;
                            break;
                        }
                    }
                }
                catch(Exception e) {}
            }

            // If we found a good fragment...
            if (validFragment != null) {
                // Replace the list with one holding only that fragment
                fragmentList = new ArrayList<CustomFragment>();
                // A one-element list means the pager shows only the matching category.
                fragmentList.add(validFragment);
            }
            // When no match was found and more than one page remains, the list is emptied, so the
            // pager shows nothing; a single unmatched page is kept.
            if (fragmentList.size() > 1) {
                fragmentList = new ArrayList<CustomFragment>();
            }
        }
        // ============================================= //

        Timber.d("CREATING SCROLLINGCATEGORYFRAGMENT");

        // True only for a global menu section whose first page is a MenusFragment; an empty or
        // null list throws inside the try, leaving it false.
        boolean hasGlobalSearchFragment = false;
        if (currentSection.isGlobalMenu()) {
            try {
                if (MenusFragment.class.isInstance(fragmentList.get(0))) {
                    hasGlobalSearchFragment = true;
                }
            }
            catch (Exception e) {}
        }

        View view;
        // The search layout is used only when the search box will be wired up below, so both
        // checks must stay identical.
        if (currentSection != null && currentSection.isGlobalMenu() && hasGlobalSearchFragment) {
            view = inflater.inflate(R.layout.activity_screen_slide_search, container, false);
        }
        else {
            view = inflater.inflate(R.layout.activity_screen_slide, container, false);
        }

        // Setup our photos upload page...
        if (currentSection.template_id.equalsIgnoreCase("5")) {
            getActivity().findViewById(R.id.topLeftButton).setOnClickListener(null);
            if (getBusiness().allowPhotoUpload != null &&
                    getBusiness().allowPhotoUpload.equalsIgnoreCase("yes")) {
                setupPage(titleString, currentSection.theId, true, true, true, false, "Upload", "");
                getActivity().findViewById(R.id.topLeftButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UniversalMethods.pushToFragment(getActivity(), PhotoUpload.newInstance(currentSection, false));
                    }
                });
            }
            else {
                setupPage(titleString, currentSection.theId, false, !isSurveyQuestion, false);
            }
        }
        else {
            setupPage(titleString, currentSection.theId, goesBack, !isSurveyQuestion, false);
        }

        // A fresh adapter is built every time, but it is discarded when an existing pager is
        // reused.
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());

        // Code used to make the action bar header style tabs...
        View v2 = inflater.inflate(R.layout.paging_fragment, container, false);
        // A View can have only one parent, so a retained pager is removed from its old
        // LinearLayout before being added again; adding it without that would throw.
        if (mPager == null) {
            mPager = (ViewPager)v2.findViewById(R.id.pager);
            mPager.setAdapter(mPagerAdapter);
        }
        else {
            ((LinearLayout)mPager.getParent()).removeAllViews();
            mPagerAdapter = (SmartFragmentStatePagerAdapter)mPager.getAdapter();
        }

        PagerTabStrip pagerTabStrip = (PagerTabStrip) v2.findViewById(R.id.pager_header);
        // The tab text and indicator use the business's primary color on a white strip.
        pagerTabStrip.setTextColor(getBusiness().primaryColor);
        pagerTabStrip.setTabIndicatorColor(getBusiness().primaryColor);
        pagerTabStrip.setBackgroundColor(Color.WHITE);
        pagerTabStrip.setDrawFullUnderline(true);

        LinearLayout initialLayout = (LinearLayout)view.findViewById(R.id.initialLayout);
        // In the search layout the pager goes in at index 1, after the first child of
        // initialLayout; otherwise it becomes the first child.
        if (currentSection != null && currentSection.isGlobalMenu() && hasGlobalSearchFragment) {
            EditText searchEditText = (EditText)view.findViewById(R.id.searchEditText);
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Each change to the text, including each typed character, runs a full search
                    // pass.
                    performSearch(getView());
                }
            });
            searchEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    // Only the key-down of Enter is consumed, and it just hides the keyboard; the
                    // search itself already ran from the TextWatcher.
                    if (keyEvent.getAction()==KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_ENTER){
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });

            View clearButton = (View)view.findViewById(R.id.clearButton);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText searchEditText = (EditText)getView().findViewById(R.id.searchEditText);
                    // Clearing the text also fires afterTextChanged, so the emptied query reaches
                    // the menu pages here as well as through the next line.
                    searchEditText.setText("");
                    performSearch(getView());

                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
            });

            searchEditText.setImeActionLabel("Search", EditorInfo.IME_ACTION_SEARCH);
            initialLayout.addView(mPager, 1);
        }
        else {
            initialLayout.addView(mPager, 0);
        }

        // Tells the pager that fragmentList may have changed size since the adapter was first set.
        mPagerAdapter.notifyDataSetChanged();

        // The loop index is used directly as the pager position, so category order must line up
        // with fragmentList order. A null, empty or "all" initialCategoryId selects the category
        // with id "-1"; any other value selects the matching id, ignoring case. With no match, the
        // pager keeps its current page.
        int count = 0;
        for (SectionCategory tempCategory : getCurrentCategoryArray()) {
            if (((currentSection.initialCategoryId == null || currentSection.initialCategoryId.length() == 0 || currentSection.initialCategoryId.equalsIgnoreCase("all")) && tempCategory.theId.equalsIgnoreCase("-1")) ||
                    (currentSection.initialCategoryId != null && currentSection.initialCategoryId.length() > 0 && currentSection.initialCategoryId.equalsIgnoreCase(tempCategory.theId))) {
                mPager.setCurrentItem(count);
                break;
            }
            count++;
        }

        return view;
    }

    /**
     * Starts from the section's full category list and, in survey mode, narrows it to the category
     * matching the filter; unlike the page narrowing in onCreateView, a miss here leaves the full
     * list in place.
     */
    public ArrayList<SectionCategory> getCurrentCategoryArray() {
        ArrayList<SectionCategory> returnArray = currentSection.getCategoryArray(getActivity());

        // Check to make sure we don't have a junk category here
        if (isSurveyQuestion && surveyItem != null && surveyItem.category_idFilter != null && surveyItem.category_idFilter.length() > 0) {
            // Find the category that matches the survey filter...
            SectionCategory validCategory = null;
            for (SectionCategory category : returnArray) {
                // Null entries are skipped instead of throwing.
                if (category != null && category.theId.equalsIgnoreCase(surveyItem.category_idFilter)) {
                    validCategory = category;
                    break;
                }
            }

            // If we found a good category...
            if (validCategory != null) {
                // Replace the list with one holding only that category
                returnArray = new ArrayList<SectionCategory>();
                returnArray.add(validCategory);
            }
        }

        return returnArray;
    }

    /**
     * Pager adapter that reads the outer fragment's fields on each call, so changes to
     * fragmentList or sectionHeaderArray show up after notifyDataSetChanged.
     */
    private class ScreenSlidePagerAdapter extends SmartFragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the already-built page instance at that position rather than creating a new
            // one.
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // With no header list, titles come from getCurrentCategoryArray, which rebuilds the
            // category list on each call.
            if (sectionHeaderArray != null) return sectionHeaderArray.get(position);
            else return getCurrentCategoryArray().get(position).name;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            // ensure an observer has been declared before trying to unregister
            if (observer != null) {
                // Passes the call on only for a real observer, so a null is ignored instead of
                // reaching the superclass.
                super.unregisterDataSetObserver(observer);
            }
        }
    }

    public void performSearch(View view) {
        // The query is lowercased with a fixed US locale, so the result does not depend on the
        // device language.
        String currentSearchValue = ((TextView)view.findViewById(R.id.searchEditText)).getText().toString().toLowerCase(Locale.US);
        // INVISIBLE rather than GONE keeps the clear button's space, so the layout does not shift
        // as text appears or disappears.
        if (currentSearchValue.length() > 0) view.findViewById(R.id.clearButton).setVisibility(View.VISIBLE);
        else view.findViewById(R.id.clearButton).setVisibility(View.INVISIBLE);

        // Every MenusFragment page gets the query, not only the one on screen, so switching tabs
        // shows results that are already filtered.
        for (int c = 0; c < fragmentList.size(); c++) {
            if (MenusFragment.class.isInstance(fragmentList.get(c))) {
                MenusFragment fragment = (MenusFragment)fragmentList.get(c);
                fragment.currentSearchValue = currentSearchValue;
            }
        }

        // The pages do not reload by themselves; only receivers registered with
        // LocalBroadcastManager for this action react to the new query.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ReloadMenuTableViewContents"));
    }

    @Override
    public void onResume() {
        // Forwards onResume to each page of the listed types so they refresh when this container
        // resumes; for each page only the first matching type is called, and any exception stops
        // the rest silently.
        super.onResume();
        try {
            if (fragmentList != null) {
                for (int c = 0; c < fragmentList.size(); c++) {
                    if (OffersFragment.class.isInstance(fragmentList.get(c))) {
                        ((OffersFragment)fragmentList.get(c)).onResume();
                    }
                    else if (MenusFragment.class.isInstance(fragmentList.get(c))) {
                        ((MenusFragment)fragmentList.get(c)).onResume();
                    }
                    else if (EventsFragment.class.isInstance(fragmentList.get(c))) {
                        ((EventsFragment)fragmentList.get(c)).onResume();
                    }
                    else if (ServicesFragment.class.isInstance(fragmentList.get(c))) {
                        ((ServicesFragment)fragmentList.get(c)).onResume();
                    }
                    else if (PhotosFragment.class.isInstance(fragmentList.get(c))) {
                        ((PhotosFragment)fragmentList.get(c)).onResume();
                    }
                    else if (PeopleFragment.class.isInstance(fragmentList.get(c))) {
                        ((PeopleFragment)fragmentList.get(c)).onResume();
                    }
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Pager adapters call this to mark the page on screen; it only logs when this fragment becomes
     * the visible one.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // Fragment visible to user
        if (menuVisible) {
            Timber.d("THIS REAPPEAR JUST ACTUALLY HAPPENED!!!");
        }
    }
}
