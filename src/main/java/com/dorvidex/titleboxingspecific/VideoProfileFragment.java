/*
 * Shows one video's details, namely title, section, date and location, uploader and trainer, and
 * lets the signed-in user toggle it as a favorite. The Video comes from the arguments in
 * onCreateView, and loadPage resolves its section, location and people ids against the business
 * lists. It looks for a matching Favorite with the find helper to set the icon. Tapping the icon
 * sends a setFavorite request and flips the icon at once; the network reply starts a business
 * refresh, and businessFinishedRefreshing hides the refreshing view.
 */
package com.dorvidex.titleboxingspecific;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.DatabaseConnector;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.Favorite;
import com.dorvidex.models.Location;
import com.dorvidex.models.People;
import com.dorvidex.models.Section;
import com.dorvidex.models.Video;
import com.dorvidex.models.VideoSection;
import com.dorvidex.newgraphics.MainFragmentActivity;
import com.dorvidex.newgraphics.R;

import java.io.Serializable;
import java.util.Collection;

public class VideoProfileFragment extends CustomFragment implements DatabaseConnector.NetworkOperator, MainFragmentActivity.RefreshInterface {
	
	private static final long serialVersionUID = -2727089823750186588L;
	

	/**
	 * Mirrors the icon state; setVideoAsFavorite sends its opposite as the new value, then flips
	 * it.
	 */
	private boolean isFavorite;
	/**
	 * Set only from the "videoObject" argument, and loadPage dereferences it without a null check.
	 */
	private Video videoObject;
	
	
	public static VideoProfileFragment newInstance(Section section, boolean ignorePageUpdates, Video thisVideo) {
		VideoProfileFragment myFragment = new VideoProfileFragment();
	    Bundle args = new Bundle();
	    args.putSerializable("section", section);
	    args.putBoolean("ignorePageUpdates", ignorePageUpdates);
	    args.putSerializable("videoObject", thisVideo);
	    myFragment.setArguments(args);
	    return myFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
	    // Any failure reading or casting the argument is swallowed, leaving videoObject as it was.
	    Bundle args = getArguments();
	    if(args!=null) {
	    	try {
	    		Serializable thisSerializable = args.getSerializable("videoObject");
		    	if(thisSerializable!=null)  {
		    		videoObject = (Video) thisSerializable;
		    	}
	    	} catch (Exception e) {}
	    }
	    
		View thisView = inflater.inflate(R.layout.videoprofile_fragment, container, false);
	    loadPage(thisView);
	    return thisView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		View thisView = this.getView();
		loadPage(thisView);
	}
	
	
	/**
	 * Single-method test that find applies to each element.
	 */
	interface Predicate<T> {  
	    public boolean apply(T thisObject);  
	}
	
	
	/**
	 * Matches a Favorite whose table is "Video", whose object id equals the video's theId and
	 * whose person id equals userID; equals is called on the Favorite's own fields, so a null
	 * field there throws.
	 */
	public static Predicate<Favorite> findFavoritePredicate(final Video checkObject, final String userID) {
		return new Predicate<Favorite>() {
			@Override
			public boolean apply(Favorite thisObject) {
				return thisObject.tableName.equals("Video") 
						&& thisObject.object_id.equals(checkObject.theId)
						&& thisObject.people_id.equals(userID);
			}
	    };
	    
	}
	
	
	/**
	 * Returns the zero-based index of the first accepted element in iteration order, or -1 if none
	 * matches; for example, a match on the second element gives 1, and an empty collection gives
	 * -1.
	 */
	public static <T> int find(Collection<T> collection, Predicate<T> predicate) {
		int counter = 0;
	    for (T element : collection) {
	        if (predicate.apply(element)) {
	            return counter;
	        }
	        counter++;
	    }
	    return -1;
	}
	
	
	
	//=========================
	// ACTIONS
	//=========================
	
	public void loadPage(View thisView) {
		if (thisView!=null) {
			
			setupPage(videoObject.title, "", true, true, true, "", "");
			
			ReusedImageView videoProfileImageView = (ReusedImageView) thisView.findViewById(R.id.videoProfileImageView);
			ReusedImageView uploaderImageView = (ReusedImageView) thisView.findViewById(R.id.uploaderImageView);
			ReusedImageView trainerImageView = (ReusedImageView) thisView.findViewById(R.id.trainerImageView);
			ReusedImageView favoriteImageView = (ReusedImageView) thisView.findViewById(R.id.favoriteImageView);
			
			videoProfileImageView.setImageWithName(videoObject.picture_url);
			
			// Linear search by id; if no section matches, the section text keeps its layout value.
			VideoSection thisVideoSection = null;
			for (VideoSection thisObject : getBusiness().videoSectionArray) {
				if (thisObject.theId.equals(videoObject.section_id)) {
					thisVideoSection = thisObject;
					break;
				}
			}
			
			TextView myVideosTextView  = (TextView) thisView.findViewById(R.id.myVideosTextView);
			TextView videoDateTextView  = (TextView) thisView.findViewById(R.id.videoDateTextView);
			TextView videoSectionTextView  = (TextView) thisView.findViewById(R.id.videoSectionTextView);
			TextView uploaderTextView  = (TextView) thisView.findViewById(R.id.uploaderTextView);
			TextView trainerTextView  = (TextView) thisView.findViewById(R.id.trainerTextView);
			
			myVideosTextView.setText(videoObject.title);
			myVideosTextView.setTextColor(getBusiness().primaryColor);
			
			if (thisVideoSection!=null) {
				videoSectionTextView.setText(thisVideoSection.name);
			}
			
			// --------- GETS LOCATION OBJECT -------------
			Location thisHomeLocation = null;
			for (Location thisObject : getBusiness().locations) {
				if (thisObject.theId.equals(videoObject.location_id)) {
					thisHomeLocation = thisObject;
					break;
				}
			}
			
			// With a known location the text is the time, then the date, then " - name, state";
			// without one the location part is left off.
			if (thisHomeLocation!=null) {
				videoDateTextView.setText(UniversalMethods.getDateStringWithMillisecondsString(videoObject.date, "h:mmaa") 
						+ " " + UniversalMethods.getDateStringWithMillisecondsString(videoObject.date, "M/dd/yy")  
						+ " - " + thisHomeLocation.name+", "+ thisHomeLocation.state);
			} else {
				videoDateTextView.setText(UniversalMethods.getDateStringWithMillisecondsString(videoObject.date, "h:mmaa") 
						+ " " + UniversalMethods.getDateStringWithMillisecondsString(videoObject.date, "M/dd/yy"));
			}
			
			
			// SET FAVORITE ICON
			int foundFavoriteSpot = find(getBusiness().favoriteArray, findFavoritePredicate(videoObject, UniversalMethods.getStoredStringForKey(getActivity(), "loginID")));
			
			if (foundFavoriteSpot >-1) {
				isFavorite = true;
				favoriteImageView.setImageResource(R.drawable.favorite_btn_on);
			} else {
				isFavorite = false;
				favoriteImageView.setImageResource(R.drawable.favorite_btn_off);
			}
			
			
			// ============ BUTTON FUNCTIONS ==================
			favoriteImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setVideoAsFavorite();
				}
			});
			
			videoProfileImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UniversalMethods.pushToFragment(getActivity(), VideoPlayerFragment.newInstance(currentSection, false));
				}
			});
			
			
			
			//================================================
			// LOAD PROFILE PART
			//================================================
			People uploaderObject = null;
			People trainerObject = null;
			
			// One pass looks for both people and stops once both are found; the same person can
			// fill both roles, since both checks run for each element.
			for (People thisObject : getBusiness().peopleArray) {
				
				if (thisObject.theId.equals(videoObject.uploader_id)) {
					uploaderObject = thisObject;
				}
				
				if (thisObject.theId.equals(videoObject.trainer_id)) {
					trainerObject = thisObject;
				}
				
				if (uploaderObject!=null && trainerObject!=null) {
					break;
				}
			}
			
			
			if (uploaderObject!=null) {
				
				// A photo string of 10 characters or fewer counts as no photo, and the default
				// picture is shown.
				if (uploaderObject.photo.length() > 10) {
					uploaderImageView.setImageWithName(uploaderObject.photo);
				} else {
					uploaderImageView.setImageResource(R.drawable.default_profile_pic);
				}
				uploaderTextView.setText(uploaderObject.firstName + " " + uploaderObject.lastName);
			}
			
			
			
			if (trainerObject!=null) {
				if (trainerObject.photo.length() > 10) {
					trainerImageView.setImageWithName(trainerObject.photo);
				} else {
					trainerImageView.setImageResource(R.drawable.default_profile_pic);
				}
				trainerTextView.setText(trainerObject.firstName + " " + trainerObject.lastName);
			}
			
			//sets the divider line to the business divider color.
			thisView.findViewById(R.id.dividerLine).setBackgroundColor(getBusiness().dividerColor);
		}
	}
	
	
	
	
	/**
	 * Sends the opposite of isFavorite as the string "true" or "false" and flips the icon at once
	 * without waiting for the reply; the business data catches up only after databaseResponse
	 * refreshes it.
	 */
	public void setVideoAsFavorite() {
		
		ReusedImageView favoriteImageView = (ReusedImageView) getActivity().findViewById(R.id.favoriteImageView);
		ContentValues thisContentValues = new ContentValues();
		thisContentValues.put("_command", "setFavorite");
		thisContentValues.put("isFavorite", isFavorite?"false" : "true");
		thisContentValues.put("people_id", UniversalMethods.getStoredStringForKey(getActivity(), "loginID"));
		thisContentValues.put("object_id", videoObject.theId);
		thisContentValues.put("tableName", "Video");
		UniversalMethods.setFavorite(getActivity(), VideoProfileFragment.this, thisContentValues);
		
		if (isFavorite) {
			isFavorite = false;
			favoriteImageView.setImageResource(R.drawable.favorite_btn_off);
			
		} else {
			isFavorite = true;
			favoriteImageView.setImageResource(R.drawable.favorite_btn_on);
		}
	}
	
	
	
	@Override
	public void databaseResponse(String objectString, String thisDataString) {
		// Refresh business after the favorite change.
		boolean didStartRefresh = ((MainFragmentActivity)getActivity()).refreshBusinessWithInterface(VideoProfileFragment.this, true);
	    
		// When no refresh started, the refreshing view is hidden here directly.
		if (!didStartRefresh) {
			getActivity().findViewById(R.id.refreshingView).setVisibility(View.GONE);
		}
	}
	
	
	@Override
	public void businessFinishedRefreshing() {
		// Only hides the refreshing view; the favorite icon was already flipped when the request
		// was sent.
		getActivity().findViewById(R.id.refreshingView).setVisibility(View.GONE);
	}
}
