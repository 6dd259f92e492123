/*
 * Renders one home-screen button as a titled text view tinted with the business's primary color,
 * optionally in a darker shade, and opens the matching section when tapped. The argument
 * constructor keeps the button, business and shade in fields and also stores the button and shade
 * in the fragment arguments. When the system recreates the fragment through the empty constructor
 * those fields are null, so onCreateView rebuilds them from the arguments and takes the business
 * from the hosting MainFragmentActivity, which therefore has to be the host.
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
import com.dorvidex.models.CustomHomeButton;
import com.dorvidex.models.Section;
import com.dorvidex.newgraphics.MainFragmentActivity;
import com.dorvidex.newgraphics.R;

public class CustomHomeButtonFragment extends Fragment {

	CustomHomeButton customHomeButton;
	Business business;
	boolean darker;
	
	public CustomHomeButtonFragment() {}
	
	public CustomHomeButtonFragment(CustomHomeButton customHomeButton, Business business, boolean darker)
	{
		this.customHomeButton = customHomeButton;
		this.business = business;
		this.darker = darker;
		Bundle args = new Bundle();
		args.putSerializable("customHomeButton", customHomeButton);
		args.putBoolean("darker", darker);
		setArguments(args);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A null button means the fragment came through the empty constructor, so all three fields
		// are refilled here before the title and color are read.
		if(customHomeButton == null) {
			customHomeButton = (CustomHomeButton) getArguments().getSerializable("customHomeButton");
			darker = getArguments().getBoolean("darker");
			business = ((MainFragmentActivity) getActivity()).business;
		}
		final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.custom_button_item, container, false);
		
		final TextView titleTextView = (TextView)rootView.findViewById(R.id.buttonTextView);
		titleTextView.setText(customHomeButton.title);
		
		// The darker shade passes the primary color to UniversalMethods.manipulateColor with the
		// factor 0.8f; otherwise the color is used unchanged.
		if(darker) {
			titleTextView.setBackgroundColor(UniversalMethods.manipulateColor(business.primaryColor, 0.8f));
		}
		else {
			titleTextView.setBackgroundColor(business.primaryColor);
		}
		
		final CustomHomeButton finalHomeButton = customHomeButton;
		titleTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				Section foundSection = null;
				// Takes the first section whose theId equals the button's section_id; with no
				// match, the tap does nothing.
				for(Section section : business.sectionArray) {
					if(section.theId.equals(finalHomeButton.section_id)) {
						foundSection = section;
						break;
					}
				}
				
				if(foundSection != null)
					((MainFragmentActivity)getActivity()).pushToSectionFragment(foundSection);
			}
		});
		
		return rootView;
	}
}
