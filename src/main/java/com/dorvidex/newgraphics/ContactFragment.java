/*
 * Shows a "Message Us" form with first name, last name, email and message fields, styled with the
 * business's colors and fonts. onCreateView inflates the layout, sets up the page header and calls
 * loadPage, which styles the fields and attaches listeners to the activity's top-left (cancel) and
 * top-right (send) buttons. It then shows any contact instructions the business has. Sending
 * checks the first name, message and email, asks for confirmation, stores the message, uploads it
 * when online and swaps the form for a thank-you view inside pageHolder. The soft keyboard opens
 * shortly after loading and is hidden on cancel, on send and on back.
 */
package com.dorvidex.newgraphics;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.Section;

/**
 * Implements BackInterface so the hosting activity can call backButtonPressed, which here only
 * hides the keyboard and returns true.
 */
public class ContactFragment extends CustomFragment implements MainFragmentActivity.BackInterface{
	
	private static final long serialVersionUID = 4575603154975533929L;
	
	/**
	 * Packs the section and update flag into the argument bundle under "section" and
	 * "ignorePageUpdates". setArguments has to be called before the fragment is added, which is
	 * why it happens here on the fresh instance.
	 */
	public static ContactFragment newInstance(Section section, boolean ignorePageUpdates) {
		ContactFragment myFragment = new ContactFragment();

	    Bundle bundle = new Bundle();
	    bundle.putSerializable("section", section);
	    bundle.putBoolean("ignorePageUpdates", ignorePageUpdates);
	    myFragment.setArguments(bundle);
	    
	    return myFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 	    	
		View view = inflater.inflate(R.layout.contact_fragment, container, false);
		//color the divider lines with the business divider color
		
		view.findViewById(R.id.dividerLine1).setBackgroundColor(getBusiness().dividerColor);
		view.findViewById(R.id.dividerLine2).setBackgroundColor(getBusiness().dividerColor);
		view.findViewById(R.id.dividerLine3).setBackgroundColor(getBusiness().dividerColor);
		
		// The "Cancel" and "Send" labels match the actions loadPage attaches to the top-left and
		// top-right buttons.
		setupPage("Message Us", null, false, true, false, "Cancel", "Send");
		
		loadPage(view);
		// The instructions alert appears only for a non-null, non-empty string, so a business with
		// "" shows nothing.
		if(getBusiness().contactMessageInstructions != null && getBusiness().contactMessageInstructions.length() > 0)
			UniversalMethods.showAlert(getActivity(), getBusiness().contactMessageInstructions);
		return view;
	}
	
	/**
	 * Styles the form views in the given layout, then wires the activity-level top buttons and
	 * schedules the keyboard. It takes the view as a parameter because getView() is not yet set
	 * while onCreateView is still running.
	 */
	public void loadPage(View view){
		TextView contactUsWordTextView = (TextView) view.findViewById(R.id.contactUsWordTextView);
		TextView firstNameWordTextView = (TextView) view.findViewById(R.id.firstNameWordTextView);
		TextView lastNameWordTextView = (TextView) view.findViewById(R.id.lastNameWordTextView);
		TextView emailWordTextView = (TextView) view.findViewById(R.id.emailWordTextView);
		TextView messageWordTextView = (TextView) view.findViewById(R.id.messageWordTextView);
		EditText firstNameEditText = (EditText) view.findViewById(R.id.firstNameEditText);
		EditText lastNameEditText = (EditText) view.findViewById(R.id.lastNameEditText);
		EditText emailEditText = (EditText) view.findViewById(R.id.emailEditText);
		final EditText messageEditText = (EditText) view.findViewById(R.id.messageEditText);
		UniversalMethods.setCustomFontTrebuchet(getActivity(), contactUsWordTextView);
		UniversalMethods.setCustomFontAvenir(getActivity(), new TextView[]{
				firstNameWordTextView,
				lastNameWordTextView,
				emailWordTextView,
				messageWordTextView,
				firstNameEditText,
				lastNameEditText,
				emailEditText,
				messageEditText
				});
		contactUsWordTextView.setTextColor(getBusiness().primaryColor);
		firstNameWordTextView.setTextColor(getBusiness().primaryColor);
		lastNameWordTextView.setTextColor(getBusiness().primaryColor);
		emailWordTextView.setTextColor(getBusiness().primaryColor);
		messageWordTextView.setTextColor(getBusiness().primaryColor);
		
		// The top buttons are looked up in the activity, not the fragment layout, so these
		// listeners replace whatever listeners other pages set on the same shared views.
		TextView topRightButton = (TextView)getActivity().findViewById(R.id.topRightButton);
		TextView topLeftButton = (TextView)getActivity().findViewById(R.id.topLeftButton);
 
		 topLeftButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// The fields are fetched again through getView() at click time rather than
	            	// captured from the locals above.
	            	EditText fnET = (EditText) getView().findViewById(R.id.firstNameEditText);
	       			EditText lnET = (EditText) getView().findViewById(R.id.lastNameEditText);
	       			EditText emailET = (EditText) getView().findViewById(R.id.emailEditText);
	       			EditText messageET = (EditText) getView().findViewById(R.id.messageEditText);
	       			
	       			// Text in any of the four fields, even just last name or email, triggers a
	       			// confirmation before leaving. With all fields empty, the page closes straight
	       			// away.
	       			if(fnET.getText().toString().length() > 0 || lnET.getText().toString().length() > 0 ||
	       					emailET.getText().toString().length() > 0 || messageET.getText().toString().length() > 0){
	       				UniversalMethods.showAlert(getActivity(), "Would you like to cancel?", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								
								// In this branch the back stack is popped before the keyboard is
								// hidden, and the keyboard is hidden through this fragment's view.
								UniversalMethods.popBackStack(getActivity());
								InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
	       		 				inputMethodManager.hideSoftInputFromWindow(((EditText)getView().findViewById(R.id.firstNameEditText)).getWindowToken(), 0);
							}
						}, true);
	       			} else {
	       				InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
	       				inputMethodManager.hideSoftInputFromWindow(((EditText)getView().findViewById(R.id.firstNameEditText)).getWindowToken(), 0);
	       				UniversalMethods.popBackStack(getActivity());
	       			}
	            }
	    });
		 
		 topRightButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// Last name is never required. Checks run in order (first name, then message,
	            	// then email), so only the first missing item is reported.
	            	EditText fnET = (EditText) getView().findViewById(R.id.firstNameEditText);
	       			EditText emailET = (EditText) getView().findViewById(R.id.emailEditText);
	       			EditText messageET = (EditText) getView().findViewById(R.id.messageEditText);
	       			
	       			if(fnET.getText().toString().length() == 0){
	       				UniversalMethods.showAlert(getActivity(),"No first name was entered.");

	       			} else if(messageET.getText().toString().length() == 0){
	       				UniversalMethods.showAlert(getActivity(),"No message was entered.");
	       			} else if(UniversalMethods.isValidEmail(getActivity(), emailET.getText().toString(), true)){
	       		 		//the email was valid so ask before sending
	       		 		
	       		 		UniversalMethods.showAlert(getActivity(), "Would you like to submit this form?", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								
								//store the contact email on the user's phone for uploading later
								UniversalMethods.storeContactEmail(getActivity(), ((EditText) getView().findViewById(R.id.firstNameEditText)).getText().toString(),
										((EditText) getView().findViewById(R.id.lastNameEditText)).getText().toString(),
										((EditText) getView().findViewById(R.id.emailEditText)).getText().toString(), 
										((EditText) getView().findViewById(R.id.messageEditText)).getText().toString());
				      			// The message is stored before connectivity is checked, so an
				      			// offline message stays stored and only the upload is deferred.
				      			if(!UniversalMethods.isConnectedToInternet(getActivity(), false)){
				      				UniversalMethods.showAlert(getActivity(), "You aren't currently connected to the internet, but the next time you connect and open the app, the message will send.");
				      			} else {
				      				UniversalMethods.uploadContactEmails(getActivity());
				      			}
				       			InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				       		 	inputMethodManager.hideSoftInputFromWindow(((EditText)getView().findViewById(R.id.firstNameEditText)).getWindowToken(), 0);
			            			//replace the form with the confirmation page
				       	
					       			setupPage("Message Us", null, true, false);
					       			LinearLayout pageHolder = (LinearLayout) getView().findViewById(R.id.pageHolder);
					       			// The form views are removed from pageHolder. The conclusion
					       			// layout is inflated with pageHolder as its parent for layout
					       			// params but not attached, so it is added explicitly below.
					       			pageHolder.removeAllViews();
					       			LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
					   	 		 	View conclusionView = layoutInflater.inflate(R.layout.contactconclusion_fragment, pageHolder, false);

					   	 			UniversalMethods.setCustomFontTrebuchet(getActivity(), (TextView) conclusionView.findViewById(R.id.thanksWordTextView));
					       			UniversalMethods.setCustomFontAvenir(getActivity(), (TextView) conclusionView.findViewById(R.id.wellGetBackWordTextView));
					       			pageHolder.addView(conclusionView);
					       			
					       			// The thank-you view's main page button leaves the page by
					       			// popping the back stack.
					       			conclusionView.findViewById(R.id.mainPageButton).setOnClickListener(new View.OnClickListener() {
					 		        			@Override
					 		        			public void onClick(View v) {
					 		        				UniversalMethods.popBackStack(getActivity());
					 		        			}
					 		        	});
				       	             	
			            		}
			            	}, true);
				}
	       			
	            }
	    });
		
		//show the keyboard for the first name field shortly after loading
		firstNameEditText.postDelayed(new Runnable() {
		     @Override
		     public void run() {
		    	 ((InputMethodManager)firstNameEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(firstNameEditText, 0);
		     }
		}, 200L);
		
	}
	/**
	 * Hides the soft keyboard by using the first-name field's window token, then returns true.
	 */
	@Override
	public Boolean backButtonPressed() {
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(((EditText)getView().findViewById(R.id.firstNameEditText)).getWindowToken(), 0);
		return true;
	}
}
