/*
 * Shows an introduction page for one survey, with its title, its description, a question count or
 * a "Select Favorite" label, and a start button that routes by survey type. newInstance skips the
 * page when userHasTakenSurvey reports true: it pushes the survey itself and returns null, so
 * callers must check the result for null. Otherwise the section, survey and flags travel in the
 * argument Bundle. onCreateView restores the survey and skipMoreSurveys into fields, and loadPage
 * fills the views and wires the button. The button opens the question flow for question surveys,
 * and builds a locations or menu screen for the "topLocation", "topBeer" and "topMenu" types.
 */
package com.dorvidex.newgraphics;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.ScrollingCategoryFragment;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.Section;
import com.dorvidex.models.SectionCategory;
import com.dorvidex.models.SurveyItem;

import java.io.Serializable;
import java.util.ArrayList;

public class SurveyItemIntroFragment extends CustomFragment {
	private static final long serialVersionUID = -2834868228737024920L;
	
	/**
	 * The survey restored from the "surveyItem" argument in onCreateView; loadPage and the start
	 * button both read it, so it must be set before loadPage runs.
	 */
	private SurveyItem item;
    /**
     * Restored from the arguments and passed on unchanged to the SurveyItemFragment that the start
     * button opens.
     */
    private boolean skipMoreSurveys = false;

    /**
     * Takes the activity so the taken-survey check and the direct push can happen before any intro
     * fragment exists; in that case the result is null.
     */
    public static SurveyItemIntroFragment newInstance(FragmentActivity theActivity, Section theSection, boolean ignorePages, SurveyItem theItem, boolean skipMoreSurveys) {

        if (theItem.userHasTakenSurvey(theActivity, false)) {

            SurveyItemFragment fragment = SurveyItemFragment.newInstance(theSection, false, theItem, skipMoreSurveys);
            UniversalMethods.pushToFragment(theActivity, fragment);

            return null;
        }
        else {
            SurveyItemIntroFragment fragment = new SurveyItemIntroFragment();

            Bundle args = new Bundle();
            args.putSerializable("section", theSection);
            args.putBoolean("ignorePageUpdates", ignorePages);
            args.putSerializable("surveyItem", theItem);
            args.putBoolean("skipMoreSurveys", skipMoreSurveys);

            fragment.setArguments(args);

            return fragment;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments may be absent, and any read or cast failure is swallowed, leaving item and
        // skipMoreSurveys as they were.
        Bundle args = getArguments();

        if (args != null) {
            try {
                skipMoreSurveys = args.getBoolean("skipMoreSurveys");

                Serializable surveyItemSerializable = args.getSerializable("surveyItem");

                // A null entry leaves item untouched rather than clearing it.
                if(surveyItemSerializable != null) {
                    item = (SurveyItem)surveyItemSerializable;
                }
            }
            catch (Exception exception) {}
        }

        View view = inflater.inflate(R.layout.surveyitemintro_fragment, container, false);
        // The page title comes from item.title, so item must already be restored from the
        // arguments at this point.
        setupPage(item.title, null, true, false);

        this.loadPage(view);

        return view;
    }

    /**
     * Binds the survey to the views inside theView and wires the start button; the listener reads
     * item, skipMoreSurveys and currentSection when tapped, not when bound.
     */
    public void loadPage(View theView) {

        TextView titleTextView = (TextView)theView.findViewById(R.id.titleTextView);
        TextView descriptionTextView = (TextView)theView.findViewById(R.id.descriptionTextView);
        TextView questionsCountTextView = (TextView)theView.findViewById(R.id.questionsCountTextView);
        TextView startSurveyWordTextView = (TextView)theView.findViewById(R.id.startSurveyWordTextView);

        UniversalMethods.setCustomFontTrebuchet(this.getActivity(), titleTextView, startSurveyWordTextView);
        UniversalMethods.setCustomFontAvenir(this.getActivity(), descriptionTextView, questionsCountTextView);

        titleTextView.setTextColor(this.getBusiness().primaryColor);
        titleTextView.setText(item.title);

        descriptionTextView.setText(item.description);
        descriptionTextView.setLinkTextColor(this.getBusiness().primaryColor);

        // Any non-empty type other than "questions" (case ignored) gets no count; for example,
        // type "topBeer" shows "Select Favorite".
        if (item.type != null && item.type.length() != 0 && !item.type.equalsIgnoreCase("questions")) {
            questionsCountTextView.setText("Select Favorite");
        }
        else {
            // Uses singular wording for exactly one question: 1 gives "1 Question" and 5 gives "5
            // Questions".
            if (item.surveyQuestions.size() == 1) {
                questionsCountTextView.setText("1 Question");
            }
            else {
                questionsCountTextView.setText(item.surveyQuestions.size() + " Questions");
            }
        }

        startSurveyWordTextView.setTextColor(this.getBusiness().primaryColor);

        theView.findViewById(R.id.startSurveyButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // This is the complement of the label test above, so every survey labelled with a
                // question count opens the question flow.
                if (item.type == null || item.type.length() == 0 || item.type.equalsIgnoreCase("questions")) {
                    SurveyItemFragment fragment = SurveyItemFragment.newInstance(currentSection, false, item, skipMoreSurveys);
                    UniversalMethods.pushToFragment(getActivity(), fragment);
                }
                else if (item.type.equalsIgnoreCase("topLocation")) {
                    Section locationSection = null;

                    // Takes the first section, in business order, whose template_id equals "9"
                    // with case ignored; if there is none, the tap does nothing.
                    for (Section section : getBusiness().sectionArray) {
                        if (section.template_id.equalsIgnoreCase("9")) {
                            locationSection = section;
                            break;
                        }
                    }

                    if (locationSection == null) {
                        return;
                    }

                    LocationsFragment locationsFragment = LocationsFragment.newInstance(locationSection, false, item);
                    UniversalMethods.pushToFragment(getActivity(), locationsFragment);
                }
                else if (item.type.equalsIgnoreCase("topBeer")) {
                    Section theMenuSection = null;

                    // Uses the first section with template_id "18" for which isGlobalMenu is true;
                    // the topMenu branch below repeats this lookup.
                    for (Section section : getBusiness().sectionArray) {
                        if (section.template_id.equalsIgnoreCase("18") && section.isGlobalMenu()) {
                            theMenuSection = section;
                            break;
                        }
                    }

                    if (theMenuSection == null) {
                        return;
                    }

                    // Builds one MenusFragment per category, each given the survey item, as a page
                    // of the scrolling category screen.
                    ArrayList<CustomFragment> theFragmentHolder = new ArrayList<CustomFragment>();

                    for (SectionCategory theCategory : theMenuSection.getCategoryArray(getActivity())) {
                        CustomFragment theFragment = MenusFragment.newInstance(theMenuSection, true, theCategory, null, item);
                        theFragmentHolder.add(theFragment);
                    }

                    // check if there is a filter
                    if (item.category_idFilter != null && item.category_idFilter.length() > 0) {
                        // A non-empty category_idFilter must match some category id, case ignored,
                        // or the survey is reported closed and nothing is pushed; the fragments
                        // built above are then dropped.
                        boolean filterCategoryInMenu = false;

                        for (SectionCategory theCategory : theMenuSection.getCategoryArray(getActivity())) {

                            if (theCategory.theId.equalsIgnoreCase(item.category_idFilter)) {
                                filterCategoryInMenu = true;
                                break;
                            }
                        }

                        if (!filterCategoryInMenu) {
                            // the filtered category is not in this menu
                            UniversalMethods.showAlert(getActivity(), "Sorry, this survey is currently closed.");
                            return;
                        }
                    }

                    // Passes a new ArrayList copied from the holder, so the screen receives its
                    // own list object.
                    ScrollingCategoryFragment fragment = ScrollingCategoryFragment.newInstance(theMenuSection, false, "Choose", null, new ArrayList<CustomFragment>(theFragmentHolder), item);
                    UniversalMethods.pushToFragment(getActivity(), fragment);
                }
                else if (item.type.equalsIgnoreCase("topMenu")) {
                    Section theMenuSection = null;

                    for (Section section : getBusiness().sectionArray) {
                        if (section.template_id.equalsIgnoreCase("18") && section.isGlobalMenu()) {
                            theMenuSection = section;
                            break;
                        }
                    }

                    if (theMenuSection == null) {
                        return;
                    }

                    // Derives a section from the global menu with
                    // createNewSectionBasedOnSectionSetId and "NonBeer"; the pages and the
                    // scrolling screen below use this derived section.
                    Section localMenuSection = theMenuSection.createNewSectionBasedOnSectionSetId("NonBeer");
                    // Replaces the derived section's category list with a new empty one before
                    // getCategoryArray is read in the next loop.
                    localMenuSection.sectionCategoryArray = new ArrayList<SectionCategory>();

                    ArrayList<CustomFragment> theFragmentHolder = new ArrayList<CustomFragment>();

                    for (SectionCategory theCategory : localMenuSection.getCategoryArray(getActivity())) {
                        CustomFragment theFragment = MenusFragment.newInstance(localMenuSection, true, theCategory, null, item);
                        theFragmentHolder.add(theFragment);
                    }

                    // Unlike the topBeer branch, this one does not consult category_idFilter
                    // before pushing.
                    ScrollingCategoryFragment fragment = ScrollingCategoryFragment.newInstance(localMenuSection, false, "Choose", null, new ArrayList<CustomFragment>(theFragmentHolder), item);
                    UniversalMethods.pushToFragment(getActivity(), fragment);
                }
            }
        });
    }

}
