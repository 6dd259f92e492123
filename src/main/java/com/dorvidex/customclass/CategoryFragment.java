package com.dorvidex.customclass;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvidex.models.SectionCategory;
import com.dorvidex.newgraphics.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * CategoryFragment
 *
 * Fragment to handle category subviews and functions.
 * Without this fragment, much of that code would be repeated.
 */

public abstract class CategoryFragment extends CustomFragment {

    private static final long serialVersionUID = 8380075143364502995L;

    // Variables (Visible)
    public SectionCategory categoryObject;

    // Variables (Invisible)
    private ArrayList<SectionCategory> categoryArray;

    /* Lifecycle events */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // categoryObject comes from the "categoryObject" argument. If reading or casting it fails,
        // it stays null and the full category bar is built instead.
        Bundle arguments = getArguments();
        if (arguments != null){
            try {
                Serializable serializable = arguments.getSerializable(
                        "categoryObject");
                if (serializable != null) {this.categoryObject = (SectionCategory) serializable;}
            }
            catch (Exception ignore) {}
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    /* Load category view (method is called after baseView loaded in onCreateView). */
    public View loadCategoryView(LayoutInflater inflater, ViewGroup container){

        // Here, inflate the category_fragment layout (then position appropriately in parent later).
        View categoryView = inflater.inflate(R.layout.category_fragment, container, false);

        // Create category array
        this.categoryArray = new ArrayList<>();

        // If not nil categoryObject, select that category and return the button array view.
        if (categoryObject!=null){
            // A preselected category is shown directly and the bar is hidden, so categoryArray
            // stays empty in this case.
            categoryButtonSelected(categoryObject, container);
            categoryView.setVisibility(View.GONE);

        } else {

            // If no current section, return invisible.
            if (currentSection == null) {
                categoryView.setVisibility(View.GONE);

            } else {
                // Load categories - only if 'active == yes'
                ArrayList<SectionCategory> categoryArray = currentSection.getCategoryArray(getActivity());
                // Only categories whose isActive is exactly "yes" are kept; the match is
                // case-sensitive.
                for (SectionCategory category : categoryArray) {
                    if ("yes".equals(category.isActive)) {
                        this.categoryArray.add(category);
                    }
                }


                // Sort array by position
                sortCategories();

                // Only add "All" category if the array isn't empty and doesn't already have three categories.
                if (this.categoryArray.size() != 0 &&
                        this.categoryArray.size() != 3) {
                    // "All" is skipped at exactly three categories, because adding it would make
                    // four and the bar holds only three. With one or two it fills a spare tab;
                    // with four or more the bar is hidden anyway. Example: two active categories
                    // give three tabs, "All" included.
                    SectionCategory allCategory = new SectionCategory();
                    allCategory.name = currentSection.allCategoryName;
                    // The id "-1" marks this entry as "All"; it is checked below to highlight the
                    // first tab.
                    allCategory.theId = "-1";
                    allCategory.position = -1;

                    // New section "All" category position is > 0. Insert in categoryArray at appropriate position.
                    if (currentSection.allCategoryPosition > 0) {

                        // finalIndex ends just after the last category whose position is below
                        // allCategoryPosition, which relies on the sorted order. Example:
                        // positions 1, 3, 5 with allCategoryPosition 4 give finalIndex 2, between
                        // 3 and 5. On a tie, "All" goes before the equal category.
                        int finalIndex = 0;

                        try {
                            // For the categories in the categoryTitleBar.
                            for (int n = 0; n < this.categoryArray.size(); n++) {
                                SectionCategory thisCategory = this.categoryArray.get(n);

                                // If allCategoryPosition > thisCategory.position, increment final index.
                                // Otherwise, insert "All" at this position.
                                if (currentSection.allCategoryPosition > thisCategory.position) {
                                    finalIndex = n + 1;
                                } else if (currentSection.allCategoryPosition <= thisCategory.position) {
                                    // allCategoryPosition <= thisCategory.position
                                    break;
                                }
                            }

                            this.categoryArray.add(finalIndex, allCategory);


                        } catch (Exception e) {
                            // Any failure while placing "All" falls back to the front.
                            this.categoryArray.add(0, allCategory);
                        }
                    }

                    // Zero-position: insert at front.
                    else {
                        // An allCategoryPosition of zero or below puts "All" first.
                        this.categoryArray.add(0, allCategory);
                    }
                }

                // If length is three or less, it should serve as the category bar.
                if ((this.categoryArray.size() <= 3) && (this.categoryArray.size() > 0)) {

                    // Set text options.
                    TextView leftTextView = categoryView.findViewById(R.id.sectionOneCategoryTextView);
                    TextView middleTextView = categoryView.findViewById(R.id.sectionTwoCategoryTextView);
                    TextView rightTextView = categoryView.findViewById(R.id.sectionThreeCategoryTextView);

                    // Set position 0 as first category.
                    SectionCategory positionZeroCategory = this.categoryArray.get(0);
                    leftTextView.setText(positionZeroCategory.name);

                    // Set segment selection
                    leftTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tab index equals the categoryArray index. Tabs without a
                            // category are hidden below, so a visible tab always maps to an
                            // existing entry.
                            sectionPressed(0);
                        }
                    });

                    middleTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sectionPressed(1);
                        }
                    });

                    rightTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sectionPressed(2);
                        }
                    });


                    // Set all buttons to drab - half-transparent black background.
                    // Highlight the first one if it is the 'All' category.
                    leftTextView.setBackgroundColor(Color.parseColor("#80000000"));
                    middleTextView.setBackgroundColor(Color.parseColor("#80000000"));
                    rightTextView.setBackgroundColor(Color.parseColor("#80000000"));
                    // Only an "All" first entry is highlighted at start; otherwise no tab looks
                    // selected.
                    if (positionZeroCategory.theId.equals("-1")) {
                        leftTextView.setBackgroundColor(getBusiness().primaryColor);
                    }


                    // Set three accordingly.
                    if (this.categoryArray.size() == 1) {
                        // Only one category: hide the other two.
                        middleTextView.setVisibility(View.GONE);
                        rightTextView.setVisibility(View.GONE);
                    } else if (this.categoryArray.size() == 2) {
                        // Toggle invisible, set name.
                        middleTextView.setText(this.categoryArray.get(1).name);
                        categoryView.findViewById(R.id.sectionThreeCategoryTextView
                        ).setVisibility(View.GONE);
                    } else {
                        // Set name and show.
                        middleTextView.setText(this.categoryArray.get(1).name);
                        rightTextView.setText(this.categoryArray.get(2).name);
                    }
                }

                // Otherwise, hide the category bar.
                else {
                    categoryView.setVisibility(View.GONE);
                }

            }
        }
        return categoryView;
    }

    // Sort categories by position.
    public void sortCategories(){

        // Comparator for sorting categories by pos. #
        Collections.sort(this.categoryArray, new Comparator<SectionCategory>() {
            @Override
            public int compare(SectionCategory category1, SectionCategory category2) {
                // Sorts ascending by position. Collections.sort is stable, so equal positions keep
                // the order returned by getCategoryArray.
                return (category1.position - category2.position);
            }
        });
    }

    // When a category section is selected, this method is called for respective category.
    public abstract void categoryButtonSelected(SectionCategory category);
    /**
     * This overload is used when a preselected category is loaded, with the container passed
     * through.
     */
    public abstract void categoryButtonSelected(SectionCategory category, View container);

    // Select section with accordance to tag.
    public void sectionPressed(int n){
        // The tabs are looked up through the activity, so the category view must be attached to it
        // when a tab is pressed.
        TextView leftTextView = getActivity().findViewById(R.id.sectionOneCategoryTextView);
        TextView middleTextView = getActivity().findViewById(R.id.sectionTwoCategoryTextView);
        TextView rightTextView = getActivity().findViewById(R.id.sectionThreeCategoryTextView);

        // Set segment selection
        leftTextView.setBackgroundColor(Color.parseColor("#80000000"));
        middleTextView.setBackgroundColor(Color.parseColor("#80000000"));
        rightTextView.setBackgroundColor(Color.parseColor("#80000000"));

        // Any index other than 0 or 1 highlights the right tab.
        if (n == 0) {
            leftTextView.setBackgroundColor(getBusiness().primaryColor);
        } else if (n == 1) {
            middleTextView.setBackgroundColor(getBusiness().primaryColor);
        } else {
            rightTextView.setBackgroundColor(getBusiness().primaryColor);
        }

        // Select that category
        categoryButtonSelected(categoryArray.get(n));
    }


}
