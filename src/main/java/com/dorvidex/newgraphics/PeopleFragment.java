/*
 * Shows a searchable grid of people from the business's people list, grouped under letter headers.
 * onCreateView finds the logged-in user's conference type and reads the optional event or
 * relationship argument. generateActiveArray then fills activeArray with the people who pass
 * isValidToShow and belong to the event's attendees, the relationship's linked people, or the
 * current section. The inner ListViewAdapter reads activeArray, or searchArray while search text
 * is present; the text watcher rebuilds searchArray on every edit. onResume and category selection
 * rebuild activeArray and notify the wrapping sectioned adapter, and tapping a row saves the
 * scroll position and opens that person's profile.
 */
package com.dorvidex.newgraphics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.nolanlawson.supersaiyan.SectionedListAdapter;
import com.nolanlawson.supersaiyan.Sectionizer;
import com.nolanlawson.supersaiyan.widget.SuperSaiyanScrollView;
import com.dorvidex.customclass.CategoryFragment;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.EventItem;
import com.dorvidex.models.People;
import com.dorvidex.models.Relationship;
import com.dorvidex.models.Section;
import com.dorvidex.models.SectionCategory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import timber.log.Timber;

public class PeopleFragment extends CategoryFragment {

    private static final long serialVersionUID = -645491315175058659L;

    /**
     * Base list the adapter shows when no search is active. generateActiveArray replaces it with a
     * new list; onResume and categoryButtonSelected clear it and refill it.
     */
    private ArrayList<People> activeArray;
    /**
     * Chooses which list the adapter reads from. It is true only while the search field holds at
     * least one character.
     */
    private boolean isSearching;
    /**
     * Subset of activeArray matching the current search term, built from scratch on each edit. It
     * stays null until the first search, which is why getCount checks for null.
     */
    private ArrayList<People> searchArray;
    /**
     * Conference type of the logged-in person, or "" when nobody is logged in or no person matches
     * the stored login id. Every isValidToShow call receives it.
     */
    private String conferenceType;
    /**
     * True when the section's customizations contain "lastNameFirst". It picks getDisplayString()
     * over getDisplayString(false) for each row.
     */
    private boolean lastFirst;

    /**
     * When both an event and a relationship are set, the event wins, both in generateActiveArray
     * and in the page title.
     */
    private EventItem eventObject = null;
    private Relationship relationshipObject = null;

    public PeopleFragment() {
    }

    public static PeopleFragment newInstance(Section currentSection, boolean ignorePageUpdates, SectionCategory categoryObject, EventItem eventObject) {
        // Passes a null relationship, so the list is filtered by the event's attendees or, if the
        // event is also null, by the current section.
        return newInstance(currentSection, ignorePageUpdates, categoryObject, eventObject, null);
    }

    public static PeopleFragment newInstance(Section currentSection, boolean ignorePageUpdates, SectionCategory categoryObject, EventItem eventObject, Relationship relationshipObject) {
        PeopleFragment peopleFragment = new PeopleFragment();
        // Add as main Fragment using setArguments(args)
        Bundle args = new Bundle();
        // The event and relationship keys are read back in onCreateView. Keeping them in the
        // arguments Bundle lets a recreated fragment rebuild the same list.
        args.putSerializable("section", currentSection);
        args.putBoolean("ignorePageUpdates", ignorePageUpdates);
        args.putSerializable("categoryObject", categoryObject);
        args.putSerializable("eventObject", eventObject);
        args.putSerializable("relationshipObject", relationshipObject);
        peopleFragment.setArguments(args);
        return peopleFragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // If they're logged in we need to find their People object and get their conference_type for filtering
        People currentLogin = null;
        // A null or empty stored login id means no logged-in user. Otherwise every person is
        // scanned and the first one whose theId equals the id is used.
        if (UniversalMethods.getStoredStringForKey(getActivity(), "loginID") != null && UniversalMethods.getStoredStringForKey(getActivity(), "loginID").length() > 0) {

            for (People p : getBusiness().peopleArray) {
                if (p.theId.equals(UniversalMethods.getStoredStringForKey(getActivity(), "loginID"))) {
                    currentLogin = p;
                    break;
                }
            }
        }

        // Reset on every view creation so that a user who logged out does not keep an older
        // filter.
        conferenceType = "";
        if (currentLogin != null) {
            conferenceType = currentLogin.conference_type;
        }

        Bundle args = getArguments();
        if (args != null) {
            // Any failure while reading or casting the arguments is ignored. The affected field
            // stays null and the list falls back to the section branch.
            try {
                Serializable serializable = args.getSerializable("relationshipObject");
                if (serializable != null) {
                    relationshipObject = (Relationship) serializable;
                }

                serializable = args.getSerializable("eventObject");
                if (serializable != null) {
                    eventObject = (EventItem) serializable;
                }
            } catch (Exception e) {
            }
        }

        // Recomputed on each onCreateView, so a change to the section customizations takes effect
        // when the view is rebuilt.
        this.lastFirst = false;
        if (currentSection.customizations.contains("lastNameFirst")) {
            this.lastFirst = true;
        }

        if (getBusiness() != null) {
            generateActiveArray();
        }

        Timber.d("REALLY CREATED");

        Timber.d("CREATED");
        View view = inflater.inflate(R.layout.people_fragment, container, false);
        view.findViewById(R.id.dividerLine).setBackgroundColor(getBusiness().dividerColor);

        GridView gridview = view.findViewById(R.id.gridView1);

        // Single-column list layout for app style 1
        if (this.getBusinessGroup() != null && this.getBusinessGroup().appStyle == 1) {
            gridview.setNumColumns(1);
            gridview.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        }

        // The sectionizer picks each person's header letter: the first character of the last name,
        // else of the first name, else of the company, upper-cased with Locale.US. For example,
        // last name "smith" gives "S", and a person with only company "zeta" gives "Z". With none
        // of the three, the header is the empty string.
        SectionedListAdapter adapter = SectionedListAdapter.Builder.create(getActivity(), new ListViewAdapter()).setSectionizer(new Sectionizer<People>() {
            @Override
            public CharSequence toSection(People object) {

                if (object.lastName != null && object.lastName.length() > 0) {
                    return ("" + object.lastName.charAt(0)).toUpperCase(Locale.US);
                } else if (object.firstName != null && object.firstName.length() > 0) {
                    return ("" + object.firstName.charAt(0)).toUpperCase(Locale.US);
                } else if (object.company != null && object.company.length() > 0) {
                    return ("" + object.company.charAt(0)).toUpperCase(Locale.US);
                } else {
                    return "";
                }
            }
        }).build();

        gridview.setAdapter(adapter);

        // Title choice: an event gives "Attendees" and a relationship gives its own name.
        // Otherwise the section's name and id are used; both category branches make the same call
        // and differ only in their log line.
        if (eventObject != null) {
            setupPage("Attendees", null, true, true, true, false, "", "");
        } else if (relationshipObject != null) {
            setupPage(relationshipObject.name, null, true, true, true, false, "", "");
        } else {
            if (categoryObject != null) {
                Timber.d("In cat spot");
                setupPage(currentSection.name, currentSection.theId, false, true, true, false, "", "");
            } else {
                Timber.d("Out cat spot");
                setupPage(currentSection.name, currentSection.theId, false, true, true, false, "", "");
            }
        }
        final EditText editText = view.findViewById(R.id.searchEditText);
        // Makes the field focusable in touch mode on the first touch. Returning false lets the
        // normal touch handling, such as placing the cursor, go on.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EditText mEdit = (EditText) getView().findViewById(R.id.searchEditText);
                mEdit.setFocusableInTouchMode(true);
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {

            // Runs on every edit. The term is lowercased and each active person is tested with a
            // case-insensitive substring match on "first last company"; for example, "ann" matches
            // first name "Anna". When text is empty, searching stops, the clear button hides and
            // the adapter goes back to activeArray. In both cases the adapter is notified and the
            // scroll view refreshed so rows and letter headers match the list shown.
            public void afterTextChanged(Editable s) {

                final EditText searchEditText = (EditText) getView().findViewById(R.id.searchEditText);
                View clearButton = getView().findViewById(R.id.clearButton);
                if (searchEditText.getText().toString().length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                    String searchTerm = searchEditText.getText().toString().toLowerCase(Locale.US);

                    searchArray = new ArrayList<>();

                    isSearching = true;

                    for (int i = 0; i < activeArray.size(); i++) {
                        People p = activeArray.get(i);

                        String nameString = p.firstName + " " + p.lastName + " " + p.company;

                        // A person with neither first nor last name is matched on the company
                        // alone.
                        if ((p.firstName == null || p.firstName.length() == 0) && (p.lastName == null || p.lastName.length() == 0)) {
                            nameString = p.company;
                        }

                        if (nameString != null && nameString.toLowerCase(Locale.US).contains(searchTerm)) {
                            searchArray.add(p);
                        }
                    }
                } else {
                    isSearching = false;
                    clearButton.setVisibility(View.GONE);
                }

                ((SectionedListAdapter) ((GridView) getView().findViewById(R.id.gridView1)).getAdapter()).notifyDataSetChanged();
                ((SuperSaiyanScrollView) getView().findViewById(R.id.scroll)).refresh();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });

        // Setting empty text fires afterTextChanged, which ends the search and restores the full
        // list.
        View clearButton = view.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText searchEditText = (EditText) getView().findViewById(R.id.searchEditText);
                searchEditText.setText("");
            }
        });

        return view;
    }

    /**
     * Always assigns a fresh list and keeps the business's people in their original order. An
     * event keeps people whose id is in its attendees. A relationship keeps people whose id is in
     * its linked people. Otherwise it keeps people whose section_id equals the current section id,
     * ignoring case. Every branch also requires isValidToShow.
     */
    public void generateActiveArray() {
        if (eventObject != null) {
            this.activeArray = new ArrayList<>();
            for (People p : getBusiness().peopleArray) {
                if (eventObject.attendeesArray.contains(p.theId) && p.isValidToShow(conferenceType, getActivity(), getBusiness())) {
                    this.activeArray.add(p);
                }

            }
        } else if (relationshipObject != null) {
            this.activeArray = new ArrayList<>();
            for (People p : getBusiness().peopleArray) {
                if (relationshipObject.linkedPeopleArray.contains(p.theId) && p.isValidToShow(conferenceType, getActivity(), getBusiness())) {
                    this.activeArray.add(p);
                }

            }


        } else {
            this.activeArray = new ArrayList<>();
            if (getBusiness() != null && getBusiness().peopleArray != null) {
                for (People people : getBusiness().peopleArray) {
                    if (people.isValidToShow(conferenceType, getActivity(), getBusiness())) {
                        if (people.section_id.equalsIgnoreCase(currentSection.theId)) {
                            activeArray.add(people);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        // The list is rebuilt on every resume, so changes made while another screen was open show
        // up here.
        super.onResume();
        activeArray.clear();
        // An active category takes precedence over the plain filters and applies its own section
        // and category rules.
        if (categoryObject != null) {
            categoryButtonSelected(categoryObject);
        } else {
            generateActiveArray();
        }
        ((SectionedListAdapter) ((GridView) getView().findViewById(R.id.gridView1)).getAdapter()).notifyDataSetChanged();

        // lastIndex is set when a row is tapped. Both values are reset to -1 after use, so the
        // saved position is restored only once, on the first resume after leaving the list.
        if (lastIndex != -1 || lastTop != -1) {
            ((GridView) getView().findViewById(R.id.gridView1)).setSelection(lastIndex);
            lastIndex = -1;
            lastTop = -1;
        }
    }

    @SuppressWarnings("hiding")
    public class ListViewAdapter extends BaseAdapter implements Serializable {
        private static final long serialVersionUID = 5505330537991043950L;

        /**
         * Reads the same list that getItem and getView use, so the count and positions stay
         * consistent while the search flag is unchanged.
         */
        public int getCount() {
            if (isSearching) {
                return searchArray == null ? 0 : searchArray.size();
            } else {
                return activeArray == null ? 0 : activeArray.size();
            }
        }

        public Object getItem(int position) {
            if (isSearching) {
                return searchArray.get(position);
            } else {
                return activeArray.get(position);
            }
        }

        /**
         * The row position doubles as the id, so ids are not stable across searches or category
         * changes.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row view is inflated only when no recycled view is passed in. Fonts are therefore
         * applied once per inflated view, while texts, photo and click listener are reset on every
         * call because recycled rows keep the previous person's content.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (getBusinessGroup() != null && getBusinessGroup().appStyle == 1) {
                    v = vi.inflate(R.layout.people_item1, parent, false);
                } else {
                    v = vi.inflate(R.layout.people_item, parent, false);
                }

                TextView photoMainTextView = v.findViewById(R.id.photoMainTextView);
                TextView photoSubstringTextView = v.findViewById(R.id.photoSubstringTextView);

                UniversalMethods.setCustomFontTrebuchet(getActivity(), photoSubstringTextView);
                UniversalMethods.setCustomFontTrebuchet(getActivity(), photoMainTextView);
            }

            People obj;
            if (isSearching) {
                obj = searchArray.get(position);
            } else {
                obj = activeArray.get(position);
            }
            ReusedImageView photoImageView = v.findViewById(R.id.photoImageView);
            TextView photoMainTextView = v.findViewById(R.id.photoMainTextView);
            TextView photoSubstringTextView = v.findViewById(R.id.photoSubstringTextView);

            photoImageView.setImageWithName(obj.photo, R.drawable.default_profile_pic, true);

            // When the section or its version is missing, the section is looked up again from the
            // activity by template before the row is filled in.
            if (currentSection == null || currentSection.version == null) {
                currentSection = ((MainFragmentActivity) getActivity()).findSectionFromTemplate("12");
            }

            if (lastFirst) {
                photoMainTextView.setText(obj.getDisplayString());
            } else {
                photoMainTextView.setText(obj.getDisplayString(false));
            }
            photoMainTextView.setTextColor(getBusiness().primaryColor);
            photoSubstringTextView.setText(obj.getSubstring());

            // Set the click listener
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EditText searchEditText = (EditText) PeopleFragment.this.getView().findViewById(R.id.searchEditText);
                    UniversalMethods.dismissKeyboard(getActivity(), searchEditText);

                    People obj;
                    if (isSearching) {
                        obj = searchArray.get(position);
                    } else {
                        obj = activeArray.get(position);
                    }
                    GridView gridView1 = PeopleFragment.this.getView().findViewById(R.id.gridView1);
                    // Saves the first visible position so that onResume can scroll back to it
                    // after the profile screen closes.
                    lastIndex = gridView1.getFirstVisiblePosition();

                    UniversalMethods.pushToFragment(getActivity(), PeopleProfile.pushToPeopleProfile(getActivity(), getBusiness(), currentSection, obj));
                }

            });

            return v;
        }

    }

    @Override
    public void categoryButtonSelected(SectionCategory sectionCategory) {
        // Uses the fragment's current view, which is null before the view exists or after it is
        // destroyed; the overload checks for that before touching the search field.
        categoryButtonSelected(sectionCategory, getView());
    }

    @Override
    public void categoryButtonSelected(SectionCategory sectionCategory, View view) {
        // Clears the search text first so the category's results are not narrowed by an older
        // search term.
        if (view != null) {
            EditText searchEditText = (EditText) view.findViewById(R.id.searchEditText);
            if (searchEditText != null) {
                searchEditText.setText("");
            }
        }

        // The grid is notified right after clearing, so it stops showing rows from the old
        // contents before the refill.
        activeArray.clear();

        SectionedListAdapter sectionedAdapter = ((SectionedListAdapter) ((GridView) getView().findViewById(R.id.gridView1)).getAdapter());
        sectionedAdapter.notifyDataSetChanged();

        if (getBusiness() != null && getBusiness().peopleArray != null) {
            for (People people : getBusiness().peopleArray) {
                // A category id of "-1" accepts every person. Otherwise the person's id must be in
                // the category's object array. The person must also pass isValidToShow and belong
                // to the current section, ignoring case.
                if (((sectionCategory.objectArray != null && sectionCategory.objectArray.contains(people.theId)) || sectionCategory.theId.equals("-1")) && people.isValidToShow(conferenceType, getActivity(), getBusiness())) {
                    if (people.section_id.equalsIgnoreCase(currentSection.theId)) {
                        activeArray.add(people);
                    }
                }
            }
        }

        sectionedAdapter.notifyDataSetChanged();
    }


}
