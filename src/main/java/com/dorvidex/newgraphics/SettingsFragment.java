/*
 * Shows the notification settings: a checkbox row for each notification audience, then a zip field
 * and a save button. The adapter reports the audience count plus two rows and picks the row type
 * from the position. Tapping a checkbox flips the audience's flag at once and sends it to the
 * server, and flips it back if sendNotificationAudience returns false. Save sends the zip;
 * databaseResponse then stores the zip and may move to the business's default section. When no
 * audiences are loaded yet, a receiver for "BusinessDataRefreshSuccess" is attached, and onDetach
 * detaches it.
 */
package com.dorvidex.newgraphics;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvidex.customclass.CustomBroadCastReceiver;
import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.DatabaseConnector;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.NotificationAudience;
import com.dorvidex.models.Section;

public class SettingsFragment extends CustomFragment implements DatabaseConnector.NetworkOperator {

    /**
     * These are set when the zip and button rows are built, then read by the save click and by
     * databaseResponse.
     */
    Button saveButton;
    EditText zipEditText;
    public ListViewAdapter adapter;
    /**
     * Stays null unless onCreateView finds no audiences and registers the receiver.
     */
    CustomBroadCastReceiver reloadReceiver = null;

    public static SettingsFragment newInstance(Section section, boolean ignorePageUpdates) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("section", section);
        bundle.putBoolean("ignorePageUpdates",ignorePageUpdates);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_fragment, container, false);


        ListView listView = (ListView) rootView.findViewById(R.id.settingsListView);
        adapter = new SettingsFragment.ListViewAdapter();
        listView.setAdapter(adapter);
        // The header is added as a list header, so the adapter's own positions still begin at the
        // first audience.
        listView.addHeaderView(inflater.inflate(R.layout.settings_header, null, false));


        // The receiver is only needed while the business data has no audiences to show.
        if(getBusiness().notificationAudiences.size() == 0) {
            reloadReceiver = CustomBroadCastReceiver.createAttachBroadcastReceiver(reloadReceiver, getContext(), this, "BusinessDataRefreshSuccess", "BusinessDataRefreshSuccess");
        }
        setupPage(currentSection.name,currentSection.theId,false,true,true);


        return rootView;
    }

    public class ListViewAdapter  extends BaseAdapter
    {
        @Override
        public int getCount() {
            // Example: 3 audiences give 5 rows: positions 0 to 2 are audiences, 3 is the zip field
            // and 4 is the save button.
            return getBusiness().notificationAudiences.size()+2;
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        @SuppressLint("SetJavaScriptEnabled")
        public View getView(int position, View convertView, ViewGroup parent) {

            // Every position in the range from getCount falls into one of the three branches
            // below, so each row is inflated fresh and convertView is never reused.
            View theView = convertView;

            if (position < getBusiness().notificationAudiences.size()) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                theView = vi.inflate(R.layout.settings_item, parent,false);

                final NotificationAudience notificationAudience = getBusiness().notificationAudiences.get(position);

                // A null audience leaves an unfilled settings_item row.
                if(notificationAudience!=null){
                    final TextView nameTextView  = (TextView)theView.findViewById(R.id.nameTextView);
                    UniversalMethods.setCustomFontAvenir(getActivity(),nameTextView);
                    final ImageView checkboxButton = (ImageView)theView.findViewById(R.id.checkboxButton);


                    nameTextView.setText(notificationAudience.name);
                    // A checked audience shows the "on" image on a gray background, and an
                    // unchecked one shows the "off" image on a transparent background.
                    if(notificationAudience.checked){
                        checkboxButton.setImageResource(R.drawable.checkbox_on);
                        checkboxButton.setBackgroundColor(Color.parseColor("#a9a9a9"));

                    } else {
                        checkboxButton.setImageResource(R.drawable.checkbox_off);
                        checkboxButton.setBackgroundColor(Color.TRANSPARENT);
                    }
                    checkboxButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The flag and the image change before the request is sent. If
                            // sendNotificationAudience returns false, both are switched back
                            // below.
                            notificationAudience.checked = !notificationAudience.checked;
                            if(notificationAudience.checked){
                                checkboxButton.setImageResource(R.drawable.checkbox_on);
                                checkboxButton.setBackgroundColor(Color.parseColor("#a9a9a9"));

                            } else {
                                checkboxButton.setImageResource(R.drawable.checkbox_off);
                                checkboxButton.setBackgroundColor(Color.TRANSPARENT);
                            }

                            ContentValues values = new ContentValues();
                            values.put("_command", "sendNotificationAudience");
                            values.put("device_id", UniversalMethods.getDeviceId(getActivity()));
                            values.put("notificationAudience_id", notificationAudience.theId);
                            // The server receives "yes" or "no" instead of a boolean.
                            values.put("checked", notificationAudience.checked?"yes":"no");


                            if(!UniversalMethods.sendNotificationAudience(getActivity(),SettingsFragment.this,values)) {
                                notificationAudience.checked = !notificationAudience.checked;
                                if(notificationAudience.checked){
                                    checkboxButton.setImageResource(R.drawable.checkbox_on);
                                    checkboxButton.setBackgroundColor(Color.parseColor("#a9a9a9"));

                                } else {
                                    checkboxButton.setImageResource(R.drawable.checkbox_off);
                                    checkboxButton.setBackgroundColor(Color.TRANSPARENT);
                                }
                            }

                        }
                    });
                }
            } else if(position == getBusiness().notificationAudiences.size()) {

                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                theView = vi.inflate(R.layout.form_textfield_item, parent,false);

                // The field is reassigned every time this row is built, so the save click reads
                // the field currently on screen.
                zipEditText  = (EditText)theView.findViewById(R.id.editText);
                zipEditText.setText(getBusiness().notificationZip);

            } else if(position == getBusiness().notificationAudiences.size()+1) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                theView = vi.inflate(R.layout.form_button_item, parent,false);

                saveButton  = (Button)theView.findViewById(R.id.button);
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The button stays disabled until databaseResponse reports success or the
                        // send fails to start, which blocks repeated submissions.
                        saveButton.setEnabled(false);

                        ContentValues values = new ContentValues();
                        values.put("_command", "sendNotificationZip");
                        values.put("device_id", UniversalMethods.getDeviceId(getActivity()));
                        values.put("zip", zipEditText.getText().toString());


                        // A false return means the request was not sent, so the button is enabled
                        // again and an alert asks for an internet connection.
                        if(!UniversalMethods.sendNotificationZip(getActivity(), SettingsFragment.this, values)) {
                            saveButton.setEnabled(true);
                            UniversalMethods.showAlert(getContext(),"You must have an internet connection to save settings");
                        }
                    }
                });

            }
            return theView;
        }
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    @Override
    public void onDetach() {
        // Stores the value returned by detachBroadcastReceiver, which replaces the receiver
        // reference.
        reloadReceiver = CustomBroadCastReceiver.detachBroadcastReceiver(getContext(),reloadReceiver);
        super.onDetach();
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void databaseResponse(String command, String response) {

        if(command == DatabaseConnector.sendNotificationZip){
            UniversalMethods.showAlert(getContext(),"Settings have been successfully saved.");
            saveButton.setEnabled(true);
            getBusiness().notificationZip = zipEditText.getText().toString();
            if(getBusiness().defaultSectionId >= 0){
                Section finalSection = null;
                for(Section section : getBusiness().sectionArray) {
                    if(section.theId.equalsIgnoreCase(""+getBusiness().defaultSectionId)) {
                        finalSection = section;
                        break;
                    }
                }
                if(finalSection != null) {
                    ((MainFragmentActivity) getActivity()).pushToSectionFragment(finalSection);
                }
            }
        }
    }

}
