/*
 * Lets the user sign up for birthday rewards with a first name and a picked date. The date button
 * opens a DatePickerDialog whose listener saves the pick in chosenDate as "dd MMM yyyy" text. The
 * save button validates both fields, disables itself and sends a birthdaySignUp request.
 * databaseResponse, called back through NetworkOperator, confirms the sign-up, re-enables the
 * button, refreshes the business and leaves the screen.
 */
package com.dorvidex.newgraphics;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.DatabaseConnector;
import com.dorvidex.customclass.UniversalMethods;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BirthdaySignUpFragment extends CustomFragment implements DatabaseConnector.NetworkOperator {
    
    /**
     * Null until a date is picked; both the save check and the picker's preselection depend on its
     * "dd MMM yyyy" form.
     */
    String chosenDate = null;
    
    Button dateButton;
    EditText firstNameEditText;
    
    Button saveButton;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.birthday_sign_up_fragment, container, false);
        
        setupPage("Birthday Rewards", null, true, true, true);
        
        dateButton = (Button)view.findViewById(R.id.chooseDateButton);
        firstNameEditText = (EditText)view.findViewById(R.id.firstNameEditText);
        saveButton = (Button)view.findViewById(R.id.saveButton);
        
        // getBusiness() must already return a business when the view is created, since its primary
        // color is read here.
        saveButton.setBackgroundColor(getBusiness().primaryColor);
        
        saveButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Needs both a date and a first name; the name is not trimmed, so spaces alone
                // count.
                if (chosenDate != null && chosenDate.length() > 0 && firstNameEditText.getText().toString().length() > 0) {
                    
                    // Disabling and dimming blocks repeat taps while the request runs; the button
                    // comes back on failure below or in databaseResponse.
                    saveButton.setEnabled(false);
                    saveButton.setAlpha(0.5f);
                    
                    ContentValues cv = new ContentValues();
                    cv.put("_command", "birthdaySignUp");
                    cv.put("device_id", UniversalMethods.getDeviceId(getActivity()));
                    cv.put("firstName", firstNameEditText.getText().toString());
                    cv.put("birthday", chosenDate);
                    
                    // A false return counts as failure: the button is restored at once and no
                    // response is awaited.
                    if (!UniversalMethods.birthdaySignUp(getActivity(), BirthdaySignUpFragment.this, cv)) {
                        
                        saveButton.setEnabled(true);
                        saveButton.setAlpha(1.0f);
                        
                        UniversalMethods.showAlert(getContext(), "Something went wrong, please check to make sure you have an internet connection.");
                    }
                }
                else {
                    UniversalMethods.showAlert(getContext(), "Please fill in all of the fields.");
                }
            }
        });
        
        dateButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // Defaults the picker to today; Calendar.MONTH is zero-based, as DatePickerDialog
                // expects.
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                
                if (chosenDate != null) {
                    
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy");
                    try {
                        // Reopening the picker preselects the saved date; if parsing fails, today
                        // stays selected.
                        Date date = simpleDateFormat.parse(chosenDate);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        
                        year = calendar.get(Calendar.YEAR);
                        month = calendar.get(Calendar.MONTH);
                        day = calendar.get(Calendar.DAY_OF_MONTH);
                    }
                    catch (Exception e) {
                        // Do nothing
                    }
                }
                
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), dateListener, year, month, day);
                datePickerDialog.show();
            }
        });
        
        return view;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * As an instance field it is set at construction, so it exists before any tap on the date
     * button.
     */
    DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar cal = Calendar.getInstance();
            // Example: year 1990, monthOfYear 2, dayOfMonth 5 formats as "05 Mar 1990" in an
            // English locale; the same default-locale pattern parses it back.
            cal.set(year, monthOfYear, dayOfMonth);
            
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
            chosenDate = dateFormat.format(cal.getTime());
            
            dateButton.setText(chosenDate);
            dateButton.setTextColor(Color.BLACK);
        }
    };
    
    @Override
    public void databaseResponse(String databaseAction, String result) {
        if (databaseAction == DatabaseConnector.birthdaySignUp) {
            
            UniversalMethods.showAlert(getContext(), "Your birthday has been set.");
            
            saveButton.setEnabled(true);
            saveButton.setAlpha(1.0f);
            
            ((MainFragmentActivity)getActivity()).refreshBusinessWithInterface(null, true);
            
            // The refresh above needs the host activity to be a MainFragmentActivity; popping then
            // returns the user to the previous page.
            UniversalMethods.popBackStack(getActivity());
        }
    }
}
