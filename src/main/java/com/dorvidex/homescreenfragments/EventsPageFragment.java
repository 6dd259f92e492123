/*
 * Builds one events slider page with an event's title, description and start date, and opens the
 * event's detail screen when tapped. The argument constructor saves the event in the fragment
 * arguments. When the fragment is recreated through the empty constructor, onCreateView restores
 * the event from them and takes the business from the hosting MainFragmentActivity.
 */
package com.dorvidex.homescreenfragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.Business;
import com.dorvidex.models.EventItem;
import com.dorvidex.models.Section;
import com.dorvidex.newgraphics.EventItemFragment;
import com.dorvidex.newgraphics.MainFragmentActivity;
import com.dorvidex.newgraphics.R;

public class EventsPageFragment extends Fragment {

	/**
	 * Set by the argument constructor or restored in onCreateView; the click listener reads it
	 * later, so it has to stay set for as long as the view exists.
	 */
	EventItem eventItem;
	Business business;
	
	public EventsPageFragment() {}
	
	public EventsPageFragment(EventItem eventItem, Business business)
	{
		this.eventItem = eventItem;
		this.business = business;
		Bundle args = new Bundle();
		args.putSerializable("eventItem", eventItem);
		setArguments(args);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	  if(eventItem == null) {
		  eventItem = (EventItem) getArguments().getSerializable("eventItem");
		  business = ((MainFragmentActivity) getActivity()).business;
	  }
	  final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.event_grid_item, container, false);
	
	  final TextView titleTextView = (TextView)rootView.findViewById(R.id.titleTextView);
	  final TextView descriptionTextView = (TextView)rootView.findViewById(R.id.descriptionTextView);
	  final TextView dateTextView = (TextView)rootView.findViewById(R.id.dateTextView);
	  
	  titleTextView.setText(eventItem.title);
	  descriptionTextView.setText(eventItem.description);
	  
	  // allDay is a string matched against "yes" ignoring case. All-day events use the date-only
	  // pattern, and any other value, including an empty string, uses the pattern with hours and
	  // minutes. Both calls pass the event's own timeZone.
	  if(eventItem.allDay.equalsIgnoreCase("yes")) {
		  dateTextView.setText(UniversalMethods.getDateStringWithMillisecondsString(eventItem.startDate, "M/d/y", eventItem.timeZone));
	  }
	  else {
		  dateTextView.setText(UniversalMethods.getDateStringWithMillisecondsString(eventItem.startDate, "M/d/y h:mmaa", eventItem.timeZone));
	  }
	  
	  rootView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Section foundSection = null;
				//Template "6" is the events section
				for(Section section : business.sectionArray) {
					// Takes the first such section; if the business has none, tapping the page
					// does nothing.
					if(section.template_id.equals("6")) {
						foundSection = section;
						break;
					}
				}
				
				if(foundSection != null)
					EventItemFragment.pushToEventItem((MainFragmentActivity)getActivity(), foundSection, eventItem);
			}
	  });
	
	  return rootView;
	}
}
