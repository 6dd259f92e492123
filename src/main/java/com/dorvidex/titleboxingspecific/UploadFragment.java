/*
 * Collects a recorded video plus a title, location, section and trainer, then starts an upload and
 * reacts to how it ends. Creating the view fills three spinners from the business lists and asks
 * the activity to record a video. The activity reports back through userMovieResponse, which
 * stores the movie path, shows a thumbnail and saves that thumbnail to the media store to get a
 * photo path. The Done button validates the form and starts the upload, guarded by
 * doneButtonWasPressed and a blocking dialog. uploadSuccess starts a business refresh that ends in
 * businessFinishedRefreshing and a move to the videos page, while uploadFail reopens the form.
 */
package com.dorvidex.titleboxingspecific;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.library.ImageUploader;
import com.dorvidex.models.Location;
import com.dorvidex.models.People;
import com.dorvidex.models.Section;
import com.dorvidex.models.VideoSection;
import com.dorvidex.newgraphics.MainFragmentActivity;
import com.dorvidex.newgraphics.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class UploadFragment extends CustomFragment implements MainFragmentActivity.UserMovieOperator, ImageUploader.ImageUpload, MainFragmentActivity.RefreshInterface{

	private static final long serialVersionUID = -2166481857250629345L;
	/**
	 * Null until a recording arrives in userMovieResponse; doneButtonPressed refuses to upload
	 * while it is still null.
	 */
	String moviePath;
    /**
     * Media-store file path of the video's thumbnail, sent as the photo in the upload.
     */
    String photoPath;
    /**
     * Set true once an upload starts so further Done taps are ignored; it is reset only in
     * uploadFail and when the view is created again.
     */
    Boolean doneButtonWasPressed;
    /**
     * Full-screen panel dialog shown while uploading; it is dismissed and nulled on refresh
     * completion, on refresh failure and on upload failure.
     */
    Dialog blockingDialog;
	
	/**
	 * The arguments go in a Bundle so they survive when the system recreates the fragment.
	 */
	public static UploadFragment newInstance(Section section, boolean ignorePageUpdates) {
		UploadFragment myFragment = new UploadFragment();
	    Bundle args = new Bundle();
	    args.putSerializable("section", section);
	    args.putBoolean("ignorePageUpdates", ignorePageUpdates);
	    myFragment.setArguments(args);
	    return myFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Resetting here lets a recreated view accept Done again.
		doneButtonWasPressed = false;
		View thisView = inflater.inflate(R.layout.upload_fragment, container, false);
		    
		// The form is built before the recording request, and the tag "UploadVideo" passed next
		// must match the one userMovieResponse checks, or the result is ignored.
		loadPage(thisView);
		
	    // KICKOFF THE CAMERA INTENT ***
	    ((MainFragmentActivity)getActivity()).dispatchTakeVideoIntent("UploadVideo", this);
		
	    return thisView;
	}
	

	/**
	 * getView is null before the view exists, and loadPage then does nothing; otherwise the
	 * listeners are set again and the spinner adapters are replaced on each resume.
	 */
	public void onResume() {
		super.onResume();
		View thisView = this.getView();
		loadPage(thisView);
	}
	

	
	
	//==============================================
	// ACTIONS
	//==============================================
	public void loadPage (View thisView) {
		if (thisView!=null) {
			setupPage(getBusiness().uploadName, getBusiness().uploadName, false, true, true, "", "Done");
			
			// The top-right button belongs to the activity's layout, not this fragment's view, so
			// it is looked up through getActivity().
			getActivity().findViewById(R.id.topRightButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Blocks a second upload while one is already running.
					if (!doneButtonWasPressed) {
						doneButtonPressed();
					}
				}
			});
			
			TextView videoWordTextView  = (TextView) thisView.findViewById(R.id.videoWordTextView);
			TextView titleWordTextView  = (TextView) thisView.findViewById(R.id.titleWordTextView);
			TextView sectionWordTextView  = (TextView) thisView.findViewById(R.id.sectionWordTextView);
			TextView homeLocationWordTextView  = (TextView) thisView.findViewById(R.id.homeLocationWordTextView);
			TextView trainerWordTextView  = (TextView) thisView.findViewById(R.id.trainerWordTextView);
			
			final Spinner homeLocationSpinner = (Spinner) thisView.findViewById(R.id.homeLocationSpinner);
			final Spinner sectionSpinner = (Spinner) thisView.findViewById(R.id.sectionSpinner);
			final Spinner trainerSpinner = (Spinner) thisView.findViewById(R.id.trainerSpinner);
			
			ReusedImageView videoImageView  = (ReusedImageView) thisView.findViewById(R.id.videoImageView);
				
			thisView.findViewById(R.id.dividerLine1).setBackgroundColor(getBusiness().dividerColor);
			thisView.findViewById(R.id.dividerLine2).setBackgroundColor(getBusiness().dividerColor);
			thisView.findViewById(R.id.dividerLine3).setBackgroundColor(getBusiness().dividerColor);
			thisView.findViewById(R.id.dividerLine4).setBackgroundColor(getBusiness().dividerColor);
			thisView.findViewById(R.id.dividerLine5).setBackgroundColor(getBusiness().dividerColor);
			
			videoWordTextView.setTextColor(getBusiness().primaryColor);
			titleWordTextView.setTextColor(getBusiness().primaryColor);
			sectionWordTextView.setTextColor(getBusiness().primaryColor);
			homeLocationWordTextView.setTextColor(getBusiness().primaryColor);
			trainerWordTextView.setTextColor(getBusiness().primaryColor);
			
			// Tapping the thumbnail records again; a new result replaces both moviePath and
			// photoPath.
			videoImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainFragmentActivity)getActivity()).dispatchTakeVideoIntent("UploadVideo", UploadFragment.this);
				}
			});
		
			// Each entry reads "name, state", in the same order as getBusiness().locations, which
			// doneButtonPressed relies on when it maps the selected position back to an object.
			ArrayList<String> locationArrayList = new ArrayList<String>();
			for (Location thisObject : getBusiness().locations) {
				locationArrayList.add(thisObject.name+", "+thisObject.state);
			}
			
			String[] locationSpinArray = locationArrayList.toArray(new String[locationArrayList.size()]);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, locationSpinArray);
			adapter.setDropDownViewResource (R.layout.spinner_item);
			homeLocationSpinner.setAdapter (adapter);
			
			ArrayList<String> sectionArrayList = new ArrayList<String>();
			for (VideoSection thisObject : getBusiness().videoSectionArray) {
				sectionArrayList.add(thisObject.name);
			}
			
			String[] sectionSpinArray = sectionArrayList.toArray(new String[sectionArrayList.size()]);
			ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, sectionSpinArray);
			adapter2.setDropDownViewResource (R.layout.spinner_item);
			sectionSpinner.setAdapter (adapter2);
			
			// Trainer entries are "firstName lastName" in peopleArray order, matching the index
			// lookup in doneButtonPressed.
			ArrayList<String> trainerArrayList = new ArrayList<String>();
			for (People thisObject : getBusiness().peopleArray) {
				trainerArrayList.add(thisObject.firstName+" "+thisObject.lastName);
			}
			
			String[] trainerSpinArray = trainerArrayList.toArray(new String[trainerArrayList.size()]);
			ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, trainerSpinArray);
			adapter3.setDropDownViewResource (R.layout.spinner_item);
			trainerSpinner.setAdapter (adapter3);
		}
	}
	
	
	/**
	 * Reads the form through the activity, maps each spinner position back to the business list at
	 * the same index, and checks title, location, trainer, section and video in that order,
	 * showing only the first failing message.
	 */
	public void doneButtonPressed() {
		
		EditText titleEditText = (EditText)getActivity().findViewById(R.id.titleEditText);
		Spinner homeLocationSpinner = (Spinner) getActivity().findViewById(R.id.homeLocationSpinner);
		Spinner sectionSpinner = (Spinner) getActivity().findViewById(R.id.sectionSpinner);
		Spinner trainerSpinner = (Spinner) getActivity().findViewById(R.id.trainerSpinner);
		
		int spinPosition1;
		Location selectedLocation = null;
		spinPosition1 = homeLocationSpinner.getSelectedItemPosition();
		// A spinner with no items reports position -1, so get throws; the exception is swallowed
		// and the selection stays null for the checks below.
		try {
			selectedLocation = getBusiness().locations.get(spinPosition1);
		} catch (Exception e) {}
		
		int spinPosition2;
		VideoSection selectedsection = null;
		spinPosition2 = sectionSpinner.getSelectedItemPosition();
		try {
			selectedsection = getBusiness().videoSectionArray.get(spinPosition2);
		} catch (Exception e) {}
		
		int spinPosition3;
		People selectedTrainer = null;
		spinPosition3 = trainerSpinner.getSelectedItemPosition();
		try {
			selectedTrainer = getBusiness().peopleArray.get(spinPosition3);
		} catch (Exception e) {}
		
		
		if (titleEditText.getText().toString().equals("")) {
			UniversalMethods.showAlert(getActivity(), "You must enter a title.");
		} else if (selectedLocation == null) {
			UniversalMethods.showAlert(getActivity(), "You must select a location.");
		} else if (selectedTrainer == null) {
			UniversalMethods.showAlert(getActivity(), "You must select a trainer.");
		} else if (selectedsection == null) {
			UniversalMethods.showAlert(getActivity(), "You must select a section.");
		} else if (moviePath == null) {
			UniversalMethods.showAlert(getActivity(), "You must record a video.");
		} else {
			// Set before the request so a tap during the upload is ignored; the button is also
			// disabled and a blocking dialog covers the screen.
			doneButtonWasPressed = true;
			
			getActivity().findViewById(R.id.topRightButton).setEnabled(false);
			getActivity().findViewById(R.id.refreshingView).setVisibility(View.VISIBLE);
			blockingDialog = new Dialog(getActivity(), android.R.style.Theme_Panel);  
			blockingDialog.show();
			// Sends the thumbnail path, trainer id, location name rather than its id, the video
			// size in bytes as a string, section id, title and stored login id. The result comes
			// back through uploadSuccess or uploadFail.
			UniversalMethods.uploadVideoPhoto(getActivity(), this, photoPath, selectedTrainer.theId, selectedLocation.name, String.valueOf(new File(moviePath).length()), selectedsection.theId, titleEditText.getText().toString(), UniversalMethods.getStoredStringForKey(getActivity(), "loginID"));
		}
	}
	
	
	@Override
	public void userMovieResponse(String objectString, String thisMovieStreamString) {
		if (objectString.equalsIgnoreCase("UploadVideo")) {
			
			moviePath = thisMovieStreamString;
			
			// The path is kept first; a mini-size frame from the video becomes the preview in the
			// image view.
			Bitmap thumbnailToSet = ThumbnailUtils.createVideoThumbnail(thisMovieStreamString, MediaStore.Images.Thumbnails.MINI_KIND);
			ReusedImageView videoImageView = (ReusedImageView) getActivity().findViewById(R.id.videoImageView);
			videoImageView.setImageBitmap(thumbnailToSet);
			
		    // The thumbnail is written to the shared media store so it gets a real file path for
		    // the upload; each recording adds one more image there.
		    Uri tempUri = getImageUri(getActivity().getApplicationContext(), thumbnailToSet);
		    File finalFile = new File(getRealPathFromURI(tempUri));
		    photoPath = finalFile.getAbsolutePath();
		}
	}
	
	
	// CONVERT BITMAP TO URI
	public Uri getImageUri(Context context, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
	    String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), inImage, "Title", null);
	    return Uri.parse(path);
	}
	
	
	// CONVERT URI TO STRING
	public String getRealPathFromURI(Uri contentUri) {
	    Cursor cursor = getActivity().getContentResolver().query(contentUri, null, null, null, null);
	    cursor.moveToFirst();
	    int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
	    return cursor.getString(idx);
	}
	
	
	/**
	 * Runs when the refresh started in uploadSuccess finishes: it confirms, removes the blocking
	 * UI and pushes the videos page for currentSection, while doneButtonWasPressed stays true.
	 */
	public void businessFinishedRefreshing() {
		UniversalMethods.showAlert(getActivity(), "The video has been successfully added.");
		
		if (blockingDialog!=null) {
			blockingDialog.dismiss();
			blockingDialog = null;
		}
		getActivity().findViewById(R.id.refreshingView).setVisibility(View.GONE);
		UniversalMethods.pushToFragment(getActivity(), VideosFragment.newInstance(currentSection, false, null, false, null));
	}
	
	
	@Override
	public void uploadSuccess() {
		// Refresh business and go to videos page upon return.
		boolean didStartRefresh = ((MainFragmentActivity)getActivity()).refreshBusinessWithInterface(UploadFragment.this, true);
	    
		// When no refresh started, the blocking UI is cleared here instead, and the Done button
		// stays disabled.
		if (!didStartRefresh) {
        	UniversalMethods.showAlert(getActivity(), "The video has been successfully added but there was an error while refreshing.");
			
        	if (blockingDialog!=null) {
    			blockingDialog.dismiss();
    			blockingDialog = null;
    		}
        	getActivity().findViewById(R.id.refreshingView).setVisibility(View.GONE);
		}
	}
	
	
	@Override
	public void uploadFail() {
		// Put back the double-tap prevention if upload fails.
		getActivity().findViewById(R.id.topRightButton).setEnabled(true);
		// Clearing the flag together with re-enabling the button lets the user correct the form
		// and submit again.
		doneButtonWasPressed = false;
		
		if (blockingDialog!=null) {
			blockingDialog.dismiss();
			blockingDialog = null;
		}
		getActivity().findViewById(R.id.refreshingView).setVisibility(View.GONE);
	}
	
	
}
