/*
 * Shows the logged-in person's profile: name, home location and photo, plus two image buttons. One
 * opens that person's videos and the other opens EditLoginProfileFragment. The person is found by
 * matching the stored "loginID" against the business's peopleArray. loadPage runs from
 * onCreateView and again from onResume, so changes saved by the edit screen appear on return.
 */
package com.dorvidex.titleboxingspecific;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.Location;
import com.dorvidex.models.People;
import com.dorvidex.models.Section;
import com.dorvidex.newgraphics.R;

public class LoginProfileFragment extends CustomFragment {

	private static final long serialVersionUID = 6640122672707221723L;
	/**
	 * Set on each loadPage from peopleArray. If no id matches, it keeps its previous value.
	 */
	People personObject;

	public static LoginProfileFragment newInstance(Section section,
			boolean ignorePageUpdates) {
		LoginProfileFragment fragment = new LoginProfileFragment();
		Bundle b = new Bundle();
		b.putSerializable("section", section);
		b.putBoolean("ignorePageUpdates", ignorePageUpdates);
		fragment.setArguments(b);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		View v = inflater.inflate(R.layout.loginprofile_fragment,
				container, false);
		loadPage(v);
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Reloading on resume picks up the refreshed business data after an edit.
		loadPage(getView());
		
	}

	public void loadPage(View v) {
		if (v != null) {
			
			setupPage(getBusiness().profileName, getBusiness().profileName , false, true, true, "", "");
			
			// The first person whose theId equals the stored "loginID" is used.
			for(People aPerson : getBusiness().peopleArray) {
				if(aPerson.theId.equals( UniversalMethods.getStoredStringForKey(getActivity(), "loginID")) ) {
					personObject = aPerson;
					break;
				}
			}
				
			TextView nameTextView = (TextView) v.findViewById(R.id.nameTextView);
			TextView myVideosTextView = (TextView) v.findViewById(R.id.myVideosTextView);
			TextView editInfoTextView = (TextView) v.findViewById(R.id.editInfoTextView);
			TextView locationTextView = (TextView) v.findViewById(R.id.locationTextView);
			
			
			ReusedImageView profileImageView = (ReusedImageView) v.findViewById(R.id.profileImageView);
			
			nameTextView.setTextColor(getBusiness().primaryColor);
			nameTextView.setText(personObject.firstName + " " + personObject.lastName);
			
			myVideosTextView.setTextColor(getBusiness().primaryColor);
			editInfoTextView.setTextColor(getBusiness().primaryColor);
			
			Location profileLocation = null;
			// If no location id matches, locationTextView keeps whatever text it already had.
			for(Location aLocation : getBusiness().locations) {
				if(aLocation.theId.equals(personObject.location_id)) {
					profileLocation = aLocation;
					break;
				}
			}
			
			if(profileLocation != null) {
				locationTextView.setText(profileLocation.name + ", " + profileLocation.state );
			}
			
			profileImageView.setImageWithName(personObject.photo, R.drawable.default_profile_pic);
			
			
			v.findViewById(R.id.uploaderImageView).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Unlike the login flow, which passes null, this passes the person so the
					// videos screen receives this profile.
					UniversalMethods.pushToFragment(getActivity(), VideosFragment.newInstance(currentSection, false, personObject, false, null));
					
				}
			});
			
			v.findViewById(R.id.trainerImageView).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The edit screen receives the same person object, and its non-empty firstName
					// makes a successful save pop back here.
					UniversalMethods.pushToFragment(getActivity(), EditLoginProfileFragment.newInstance(currentSection, false, personObject));
					
				}
			});
			
		}
	}

}
