/*
 * Shows a login form and sends login or forgot-password commands through `UniversalMethods`, which
 * report back to `databaseResponse`. While a request is running, the window ignores touches and a
 * refreshing view is shown; `databaseResponse` undoes both first. A successful login stores the
 * person's id and navigates on. `isGlobalAccount` switches between a business login and a
 * business-group login, which adds the group id and ends on the conferences page. A
 * forgot-password reply triggers a business refresh, and `businessFinishedRefreshing` uses
 * `passwordRefresh` to tell that case apart.
 */
package com.dorvidex.newgraphics;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.DatabaseConnector;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.People;
import com.dorvidex.models.Section;

import timber.log.Timber;

public class LoginFragment extends CustomFragment implements DatabaseConnector.NetworkOperator, MainFragmentActivity.RefreshInterface
{
	private static final long serialVersionUID = 4309541706714688808L;
	/**
	 * Prefills the email field once in `onCreateView`, then is cleared.
	 */
	String existingEmailAddress;
	/**
	 * Set when a forgot-password reply arrives, so that the next `businessFinishedRefreshing`
	 * shows the password-sent alert instead of navigating.
	 */
	boolean passwordRefresh = false;
	/**
	 * Public and false by default, so callers must set it before the view is created to get the
	 * group login.
	 */
	public boolean isGlobalAccount = false;

	public static LoginFragment newInstance(Section section, boolean ignorePageUpdates, String existingEmailAddress)
	{
		LoginFragment fragment = new LoginFragment();
		Bundle args = new Bundle();
		args.putSerializable("section", section);
		args.putBoolean("ignorePageUpdates", ignorePageUpdates);
		args.putString("existingEmailAddress", existingEmailAddress);
		fragment.setArguments(args);
		return fragment;
	}
	public LoginFragment()
	{
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		if(args != null)
		{
			existingEmailAddress = args.getString("existingEmailAddress");
		}
		View view = inflater.inflate(R.layout.ootblogin_fragment, container, false);
		loadPage(view);

		if(existingEmailAddress != null && existingEmailAddress.length() > 0)
		{
			EditText emailEditText = (EditText) view.findViewById(R.id.loginEmailEditText);
			emailEditText.setText(existingEmailAddress);
			existingEmailAddress = null;
		}

		return view;
	}
	@Override
	public void onResume()
	{
		super.onResume();
		loadPage(getView());
	}
	/**
	 * Called from both `onCreateView` and `onResume`. A null view is skipped because `getView()`
	 * can return null. Each call replaces the click listeners, so they are not stacked.
	 */
	public void loadPage(View view)
	{
		if(view != null)
		{
			// A group login neither brings in the current section nor applies the business primary
			// colour.
			if(isGlobalAccount)
			{
				setupPage("Login", null, true, true, false, false, null, null);
			}
			else
			{
				setupPage("Login", currentSection.theId, false, true, true, "", "");
			}

			TextView forgotPasswordTextView = (TextView) view.findViewById(R.id.forgotPasswordTextView);
			if(!isGlobalAccount)
			{
				forgotPasswordTextView.setTextColor(getBusiness().primaryColor);
			}
			forgotPasswordTextView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					//Hide the keyboard
					View focusView = getActivity().getCurrentFocus();
					if(focusView != null)
					{
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
					}

					final EditText emailEditText = (EditText) getActivity().findViewById(R.id.loginEmailEditText);
					//Verify that a valid email address is in the edit text box
					if(UniversalMethods.isValidEmail(getActivity(), emailEditText.getText().toString(), false))
					{
						// The email is checked first so that the confirmation can name it; the
						// request is sent only after the user confirms.
						UniversalMethods.showAlert(getActivity(), "Are you sure you want to reset the password for " + emailEditText.getText().toString() + "?" + " You will receive an email with your new password.", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								sendForgotPasswordRequest();
							}
						}, true);
					}
					else
					{
						UniversalMethods.showAlert(getActivity(), "Please enter a valid email address into the email field and try again.");
					}
				}
			});

			ReusedImageView loginImageView = (ReusedImageView) view.findViewById(R.id.loginImageView);
			if(!isGlobalAccount)
			{
				loginImageView.setBackgroundColor(getBusiness().primaryColor);
			}
			loginImageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					//Hide the keyboard
					View focusView = getActivity().getCurrentFocus();
					if(focusView != null)
					{
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
					}

					validateLogin();
				}
			});
		}
	}
	public void sendForgotPasswordRequest()
	{
		final EditText emailEditText = (EditText) getActivity().findViewById(R.id.loginEmailEditText);
		ContentValues contentValues = new ContentValues();
		contentValues.put("_command", "forgotPasswordPeopleEmail");
		contentValues.put("email", emailEditText.getText().toString());
		if(isGlobalAccount)
		{
			contentValues.put("businessGroup_id", DatabaseConnector.BusinessGroupId);
		}

		//Sends the request off to the database thread
		if(UniversalMethods.performRequest(getActivity(), LoginFragment.this, contentValues))
		{
			//Reset activity so user can't navigate away
			getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

			((MainFragmentActivity)getActivity()).showRefreshingView();
		}
	}
	private void validateLogin()
	{
		EditText pwText = (EditText) getActivity().findViewById(R.id.loginPasswordEditText);
		EditText emailText = (EditText) getActivity().findViewById(R.id.loginEmailEditText);

		String password = pwText.getText().toString();
		// An empty password is sent as an empty string, not hashed; anything else is sent as its
		// SHA-512 hash.
		if(password.length() > 0)
		{
			password = UniversalMethods.createSHA512(password);
		}

		ContentValues contentValues = new ContentValues();
		contentValues.put("_command", "loginPeople");
		contentValues.put("email", emailText.getText().toString());
		contentValues.put("password", password);
		if(isGlobalAccount)
		{
			contentValues.put("businessGroup_id", DatabaseConnector.BusinessGroupId);
		}
		Timber.d("sending");

		// Unlike the forgot-password path, the window is locked whatever `login` does, so
		// `databaseResponse` must arrive to unlock it.
		UniversalMethods.login(getActivity(), this, contentValues);

		//Reset activity so user can't navigate away
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

		((MainFragmentActivity)getActivity()).showRefreshingView();
	}
	@Override
	public void databaseResponse(String operation, String response)
	{
		//Clear activity so that the user can navigate away
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

		((MainFragmentActivity)getActivity()).hideRefreshingView();

		try
		{
			if(operation.equalsIgnoreCase(DatabaseConnector.login))
			{
				Timber.d("IN TRY WITH: %s", response);
				JsonObject jResponse = new JsonParser().parse(response).getAsJsonObject();
				String result = UniversalMethods.getJsonElementString(jResponse, "result");
				// A result of "no user" means failed credentials; any other result is parsed as
				// the person's record.
				if(result.equals("no user"))
				{
					UniversalMethods.showAlert(getActivity(), "The username or password is not correct. Please try again.");
				}
				else
				{
					People people = new People(jResponse);

					if(!isGlobalAccount)
					{
						//Store the login info
						UniversalMethods.storeStringForKey(getActivity(), people.theId, "loginID");
						UniversalMethods.storeBoolForKey(getActivity(), people.visible, "loginVisible");

						// The person is looked up by the id just stored and stays null if the
						// business has no such person.
						People person = null;
						for(People tempPerson : getBusiness().peopleArray)
						{
							if(tempPerson.theId.equals(UniversalMethods.getStoredStringForKey(getActivity(), "loginID")))
							{
								person = tempPerson;
								break;
							}
						}

						// If the login page belongs to a template "22" section, it goes straight
						// to the punch cards.
						if(currentSection != null && currentSection.template_id.equalsIgnoreCase("22"))
						{
							((MainFragmentActivity) getActivity()).pushToFragment(PunchCardsFragment.newInstance(currentSection, false));
						}
						else if(!people.visible)
						{
							Section section = null;
							Section homeSection = null;
							// The first template "22" section shown on the dock or side wins and
							// ends the loop. A default-section match is kept but can be
							// overwritten by a later dock section. Example: default section then
							// punch-card section gives the punch-card section. Template "3" is
							// remembered as home.
							for(Section tempSection : getBusiness().sectionArray)
							{
								if(tempSection.template_id.equalsIgnoreCase("22") && (tempSection.showsOnDock.equalsIgnoreCase("yes") || tempSection.showsOnSide.equalsIgnoreCase("yes")))
								{
									section = tempSection;
									break;
								}
								if(getBusiness().defaultSectionId >= 0 && tempSection.theId.equalsIgnoreCase("" + getBusiness().defaultSectionId))
								{
									section = tempSection;
									continue;
								}
								if(tempSection.template_id.equalsIgnoreCase("3"))
								{
									homeSection = tempSection;
								}
							}

							if(section != null)
							{
								((MainFragmentActivity) getActivity()).pushToSectionFragment(section);
							}
							else
							{
								((MainFragmentActivity)getActivity()).pushToFragment(HomeFragment.newInstance(homeSection, false));
							}
							//Update the top right options for the new person logged in
							((MainFragmentActivity) getActivity()).updateRightMenu();
						}
						else
						{
							MainFragmentActivity mainFragmentActivity = (MainFragmentActivity) getActivity();
							mainFragmentActivity.updateRightMenu();
							mainFragmentActivity.setUpDockScrollView();
							UniversalMethods.pushToFragment(getActivity(), PeopleProfile.pushToPeopleProfile(getActivity(), getBusiness(), currentSection, person));
						}
					}
					else
					{
						((MainFragmentActivity) getActivity()).hideRefreshingView();
						// The group id goes under its own key, separate from the per-business
						// `loginID`.
						UniversalMethods.storeStringForKey(getActivity(), people.theId, "loginGlobalID");
						UniversalMethods.pushToFragment(getActivity(), ConferencesFragment.newInstance(null, false));
					}
				}
			}
			else if(operation.equalsIgnoreCase(DatabaseConnector.performRequest))
			{
				// The forgot-password reply is not inspected; the business is refreshed and the
				// alert waits for `businessFinishedRefreshing`.
				passwordRefresh = true;
				((MainFragmentActivity)getActivity()).refreshBusinessWithInterface(this, true);
			}
		}
		catch (Exception e)
		{
			// Any failure while parsing or navigating, from either operation, ends in the same
			// generic alert.
			Timber.d("FAIL: %s", e);
			UniversalMethods.showAlert(getActivity(), "Something went wrong. Please check your internet and try again.");
		}
	}

	@Override
	public void businessFinishedRefreshing()
	{
		// The flag is reset after the alert, so a later refresh without a password request goes to
		// the conferences page.
		if(passwordRefresh)
		{
			UniversalMethods.showAlert(getActivity(), "Success, your new password has been sent to your email. \u00a0" + "Please check your Inbox or Junk Mail Folder.");
			passwordRefresh = false;
		}
		else
		{
			UniversalMethods.pushToFragment(getActivity(), ConferencesFragment.newInstance(null, false));
		}
	}
}
