/*
 * A base fragment that takes a Section and an ignorePageUpdates flag from its arguments, shows a
 * one-time customization alert, and pushes stored page settings (title, back and side buttons, top
 * bar, side menu touch mode, dock) onto the hosting MainFragmentActivity. Subclasses call a
 * setupPage overload, which stores the settings and runs updatePage, and onResume runs updatePage
 * again once a title has been stored, then checks for tutorials. getBusiness decides which
 * Business the activity should hold and may replace the activity's business field while doing so.
 * Most methods cast getActivity() to MainFragmentActivity, so the host must be one.
 */
package com.dorvidex.customclass;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.dorvidex.models.Business;
import com.dorvidex.models.BusinessGroup;
import com.dorvidex.models.Section;
import com.dorvidex.models.Tutorial;
import com.dorvidex.newgraphics.MainFragmentActivity;
import com.dorvidex.newgraphics.R;

import java.io.Serializable;

import timber.log.Timber;

public class CustomFragment extends Fragment implements Serializable {

	protected static int lastIndex = -1;
	protected static int lastTop = -1;
	private static final long serialVersionUID = 5653023328712354334L;
	public Section currentSection;
	Boolean backButton;
	Boolean showDock;
	Boolean showTopBar;
    Boolean slideDock;
	String leftButton;
	String rightButton;
	String menuSelected;
	String topTitle;
    public boolean isUsingScrollingTitle = false;

	/**
	 * When true, updatePage leaves the activity's chrome alone apart from the multi-conference top
	 * bar colour.
	 */
	private boolean ignorePageUpdates = false;


    @Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Bundle bundle = this.getArguments();
		if(bundle != null){	
			// Any exception while reading arguments is caught and ignored, so currentSection stays
			// null and the flag keeps its earlier value.
			try{
				// getBoolean gives false for a missing key, so pages update by default.
				ignorePageUpdates = bundle.getBoolean("ignorePageUpdates");
				Serializable serializable = bundle.getSerializable("section");
				if(serializable != null){
					currentSection = ((Section)serializable);
				}
			}catch(Exception e){
				
			}
		}


        //check if we need to show a customization message
        if(currentSection != null && currentSection.customizationMessage.length() > 0 && !UniversalMethods.getStoredBoolForKey(getActivity(), "CustomMessageShown:" + currentSection.customizationMessage)){
            // The stored key holds the message text itself, so an edited message is shown again,
            // while the same text in two sections is shown only once.
            UniversalMethods.showAlert(getActivity(), currentSection.customizationMessage);
            UniversalMethods.storeBoolForKey(getActivity(), true, "CustomMessageShown:" + currentSection.customizationMessage);
        }
	}

    /**
     * In multi-conference mode with a stored business_id, the activity's business is returned if
     * its id matches case-insensitively (stored "abc" matches "ABC"); otherwise stored data, then
     * local data (both loaded by DatabaseConnector.BusinessId), then the preview businesses are
     * tried, and an empty Business is the last resort. Every new Business found is written back to
     * the activity before it is returned.
     */
    public Business getBusiness(){
    	if(DatabaseConnector.isMultiConference){
    		String bid = UniversalMethods.getStoredStringForKey(getActivity(), "business_id");
    		if(bid.length() > 0){
    			if(((MainFragmentActivity)getActivity()).business.theId != null && ((MainFragmentActivity)getActivity()).business.theId.equalsIgnoreCase(bid)){
    				return ((MainFragmentActivity)getActivity()).business;
    			}else{
    				//load the stored business data
    		        JsonObject jsonObject = ((MainFragmentActivity)getActivity()).loadStoredBusinessData(DatabaseConnector.BusinessId);
    		        if(jsonObject != null){
    		        	//create the business
    		        	((MainFragmentActivity)getActivity()).business = new Business();
    		        	((MainFragmentActivity)getActivity()).business.setBusinessDataWithJSON(((MainFragmentActivity)getActivity()), jsonObject);
    		        	return ((MainFragmentActivity)getActivity()).business;
    		        }
    				
    				jsonObject = ((MainFragmentActivity)getActivity()).localLoad(DatabaseConnector.BusinessId);
    		        if(jsonObject != null){
    		        	//create the business
    		        	((MainFragmentActivity)getActivity()).business = new Business();
    		        	((MainFragmentActivity)getActivity()).business.setBusinessDataWithJSON(((MainFragmentActivity)getActivity()), jsonObject);
    		        	return ((MainFragmentActivity)getActivity()).business;
    		        }
    		        
    				
    				//look for it among the preview businesses
    				for (Business business : ((MainFragmentActivity)getActivity()).businessGroup.previewBusinessesArray) {
						// Matched case-insensitively, like the check on the activity's current
						// business.
						if(business.theId.equalsIgnoreCase(bid)){
							((MainFragmentActivity)getActivity()).business = business;
							return ((MainFragmentActivity)getActivity()).business;
						}
					}
    				
    				//not found, fall back to an empty business
    				((MainFragmentActivity)getActivity()).business = new Business();
    				((MainFragmentActivity)getActivity()).business.setBusinessDataWithJSON(((MainFragmentActivity)getActivity()), new JsonObject());
    				return ((MainFragmentActivity)getActivity()).business;
    			}
    		}else if(((MainFragmentActivity)getActivity()).business.theId.length() != 0){
    			((MainFragmentActivity)getActivity()).business = new Business();
    			((MainFragmentActivity)getActivity()).business.setPropertiesForJSON(((MainFragmentActivity)getActivity()), new JsonObject());
    			// With no stored id, a business that still carries an id is replaced by an empty
    			// one built through setPropertiesForJSON.
    			return ((MainFragmentActivity)getActivity()).business;
    		}else{
    			return ((MainFragmentActivity)getActivity()).business;
    		}
    	}else{
    		return ((MainFragmentActivity)getActivity()).business;	
    	}
    }
    
    public BusinessGroup getBusinessGroup(){
    	return ((MainFragmentActivity)getActivity()).businessGroup;	
    }

	/**
	 * Fills in a shown top bar, side menu dragging enabled and no left or right button.
	 */
	public void setupPage(String title, String menuSelectedString, Boolean backButtonBool, Boolean showDockBool){
		setupPage(title, menuSelectedString, backButtonBool, true, showDockBool, null, null);
	}

    /**
     * Like the four-argument form, but the caller chooses slideDock.
     */
    public void setupPage(String title, String menuSelectedString, Boolean backButtonBool, Boolean showDockBool, Boolean slideDock){
        setupPage(title, menuSelectedString, backButtonBool, true, showDockBool, slideDock, null, null);
    }
	
	/**
	 * Side menu dragging defaults to enabled.
	 */
	public void setupPage(String title, String menuSelectedString, Boolean backButtonBool, Boolean showTopBarBool, Boolean showDockBool, String leftString, String rightString){
		setupPage(title, menuSelectedString, backButtonBool, showTopBarBool, showDockBool, true, leftString, rightString);
	}
	
	/**
	 * The fields are kept so onResume can apply the same settings again when the fragment comes
	 * back.
	 */
	public void setupPage(String title, String menuSelectedString, Boolean backButtonBool, Boolean showTopBarBool, Boolean showDockBool, Boolean slideDock, String leftString, String rightString){
		//let's set this info stored
		menuSelected = menuSelectedString;
		topTitle = title;
		backButton = backButtonBool;
		showTopBar = showTopBarBool;
		showDock = showDockBool;
		leftButton = leftString;
		rightButton = rightString;
		this.slideDock = slideDock;

        Timber.d("WE ARE UPDATING SETUP THE PAGE NEW: %s", topTitle);

		//sync up the page
		updatePage();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// A null title means setupPage has not stored settings yet (or stored a null title), so
		// nothing is applied.
		if(topTitle != null){
            Timber.d("WE ARE UPDATING RESUME THE PAGE NEW: %s", topTitle);

			updatePage();
		}
		
		// Errors from looking up the business or tutorials are caught so resuming still finishes.
		try{
			if(getBusiness() != null){
				//check and see if we should show a tutorial
				Tutorial.checkShowTutorials(getActivity(), getBusiness().tutorials, currentSection, null);
			}
		}catch(Exception e){
			//don't show a tutorial
		}
	}
	
	/**
	 * With ignorePageUpdates false, setupPage must have run first: showTopBar, slideDock and
	 * showDock are unboxed below and would throw if still null.
	 */
	public void updatePage(){
		// Applied even when ignorePageUpdates is true.
		if(DatabaseConnector.isMultiConference && getBusiness() != null){
			((MainFragmentActivity)getActivity()).findViewById(R.id.topMenu).setBackgroundColor(getBusiness().secondaryColor);
		}

		if(!ignorePageUpdates){
			MainFragmentActivity activity = ((MainFragmentActivity)getActivity());
			activity.hideProgressBar();
			activity.showHideBackButton(backButton);
			
			//if the title is set, then let's update it
			if(topTitle != null){
				((TextView) activity.findViewById(R.id.topText)).setText(topTitle);
			}
			
			//check to see if the menu selection is set
			if(menuSelected != null){
				activity.setRightMenuSelected(menuSelected);
			}
			
			activity.showRightButton(rightButton);
			activity.showLeftButton(leftButton);
			
			if(showTopBar){
				activity.findViewById(R.id.topMenu).setVisibility(View.VISIBLE);
			}else{
				activity.findViewById(R.id.topMenu).setVisibility(View.GONE);
			}

            //0: open the side menu by dragging from the margin, 2: no touch opening
            if(slideDock && getBusiness() != null && !getBusiness().hideSideMenu){
					activity.rightMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
			}else{
				activity.rightMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
			}
			
			// Same rule as the side menu: the page must ask for the dock and the business must not
			// hide it.
			if(showDock && getBusiness() != null && !getBusiness().hideDock){
					activity.findViewById(R.id.dock).setVisibility(View.VISIBLE);
			}else{
				activity.findViewById(R.id.dock).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Shows the new right button at once and stores it so the next updatePage keeps it.
	 */
	public void updateRightButton(String rightString){
		MainFragmentActivity activity = ((MainFragmentActivity)getActivity());
		rightButton = rightString;
		activity.showRightButton(rightButton);
	}	
	
	/**
	 * Same as updateRightButton for the left button.
	 */
	public void updateLeftButton(String leftString){
		MainFragmentActivity activity = ((MainFragmentActivity)getActivity());
		leftButton = leftString;
		activity.showLeftButton(leftButton);
	}
}
