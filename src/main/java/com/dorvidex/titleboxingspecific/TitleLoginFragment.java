/*
 * Login screen. The button reads the email and password fields, hashes a non-empty password, and
 * sends a "login" command. databaseResponse parses the reply as JSON: a "result" of "no user"
 * shows an alert, and anything else becomes a People object. A person with an empty first name
 * goes to EditLoginProfileFragment without storing loginID, which that screen stores after a
 * successful save. Any other person has loginID stored and is taken to VideosFragment. Any
 * exception while handling the reply shows a generic connection alert.
 */
package com.dorvidex.titleboxingspecific;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.DatabaseConnector;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.People;
import com.dorvidex.models.Section;
import com.dorvidex.newgraphics.R;

import timber.log.Timber;

public class TitleLoginFragment extends CustomFragment implements DatabaseConnector.NetworkOperator {

	private static final long serialVersionUID = -2662681366306040298L;

	public static TitleLoginFragment newInstance(Section section,
			boolean ignorePageUpdates) {
		TitleLoginFragment fragment = new TitleLoginFragment();
		Bundle b = new Bundle();
		b.putSerializable("section", section);
		b.putBoolean("ignorePageUpdates", ignorePageUpdates);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		View v = inflater.inflate(R.layout.login_fragment,
				container, false);
		loadPage(v);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		loadPage(getView());

	}

	public void loadPage(View v) {
		if (v != null) {

			setupPage("", "" , false, false, false, "", "");
			
			
			ReusedImageView loginImageView = (ReusedImageView) v.findViewById(R.id.loginImageView);
			
			// The login button takes its background from the business's primary color.
			loginImageView.setBackgroundColor(getBusiness().primaryColor);
			
			loginImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					validateLogin();
					
				}
			});
			
			ReusedImageView loginCoverImageView = (ReusedImageView) v.findViewById(R.id.loginCoverImageView);
			
			loginCoverImageView.setImageWithName(getBusiness().logo);
			
			
			
		}
	}

	/**
	 * Both fields are looked up in the activity's view tree rather than in the fragment's own
	 * view.
	 */
	private void validateLogin() {
		EditText passwordEditText = (EditText) getActivity().findViewById(R.id.loginPasswordEditText);
		EditText emailEditText = (EditText) getActivity().findViewById(R.id.loginEmailEditText);
		
		String password = passwordEditText.getText().toString();
		// An empty password is sent as "" without hashing.
		if(password.length() > 0) {
			password = UniversalMethods.createSHA512(password);
		}
		
		//DO THE LOGIN
		ContentValues contentValues = new ContentValues();
		
		contentValues.put("_command", "login");
		contentValues.put("email", emailEditText.getText().toString());
		contentValues.put("password", password);
		
		Timber.d("sending");
		// The reply arrives in databaseResponse, because this fragment is passed in as the
		// NetworkOperator.
		UniversalMethods.login(getActivity(), this, contentValues);
		Timber.d("here");
	}

	/**
	 * theCommand is not checked, so any reply delivered here is handled as a login reply.
	 */
	@Override
	public void databaseResponse(String theCommand, String theResponse) {
		try {
			Timber.d("IN TRY");
			JsonParser jp = new JsonParser();
			JsonObject jo = jp.parse(theResponse).getAsJsonObject();
			
			String result = UniversalMethods.getJsonElementString(jo, "result");
			
			if(result.equals("no user")) {
				
				UniversalMethods.showAlert(getActivity(), "The username or password is not correct. Please try again.");
				
			}else {
				// Any result other than "no user" is treated as a logged-in person built from the
				// same JSON object.
				People personObject = new People(jo);
				
				if(personObject.firstName.equals("")) {
					Timber.d("going edit");
					
					UniversalMethods.pushToFragment(getActivity(), EditLoginProfileFragment.newInstance(currentSection, false, personObject));
				}else {
					UniversalMethods.storeStringForKey(getActivity(),
							personObject.theId, "loginID");
					
					UniversalMethods.pushToFragment(getActivity(), VideosFragment.newInstance(currentSection, false, null, false, null));
					
				}
			}
		}catch(Exception e) {
			Timber.d(e, "FAIL");
			UniversalMethods.showAlert(getActivity(), "Something went wrong. Please check your internet and try again.");
		}
	}

}
