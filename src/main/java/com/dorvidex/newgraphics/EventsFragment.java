/*
 * Shows a list of events grouped into month sections, each group preceded by a header row, and
 * scrolls once to the header of the latest month whose first listed event has already started.
 * Events come from the business event list and are filtered by optional person, location and
 * category arguments and by the logged-in user's conference type. onCreateView or
 * categoryButtonSelected rebuild the shared sortedArray and scrollPosition, and the inner adapter
 * maps flat list positions onto that structure. Tapping an event records the list's scroll offset,
 * which onResume restores once on return.
 */
package com.dorvidex.newgraphics;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvidex.customclass.CategoryFragment;
import com.dorvidex.customclass.ScrollPassingListView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.EventItem;
import com.dorvidex.models.Location;
import com.dorvidex.models.People;
import com.dorvidex.models.Section;
import com.dorvidex.models.SectionCategory;

import java.io.Serializable;
import java.util.ArrayList;

import timber.log.Timber;

public class EventsFragment extends CategoryFragment {
	private static final long serialVersionUID = 5031196957894351452L;

	public ScrollPassingListView lv;
	private ListViewAdapter listViewAdapter;

	/**
	 * Month groups in display order; each inner list becomes one header row followed by its
	 * events, so the adapter's rows and this structure must stay in step.
	 */
	private ArrayList<ArrayList<EventItem>> sortedArray;
	/**
	 * Optional filters from the arguments: when set, only events whose attendeesArray holds this
	 * person's id, or whose id is in this location's eventArray, are kept.
	 */
	private People peopleObject;
	private Location locationObject;
	/**
	 * Conference type of the logged-in user, passed to shouldShowEvent; empty when nobody is
	 * logged in or the stored ID matches no person.
	 */
	private String conferenceType;

	/**
	 * Guards the initial jump so the list is scrolled to scrollPosition only once per fragment
	 * instance, even if categories change or the fragment resumes again.
	 */
	private boolean scrolledToView = false;
	/**
	 * Flat row index of the month header to scroll to; zero keeps the list at the top.
	 */
	private int scrollPosition;

	/**
	 * Packs all inputs into the argument bundle so they survive fragment recreation; onCreateView
	 * reads back peopleObject and locationObject, and a null value leaves that filter off.
	 */
	public static EventsFragment newInstance(Section section, boolean ignorePageUpdates,
											 SectionCategory categoryObject, People peopleObject,
											 Location locationObject) {
		EventsFragment eventsFragment = new EventsFragment();

		Bundle args = new Bundle();
		args.putSerializable("section", section);
		args.putBoolean("ignorePageUpdates", ignorePageUpdates);
		args.putSerializable("categoryObject", categoryObject);
		args.putSerializable("peopleObject", peopleObject);
		args.putSerializable("locationObject", locationObject);
		eventsFragment.setArguments(args);
		return eventsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Find the logged in user to get the conference type
		People user = null;
		// Looks up the logged-in person by comparing the stored loginID with each person's id;
		// with no stored ID or no match, conferenceType stays empty and is still passed to
		// shouldShowEvent.
		if (UniversalMethods.getStoredStringForKey(getActivity(), "loginID") != null && UniversalMethods.getStoredStringForKey(getActivity(), "loginID").length() > 0) {
			for (People checkPeople : getBusiness().peopleArray) {
				if (checkPeople.theId.equals(UniversalMethods.getStoredStringForKey(getActivity(), "loginID"))) {
					user = checkPeople;
					break;
				}
			}
		}
		conferenceType = "";
		if (user != null) {
			conferenceType = user.conference_type;
		}

		View view = inflater.inflate(R.layout.events_fragment, container, false);

		Bundle args = getArguments();
		if (args != null) {
			// A wrong type in the bundle throws ClassCastException, which is swallowed so the
			// filter simply stays null.
			try {
				Object objectValue = args.getSerializable("peopleObject");

				if (objectValue != null)
					peopleObject = (People) objectValue;
			}
			catch (Exception e) {}

			try {
				Object objectValue = args.getSerializable("locationObject");

				if (objectValue != null)
					locationObject = (Location) objectValue;
			}
			catch (Exception e) {}
		}

		long epochLong = System.currentTimeMillis();

		sortedArray = new ArrayList<ArrayList<EventItem>>();
		ArrayList<EventItem> tempArray = new ArrayList<EventItem>();
		String monthCompareString = "";

		//Initialize the list view
		lv = (ScrollPassingListView) view.findViewById(R.id.eventsListView);
		listViewAdapter = new ListViewAdapter();
		lv.setAdapter(listViewAdapter);

		//Position of the last month header that has already started
		int headerScrollPosition = 0;
		scrollPosition = 0;

		// With a category the filtering is delegated; the freshly inflated view is passed because
		// getView() is not yet available inside onCreateView.
		if (categoryObject != null) {
			categoryButtonSelected(categoryObject, view);
		}
		else {
			// Events are grouped by walking eventItems in order: a new group starts whenever the
			// month name differs from the previous kept event's, so the list's order decides the
			// grouping. startDate is parsed as a number and compared with the current time in
			// seconds, so a non-numeric value throws NumberFormatException.
			for (EventItem tempEvent : getBusiness().eventItems) {
				if (((peopleObject != null) && (tempEvent.attendeesArray.contains(peopleObject.theId))) || (peopleObject == null)) {
					if (((locationObject != null) && (locationObject.eventArray.contains(tempEvent.theId))) || (locationObject == null)) {
						if (tempEvent.shouldShowEvent(conferenceType, getActivity(), getBusiness())) {

							String monthString = UniversalMethods.getDateStringWithMillisecondsString(tempEvent.startDate, "MMMM", tempEvent.timeZone);

							// Trace: started events A and B in one month, then started C in the
							// next, give rows header 0, A 1, B 2, header 3, C 4; A and B raise
							// scrollPosition to 2, C's month change raises it to 3 and records
							// headerScrollPosition 3, then C raises it to 4.
							if (tempArray.size() != 0 && !monthString.equals(monthCompareString)) {
								if (epochLong / 1000 >= Long.parseLong(tempEvent.startDate)) {
									scrollPosition++;
									headerScrollPosition = scrollPosition;
								}

								sortedArray.add(tempArray);
								tempArray = new ArrayList<EventItem>();
							}

							monthCompareString = monthString;
							if (epochLong / 1000 >= Long.parseLong(tempEvent.startDate))
								scrollPosition++;

							tempArray.add(tempEvent);
						}
					}
				}
			}

			// The last group is only added after the loop, since no further month change closes
			// it.
			if (tempArray.size() != 0) {
				sortedArray.add(tempArray);
			}

			// The jump targets the header row, not the last started event; if no later month has a
			// started first event it stays 0.
			scrollPosition = headerScrollPosition;
		}

		if (currentSection != null)
			Timber.d("NOT NULL");
		if (!isUsingScrollingTitle)
			Timber.d("NOT USING SCROLLING TITLE");

		// The title names the person or location filter first; otherwise the section name and id
		// are used.
		if (currentSection != null && !isUsingScrollingTitle) {
			if (peopleObject != null)
				setupPage(peopleObject.firstName + "'s Events", null, true, true, false);
			else if (locationObject != null)
				setupPage(locationObject.name + "'s Events", null, true, true, false);
			else {
				if (categoryObject != null)
					setupPage(currentSection.name, currentSection.theId, false, true, false);
				else
					setupPage(currentSection.name, currentSection.theId, false, true, false);
			}
		}

		return view;
    }

    @Override
    public void onResume() {
		super.onResume();

		//Note: Only refresh the items we currently see
		listViewAdapter.notifyDataSetChanged();

		// smoothScrollToPositionFromTop with offset 0 brings the chosen header row to the top of
		// the list.
		if (!scrolledToView) {
			scrolledToView = true;

			Timber.d("POSITION: %s", scrollPosition);
			ListView lv = (ListView) getView().findViewById(R.id.eventsListView);
			lv.smoothScrollToPositionFromTop(scrollPosition, 0);
		}

		// lastIndex and lastTop are filled by the event click listener before navigating away;
		// they are reset to -1 so the saved position is restored only once.
		if (lastIndex != -1 || lastTop != -1) {
			ListView lv = (ListView) getView().findViewById(R.id.eventsListView);
			lv.setSelectionFromTop(lastIndex, lastTop);
			lastIndex = -1;
			lastTop = -1;
		}
    }

	@Override
	public void categoryButtonSelected(SectionCategory categoryObject) {
		categoryButtonSelected(categoryObject, getView());
	}

	/**
	 * Rebuilds sortedArray and scrollPosition for a category with the same grouping and scroll
	 * rules as onCreateView, additionally keeping only events listed in the category's
	 * objectArray; a category id of "-1" keeps every event. Clearing and notifying first keeps the
	 * adapter from showing stale groups while rebuilding.
	 */
	@Override
	public void categoryButtonSelected(SectionCategory categoryObject, View view) {
		sortedArray.clear();
		listViewAdapter.notifyDataSetChanged();

		ArrayList<EventItem> tempArray = new ArrayList<EventItem>();
		//Position of the last month header that has already started
		int headerScrollPosition = 0;

		long epochLong = System.currentTimeMillis();

		scrollPosition = 0;
		String monthCompareString = "";

		for (EventItem tempEvent : getBusiness().eventItems) {
			if (((categoryObject.objectArray != null) && (categoryObject.objectArray.contains(tempEvent.theId))) || (categoryObject.theId.equals("-1"))) {
				if (((peopleObject != null) && (tempEvent.attendeesArray.contains(peopleObject.theId))) || (peopleObject == null)) {
					if (((locationObject != null) && (locationObject.eventArray.contains(tempEvent.theId))) || (locationObject == null)) {
						if (tempEvent.shouldShowEvent(conferenceType, getActivity(), getBusiness())) {
							String monthString = UniversalMethods.getDateStringWithMillisecondsString(tempEvent.startDate, "MMMM", tempEvent.timeZone);

							if (tempArray.size() != 0 && !monthString.equals(monthCompareString)) {
								if (epochLong / 1000 >= Long.parseLong(tempEvent.startDate)) {
									scrollPosition++;
									headerScrollPosition = scrollPosition;
								}

								sortedArray.add(tempArray);
								tempArray = new ArrayList<EventItem>();
							}

							monthCompareString = monthString;
							if (epochLong / 1000 >= Long.parseLong(tempEvent.startDate))
								scrollPosition++;

							tempArray.add(tempEvent);
						}
					}
				}
			}
		}

		scrollPosition = headerScrollPosition;

		if (tempArray.size() != 0) {
			sortedArray.add(tempArray);
		}

		listViewAdapter.notifyDataSetChanged();

		if (!scrolledToView) {
			scrolledToView = true;

			Timber.d("POSITION: %s", scrollPosition);
			ListView lv = (ListView) view.findViewById(R.id.eventsListView);
			lv.smoothScrollToPositionFromTop(scrollPosition, 0);
		}
	}

    /**
     * Presents sortedArray as a flat list in which each group contributes one header row followed
     * by one row per event.
     */
    public class ListViewAdapter extends BaseAdapter implements Serializable {
		private static final long serialVersionUID = 2593342373731944877L;

        /**
         * Example: groups of 2 and 1 events give (2+1)+(1+1)=5 rows; a null sortedArray gives 0.
         */
        @Override
        public int getCount() {
			if (sortedArray == null) {
				return 0;
			}

            int sum = 0;

            for (ArrayList<EventItem> tempArray : sortedArray) {
                sum = sum + tempArray.size() + 1;
            }

            return sum;
        }

        /**
         * Rows are resolved inside getView, so no item object is exposed here.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
			//Set view to convert view
			View view = convertView;

			//Determine the type of object for position (item or header)
            ArrayList<EventItem> tempArray = null;
			EventItem tempEvent = null;

            // Walks the groups counting rows until the flat position is found; with groups [A,B]
            // and [C], position 3 is the second header and position 4 is C.
            int realPosition = 0;
            String itemType = "";
            for (int x = 0; x < sortedArray.size(); x++) {
                tempArray = sortedArray.get(x);

                if (realPosition == position) {
                    itemType = "header";
                }

                realPosition++;

                for (int y = 0; y < tempArray.size(); y++) {
                    if (realPosition == position) {
                        itemType = "event";
                        tempEvent = tempArray.get(y);
                    }

                    realPosition++;
                }
            }

			Timber.d("TYPE: %s", itemType);

			// Header and event rows use different layouts, told apart by whether a recycled view
			// holds headerDateTextView; a mismatched or missing convertView is replaced by a newly
			// inflated one, and fonts and colors are set only then.
			if (itemType.equalsIgnoreCase("header") && (convertView == null || convertView.findViewById(R.id.headerDateTextView) == null)) {
				//Load the view
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.eventsection_item, parent, false);

				//Set up the custom fonts
				TextView headerDateTextView = (TextView) view.findViewById(R.id.headerDateTextView);
				UniversalMethods.setCustomFontTrebuchet(getActivity(), headerDateTextView);
			}
			else if (itemType.equalsIgnoreCase("event") && (convertView == null || convertView.findViewById(R.id.headerDateTextView) != null)) {
				//Load the view
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.event_item, parent, false);

				//Set up the custom fonts
				TextView timeTextView = (TextView) view.findViewById(R.id.timeTextView);
				TextView eventTitleTextView = (TextView) view.findViewById(R.id.eventTitleTextView);
				TextView eventLocationTextView = (TextView) view.findViewById(R.id.eventLocationTextView);
				TextView monthTextView = (TextView) view.findViewById(R.id.monthTextView);

				UniversalMethods.setCustomFontTrebuchet(getActivity(), new TextView[]{eventTitleTextView, monthTextView});
				UniversalMethods.setCustomFontAvenir(getActivity(), new TextView[]{eventLocationTextView, timeTextView});

				eventTitleTextView.setTextColor(getBusiness().secondaryColor);
				monthTextView.setTextColor(getBusiness().secondaryColor);

				view.findViewById(R.id.dividerLine).setBackgroundColor(getBusiness().dividerColor);
			}

			//Populate the views
            if (itemType.equalsIgnoreCase("header")) {
                // A second walk finds the group whose header sits at this position and takes the
                // month name from its first event.
                realPosition = 0;
                String monthName = "";
                for (int x = 0; x < sortedArray.size(); x++) {
                    tempArray = sortedArray.get(x);

                    if (realPosition == position) {
						if (tempArray.size() > 0){
							tempEvent = tempArray.get(0);
							monthName = UniversalMethods.getDateStringWithMillisecondsString(tempEvent.startDate, "MMMM", tempEvent.timeZone);
						}
						else
                        	monthName = "";
                    }

                    realPosition++;

                    for (int y = 0; y < tempArray.size(); y++) {
                        realPosition++;
                    }
                }

                TextView headerDateTextView = (TextView) view.findViewById(R.id.headerDateTextView);
                headerDateTextView.setText(monthName);
            } else {
				TextView timeTextView = (TextView) view.findViewById(R.id.timeTextView);
				TextView eventTitleTextView = (TextView) view.findViewById(R.id.eventTitleTextView);
                TextView eventLocationTextView = (TextView) view.findViewById(R.id.eventLocationTextView);
				TextView monthTextView = (TextView) view.findViewById(R.id.monthTextView);

				//Set up the background color
				String loginID = UniversalMethods.getStoredStringForKey(getActivity(), "loginID");
				// Attended events are highlighted only when a user is logged in and the
				// loginVisible flag is stored as true.
				if (loginID != null && loginID.length() > 0 && UniversalMethods.getStoredBoolForKey(getActivity(), "loginVisible") == true) {
					if (tempEvent.attendeesArray.contains(UniversalMethods.getStoredStringForKey(getActivity(), "loginID"))) {
						view.findViewById(R.id.eventItemBackground).setBackgroundColor(getResources().getColor(R.color.eventColor));
					}
					else {
						view.findViewById(R.id.eventItemBackground).setBackgroundColor(getResources().getColor(R.color.whiteColor));
					}
				}

				eventTitleTextView.setText(tempEvent.title);

				// An empty location hides its line so the row shows no blank gap.
				if (tempEvent.location.length() == 0) {
					eventLocationTextView.setVisibility(View.GONE);
				} else {
					eventLocationTextView.setVisibility(View.VISIBLE);
				}
				eventLocationTextView.setText(tempEvent.location);

				// allDay is compared case-insensitively with "yes"; otherwise the start time is
				// formatted in the event's own time zone.
				if (tempEvent.allDay.equalsIgnoreCase("yes")) {
					timeTextView.setText("All Day");
				} else {
					timeTextView.setText(UniversalMethods.getDateStringWithMillisecondsString(tempEvent.startDate, "h:mmaa z", tempEvent.timeZone));
				}

				monthTextView.setText(UniversalMethods.getDateStringWithMillisecondsString(tempEvent.startDate, "EEEE\nMMM d", tempEvent.timeZone));

				// The final copy lets the click listener capture the event for this row.
				final EventItem finalEventItem = tempEvent;

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						ListView lv = (ListView) EventsFragment.this.getView().findViewById(R.id.eventsListView);

						// Saves the first visible row and its pixel offset below the list padding
						// so onResume can restore the exact scroll position after returning from
						// the event screen.
						lastIndex = lv.getFirstVisiblePosition() ;

						// Get The Top View of the list.
						View v = lv.getChildAt(0);
						lastTop = (v == null) ? 0 : (v.getTop() - lv.getPaddingTop());

						EventItemFragment.pushToEventItem((MainFragmentActivity) getActivity(), currentSection, finalEventItem);
					}
				});
            }

            return view;
        }
    }
}
