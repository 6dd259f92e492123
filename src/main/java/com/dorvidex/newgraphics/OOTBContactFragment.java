/*
 * Shows a "Send Us A Message" contact form, checks four required fields when the top-right button
 * in the host activity is tapped, and posts the form to a lead-capture endpoint in the background.
 * Spinner entries come from "label::code" arrays: the spinners show the labels, and the click
 * handler maps each selected position back into the same arrays to send the codes. Every value is
 * percent-encoded into one form body, which SubmitForm writes over HTTP POST. On success the user
 * sees a confirmation and the fragment is popped; on failure the send button is re-enabled for
 * another try.
 */
package com.dorvidex.newgraphics;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.DatabaseConnector;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.Section;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import timber.log.Timber;

public class OOTBContactFragment extends CustomFragment implements MainFragmentActivity.BackInterface {

    private static final long serialVersionUID = 9199814429044190641L;

    /**
     * Packs the section and the ignorePageUpdates flag into the arguments bundle, so they survive
     * fragment re-creation. Because it uses putSerializable, Section must implement Serializable.
     */
    public static OOTBContactFragment newInstance(Section section, boolean ignorePageUpdates) {
        OOTBContactFragment fragment = new OOTBContactFragment();
        Bundle args = new Bundle();

        args.putSerializable("section", section);
        args.putBoolean("ignorePageUpdates", ignorePageUpdates);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rView = inflater.inflate(R.layout.ootb_contact_fragment, container, false);

        setupPage("Send Us A Message", null, false, true, false, null, "Send");

        // The freshly inflated view is passed in because getView() still returns null until
        // onCreateView has returned.
        loadPage(rView);

        return rView;
    }

    public void loadPage(View currentView) {
        // Local static information
        String[] states = new String[] {"AL", "AK", "AR", "AZ", "CA", "CO", "CT", "DE", "DC", "FL", "GA", "HI", "ID", "IL", "IN", "IA", "KS", "KY", "LA", "ME", "MD", "MA", "MI", "MN", "MS", "MO", "MT", "NE", "NV", "NH", "NJ", "NM", "NY", "NC", "ND", "OH", "OK", "OR", "PA", "RI", "SC", "SD", "TN", "TX", "UT", "VT", "VA", "WA", "WI", "WV", "WY"};
        // Each entry is "label::code": "Mobile Phone::M" shows "Mobile Phone" in the spinner and
        // sends "M" as the phone type.
        String[] phoneTypes = new String[] {"Work Phone::W", "Mobile Phone::M", "Fax::F", "Home Phone::H"};
        // The first entry, "-::", is the default selection, because a spinner with a non-empty
        // adapter starts at position 0.
        String[] locations = new String[] {"-::", "Atlanta, GA::09", "Austin, TX::126", "Bonita Springs, FL::10", "Boston, MA::108", "Charleston, SC::07", "Charlotte, NC::122", "Chicago, IL::04", "Cincinnati, OH::104", "Cleveland, OH::119", "Columbus, OH::105", "Denver, CO::127", "Gretna, NE::101", "Houston, TX::124", "Kansas City, MO::103", "Keego Harbor, MI::03", "Las Vegas, NV::128", "Lexginton, KY::115", "Louisville, KY::116", "Miami, FL::114", "Milwaukee, WI::02", "Minneapolis, MN::102", "New Orleans, LA::123", "New York, NY::109", "Oakwood, CA::106", "Oklahoma City, OK::118", "Orem, UT::08", "Orlando, FL::11", "Philadelphia, PA::110", "Pittsburgh, PA::120", "Portland, OR::129", "Raleigh, NC::121", "Richmond, VA::113", "Sacramento, CA::05", "San Antonio, TX::125", "Scottsdale, AZ::06", "Seattle, WA::130", "St Louis, MO::117", "Toledo, OH::107", "Washington, WA::112", "Wilmington, OR::111"};

        // Convert phone types into just the ones to show to the user
        ArrayList<String> localPhoneTypes = new ArrayList<>();
        for (int i = 0; i < phoneTypes.length; i++) {
            // The limit of -1 keeps trailing empty parts, so "-::" splits into two elements.
            // Without it the split would drop the empty code, and index [1] in the click handler
            // would throw ArrayIndexOutOfBoundsException.
            localPhoneTypes.add(phoneTypes[i].split("::", -1)[0]);
        }

        // Convert locations into just the ones to show to the user
        ArrayList<String> localLocations = new ArrayList<>();
        for (int i = 0; i < locations.length; i++) {
            // The display lists keep the exact order of the source arrays. That order is what lets
            // a spinner position index straight back into locations and phoneTypes, so reordering
            // one list without the other would send the wrong code.
            localLocations.add(locations[i].split("::", -1)[0]);
        }

        // Setup spinners
        Spinner statesSpinner = currentView.findViewById(R.id.stateSpinner);
        Spinner phone1TypeSpinner = currentView.findViewById(R.id.phone1TypeSpinner);
        Spinner phone2TypeSpinner = currentView.findViewById(R.id.phone2TypeSpinner);
        Spinner phone3TypeSpinner = currentView.findViewById(R.id.phone3TypeSpinner);
        Spinner locationsSpinner = currentView.findViewById(R.id.locationSpinner);

        // Setup states spinner
        ArrayAdapter<String> statesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, states);
        statesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statesSpinner.setAdapter(statesAdapter);

        // Setup phone types spinner
        ArrayAdapter<String> phoneTypesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, localPhoneTypes);
        phoneTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // One adapter backs all three phone spinners. This works because the list is never changed
        // afterwards, and each spinner keeps its own selected position.
        phone1TypeSpinner.setAdapter(phoneTypesAdapter);
        phone2TypeSpinner.setAdapter(phoneTypesAdapter);
        phone3TypeSpinner.setAdapter(phoneTypesAdapter);

        // Setup locations spinner
        ArrayAdapter<String> locationsAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, localLocations);
        locationsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        locationsSpinner.setAdapter(locationsAdapter);

        // Setup text views
        TextView firstNameTextView = currentView.findViewById(R.id.firstNameTextView);
        TextView lastNameTextView = currentView.findViewById(R.id.lastNameTextView);
        TextView emailTextView = currentView.findViewById(R.id.emailTextView);
        TextView companyTextView = currentView.findViewById(R.id.companyTextView);
        TextView addressTextView = currentView.findViewById(R.id.addressTextView);
        TextView address2TextView = currentView.findViewById(R.id.address2TextView);
        TextView cityTextView = currentView.findViewById(R.id.cityTextView);
        TextView stateTextView = currentView.findViewById(R.id.stateTextView);
        TextView zipTextView = currentView.findViewById(R.id.zipTextView);
        TextView phone1TextView = currentView.findViewById(R.id.phone1TextView);
        TextView phone2TextView = currentView.findViewById(R.id.phone2TextView);
        TextView phone3TextView = currentView.findViewById(R.id.phone3TextView);
        TextView websiteTextView = currentView.findViewById(R.id.websiteTextView);
        TextView locationTextView = currentView.findViewById(R.id.locationTextView);
        TextView messageTextView = currentView.findViewById(R.id.messageTextView);

        // Setup edit texts
        final EditText firstNameEditText = currentView.findViewById(R.id.firstNameEditText);
        final EditText lastNameEditText = currentView.findViewById(R.id.lastNameEditText);
        final EditText emailEditText = currentView.findViewById(R.id.emailEditText);
        final EditText companyEditText = currentView.findViewById(R.id.companyEditText);
        final EditText addressEditText = currentView.findViewById(R.id.addressEditText);
        final EditText address2EditText = currentView.findViewById(R.id.address2EditText);
        final EditText cityEditText = currentView.findViewById(R.id.cityEditText);
        final EditText zipEditText = currentView.findViewById(R.id.zipEditText);
        final EditText phone1ExtensionEditText = currentView.findViewById(R.id.phone1ExtensionEditText);
        final EditText phone1NumberEditText = currentView.findViewById(R.id.phone1NumberEditText);
        final EditText phone2NumberEditText = currentView.findViewById(R.id.phone2NumberEditText);
        final EditText phone3NumberEditText = currentView.findViewById(R.id.phone3NumberEditText);
        final EditText websiteEditText = currentView.findViewById(R.id.websiteEditText);
        final EditText messageEditText = currentView.findViewById(R.id.messageEditText);

        // Setup fonts
        UniversalMethods.setCustomFontAvenir(getActivity(),
                new TextView[]{firstNameTextView, lastNameTextView, emailTextView,
                        companyTextView, addressTextView, address2TextView, cityTextView,
                        stateTextView, zipTextView, phone1TextView, phone2TextView, phone3TextView,
                        websiteTextView, locationTextView, messageTextView, firstNameEditText, lastNameEditText,
                        emailEditText, companyEditText, addressEditText, address2EditText, cityEditText,
                        zipEditText, phone1ExtensionEditText, phone1NumberEditText, phone2NumberEditText,
                        phone3NumberEditText, websiteEditText, messageEditText});

        // Right button click listener
        final TextView topRightButton = getActivity().findViewById(R.id.topRightButton);

        // The listener is set on a view found through getActivity(), not through this fragment's
        // view, so the button must already exist in the activity layout when loadPage runs.
        topRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only first name, last name, message and email are required. The check is
                // length() > 0, so a field holding only spaces passes, and the email format is not
                // checked.
                if ((firstNameEditText.getText().toString().length() > 0) && (lastNameEditText.getText().toString().length() > 0) && (messageEditText.getText().toString().length() > 0) && (emailEditText.getText().toString().length() > 0)) {
                    // Get the current selected state, phone type, and location
                    String stateSelected = states[statesSpinner.getSelectedItemPosition()];
                    // Selecting "Fax" (position 2) maps to "Fax::F", which yields "F". The states
                    // spinner has no codes, so its selected string is sent as shown.
                    String phone1TypeSelected = phoneTypes[phone1TypeSpinner.getSelectedItemPosition()].split("::", -1)[1];
                    String phone2TypeSelected = phoneTypes[phone2TypeSpinner.getSelectedItemPosition()].split("::", -1)[1];
                    String phone3TypeSelected = phoneTypes[phone3TypeSpinner.getSelectedItemPosition()].split("::", -1)[1];
                    String locationSelected = locations[locationsSpinner.getSelectedItemPosition()].split("::", -1)[1];

                    // Disabling the button blocks a second submit while one is in flight; only the
                    // failure branch of onPostExecute turns it back on. Uri.Builder with only
                    // query parameters makes getEncodedQuery return a form body such as
                    // "FirstName=Ann%20Lee&LastName=...". A new SubmitForm is created on each tap
                    // because an AsyncTask instance can be executed only once.
                    topRightButton.setEnabled(false);

                    // Build query
                    String query = new Uri.Builder()
                            .appendQueryParameter("FirstName", firstNameEditText.getText().toString())
                            .appendQueryParameter("LastName", lastNameEditText.getText().toString())
                            .appendQueryParameter("Company", companyEditText.getText().toString())
                            .appendQueryParameter("Address1", addressEditText.getText().toString())
                            .appendQueryParameter("Address2", address2EditText.getText().toString())
                            .appendQueryParameter("City", cityEditText.getText().toString())
                            .appendQueryParameter("State", stateSelected)
                            .appendQueryParameter("ZipCode", zipEditText.getText().toString())
                            .appendQueryParameter("Email", emailEditText.getText().toString())
                            .appendQueryParameter("PhoneType1", phone1TypeSelected)
                            .appendQueryParameter("Phone1", phone1NumberEditText.getText().toString())
                            .appendQueryParameter("Phone_Ext", phone1ExtensionEditText.getText().toString())
                            .appendQueryParameter("PhoneType2", phone2TypeSelected)
                            .appendQueryParameter("Phone2", phone2NumberEditText.getText().toString())
                            .appendQueryParameter("PhoneType3", phone3TypeSelected)
                            .appendQueryParameter("Phone3", phone3NumberEditText.getText().toString())
                            .appendQueryParameter("Website", websiteEditText.getText().toString())
                            .appendQueryParameter("Market", locationSelected)
                            .appendQueryParameter("ResID", "WEB")
                            .appendQueryParameter("PromoID", "121")
                            .appendQueryParameter("Highlight", "1")
                            .appendQueryParameter("Type", "Android App")
                            .appendQueryParameter("_Comments2", messageEditText.getText().toString())
                            .appendQueryParameter("Submit", "Submit")
                            .build().getEncodedQuery();

                    // Call the submit form async task to send the message
                    new SubmitForm().execute(query);
                } else {
                    // The button stays enabled on this path, so the user can fill in the fields
                    // and tap again.
                    UniversalMethods.showAlert(getActivity(), "Be sure to enter in at least your first name, last name, email address, and a message.");
                }
            }
        });

        // The 200 ms delay gives the layout time to attach before asking for the soft keyboard.
        // The null check skips the call if the fragment's view was destroyed before the delay ran
        // out.
        firstNameEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) {
                    return;
                }
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.showSoftInput((EditText) getView().findViewById(R.id.firstNameEditText), 0);
            }
        }, 200);
    }

    /**
     * An inner, non-static class, so onPostExecute can reach the enclosing fragment's
     * getActivity(). The result is either the response body or the marker "FAILURE".
     */
    class SubmitForm extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // These start as null so the finally block can tell which resources were actually
            // opened before an exception.
            HttpURLConnection urlConnection = null;
            OutputStream outputStream = null;
            BufferedWriter writer = null;
            BufferedReader reader = null;

            // The endpoint path is appended to whatever DatabaseConnector.backendHost returns.
            try {
                // Build the url to send the request to
                URL url = new URL(DatabaseConnector.backendHost("https://contact.example") + "/leadcapture_01.asp");

                // Open the connection
                urlConnection = (HttpURLConnection) url.openConnection();

                // Setup the connection
                urlConnection.setReadTimeout(150000);
                // Both timeouts are in milliseconds, so 150000 is 150 seconds each: one for
                // connecting and one for each read.
                urlConnection.setConnectTimeout(150000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                // setDoOutput(true) is needed before getOutputStream() can be used to write the
                // request body.
                urlConnection.setDoOutput(true);

                // Setup the writer
                outputStream = urlConnection.getOutputStream();
                writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(params[0]);
                // The flush pushes the buffered body to the stream before getResponseCode(), which
                // sends the request and waits for the reply; without it the body could be cut
                // short.
                writer.flush();

                // Check response code
                int responseCode = urlConnection.getResponseCode();

                // Only 200 counts as success. Any other code, such as 302 or 500, is thrown with
                // the code as its message, then logged by the catch below and turned into
                // "FAILURE".
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    StringBuffer stringbuffer = new StringBuffer();
                    // The response is decoded with the platform default charset, because no
                    // charset is given.
                    reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    String line = null;

                    // readLine strips line terminators, so a body of "OK\nSent" becomes "OKSent".
                    // Only emptiness or equality with "FAILURE" matters later.
                    while ((line = reader.readLine()) != null) {
                        stringbuffer.append(line);
                    }

                    // Returning from inside try still runs the finally block, so resources are
                    // released on success too.
                    return stringbuffer.toString();
                } else {
                    throw new Exception("" + responseCode);
                }
            } catch (Exception e) {
                // Logs the exception at debug level through Timber, then falls through to return
                // "FAILURE".
                Timber.d(e, "ERROR");
            } finally {
                // Each close is wrapped on its own, so a failed close cannot skip the cleanup
                // steps after it.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                        // We don't care
                    }
                }

                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception e) {
                        // We don't care
                    }
                }

                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        // We don't care
                    }
                }
            }

            // Reached only after an exception, including the non-200 case thrown above.
            return "FAILURE";
        }

        @Override
        protected void onPostExecute(String result) {
            // The fragment may have been detached while the request ran; then getActivity() is
            // null and no UI is touched.
            if (getActivity() == null) {
                return;
            }
            // Any other result counts as sent, including an empty body from a 200 reply. A body
            // that is literally "failure" in any letter case is treated as a failure.
            if (result.equalsIgnoreCase("FAILURE")) {
                // The button is looked up through the activity again, because the listener's local
                // reference is not visible inside this task.
                getActivity().findViewById(R.id.topRightButton).setEnabled(true);
                UniversalMethods.showAlert(getActivity(), "Something went wrong. Please check your internet and try again.");
            } else {
                UniversalMethods.showAlert(getActivity(), "Your message has been sent!");
                // The success alert is shown first, then the back stack is popped so the form
                // closes.
                UniversalMethods.popBackStack(getActivity());
            }
        }
    }

    @Override
    public Boolean backButtonPressed() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Any view attached to the window supplies a usable token for hiding the keyboard; the
        // first-name field is used because it is always in this layout.
        imm.hideSoftInputFromWindow(((EditText) getView().findViewById(R.id.firstNameEditText)).getWindowToken(), 0);
        return true;
    }
}
