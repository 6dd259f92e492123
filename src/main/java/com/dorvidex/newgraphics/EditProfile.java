/*
 * Edits one person's profile: it fills a form from the person passed in its arguments, asks the
 * server for that person's latest data, and on save sends every field, plus an optional hashed new
 * password, as an update command. Server and upload replies arrive through the callback methods. A
 * successful update first uploads any newly picked photo, then refreshes the business data, and
 * only then shows a success alert and leaves the screen. The blocking dialog and the activity's
 * refreshingView are shared by all these steps: each step that starts a request shows them, and
 * each path that ends the chain hides them again.
 */
package com.dorvidex.newgraphics;

import android.app.Dialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.DatabaseConnector;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.library.ImageUploader;
import com.dorvidex.models.People;
import com.dorvidex.models.Section;

import java.io.Serializable;

import timber.log.Timber;

/**
 * Plays four callback roles for the host activity and helpers: it receives picked or captured
 * images, photo upload results, database replies and the end of the business refresh. Each of
 * these is a step in the save chain.
 */
public class EditProfile extends CustomFragment implements MainFragmentActivity.UserImageOperator, ImageUploader.ImageUpload, DatabaseConnector.NetworkOperator,
		MainFragmentActivity.RefreshInterface{

	private static final long serialVersionUID = -1619313628687620167L;

	/**
	 * Filled from the "person" argument and replaced with a freshly parsed object when the
	 * server's profile reply arrives. Its theId keys every request this screen sends, and its
	 * password is sent back as the old password when saving.
	 */
	private People person;
	/**
	 * Stays null until the user picks or takes a picture. A non-empty value makes the update reply
	 * start a photo upload before the business refresh.
	 */
	private String photoPath;
	
	/**
	 * Full-screen panel dialog shown while a request is outstanding, so the form cannot be
	 * touched. Every completion path dismisses it and sets it back to null, so null means nothing
	 * is blocking.
	 */
	private Dialog blockingDialog;
	
	/**
	 * Packs the section, the ignore flag and the person into the argument bundle. Only the
	 * "person" key is read back in this class, in onCreateView.
	 */
	public static EditProfile newInstance(Section section, boolean ignorePageUpdates, People person)
    {
		EditProfile f = new EditProfile();
		Bundle args = new Bundle();
		args.putSerializable("section", section);
		args.putBoolean("ignorePageUpdates", ignorePageUpdates);
		args.putSerializable("person", person);

		f.setArguments(args);
		return f;
    }
	
	@Override
	public void onResume(){
		super.onResume();
		
		// The Cancel and Save buttons are looked up in the activity's layout, not in this
		// fragment's view, so their listeners are set again each time this fragment resumes.
		getActivity().findViewById(R.id.topLeftButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{ 
				// Hides the soft keyboard before popping the back stack, so it does not stay open
				// over the previous screen.
				UniversalMethods.dismissKeyboard(getActivity(), (EditText) getView().findViewById(R.id.firstNameEditText));
				UniversalMethods.popBackStack(getActivity()); 
			}
		});
		getActivity().findViewById(R.id.topRightButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{ 
				// Passes the fragment's root view, because saveButtonPressed looks up every input
				// field inside the view it is given.
				saveButtonPressed(getView());
			}
		});
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View fragmentHolder = inflater.inflate(R.layout.editpeopleprofile_header, container, false);
		Bundle args = this.getArguments();
		if(args!=null){ 
			// If the argument cannot be cast to People, the exception is swallowed and person
			// keeps whatever value it already had.
			try {
				Serializable pList = args.getSerializable("person");
				if(pList!=null) person = (People) pList; 
			} catch (Exception e) {
				// leave person unchanged if the argument cannot be read
			}
		}
		
		setupPage("Edit Profile", null, false, true, false, "Cancel", "Save");
		
		// Sets the same handlers as onResume so the buttons work as soon as the view exists,
		// before the first resume.
		getActivity().findViewById(R.id.topLeftButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{ 
				UniversalMethods.dismissKeyboard(getActivity(), (EditText) getView().findViewById(R.id.firstNameEditText));
				UniversalMethods.popBackStack(getActivity()); 
			}
		});
		getActivity().findViewById(R.id.topRightButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{ 
				saveButtonPressed(getView());
			}
		});
		
		// All five divider lines take their colour from the current business's dividerColor.
		fragmentHolder.findViewById(R.id.dividerLine1).setBackgroundColor(getBusiness().dividerColor);
		fragmentHolder.findViewById(R.id.dividerLine2).setBackgroundColor(getBusiness().dividerColor);
		fragmentHolder.findViewById(R.id.dividerLine3).setBackgroundColor(getBusiness().dividerColor);
		fragmentHolder.findViewById(R.id.dividerLine4).setBackgroundColor(getBusiness().dividerColor);
		fragmentHolder.findViewById(R.id.dividerLine5).setBackgroundColor(getBusiness().dividerColor);
		
		// Tapping the picture opens a popup offering the camera or the photo library. Both choices
		// tag the request "UploadImage", which userImageResponse checks before it accepts the
		// result.
		fragmentHolder.findViewById(R.id.profilePictureImageView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v2)
			{ 
				UniversalMethods.dismissKeyboard(getActivity(), (EditText) getView().findViewById(R.id.firstNameEditText));
				
				final Dialog dialog = UniversalMethods.createPopUpMenu(R.layout.uploadphoto_popup, R.id.alphaView, 0.5f, getActivity(), 0);
				
				dialog.findViewById(R.id.cameraButton).setOnClickListener(new View.OnClickListener() { 
					@Override
					public void onClick(View v)
					{ 
						// The popup is dismissed before the activity launches the picker, so it is
						// not left showing when the user comes back.
						dialog.dismiss();
						((MainFragmentActivity) getActivity()).dispatchTakePictureIntent("UploadImage",EditProfile.this);
					}
				});
				
				dialog.findViewById(R.id.photoLibraryButton).setOnClickListener(new View.OnClickListener() { 
					@Override
					public void onClick(View v)
					{ 
						dialog.dismiss();
						((MainFragmentActivity) getActivity()).dispatchSelectPictureIntent("UploadImage",EditProfile.this);
					}
				});
				
				dialog.show();
			}
		});
		
		// Fills the form from the argument's person right away; the server reply may later call
		// loadPage again and overwrite these values.
		loadPage(fragmentHolder);
		
		// block the UI while the latest profile data is fetched
		if(UniversalMethods.getPeopleInfo(getActivity(), EditProfile.this, person.theId))
		{	
			// The UI is blocked only when getPeopleInfo reports that a request was started. The
			// getPeopleInfo branch of databaseResponse is what unblocks it.
			getActivity().findViewById(R.id.refreshingView).setVisibility(View.VISIBLE);
			blockingDialog = new Dialog(getActivity(), android.R.style.Theme_Panel);
	    	blockingDialog.show();
		}
		

		// Applies one font to the labels and inputs. The headings and the password labels get the
		// other font in the two calls below.
		UniversalMethods.setCustomFontAvenir(getActivity(), new TextView[]{
				(TextView) fragmentHolder.findViewById(R.id.profilePictureWordTextView), 
				(TextView) fragmentHolder.findViewById(R.id.firstNameWordTextView), 
				(TextView) fragmentHolder.findViewById(R.id.lastNameWordTextView), 
				(TextView) fragmentHolder.findViewById(R.id.jobTitleWordTextView), 
				(TextView) fragmentHolder.findViewById(R.id.firstNameEditText), 
				(TextView) fragmentHolder.findViewById(R.id.lastNameEditText), 
				(TextView) fragmentHolder.findViewById(R.id.jobTitleEditText), 
				(TextView) fragmentHolder.findViewById(R.id.emailWordTextView), 
				(TextView) fragmentHolder.findViewById(R.id.emailEditText), 
				(TextView) fragmentHolder.findViewById(R.id.mobilePhoneWordTextView), 
				(TextView) fragmentHolder.findViewById(R.id.mobilePhoneEditText), 
				(TextView) fragmentHolder.findViewById(R.id.workPhoneWordTextView), 
				(TextView) fragmentHolder.findViewById(R.id.workPhoneEditText), 
				(TextView) fragmentHolder.findViewById(R.id.websiteWordTextView), 
				(TextView) fragmentHolder.findViewById(R.id.websiteEditText), 
				(TextView) fragmentHolder.findViewById(R.id.address1WordTextView), 
				(TextView) fragmentHolder.findViewById(R.id.address1EditText), 
				(TextView) fragmentHolder.findViewById(R.id.address2WordTextView), 
				(TextView) fragmentHolder.findViewById(R.id.address2EditText), 
				(TextView) fragmentHolder.findViewById(R.id.cityWordTextView), 
				(TextView) fragmentHolder.findViewById(R.id.cityEditText), 
				(TextView) fragmentHolder.findViewById(R.id.stateWordTextView), 
				(TextView) fragmentHolder.findViewById(R.id.stateEditText), 
				(TextView) fragmentHolder.findViewById(R.id.zipWordTextView), 
				(TextView) fragmentHolder.findViewById(R.id.zipEditText), 
				(TextView) fragmentHolder.findViewById(R.id.companyWordTextView), 
				(TextView) fragmentHolder.findViewById(R.id.companyEditText), 
				(TextView) fragmentHolder.findViewById(R.id.bioEditText), 
				(TextView) fragmentHolder.findViewById(R.id.personalFacebookEditText),
				(TextView) fragmentHolder.findViewById(R.id.personalTwitterEditText),
				(TextView) fragmentHolder.findViewById(R.id.personalLinkedInEditText),
				(TextView) fragmentHolder.findViewById(R.id.personalGooglePlusEditText),
				(TextView) fragmentHolder.findViewById(R.id.businessFacebookEditText),
				(TextView) fragmentHolder.findViewById(R.id.businessLinkedInEditText),
				(TextView) fragmentHolder.findViewById(R.id.personalFacebookWordTextView),
				(TextView) fragmentHolder.findViewById(R.id.personalTwitterWordTextView),
				(TextView) fragmentHolder.findViewById(R.id.personalLinkedInWordTextView),
				(TextView) fragmentHolder.findViewById(R.id.personalGooglePlusWordTextView),
				(TextView) fragmentHolder.findViewById(R.id.businessFacebookWordTextView),
				(TextView) fragmentHolder.findViewById(R.id.businessLinkedInWordTextView),
				(TextView) fragmentHolder.findViewById(R.id.newPasswordEditText),
				(TextView) fragmentHolder.findViewById(R.id.reenterNewPasswordEditText)
			}); 

		UniversalMethods.setCustomFontTrebuchet(getActivity(), new TextView[]{
				(TextView) fragmentHolder.findViewById(R.id.tapNextToWordTextView), 
				(TextView) fragmentHolder.findViewById(R.id.contactWordTextView), 
				(TextView) fragmentHolder.findViewById(R.id.personalSocialMediaWordTextView),
				(TextView) fragmentHolder.findViewById(R.id.aboutWordTextView),
				(TextView) fragmentHolder.findViewById(R.id.businessSocialMediaWordTextView)
			});
		
		UniversalMethods.setCustomFontTrebuchet(getActivity(), new TextView[]{
				(TextView) fragmentHolder.findViewById(R.id.newPasswordWordTextView),
				(TextView) fragmentHolder.findViewById(R.id.reenterNewPasswordWordTextView)
			}, false);
		
		return fragmentHolder;
	}
	
	/**
	 * Copies the current person into the twenty text inputs and the profile picture. It is called
	 * with the freshly inflated view during creation and with getView() after the server reply.
	 * The two password fields are never filled here.
	 */
	public void loadPage(View fragmentHolder)
	{
		Timber.d("loading page");
		EditText firstNameEditText = (EditText) fragmentHolder.findViewById(R.id.firstNameEditText);
		EditText lastNameEditText = (EditText) fragmentHolder.findViewById(R.id.lastNameEditText);
		EditText jobTitleEditText = (EditText) fragmentHolder.findViewById(R.id.jobTitleEditText);
		EditText emailEditText = (EditText) fragmentHolder.findViewById(R.id.emailEditText);
		EditText mobilePhoneEditText = (EditText) fragmentHolder.findViewById(R.id.mobilePhoneEditText);
		EditText workPhoneEditText = (EditText) fragmentHolder.findViewById(R.id.workPhoneEditText);
		EditText websiteEditText = (EditText) fragmentHolder.findViewById(R.id.websiteEditText);
		EditText address1EditText = (EditText) fragmentHolder.findViewById(R.id.address1EditText);
		EditText address2EditText = (EditText) fragmentHolder.findViewById(R.id.address2EditText);
		EditText cityEditText = (EditText) fragmentHolder.findViewById(R.id.cityEditText);
		EditText stateEditText = (EditText) fragmentHolder.findViewById(R.id.stateEditText);
		EditText zipEditText = (EditText) fragmentHolder.findViewById(R.id.zipEditText);
		EditText companyEditText = (EditText) fragmentHolder.findViewById(R.id.companyEditText);
		EditText bioEditText = (EditText) fragmentHolder.findViewById(R.id.bioEditText);
		EditText personalFacebookEditText = (EditText) fragmentHolder.findViewById(R.id.personalFacebookEditText);
		EditText personalTwitterEditText = (EditText) fragmentHolder.findViewById(R.id.personalTwitterEditText);
		EditText personalLinkedInEditText = (EditText) fragmentHolder.findViewById(R.id.personalLinkedInEditText);
		EditText personalGooglePlusEditText = (EditText) fragmentHolder.findViewById(R.id.personalGooglePlusEditText);
		EditText businessFacebookEditText = (EditText) fragmentHolder.findViewById(R.id.businessFacebookEditText);
		EditText businessLinkedInEditText = (EditText) fragmentHolder.findViewById(R.id.businessLinkedInEditText);
		
		ReusedImageView profilePictureImageView = (ReusedImageView) fragmentHolder.findViewById(R.id.profilePictureImageView);
		
		// A photo name must be longer than five characters to be loaded. For example, null or a
		// five-character name such as "a.jpg" falls back to the default picture.
		if(person.photo!=null && person.photo.length()>5)
		{
			profilePictureImageView.setImageWithName(person.photo);
		}
		else
		{ 
			profilePictureImageView.setImageResource(R.drawable.default_profile_pic);
		}
		 
		Timber.d("getting through");
		firstNameEditText.setText(person.firstName);
		lastNameEditText.setText(person.lastName);
		jobTitleEditText.setText(person.jobTitle);
		emailEditText.setText(person.email);
		mobilePhoneEditText.setText(person.mobilePhone);
		workPhoneEditText.setText(person.workPhone);
		websiteEditText.setText(person.website);
		address1EditText.setText(person.address_line1);
		address2EditText.setText(person.address_line2);
		cityEditText.setText(person.city);
		stateEditText.setText(person.state);
		zipEditText.setText(person.zip);
		companyEditText.setText(person.company);
		bioEditText.setText(person.bio);
		personalFacebookEditText.setText(person.personalFacebook);
		personalTwitterEditText.setText(person.personalTwitter);
		personalGooglePlusEditText.setText(person.personalGooglePlus);
		personalLinkedInEditText.setText(person.personalLinkedIn);
		businessFacebookEditText.setText(person.businessFacebook);
		businessLinkedInEditText.setText(person.businessLinkedIn);
	}
	
	/**
	 * Reads every field from the given view, checks the password pair, and sends an updatePerson
	 * command. It then blocks the UI until databaseResponse handles the reply.
	 */
	public void saveButtonPressed(View v)
	{	
		EditText firstNameEditText = (EditText) v.findViewById(R.id.firstNameEditText);
		EditText lastNameEditText = (EditText) v.findViewById(R.id.lastNameEditText);
		EditText jobTitleEditText = (EditText) v.findViewById(R.id.jobTitleEditText);
		EditText emailEditText = (EditText) v.findViewById(R.id.emailEditText);
		EditText mobilePhoneEditText = (EditText) v.findViewById(R.id.mobilePhoneEditText);
		EditText workPhoneEditText = (EditText) v.findViewById(R.id.workPhoneEditText);
		EditText websiteEditText = (EditText) v.findViewById(R.id.websiteEditText);
		EditText address1EditText = (EditText) v.findViewById(R.id.address1EditText);
		EditText address2EditText = (EditText) v.findViewById(R.id.address2EditText);
		EditText cityEditText = (EditText) v.findViewById(R.id.cityEditText);
		EditText stateEditText = (EditText) v.findViewById(R.id.stateEditText);
		EditText zipEditText = (EditText) v.findViewById(R.id.zipEditText);
		EditText companyEditText = (EditText) v.findViewById(R.id.companyEditText);
		EditText bioEditText = (EditText) v.findViewById(R.id.bioEditText);
		EditText personalFacebookEditText = (EditText) v.findViewById(R.id.personalFacebookEditText);
		EditText personalTwitterEditText = (EditText) v.findViewById(R.id.personalTwitterEditText);
		EditText personalLinkedInEditText = (EditText) v.findViewById(R.id.personalLinkedInEditText);
		EditText personalGooglePlusEditText = (EditText) v.findViewById(R.id.personalGooglePlusEditText);
		EditText businessFacebookEditText = (EditText) v.findViewById(R.id.businessFacebookEditText);
		EditText businessLinkedInEditText = (EditText) v.findViewById(R.id.businessLinkedInEditText);
		EditText newPasswordEditText = (EditText) v.findViewById(R.id.newPasswordEditText);
		EditText reenterNewPasswordEditText = (EditText) v.findViewById(R.id.reenterNewPasswordEditText);
		
		UniversalMethods.dismissKeyboard(getActivity(), firstNameEditText);
		
		// The two password fields are compared only when a new password was typed. For example,
		// new "" with re-entered "x" passes and sends no password change, while new "ab" with
		// re-entered "ac" shows the alert and sends nothing.
		if(newPasswordEditText.length()>0 && !newPasswordEditText.getText().toString().equals(reenterNewPasswordEditText.getText().toString())){
			UniversalMethods.showAlert(getActivity(), "The new password you have entered does not match with the reenter new password field.");
		}else{
			 
			String newPasswordNoHashedPassword = newPasswordEditText.getText().toString();
			String newPasswordHashed = newPasswordNoHashedPassword;
			
			// Only a non-empty password is hashed with SHA-512. An empty one is sent as the empty
			// string, so the request still carries a newPassword key.
			if(newPasswordNoHashedPassword.length()>0)
			{
				newPasswordHashed = UniversalMethods.createSHA512(newPasswordNoHashedPassword);
			}
			
			ContentValues values = new ContentValues();
			// "_command" names the server operation. The other keys carry the form values under
			// the same names used by the People fields.
			values.put("_command", "updatePerson");
			values.put("theId", person.theId);
			values.put("firstName", firstNameEditText.getText().toString());
			values.put("lastName", lastNameEditText.getText().toString());
			values.put("jobTitle", jobTitleEditText.getText().toString());  
			values.put("email", emailEditText.getText().toString());
			values.put("mobilePhone", mobilePhoneEditText.getText().toString());
			values.put("workPhone", workPhoneEditText.getText().toString());
			values.put("website", websiteEditText.getText().toString());
			values.put("address_line1", address1EditText.getText().toString());
			values.put("address_line2", address2EditText.getText().toString());
			values.put("city", cityEditText.getText().toString());
			values.put("state", stateEditText.getText().toString());
			values.put("zip", zipEditText.getText().toString());
			values.put("company", companyEditText.getText().toString());
			values.put("bio", bioEditText.getText().toString()); 
			values.put("personalFacebook", personalFacebookEditText.getText().toString());
			values.put("personalTwitter", personalTwitterEditText.getText().toString());
			values.put("personalLinkedIn", personalLinkedInEditText.getText().toString());
			values.put("personalGooglePlus", personalGooglePlusEditText.getText().toString());
			values.put("businessFacebook", businessFacebookEditText.getText().toString());
			values.put("businessLinkedIn", businessLinkedInEditText.getText().toString());
			values.put("newPassword", newPasswordHashed);
			// The old password comes from the stored person object, not from anything the user
			// typed on this screen.
			values.put("oldPassword", person.password);
			
			UniversalMethods.updatePerson(getActivity(), EditProfile.this, values);
			 
			// Blocking starts after the request is handed off. The updatePerson branch of
			// databaseResponse, or a later step of the chain, clears it.
			getActivity().findViewById(R.id.refreshingView).setVisibility(View.VISIBLE);
			blockingDialog = new Dialog(getActivity(), android.R.style.Theme_Panel);
	    	blockingDialog.show();
		}
	}
	
	/**
	 * Called after the profile photo uploads. If the business refresh starts,
	 * businessFinishedRefreshing finishes the job; if it does not start (false), the UI is
	 * unblocked here and the screen stays open with no alert.
	 */
	@Override
	public void uploadSuccess() {
		if(!((MainFragmentActivity)getActivity()).refreshBusinessWithInterface(EditProfile.this, true)){ 
			if(blockingDialog!=null){
				blockingDialog.dismiss();
				blockingDialog = null;
			}
			getActivity().findViewById(R.id.refreshingView).setVisibility(View.GONE); 
		}
	}

	@Override
	public void uploadFail() {
		if(blockingDialog!=null){
			blockingDialog.dismiss();
			blockingDialog = null;
		}
		getActivity().findViewById(R.id.refreshingView).setVisibility(View.GONE);
	}

	@Override
	public void userImageResponse(String intentRequested, String imageSavedPath) {
		// Only replies tagged "UploadImage" are handled, with the tag compared case-insensitively.
		// The path is kept for upload after the next successful update, and the preview is decoded
		// at the image view's current width and height.
		if(intentRequested.equalsIgnoreCase("UploadImage")){
			ReusedImageView riv = (ReusedImageView) getView().findViewById(R.id.profilePictureImageView);
			photoPath = imageSavedPath;
			riv.setImageBitmap(UniversalMethods.getImageWithDimensionsFromFilePath(photoPath, riv.getWidth(), riv.getHeight()));
		} 
	}

	@Override
	public void databaseResponse(String theCommand, String theResponse) { 
		Timber.d("IN RESPONSE!" );
		Timber.d("IN RESPONSE! %s", theCommand);
		// Handles the reply to the save. If a photo was picked, the upload runs next, and its
		// result continues in uploadSuccess or uploadFail. If there is no photo, the business
		// refresh starts at once.
		if(theCommand.equalsIgnoreCase(DatabaseConnector.updatePerson)){
			
			if(photoPath!=null && photoPath.length()>0){
				// When the upload cannot be started, the chain stops here: the UI is unblocked
				// with no alert and no refresh.
				if(!UniversalMethods.uploadPeopleProfilePhoto(getActivity(), EditProfile.this, photoPath, person.theId)){
					if(blockingDialog!=null){
						blockingDialog.dismiss();
						blockingDialog = null;
					}
					getActivity().findViewById(R.id.refreshingView).setVisibility(View.GONE);
				}
			}else if(!((MainFragmentActivity)getActivity()).refreshBusinessWithInterface(EditProfile.this, true)){ 
				if(blockingDialog!=null){
					blockingDialog.dismiss();
					blockingDialog = null;
				}
				getActivity().findViewById(R.id.refreshingView).setVisibility(View.GONE);
			}
			
		}else if(theCommand.equalsIgnoreCase(DatabaseConnector.getPeopleInfo)){ 
			
			// Unblocks before parsing, so the screen is released even when the reply cannot be
			// parsed.
			if(blockingDialog!=null){
				blockingDialog.dismiss();
				blockingDialog = null;
			}
			getActivity().findViewById(R.id.refreshingView).setVisibility(View.GONE);
			
			try{
				Timber.d("IN TRY");
				// The reply must be a JSON object. On success the new People replaces person and
				// the form is filled again. On any failure the error is logged, and the form keeps
				// the argument's values.
				JsonParser parser = new JsonParser();
				JsonElement jobj = parser.parse(theResponse);
				JsonObject personInfoJObj = jobj.getAsJsonObject();
				person = new People(personInfoJObj);
				loadPage(getView());
			}catch(Exception e){
				Timber.d(e, "FAIL SAVE 3");
			}
			
		}
	}
	

	@Override
	public void businessFinishedRefreshing() {
		UniversalMethods.showAlert(getActivity(), "This profile has been successfully updated");  
		
		if(blockingDialog!=null){
			blockingDialog.dismiss();
			blockingDialog = null;
		}
		getActivity().findViewById(R.id.refreshingView).setVisibility(View.GONE);
		
		UniversalMethods.popBackStack(getActivity());
	}
}
