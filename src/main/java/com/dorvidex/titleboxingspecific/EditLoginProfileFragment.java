/*
 * Lets a logged-in person edit their first name, last name, home location, password and profile
 * photo. newInstance stores the People object in the arguments, onCreateView reads it back into
 * personObject, and loadPage fills the form and wires the activity's Cancel and Save buttons. A
 * photo picked through the popup comes back in userImageResponse and waits in photoPath. Save
 * validates the fields, sends updatePersonLogin, and shows the refreshing view plus
 * blockingDialog. The reply then leads either to a photo upload (uploadSuccess or uploadFail) or
 * straight to a business refresh, and businessFinishedRefreshing ends the save. Each failure
 * branch dismisses blockingDialog and hides refreshingView so the screen is usable again.
 */
package com.dorvidex.titleboxingspecific;

import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.DatabaseConnector;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.library.ImageUploader;
import com.dorvidex.models.Location;
import com.dorvidex.models.People;
import com.dorvidex.models.Section;
import com.dorvidex.newgraphics.MainFragmentActivity;
import com.dorvidex.newgraphics.R;

import java.io.Serializable;
import java.util.ArrayList;

public class EditLoginProfileFragment extends CustomFragment implements
		MainFragmentActivity.UserImageOperator, ImageUploader.ImageUpload,DatabaseConnector.NetworkOperator,MainFragmentActivity.RefreshInterface {

	private static final long serialVersionUID = -4041340297403327596L;
	/**
	 * File path of the picture chosen in userImageResponse. When null or empty, a successful save
	 * skips the upload and goes straight to the business refresh.
	 */
	private String photoPath;
	private People personObject;
	/**
	 * Dialog shown while a save is in flight. It is set to null after each dismiss so that a later
	 * callback does not dismiss it twice.
	 */
	private Dialog blockingDialog;

	/**
	 * The person is stored under "personObject", the key onCreateView reads back, so both sides
	 * must use the same key.
	 */
	public static EditLoginProfileFragment newInstance(Section section,
			boolean ignorePageUpdates, People personObject) {
		EditLoginProfileFragment fragment = new EditLoginProfileFragment();
		Bundle b = new Bundle();
		b.putSerializable("section", section);
		b.putBoolean("ignorePageUpdates", ignorePageUpdates);
		b.putSerializable("personObject", personObject);
		fragment.setArguments(b);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle b = getArguments();

		if (b != null) {
			// A failed cast is swallowed, so personObject keeps its prior value, which is null on
			// a newly created instance.
			try {
				Serializable serializedPerson = b.getSerializable("personObject");
				if (serializedPerson != null) {
					personObject = (People) serializedPerson;
				}
			} catch (Exception e) {
			}
		}

		View v = inflater.inflate(R.layout.editloginprofile_fragment, container, false);
		loadPage(v);
		return v;
	}

	public void loadPage(View v) {
		if (v != null) {
			// The "Cancel" and "Save" labels belong to the activity's top bar buttons, whose
			// listeners are set just below.
			setupPage("Edit", "", false, true, false, "Cancel", "Save");
			
			// The top buttons live in the activity layout, not in v. A View holds one click
			// listener, so these replace whatever the previous screen set.
			getActivity().findViewById(R.id.topLeftButton).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					UniversalMethods.popBackStack(getActivity());
				}
			});
			
			
			getActivity().findViewById(R.id.topRightButton).setOnClickListener(new View.OnClickListener() {
								
				@Override
				public void onClick(View v) {
					
					saveButtonPressed();
				}
			});
			
			v.findViewById(R.id.dividerLine1).setBackgroundColor(
					getBusiness().dividerColor);
			
			v.findViewById(R.id.dividerLine2).setBackgroundColor(
					getBusiness().dividerColor);
			
			v.findViewById(R.id.dividerLine3).setBackgroundColor(
					getBusiness().dividerColor);
			
			v.findViewById(R.id.dividerLine4).setBackgroundColor(
					getBusiness().dividerColor);
			
			v.findViewById(R.id.dividerLine5).setBackgroundColor(
					getBusiness().dividerColor);
			v.findViewById(R.id.dividerLine6).setBackgroundColor(
					getBusiness().dividerColor);
			
			TextView profilePictureWordTextView = (TextView) v.findViewById(R.id.profilePictureWordTextView);
			TextView firstNameWordTextView = (TextView) v.findViewById(R.id.firstNameWordTextView);
			TextView lastNameWordTextView = (TextView) v.findViewById(R.id.lastNameWordTextView);
			TextView homeLocationWordTextView = (TextView) v.findViewById(R.id.homeLocationWordTextView);
			TextView newPasswordWordTextView = (TextView) v.findViewById(R.id.newPasswordWordTextView);
			TextView confirmPasswordWordTextView = (TextView) v.findViewById(R.id.confirmPasswordWordTextView);
			
			EditText firstNameEditText = (EditText) v.findViewById(R.id.firstNameEditText);
			EditText lastNameEditText = (EditText) v.findViewById(R.id.lastNameEditText);
			
			Spinner homeLocationSpinner = (Spinner) v.findViewById(R.id.homeLocationSpinner);
			
			ReusedImageView profilePictureImageView = (ReusedImageView) v.findViewById(R.id.profilePictureImageView);
			
			
			ArrayList<String> locationsArray = new ArrayList<String>();

			// index follows the order of getBusiness().locations, which is also the adapter order,
			// so a match position is a valid spinner position. selectedIndex stays -1 when nothing
			// matches. If several match, the last one wins. Example: locations A (theId "3") and B
			// (theId "7") with location_id "7" give selectedIndex 1.
			int index = 0;
			int selectedIndex = -1;
			for (Location aLocation : getBusiness().locations) {
				
				if(personObject.location_id.equals(aLocation.theId)) {
					selectedIndex = index;
				}
				locationsArray.add(aLocation.name + ", " + aLocation.state);
				
				index++;
				
			}
			
			String[] locationNamesArray = locationsArray.toArray(new String[locationsArray.size()]);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(),
					R.layout.spinner_item, locationNamesArray);

			// The same row layout is used for the closed spinner and its dropdown.
			adapter.setDropDownViewResource(R.layout.spinner_item);

			homeLocationSpinner.setAdapter(adapter);
			
			// With no match, the spinner keeps its default selection instead of jumping to the
			// person's location.
			if(selectedIndex > -1) {
				homeLocationSpinner.setSelection(selectedIndex);
			}
			
			profilePictureWordTextView.setTextColor(getBusiness().primaryColor);
			firstNameWordTextView.setTextColor(getBusiness().primaryColor);
			lastNameWordTextView.setTextColor(getBusiness().primaryColor);
			homeLocationWordTextView.setTextColor(getBusiness().primaryColor);
			newPasswordWordTextView.setTextColor(getBusiness().primaryColor);
			confirmPasswordWordTextView.setTextColor(getBusiness().primaryColor);
			
			
			// The password fields start empty. saveButtonPressed treats an empty new password as
			// "keep the current one".
			firstNameEditText.setText(personObject.firstName);
			lastNameEditText.setText(personObject.lastName);
			
			profilePictureImageView.setImageWithName(personObject.photo,
					R.drawable.default_profile_pic);
			
			
			v.findViewById(R.id.profilePictureImageView).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							
							// The first name field is passed only as the view the keyboard is
							// dismissed from, before the popup opens.
							UniversalMethods.dismissKeyboard(getActivity(), (EditText) getView().findViewById(R.id.firstNameEditText));
							
							final Dialog dialog = UniversalMethods
									.createPopUpMenu(R.layout.uploadphoto_popup,
											R.id.alphaView, .5f, getActivity(),
											0);

							dialog.findViewById(R.id.cameraButton)
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											dialog.dismiss();

											((MainFragmentActivity) getActivity())
													.dispatchTakePictureIntent(
															"UploadImage",
															EditLoginProfileFragment.this);
										}
									});

							dialog.findViewById(R.id.photoLibraryButton)
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											dialog.dismiss();
											((MainFragmentActivity) getActivity())
													.dispatchSelectPictureIntent(
															"UploadImage",
															EditLoginProfileFragment.this);
										}
									});

							dialog.show();

						}
					});
			
		}
	}
	
	/**
	 * Fields are read from the activity's view tree, and the checks run in order, showing only the
	 * first failure. Example: new "abc" and confirm "abc" pass the match check, then fail the
	 * length check because 3 < 6. Two empty password fields pass both checks and leave the
	 * password unchanged.
	 */
	public void saveButtonPressed() {
		EditText firstNameEditText = (EditText) getActivity().findViewById(R.id.firstNameEditText);
		EditText lastNameEditText = (EditText) getActivity().findViewById(R.id.lastNameEditText);
		EditText newPasswordEditText = (EditText) getActivity().findViewById(R.id.newPasswordEditText);
		EditText confirmPasswordEditText = (EditText) getActivity().findViewById(R.id.confirmPasswordEditText);
		
		Spinner homeLocationSpinner = (Spinner) getActivity().findViewById(R.id.homeLocationSpinner);
		
		int selectedIndex = homeLocationSpinner.getSelectedItemPosition();
		
		Location selectedLocation = null;
		
		// With nothing selected, getSelectedItemPosition returns -1. The lookup then throws, the
		// exception is caught, and selectedLocation stays null, which produces the location alert
		// below.
		try {
			selectedLocation = getBusiness().locations.get(selectedIndex);
		}catch(Exception e) {
			
		}
		
		if(firstNameEditText.getText().toString().equals("")) {
			UniversalMethods.showAlert(getActivity(), "You must enter a first name.");
		}else if(lastNameEditText.getText().toString().equals("")) {
			UniversalMethods.showAlert(getActivity(), "You must enter a last name.");
		}else if(selectedLocation == null) {
			UniversalMethods.showAlert(getActivity(), "You must select a valid location.");
		}else if(!newPasswordEditText.getText().toString().equals(confirmPasswordEditText.getText().toString())) {
			UniversalMethods.showAlert(getActivity(), "The passwords do not match.");
		}else if(!newPasswordEditText.getText().toString().equals("") && newPasswordEditText.getText().toString().length() < 6) {
			UniversalMethods.showAlert(getActivity(), "Your password must be at least 6 characters.");
		} else {
					
			// A non-empty password is hashed before sending. An empty one is sent as "" unchanged.
			String newPassword = newPasswordEditText.getText().toString();
			
			if(newPassword.length() > 0) {
				newPassword = UniversalMethods.createSHA512(newPassword);
			}
			
			ContentValues contentValues = new ContentValues();
			
			contentValues.put("_command", "updatePersonLogin");
			contentValues.put("theId", personObject.theId);
			contentValues.put("firstName", firstNameEditText.getText().toString());
			contentValues.put("lastName", lastNameEditText.getText().toString());
			contentValues.put("locationId", selectedLocation.theId);
			contentValues.put("newPassword", newPassword);
			// The stored password from the person object is sent with the new one.
			contentValues.put("oldPassword", personObject.password);
			
			// The reply comes back through databaseResponse, because this fragment is passed in as
			// the NetworkOperator.
			UniversalMethods.updatePersonLogin(getActivity(), this, contentValues);
			
			getActivity().findViewById(R.id.refreshingView).setVisibility(View.VISIBLE);
			
			// This dialog and refreshingView stay up until one of the callbacks below dismisses
			// them.
			blockingDialog = new Dialog(getActivity(), android.R.style.Theme_Panel);
						 
			blockingDialog.show();
			
		}
		
		
		
	}
	
	@Override
	public void databaseResponse(String theCommand, String theResponse) {
		
		// Only updatePersonLogin replies are handled, compared case-insensitively. Any other
		// command is ignored.
		if (theCommand.equalsIgnoreCase(DatabaseConnector.updatePersonLogin)) {
			
			// Success is detected by substring. Both "success" and "true" must appear somewhere in
			// the text. For example, {"success":true} passes and {"success":false} fails.
			if (!(theResponse.contains("success") && theResponse.contains("true"))) {
				
				if(blockingDialog != null) {
					blockingDialog.dismiss();
					blockingDialog = null;
				}

				getActivity().findViewById(R.id.refreshingView).setVisibility(View.GONE);
				
				UniversalMethods.showAlert(getActivity(), "Something went wrong updating this profile. Please check your internet and try again.");
				
			//BASICALLY IF THEY ARE UPLOADING A PHOTO, DO THAT AND THEN REFRESH THE APP
			} else if (photoPath != null && photoPath.length() > 0) {
				// The upload runs only after the profile update succeeded. If it returns false,
				// the overlay is cleared here. Otherwise uploadSuccess or uploadFail finishes the
				// flow.
				boolean result = UniversalMethods.uploadPeopleProfilePhoto(getActivity(),
						this, photoPath, personObject.theId);
				
				if(!result) {
					
					if(blockingDialog != null) {
						blockingDialog.dismiss();
						blockingDialog = null;
					}

					getActivity().findViewById(R.id.refreshingView).setVisibility(View.GONE);
				}

			} else {
				
				//ELSE JUST REFRESH THE APP
				boolean result = ((MainFragmentActivity) getActivity()).refreshBusinessWithInterface(this, true);
				
				if(!result) {
					
					if(blockingDialog != null) {
						blockingDialog.dismiss();
						blockingDialog = null;
					}

					getActivity().findViewById(R.id.refreshingView).setVisibility(View.GONE);
				}
			}
		}
		
	}
	
	@Override
	public void uploadSuccess() {
		
		boolean result = ((MainFragmentActivity) getActivity()).refreshBusinessWithInterface(this, true);
		
		if(!result) {
			
			if(blockingDialog != null) {
				blockingDialog.dismiss();
				blockingDialog = null;
			}

			getActivity().findViewById(R.id.refreshingView).setVisibility(View.GONE);
		}
	}

	@Override
	public void uploadFail() {
		
		if(blockingDialog != null) {
			blockingDialog.dismiss();
			blockingDialog = null;
		}

		getActivity().findViewById(R.id.refreshingView).setVisibility(View.GONE);
	}

	@Override
	public void userImageResponse(String requestCode, String response) {

		if (requestCode.equalsIgnoreCase("UploadImage")) {

			ReusedImageView profilePictureImageView = (ReusedImageView) getView()
					.findViewById(R.id.profilePictureImageView);
			
			photoPath = response;
			
			Bitmap image = UniversalMethods.getImageWithDimensionsFromFilePath(
					photoPath, profilePictureImageView.getWidth(),
					profilePictureImageView.getHeight());

			profilePictureImageView.setImageBitmap(image);

		}
	}

	@Override
	public void businessFinishedRefreshing() {

		UniversalMethods.showAlert(getActivity(), "This profile has been successfully updated");
		
		if(blockingDialog != null) {
			blockingDialog.dismiss();
			blockingDialog = null;
		}

		getActivity().findViewById(R.id.refreshingView).setVisibility(View.GONE);
		
		if(personObject.firstName.equals("")) {
			UniversalMethods.storeStringForKey(getActivity(),
					personObject.theId, "loginID");
			
			UniversalMethods.pushToFragment(getActivity(), VideosFragment.newInstance(currentSection, false, null, false, null));
			
		}else {
			UniversalMethods.popBackStack(getActivity());
		}
		
	}
	


}
