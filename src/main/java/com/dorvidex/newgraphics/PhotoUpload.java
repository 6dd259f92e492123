/*
 * Lets the user upload a public photo with a title and an optional description. The photo comes
 * from the gallery or the camera through MainFragmentActivity, using the tag "UploadImage". The
 * activity returns the file path through userImageResponse, which stores it in photoPath and shows
 * a preview. The top-right button, wired in onResume, checks the fields, blocks the screen with a
 * dialog and a refreshing view, and runs ImageUploader. If the upload succeeds, uploadSuccess
 * starts a business refresh and businessFinishedRefreshing ends the flow; if it fails, uploadFail
 * dismisses the dialog and shows an alert.
 */
package com.dorvidex.newgraphics;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.library.ImageUploader;
import com.dorvidex.models.Section;

import timber.log.Timber;

public class PhotoUpload extends CustomFragment implements MainFragmentActivity.UserImageOperator, ImageUploader.ImageUpload, MainFragmentActivity.RefreshInterface {

    private static final long serialVersionUID = -8568951434679209281L;
    private Dialog blockingDialog;
    /**
     * Path of the chosen image. Only userImageResponse sets it, and the send button refuses to
     * upload while it is null or empty.
     */
    private String photoPath;

    public PhotoUpload() { }

    /**
     * The values go into the fragment's argument Bundle, which Android keeps when it recreates the
     * fragment.
     */
    public static PhotoUpload newInstance(Section visibleSection, boolean ignorePageUpdates) {
        PhotoUpload fragment = new PhotoUpload();
        Bundle args = new Bundle();
        args.putSerializable("section", visibleSection);
        args.putBoolean("ignorePageUpdates", ignorePageUpdates);
        fragment.setArguments(args);
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("PHOTO UPLOAD: CREATING VIEW");
        View returnedView = inflater.inflate(R.layout.photo_upload_fragment, container, false);
        View dividerView = (View) returnedView.findViewById(R.id.dividerLine); dividerView.setBackgroundColor(getBusiness().dividerColor);
        Timber.d("WE ARE U SETTING UP HERE 5");
        setupPage("Upload Photo","",false,false);

        TextView titleWordTextView = (TextView) returnedView.findViewById(R.id.titleWordTextView);
        TextView descriptionWordTextView = (TextView) returnedView.findViewById(R.id.descriptionWordTextView);
        TextView uploadNewPhotoWordTextView = (TextView) returnedView.findViewById(R.id.uploadNewPhotoWordTextView);

        EditText titleEditText = (EditText) returnedView.findViewById(R.id.titleEditText);
        EditText descriptionEditText = (EditText) returnedView.findViewById(R.id.descriptionEditText);

        titleWordTextView.setTextColor(getBusiness().primaryColor);
        descriptionWordTextView.setTextColor(getBusiness().primaryColor);
        uploadNewPhotoWordTextView.setTextColor(getBusiness().primaryColor);

        UniversalMethods.setCustomFontAvenir(getActivity(), new TextView[]{titleWordTextView, descriptionWordTextView, titleEditText, descriptionEditText});
        UniversalMethods.setCustomFontTrebuchet(getActivity(), uploadNewPhotoWordTextView, true);

        Timber.d("WE ARE U SETTING UP HERE 6");
        // This second setupPage call, made after the text styling, passes the Cancel and Send
        // labels. onResume then wires the top-left button to leave the screen and the top-right
        // button to submit.
        setupPage("Upload Photo", null, false, true, false, "Cancel", "Send");

        // UPLOAD ONCLICKS
        View chooseExistingButton = returnedView.findViewById(R.id.chooseExistingButton);
        // Passes this fragment as the UserImageOperator together with the tag "UploadImage", the
        // only tag userImageResponse acts on.
        chooseExistingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainFragmentActivity) getActivity()).dispatchSelectPictureIntent("UploadImage", com.dorvidex.newgraphics.PhotoUpload.this);
            }
        });
        View takeNewPhotoButton = returnedView.findViewById(R.id.takeNewPhotoButton);
        takeNewPhotoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainFragmentActivity) getActivity()).dispatchTakePictureIntent("UploadImage", com.dorvidex.newgraphics.PhotoUpload.this);
            }
        });
        return returnedView;
    }

    public void onResume() {
        super.onResume();

        // The top buttons belong to the activity and are shared by its fragments, so their
        // listeners are replaced each time this fragment resumes.
        getActivity().findViewById(R.id.topLeftButton).setOnClickListener(null);
        getActivity().findViewById(R.id.topRightButton).setOnClickListener(null);

        getActivity().findViewById(R.id.topLeftButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText titleText = (EditText) com.dorvidex.newgraphics.PhotoUpload.this.getView().findViewById(R.id.titleEditText);
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard using the title field's window token before leaving the
                // screen.
                imm.hideSoftInputFromWindow(titleText.getWindowToken(), 0);
                UniversalMethods.popBackStack(getActivity());
            }
        });

        getActivity().findViewById(R.id.topRightButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText titleText = (EditText) com.dorvidex.newgraphics.PhotoUpload.this.getView().findViewById(R.id.titleEditText);
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(titleText.getWindowToken(), 0);

                // The title is checked before the photo, so only the first missing item is
                // reported. The description may be left empty.
                if (titleText.getText().toString().length() == 0) {
                    UniversalMethods.showAlert(getActivity(),  "You must enter in a title.");
                } else if (photoPath == null || photoPath.length() == 0) {
                    UniversalMethods.showAlert(getActivity(),  "You must select a photo to upload.");
                } else {
                    EditText descriptionText = (EditText) com.dorvidex.newgraphics.PhotoUpload.this.getView().findViewById(R.id.descriptionEditText);
                    getActivity().findViewById(R.id.refreshingView).setVisibility(View.VISIBLE);
                    // Shows a full-screen panel dialog that blocks input until uploadFail or
                    // businessFinishedRefreshing dismisses it. It is created here, just before the
                    // upload starts, so both of those callbacks find it set.
                    blockingDialog = new Dialog(getActivity(), android.R.style.Theme_Panel);
                    blockingDialog.show();
                    // The uploader gets this fragment as its ImageUpload callback and the
                    // uploadPublicPhoto mode. execute receives a single empty string.
                    ImageUploader uploader = new ImageUploader(getActivity(), com.dorvidex.newgraphics.PhotoUpload.this, ImageUploader.uploadPublicPhoto, photoPath, titleText.getText().toString(), descriptionText.getText().toString());
                    uploader.execute(new String[]{ "" });
                }
            }
        });
    }

    public void userImageResponse(String tagID, String imagePath) {
        // Any other tag is ignored, and photoPath keeps its previous value.
        if (tagID.equalsIgnoreCase("UploadImage")) {
            ReusedImageView photoImageView = (ReusedImageView) getView().findViewById(R.id.photoImageView);
            photoPath = imagePath;
            // Decodes the file scaled to the preview view's current width and height, then stores
            // the path for the send button.
            Bitmap useBitmap = UniversalMethods.getImageWithDimensionsFromFilePath(photoPath, photoImageView.getWidth(), photoImageView.getHeight());
            photoImageView.setImageBitmap(useBitmap);
        }
    }

    /**
     * The blocking dialog stays up here. The refresh is given this fragment as its
     * RefreshInterface, so businessFinishedRefreshing runs next.
     */
    public void uploadSuccess() {
        MainFragmentActivity activity = (MainFragmentActivity) getActivity();
        activity.refreshBusinessWithInterface(this, true);
    }

    public void uploadFail() {
        // Undoes both blocking indicators so the user can try again with the same title,
        // description and photo.
        blockingDialog.dismiss();
        getActivity().findViewById(R.id.refreshingView).setVisibility(View.GONE);
        UniversalMethods.showAlert(getActivity(),  "Something went wrong uploading your photo. Please check your internet and try again.");
    }

    public void businessFinishedRefreshing() {
        // Clears the dialog reference after dismissing it, then confirms the upload and leaves the
        // screen.
        blockingDialog.dismiss();
        blockingDialog = null;
        UniversalMethods.showAlert(getActivity(),  "You have successfully uploaded a photo!");
        UniversalMethods.popBackStack(getActivity());
    }
}
