/*
 * Collects a sign-up form, checks it on the device, and passes it to UniversalMethods.signUp with
 * this fragment as the NetworkOperator that receives the reply. While a request is outstanding,
 * the button is disabled, the window ignores touches and the activity shows its refreshing view.
 * databaseResponse undoes the touch block and the refreshing view, then parses the JSON reply. It
 * then stores the returned id, sends the user to login for a duplicate email, or re-enables the
 * button with an alert. The isGlobalAccount flag switches between the global and business-specific
 * variants at view creation, on click and on reply.
 */
package com.dorvidex.newgraphics;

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
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.Section;
import com.dorvidex.models.SectionCustomization;

public class SignUpFragment extends CustomFragment implements DatabaseConnector.NetworkOperator {
    private static final long serialVersionUID = -1639326618982510822L;


    /**
     * Not stored in the arguments Bundle, so callers set it on the instance after newInstance and
     * before the view is created; it is read again in the click handler and in databaseResponse.
     */
    public boolean isGlobalAccount = false;

    /**
     * Packs the section and the ignorePageUpdates flag into the arguments Bundle under the keys
     * "section" and "ignorePageUpdates"; unlike isGlobalAccount, these survive fragment
     * recreation.
     */
    public static SignUpFragment newInstance(Section section, boolean ignorePageUpdates) {
        SignUpFragment fragment = new SignUpFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable("section", section);
        arguments.putBoolean("ignorePageUpdates", ignorePageUpdates);

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.signup_fragment, container, false);

        // The global variant passes a null section id to setupPage and hides the zip field, so the
        // click handler skips reading it and sends an empty zip code.
        if (isGlobalAccount == true) {
            setupPage("Sign Up", null, true, true, false, false, null, null);

            rootView.findViewById(R.id.zipCodeEditText).setVisibility(View.GONE);
        } else {
            // This branch reads currentSection.theId, so business sign-ups need currentSection set
            // by the time the view is created.
            setupPage("Sign Up", currentSection.theId, false, true, false);
        }

        View signUpButton = rootView.findViewById(R.id.signUpButton);
        // Global accounts keep the layout's own button color; business accounts take the
        // business's primary color.
        if (isGlobalAccount == false) {
            signUpButton.setBackgroundColor(getBusiness().primaryColor);
        }

        TextView signUpTextView = (TextView) rootView.findViewById(R.id.signUpTextView);
        // Hidden by default; it is shown only for template "22" sections whose PunchCardSignUpText
        // customization has a non-empty custom1.
        signUpTextView.setVisibility(View.GONE);
        if (currentSection != null && currentSection.template_id.equals("22")) {
            SectionCustomization customization = currentSection.getSectionCustomization(getActivity(), "PunchCardSignUpText");
            if (customization != null) {
                if (customization.custom1.length() > 0) {
                    signUpTextView.setVisibility(View.VISIBLE);
                    signUpTextView.setText(customization.custom1);
                }
            }
        }

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the soft keyboard from whichever view holds focus before reading the
                // fields; with no focused view there is nothing to close.
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                String firstName = ((EditText) getView().findViewById(R.id.firstNameEditText)).getText().toString();
                String lastName = ((EditText) getView().findViewById(R.id.lastNameEditText)).getText().toString();
                String emailAddress = ((EditText) getView().findViewById(R.id.emailEditText)).getText().toString();
                String password = ((EditText) getView().findViewById(R.id.passwordEditText)).getText().toString();
                String passwordConfirm = ((EditText) getView().findViewById(R.id.confirmPasswordEditText)).getText().toString();
                String zipCode = "";
                if (isGlobalAccount == false) {
                    zipCode = ((EditText) getView().findViewById(R.id.zipCodeEditText)).getText().toString();
                }

                // The zip code is not part of this check, so an empty zip passes. With all five
                // fields filled but password "abc" and confirmation "abd", the flow reaches the
                // mismatch alert below instead of signUp.
                if (firstName.length() > 0 && lastName.length() > 0 && emailAddress.length() > 0 && password.length() > 0 && passwordConfirm.length() > 0) {
                    if (password.equals(passwordConfirm)) {
                        // Continue with sign up
                        boolean signUpSuccessful = UniversalMethods.signUp(getActivity(), SignUpFragment.this, firstName, lastName, emailAddress, password, zipCode, isGlobalAccount);

                        // The UI is locked only when signUp reports success; the reply comes back
                        // later through databaseResponse, because this fragment was passed as the
                        // NetworkOperator.
                        if (signUpSuccessful) {
                            // Show that we're loading and eliminate the ability for the user to click the button more than once
                            getView().findViewById(R.id.signUpButton).setEnabled(false);

                            // Blocks touches on the whole window, not just this fragment, until
                            // databaseResponse clears the flag.
                            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                            ((MainFragmentActivity) getActivity()).showRefreshingView();
                        }
                    } else {
                        UniversalMethods.showAlert(getActivity(), "The passwords don't match.");
                    }
                } else {
                    UniversalMethods.showAlert(getActivity(), "Every field must be filled in.");
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void databaseResponse(String requestType, String result) {
        // Unlocking happens before any parsing, so every outcome, including a thrown exception,
        // leaves the window touchable and the refreshing view hidden.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        ((MainFragmentActivity) getActivity()).hideRefreshingView();

        try {
            // Only sign-up replies are interpreted; other request types get just the unlock above.
            if (requestType.equalsIgnoreCase(DatabaseConnector.signUpInvisibleUser)) {
                JsonObject element = new JsonParser().parse(result).getAsJsonObject();

                if (UniversalMethods.getJsonElementString(element, "response").equalsIgnoreCase("alreadyExists")) {
                    // The email is saved into a final local before the fields are cleared, so the
                    // login screen can be prefilled with it.
                    final String existingEmailAddress = ((EditText) getView().findViewById(R.id.emailEditText)).getText().toString();

                    // Reset the fields that have already been filled in to prepare for another sign up attempt
                    ((EditText) getView().findViewById(R.id.emailEditText)).setText("");
                    ((EditText) getView().findViewById(R.id.passwordEditText)).setText("");
                    ((EditText) getView().findViewById(R.id.confirmPasswordEditText)).setText("");

                    // Re-enable button
                    getView().findViewById(R.id.signUpButton).setEnabled(true);

                    // Show alert telling user they already have an account
                    UniversalMethods.showAlert(getActivity(), "There is already a user signed up with this email address. Please login.", false, false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The login screen gets the same section and global flag, so it stays
                            // in the same account mode.
                            LoginFragment loginFragment = LoginFragment.newInstance(currentSection, false, existingEmailAddress);
                            loginFragment.isGlobalAccount = isGlobalAccount;
                            UniversalMethods.pushToFragment(getActivity(), loginFragment);
                        }
                    }, false);
                } else if (UniversalMethods.getJsonElementString(element, "response").equalsIgnoreCase("invalidEmail")) {
                    // Re-enable button
                    getView().findViewById(R.id.signUpButton).setEnabled(true);

                    // Show alert telling user they supplied an invalid email address
                    UniversalMethods.showAlert(getActivity(), "The email you have entered is invalid.");
                } else if (UniversalMethods.getJsonElementString(element, "id").length() > 0) {
                    // Success is recognised by a non-empty "id", checked only after the
                    // "alreadyExists" and "invalidEmail" responses. Business accounts store the id
                    // under "loginID" along with a visibility flag, while global accounts store it
                    // under "loginGlobalID".
                    if (isGlobalAccount == false) {
                        // Update app with id
                        UniversalMethods.storeStringForKey(getActivity(), UniversalMethods.getJsonElementString(element, "id"), "loginID");

                        // Visible unless the reply's "visible" value equals "no" ignoring case;
                        // for example, "NO" makes it false and "yes" leaves it true.
                        boolean isVisible = true;
                        if (UniversalMethods.getJsonElementString(element, "visible").equalsIgnoreCase("no")) {
                            isVisible = false;
                        }

                        // Update permanent storage with user's visible status
                        UniversalMethods.storeBoolForKey(getActivity(), isVisible, "loginVisible");

                        // Send user to punch cards page once the alert is dismissed
                        UniversalMethods.showAlert(getActivity(), "You have created your account!", false, false, new DialogInterface.OnClickListener() {

                            // Navigation waits for the alert's button, so the punch cards page
                            // opens only after the user acknowledges account creation.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((MainFragmentActivity) getActivity()).pushToFragment(PunchCardsFragment.newInstance(currentSection, false));
                            }

                        }, false);
                    } else {
                        // Update app with global id
                        UniversalMethods.storeStringForKey(getActivity(), UniversalMethods.getJsonElementString(element, "id"), "loginGlobalID");

                        // Global sign-up returns to the previous screen with no confirmation
                        // alert.
                        UniversalMethods.popBackStack(getActivity());
                    }
                } else {
                    // Re-enable the sign up button
                    getView().findViewById(R.id.signUpButton).setEnabled(true);

                    // Reached when the reply has no recognised response and no id; the button is
                    // re-enabled so the user can retry.
                    UniversalMethods.showAlert(getActivity(), "Something went wrong. Please confirm you have an internet connection, check the entered information, and try again.");
                }
            }
        } catch (Exception e) {
            // A reply that is not a JSON object, or any other exception in the parsing above,
            // re-enables the button and shows the same generic alert as an unrecognised reply.
            getView().findViewById(R.id.signUpButton).setEnabled(true);
            UniversalMethods.showAlert(getActivity(), "Something went wrong. Please confirm you have an internet connection, check the entered information, and try again.");
        }
    }
}
