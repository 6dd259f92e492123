/*
 * Lets this device join or leave a section's waitlist and shows its place in line, driven by
 * server replies. A refresh sends the "updateWaitlist" command. databaseResponse parses the reply
 * into waitingUsers, the disabled flag and display strings, and then loadPage picks one of three
 * views: disabled, in line, or the join form. The device's place is found by matching a
 * waiting-user id stored per section against the list, so joining stores that id and leaving
 * removes it, each followed by a new refresh. A timer re-requests the list every 30 seconds while
 * the in-line view is showing.
 */
package com.dorvidex.newgraphics;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.DatabaseConnector;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.homescreenfragments.CustomHomeButtonFragment;
import com.dorvidex.models.CustomSectionButton;
import com.dorvidex.models.Location;
import com.dorvidex.models.Section;
import com.dorvidex.models.SectionCustomization;
import com.dorvidex.models.WaitingUser;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class WaitlistFragment extends CustomFragment implements DatabaseConnector.NetworkOperator {

    LinearLayout getInLineLayout;
    Button getInLineButton;
    Button getOutOfLineButton;
    LinearLayout inLineLayout;
    LinearLayout loadingLayout;
    LinearLayout disabledLayout;
    EditText nameEditText;
    EditText lastNameEditText;
    EditText phoneEditText;
    EditText partySizeEditText;
    EditText notesEditText;
    /**
     * Display strings copied from the latest updateWaitlist reply; if parsing fails before they
     * are set, they keep their previous values.
     */
    String estimatedWaitString;
    String waitlistText;
    String waitlistClosedText;
    String waitlistInLineText;
    /**
     * Set from the reply's "disabled" value; while true, loadPage shows the disabled view whatever
     * the device's place in line.
     */
    boolean pageDisabled;
    /**
     * True only while the in-line view is showing; the timer task reads it to decide whether to
     * poll.
     */
    boolean onInfoPage;
    /**
     * Created in onCreateView and cancelled in onDestroyView, so each view lifetime gets its own
     * timer.
     */
    Timer refreshTimer;
    View mainPageView;
    LayoutInflater mainInflater;

    /**
     * Parties in the order the server returns them, so a party's index is the number of parties
     * ahead of it. It stays null until the first updateWaitlist reply is parsed, and loadPage,
     * which reads it through the helper methods, is only called after that assignment.
     */
    ArrayList<WaitingUser> waitingUsers;

    /**
     * Puts the section and the ignore flag into the argument bundle under "section" and
     * "ignorePageUpdates"; the framework keeps arguments set this way when it recreates the
     * fragment.
     */
    public static WaitlistFragment newInstance(Section section, boolean ignore) {

        WaitlistFragment fragment = new WaitlistFragment();

        Bundle args = new Bundle();
        args.putSerializable("section", section);
        args.putBoolean("ignorePageUpdates", ignore);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainPageView = inflater.inflate(R.layout.waitlist_fragment, container, false);
        // Kept so loadPage can inflate the location rows on each later refresh.
        mainInflater = inflater;

        getInLineLayout = mainPageView.findViewById(R.id.getInLineLayout);
        inLineLayout = mainPageView.findViewById(R.id.inLineLayout);
        loadingLayout = mainPageView.findViewById(R.id.loadingLayout);
        disabledLayout = mainPageView.findViewById(R.id.disabledLayout);

        nameEditText = mainPageView.findViewById(R.id.nameEditText);
        lastNameEditText = mainPageView.findViewById(R.id.lastNameEditText);
        notesEditText = mainPageView.findViewById(R.id.notesEditText);
        phoneEditText = mainPageView.findViewById(R.id.phoneEditText);
        partySizeEditText = mainPageView.findViewById(R.id.partySizeEditText);

        getInLineButton = mainPageView.findViewById(R.id.getInLineButton);
        getOutOfLineButton = mainPageView.findViewById(R.id.getOutOfLineButton);

        setupPage(currentSection.name, currentSection.theId, false, true, true, false, "", "");

        onInfoPage = false;
        pageDisabled = false;
        refreshTimer = new Timer();
        TimerTask myTask = new RefreshTask();
        // 30 seconds in milliseconds, used as both the first delay and the period, so the first
        // timed tick comes 30 seconds after the view is created.
        int refreshInterval = 30 * 1000;
        refreshTimer.scheduleAtFixedRate(myTask, refreshInterval, refreshInterval);

        // The loading view shows first; loadPage replaces it once databaseResponse handles the
        // reply to the request sent next.
        setRefreshContent();
        refreshPage();

        return mainPageView;
    }

    /**
     * Runs on the Timer's own thread, not the main thread. It polls only while onInfoPage is true,
     * so the join form and the disabled view are not refreshed by the timer.
     */
    class RefreshTask extends TimerTask {
        @Override
        public void run() {
            if(onInfoPage) refreshPage();
        }
    }

    @Override
    public void onResume() {
        // Requests a new list each time the fragment resumes, in addition to the request made in
        // onCreateView.
        refreshPage();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Stops further ticks once the views they would update are gone; a cancelled Timer cannot
        // be rescheduled, which is why onCreateView builds a new one.
        refreshTimer.cancel();
        super.onDestroyView();
    }

    /**
     * Empties the join form after a successful join, so the form is blank if the device later
     * leaves the line.
     */
    public void clearTextFields(){
        nameEditText.setText("");
        lastNameEditText.setText("");
        phoneEditText.setText("");
        partySizeEditText.setText("");
        notesEditText.setText("");
    }

    /**
     * True when a waiting-user id is stored for this section and some party in waitingUsers has
     * that id. It is false when nothing is stored, or when the stored id is no longer in the list.
     */
    public boolean waitingUsersContainsThisDevice(){
        if(UniversalMethods.getStoredStringForKey(getActivity(), "waitingUser_id-" + currentSection.theId) != null) {
            for(WaitingUser user : waitingUsers){
                if(user.theId.equals(UniversalMethods.getStoredStringForKey(getActivity(), "waitingUser_id-" + currentSection.theId))){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same match as waitingUsersContainsThisDevice but returns the matching party, or
     * null when none matches.
     */
    public WaitingUser waitingUserFromDevice(){
        if(UniversalMethods.getStoredStringForKey(getActivity(), "waitingUser_id-" + currentSection.theId) != null) {
            for(WaitingUser user : waitingUsers){
                if(user.theId.equals(UniversalMethods.getStoredStringForKey(getActivity(), "waitingUser_id-" + currentSection.theId))){
                    return user;
                }
            }
        }
        return null;
    }

    /**
     * Counts the parties before the device's own entry. With waitingUsers [A, B, C] and stored id
     * B it returns 1. When no id is stored, or the stored id is not in the list, the result is the
     * full size, 3 here, so a device not in line is counted as behind everyone.
     */
    public int waitingUsersAheadOfThisDevice(){
        int count = 0;
        if(UniversalMethods.getStoredStringForKey(getActivity(), "waitingUser_id-" + currentSection.theId) != null) {
            for(WaitingUser user : waitingUsers){
                if(user.theId.equals(UniversalMethods.getStoredStringForKey(getActivity(), "waitingUser_id-" + currentSection.theId))){
                    return count;
                }
                count += 1;
            }
        }
        else {
            count = waitingUsers.size();
        }
        return count;
    }

    /**
     * Sends the updateWaitlist command for this section; the reply comes back through
     * databaseResponse under the same method name.
     */
    public void refreshPage(){
        ContentValues args = new ContentValues();
        args.put("_command", "updateWaitlist");
        args.put("section_id", currentSection.theId);
        UniversalMethods.updateWaitlist(getActivity(), this, args);
    }

    /**
     * Hides every content view and shows only the loading view; it is used before the refreshes
     * that follow creation, joining and leaving.
     */
    public void setRefreshContent(){
        inLineLayout.setVisibility(View.GONE);
        getInLineLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        disabledLayout.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the page from the latest list and flags: the image, the location actions, then one
     * of the disabled, in-line or join-form views.
     */
    public void loadPage(){
        SectionCustomization perPartyCust = currentSection.getSectionCustomization(getActivity(), "waitTimePerParty");
        // The time per party defaults to 5 minutes and is replaced by the "waitTimePerParty"
        // customization's custom1; Integer.valueOf throws if that text is not a whole number.
        int perPartyTime = 5;
        if(perPartyCust != null) perPartyTime = Integer.valueOf(perPartyCust.custom1);
        int partiesAhead = waitingUsersAheadOfThisDevice();
        // Each party ahead plus the device itself adds one slot: with 5 minutes and 2 parties
        // ahead this gives "15 minutes".
        String estimatedWait = (perPartyTime * (partiesAhead + 1)) + " minutes";

        ReusedImageView imageView1 = mainPageView.findViewById(R.id.imageView1);
        SectionCustomization imgCustomization = currentSection.getSectionCustomization(getActivity(), "image");
        // The image shows only when the customization exists and names an image; otherwise the
        // view is hidden.
        if(imgCustomization != null && imgCustomization.custom1.length() > 0) {
            imageView1.setVisibility(View.VISIBLE);
            imageView1.setImageWithName(imgCustomization.custom1);
        } else
            imageView1.setVisibility(View.GONE);

        SectionCustomization locationCustomization = currentSection.getSectionCustomization(getActivity(), "location_id");

        LinearLayout moreLinearLayout = mainPageView.findViewById(R.id.moreLinearLayout);
        // Cleared first because loadPage runs on every refresh; without this, the header and
        // action rows would pile up each time.
        moreLinearLayout.removeAllViews();

        moreLinearLayout.setVisibility(View.GONE);

        if(locationCustomization != null && locationCustomization.custom1.length() > 0){

            Location foundLocation = null;

            // Looks up the business location whose id equals the "location_id" customization; the
            // first match wins.
            for(Location location : getBusiness().locations){
                if(location.theId.equals(locationCustomization.custom1)){
                    foundLocation = location;
                    break;
                }
            }

            if(foundLocation != null){

                final Location item = foundLocation;

                // The header is added only when at least one action row follows, because this test
                // is the union of the Directions test and the Call test, and each of those also
                // makes the list visible.
                if(item.customLatLong || (item.city.length() > 0 && item.state.length() > 0 && item.zipCode.length() > 0 && item.address1.length() > 0) || (item.phone != null && item.phone.length() > 0)){
                    View headerView = mainInflater.inflate(R.layout.detail_header_view, moreLinearLayout, false);
                    TextView headerTextView = headerView.findViewById(R.id.headerTextView);
                    headerTextView.setText("Additional Info");
                    moreLinearLayout.addView(headerView);
                }

                // Directions need either custom coordinates or a full address of street, city,
                // state and zip code.
                if(item.customLatLong || (item.city.length() > 0 && item.state.length() > 0 && item.zipCode.length() > 0 && item.address1.length() > 0)) {

                    moreLinearLayout.setVisibility(View.VISIBLE);
                    View moreView = mainInflater.inflate(R.layout.detail_action_arow_view, moreLinearLayout, false);
                    RelativeLayout detailButton = moreView.findViewById(R.id.detailButton);
                    TextView detailTextView = moreView.findViewById(R.id.detailTextView);

                    detailTextView.setText("Directions");

                    detailButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            // With custom coordinates the latitude and longitude are passed;
                            // otherwise null coordinates are passed and only the address fields
                            // describe the place.
                            if(item.customLatLong) {
                                UniversalMethods.openMapsIntent(getActivity(), item.name, item.latitude, item.longitude, item.address1, item.city, item.state, item.zipCode);
                            } else {
                                UniversalMethods.openMapsIntent(getActivity(), item.name, null, null, item.address1, item.city, item.state, item.zipCode);
                            }
                        }
                    });

                    moreLinearLayout.addView(moreView);
                    moreLinearLayout.onFinishTemporaryDetach();
                }

                if(item.phone != null && item.phone.length() > 0){

                    // Call

                    moreLinearLayout.setVisibility(View.VISIBLE);
                    View moreView = mainInflater.inflate(R.layout.detail_action_arow_view, moreLinearLayout, false);
                    RelativeLayout detailButton = moreView.findViewById(R.id.detailButton);
                    TextView detailTextView = moreView.findViewById(R.id.detailTextView);

                    detailTextView.setText("Call");

                    detailButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            // ACTION_DIAL opens the dialer with the number filled in and leaves
                            // placing the call to the user.
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + item.phone));
                            getActivity().startActivity(intent);
                        }
                    });

                    moreLinearLayout.addView(moreView);
                    moreLinearLayout.onFinishTemporaryDetach();
                }
            }
            else{
                moreLinearLayout.setVisibility(View.GONE);
            }

        }
        else{
            moreLinearLayout.setVisibility(View.GONE);
        }

        ((TextView) mainPageView.findViewById(R.id.customButtonTextView)).setTextColor(getBusiness().primaryColor);

        WaitingUser userFromDevice = waitingUserFromDevice();

        // Disabled takes priority over the device's place in line. onInfoPage goes false here, so
        // the timer stops polling until another refresh shows the in-line view.
        if(pageDisabled) {
            onInfoPage = false;
            loadingLayout.setVisibility(View.GONE);
            getInLineLayout.setVisibility(View.GONE);
            inLineLayout.setVisibility(View.GONE);
            disabledLayout.setVisibility(View.VISIBLE);
            if(currentSection.getCustomSectionButtonArray(this).size() > 0){
                mainPageView.findViewById(R.id.customButtonSectionHolder).setVisibility(View.VISIBLE);
                // Clears both the holder's views and any existing button fragments before adding
                // new ones, since this block runs on each loadPage and would otherwise repeat the
                // buttons.
                try {
                    ((LinearLayout) mainPageView.findViewById(R.id.customButtonHolder)).removeAllViews();
                    for (Fragment oldButton : getChildFragmentManager().getFragments()) {
                        if (oldButton instanceof CustomHomeButtonFragment) {
                            getChildFragmentManager().beginTransaction().remove(oldButton).commit();
                        }
                    }
                    // Alternates the grey flag starting with false, so the first, third and fifth
                    // buttons get false and the second and fourth get true.
                    boolean backGrey = false;
                    for (CustomSectionButton cb : currentSection.getCustomSectionButtonArray(this)){
                        try {
                            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                            transaction.add(R.id.customButtonHolder, new CustomHomeButtonFragment(cb, WaitlistFragment.this.getBusiness(), backGrey));
                            if(!backGrey){
                                backGrey = true;
                            } else {
                                backGrey = false;
                            }
                            transaction.commit();
                        }
                        catch (Exception e){

                        }
                    }
                } catch (Exception e){
                    
                }
            }
            else{
                mainPageView.findViewById(R.id.customButtonSectionHolder).setVisibility(View.GONE);
            }
        } else if(waitingUsersContainsThisDevice() && userFromDevice != null) {

            if(partiesAhead == 0){
                String userEstWait = "< " + estimatedWait;
            }
            // Reached only when a listed party matches the stored id; marking the in-line view
            // lets the timer poll for changes in position.
            onInfoPage = true;
            loadingLayout.setVisibility(View.GONE);
            getInLineLayout.setVisibility(View.GONE);
            inLineLayout.setVisibility(View.VISIBLE);
            disabledLayout.setVisibility(View.GONE);

            if(currentSection.getCustomSectionButtonArray(this).size() > 0){
                mainPageView.findViewById(R.id.customButtonSectionHolder).setVisibility(View.VISIBLE);
                try {
                    ((LinearLayout) mainPageView.findViewById(R.id.customButtonHolder)).removeAllViews();
                    for (Fragment oldButton : getChildFragmentManager().getFragments()) {
                        if (oldButton instanceof CustomHomeButtonFragment) {
                            getChildFragmentManager().beginTransaction().remove(oldButton).commit();
                        }
                    }
                    boolean backGrey = false;
                    for (CustomSectionButton cb : currentSection.getCustomSectionButtonArray(this)){
                        try {
                            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                            transaction.add(R.id.customButtonHolder, new CustomHomeButtonFragment(cb, WaitlistFragment.this.getBusiness(), backGrey));
                            if(!backGrey){
                                backGrey = true;
                            } else {
                                backGrey = false;
                            }
                            transaction.commit();
                        }
                        catch (Exception e){

                        }
                    }
                } catch (Exception e){

                }
            }
            else{
                mainPageView.findViewById(R.id.customButtonSectionHolder).setVisibility(View.GONE);
            }

            final TextView partiesAheadTextView = mainPageView.findViewById(R.id.partiesAheadTextView);
            final TextView estimatedWaitTextView = mainPageView.findViewById(R.id.estimatedWaitTextView);
            final TextView partySizeTextView = mainPageView.findViewById(R.id.partySizeTextView);
            final TextView notesTextView = mainPageView.findViewById(R.id.notesTextView);
            final TextView waitlistInfoTextView = mainPageView.findViewById(R.id.waitlistInfoTextView);
            final TextView waitTextView = mainPageView.findViewById(R.id.waitTextView);
            final TextView inLineInfoTextView = mainPageView.findViewById(R.id.inLineInfoTextView);

            // The parties-ahead count is recomputed from the list, while the estimated wait shown
            // is the server's value for this party, not the per-party estimate computed above.
            partiesAheadTextView.setText(waitingUsersAheadOfThisDevice() + "");
            estimatedWaitTextView.setText(userFromDevice.estimatedWait);
            partySizeTextView.setText(userFromDevice.partySize + "");
            waitlistInfoTextView.setText(waitlistText);
            waitTextView.setText(waitlistClosedText);
            inLineInfoTextView.setText(waitlistInLineText);

            // An empty notes string shows as "none".
            notesTextView.setText(userFromDevice.notes.length() > 0 ? userFromDevice.notes : "none");

            getOutOfLineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // Disabled at once so repeated taps cannot open more dialogs. Each path below
                    // that sends no request re-enables it, and a sent request re-enables it when
                    // databaseResponse handles the waitlistGetOutOfLine reply.
                    getOutOfLineButton.setEnabled(false);

                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    if(UniversalMethods.getStoredStringForKey(getActivity(), "waitingUser_id-" + currentSection.theId) != null) {
                                        ContentValues args = new ContentValues();
                                        args.put("_command", "waitlistGetOutOfLine");
                                        args.put("section_id", currentSection.theId);
                                        args.put("waitingUser_id", UniversalMethods.getStoredStringForKey(getActivity(), "waitingUser_id-" + currentSection.theId));
                                        // A false result is taken to mean no request was sent, so
                                        // the button is re-enabled now rather than on a reply.
                                        if(!UniversalMethods.waitlistGetOutOfLine(getActivity(), WaitlistFragment.this, args))getOutOfLineButton.setEnabled(true);
                                    } else {
                                        getOutOfLineButton.setEnabled(true);
                                    }
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    getOutOfLineButton.setEnabled(true);
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("Are you sure you would like to get out of the line?").setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();
                }
            });

        }
        else {
            // The join form shows when the page is enabled and no listed party matches this
            // device, including after leaving or once the server no longer lists the party.
            onInfoPage = false;
            loadingLayout.setVisibility(View.GONE);
            getInLineLayout.setVisibility(View.VISIBLE);
            inLineLayout.setVisibility(View.GONE);
            disabledLayout.setVisibility(View.GONE);
            mainPageView.findViewById(R.id.customButtonSectionHolder).setVisibility(View.GONE);
            ((TextView) mainPageView.findViewById(R.id.waitTextView)).setText(estimatedWaitString);

            getInLineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Name, last name, phone and party size are required; notes may be empty.
                    if( nameEditText.getText().toString().length() > 0 &&
                        lastNameEditText.getText().toString().length() > 0 &&
                        phoneEditText.getText().toString().length() > 0 &&
                        partySizeEditText.getText().toString().length() > 0){

                        // Have at least 1 person but only up to 6 (a number too long to read is more than 6)
                        int partySize;
                        // Text that does not parse, including numbers too large for an int,
                        // becomes 7 and so falls into the call branch. For example, "abc" gives
                        // the please-call alert, "0" or "-3" give the at-least-1 alert, and "4" is
                        // accepted.
                        try {
                            partySize = Integer.parseInt(partySizeEditText.getText().toString());
                        } catch (NumberFormatException e) {
                            partySize = 7;
                        }
                        if(partySize > 0 && partySize <= 6) {

                            // Disabled until the request completes; the waitlistGetInLine reply
                            // re-enables it, and a false return from the send re-enables it
                            // straight away.
                            getInLineButton.setEnabled(false);
                            ContentValues args = new ContentValues();
                            args.put("_command", "waitlistGetInLine");
                            args.put("section_id", currentSection.theId);
                            // First and last names are joined with one space into a single name.
                            // partySize is sent as the typed text, not the parsed number, so "04"
                            // goes out as "04".
                            args.put("name", nameEditText.getText().toString() + " " + lastNameEditText.getText().toString());
                            args.put("phone", phoneEditText.getText().toString());
                            args.put("partySize", partySizeEditText.getText().toString());
                            args.put("notes", notesEditText.getText().toString());

                            if (!UniversalMethods.waitlistGetInLine(getActivity(), WaitlistFragment.this, args))
                                getInLineButton.setEnabled(true);

                        } else if (partySize <= 0) {

                            UniversalMethods.showAlert(getContext(), "Party size must be at least 1.");

                        } else {

                            UniversalMethods.showAlert(getContext(), "For party sizes of 7 or more, please call.");

                        }

                    } else {

                        UniversalMethods.showAlert(getContext(), "Please fill in all of the fields.");

                    }
                }
            });
        }
    }

    @Override
    public void databaseResponse(String methodName, String response)
    {
        // Replies are told apart by the command name they were sent with.
        if(methodName.equals("updateWaitlist")) {

            try {
                JsonParser parser = new JsonParser();
                JsonObject object = parser.parse(response).getAsJsonObject();
                // A new list replaces the old one, so parties the server dropped disappear from
                // the page.
                waitingUsers = new ArrayList<>();
                try {
                    // If any step here throws, the error is logged and loadPage is not called, so
                    // the page keeps its current view, which is the loading view after
                    // setRefreshContent.
                    JsonArray jsonCategories = object.get("waitingUsers").getAsJsonArray();
                    for (int i = 0; i < jsonCategories.size(); i++) {
                        JsonObject jsonCategory = jsonCategories.get(i).getAsJsonObject();
                        WaitingUser waitingUser = new WaitingUser(jsonCategory);
                        waitingUsers.add(waitingUser);
                    }

                    String disabled = UniversalMethods.getJsonElementString(object, "disabled");
                    estimatedWaitString = UniversalMethods.getJsonElementString(object, "estimatedWait");
                    waitlistText = UniversalMethods.getJsonElementString(object, "waitlistText");
                    waitlistClosedText = UniversalMethods.getJsonElementString(object, "waitlistClosedText");
                    waitlistInLineText = UniversalMethods.getJsonElementString(object, "waitlistInLineText");

                    // Only the exact string "yes" disables the page; any other value enables it,
                    // and calling equals on the constant also copes with a null value.
                    if("yes".equals(disabled)){
                        pageDisabled = true;
                    } else {
                        pageDisabled = false;
                    }

                    // loadPage runs only after waitingUsers and all the flags and strings have
                    // been set from this reply.
                    loadPage();

                } catch (Exception e1) {
                    Timber.d(e1, "101");
                }
            } catch (Exception e2) {
                Timber.d(e2, "ERROR UPDATING LOCAL BUSINESS");
            }

        } else if(methodName.equals("waitlistGetInLine")) {

            // Re-enabled before parsing, so a bad reply does not leave the button stuck.
            getInLineButton.setEnabled(true);

            try {
                JsonParser parser = new JsonParser();
                JsonObject object = parser.parse(response).getAsJsonObject();

                try {
                    String waitingUserId = UniversalMethods.getJsonElementString(object, "waitingUser_id");
                    // The returned id is stored under a key that includes the section id, so each
                    // section's waitlist tracks its own entry on this device.
                    UniversalMethods.storeStringForKey(getActivity(), waitingUserId, "waitingUser_id-" + currentSection.theId);
                    clearTextFields();
                    setRefreshContent();
                    // The in-line view appears only once the refreshed list contains the newly
                    // stored id.
                    refreshPage();
                } catch (Exception e1) {
                    Timber.d(e1, "101");
                }
            } catch (Exception e2) {
                Timber.d(e2, "ERROR UPDATING LOCAL BUSINESS");
            }

        } else if(methodName.equals("waitlistGetOutOfLine")) {

            // Removing the stored id makes the helper methods treat the device as not in line, so
            // the refresh shows the join form unless the page is disabled.
            UniversalMethods.showAlert(getContext(), "You have left the line.");
            getOutOfLineButton.setEnabled(true);
            UniversalMethods.removeString(getActivity(), "waitingUser_id-" + currentSection.theId);
            setRefreshContent();
            refreshPage();

        }
    }
}
