/*
 * Shows one event's details and lets a signed-in user join or leave it. pushToEventItem builds the
 * tabbed container that hosts this fragment next to attendee, document and survey tabs.
 * newInstance packs the event into the arguments that onCreateView unpacks into item before
 * loadPage fills the layout. Joining runs through resetPageButtons, which derives shouldAttend
 * from the attendee list, then callAttendEvent, which flips it, changes the list ahead of the
 * server reply and sends the request. databaseResponse then either refreshes the business data or
 * reverses the local change, while the stored loginID and loginVisible values gate the attend
 * button and the Attendees tab.
 */
package com.dorvidex.newgraphics;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.DatabaseConnector;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.ScrollingCategoryFragment;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.models.EventItem;
import com.dorvidex.models.Location;
import com.dorvidex.models.People;
import com.dorvidex.models.Section;
import com.dorvidex.models.WebsiteItemLink;

import java.io.Serializable;
import java.util.ArrayList;

import timber.log.Timber;

/**
 * Registered as the network callback for attend requests, and as the refresh callback handed to
 * the activity after a successful reply.
 */
public class EventItemFragment extends CustomFragment implements DatabaseConnector.NetworkOperator, MainFragmentActivity.RefreshInterface {

    private static final long serialVersionUID = 4123138483633316941L;
    /**
     * The event on show, read from the arguments in onCreateView; its attendeesArray is edited
     * locally when the user joins or leaves, before the server confirms.
     */
    private EventItem item;
    /**
     * True when the next tap of the attend button means join, false when it means leave;
     * resetPageButtons sets it from whether loginID is in attendeesArray, and callAttendEvent and
     * databaseResponse flip it.
     */
    private boolean shouldAttend;

    /**
     * Android recreates fragments through a public no-argument constructor, so state travels in
     * the arguments Bundle set by newInstance rather than in constructor parameters.
     */
    public EventItemFragment() {

    }

    /**
     * Stores the section, the ignorePageUpdates flag and the event in the arguments; onCreateView
     * reads the event back under the eventItem key.
     */
    public static EventItemFragment newInstance(Section currentSection, boolean ignorePageUpdates, EventItem eventItem) {
        EventItemFragment myFragment = new EventItemFragment();
        Bundle args = new Bundle();
        args.putSerializable("section", currentSection);
        args.putBoolean("ignorePageUpdates", ignorePageUpdates);
        args.putSerializable("eventItem", eventItem);
        myFragment.setArguments(args);
        return myFragment;
    }

    /**
     * Builds two parallel lists, tab titles and their fragments, so entry i of one labels entry i
     * of the other, then pushes a ScrollingCategoryFragment titled with the event. Info is always
     * first; e.g. a signed-in user viewing an event with two attendees and no documents or surveys
     * gets the tabs Info and Attendees.
     */
    public static void pushToEventItem(MainFragmentActivity activity, Section currentSection, EventItem eventItem) {
        ArrayList<String> fragmentButtonArray = new ArrayList<String>();
        ArrayList<CustomFragment> fragmentFragArray = new ArrayList<CustomFragment>();

        fragmentButtonArray.add("Info");
        fragmentFragArray.add(EventItemFragment.newInstance(currentSection, true, eventItem));
        // Attendees appear only to a visible signed-in user (non-null, non-empty loginID and
        // loginVisible true), and only when someone is attending.
        if (UniversalMethods.getStoredStringForKey(activity, "loginID") != null && UniversalMethods.getStoredStringForKey(activity, "loginID").length() > 0 && eventItem.attendeesArray.size() > 0 && UniversalMethods.getStoredBoolForKey(activity, "loginVisible")) {
            fragmentButtonArray.add("Attendees");
            fragmentFragArray.add(PeopleFragment.newInstance(currentSection, true, null, eventItem));
        }
        if (eventItem.documentArray.size() > 0) {
            fragmentButtonArray.add("Documents");
            fragmentFragArray.add(DocumentsFragment.newInstance(currentSection, true, null, null, eventItem, null, null));
        }

        // Surveys count as private if any section uses template 7 with privacy private; the loop
        // keeps scanning after a match, which does not change the result.
        boolean hasPrivateSurveys = false;
        for (Section mySection : activity.business.sectionArray) {
            if (mySection.template_id.equalsIgnoreCase("7") && mySection.privacy.equalsIgnoreCase("private")) {
                hasPrivateSurveys = true;
            }
        }

        // The Surveys tab needs the event to have surveys and, when private surveys exist, the
        // same signed-in check as the Attendees tab.
        if (eventItem.surveysArray.size() > 0 && (!hasPrivateSurveys || (UniversalMethods.getStoredStringForKey(activity, "loginID") != null && UniversalMethods.getStoredStringForKey(activity, "loginID").length() > 0 && UniversalMethods.getStoredBoolForKey(activity, "loginVisible")))) {
            fragmentButtonArray.add("Surveys");
            fragmentFragArray.add(SurveysFragment.newInstance(currentSection, true, eventItem));
        }

        // The ScrollingCategoryFragment receives its own list instance rather than the one built
        // above.
        ArrayList<CustomFragment> copyFrag = new ArrayList<CustomFragment>(fragmentFragArray);

        ScrollingCategoryFragment myFragment2 = ScrollingCategoryFragment.newInstance(currentSection, true, eventItem.title, fragmentButtonArray, copyFrag);
        UniversalMethods.pushToFragment(activity, myFragment2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        // A missing or wrongly typed eventItem argument is swallowed and leaves item unchanged;
        // loadPage below reads item directly, so the argument must be present.
        Bundle args = getArguments();
        if (args != null) {
            try {
                Serializable eventItem = args.getSerializable("eventItem");
                if (eventItem != null) {
                    this.item = (EventItem)eventItem;
                }
            } catch (Exception e) {

            }
        }

        // The layout is inflated unattached, and the divider lines are tinted with the business
        // divider colour before content is filled in.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.eventitem_fragment, parent, false);
        View line = root.findViewById(R.id.dividerLine4);
        line.setBackgroundColor(getBusiness().dividerColor);
        line = root.findViewById(R.id.dividerLine5);
        line.setBackgroundColor(getBusiness().dividerColor);

        // The page header is set up with the event title only when a section is known.
        if (this.currentSection != null) {
            setupPage(this.item.title, null, true, false);
        }

        loadPage(root, inflater);

        return root;
    }

    /**
     * Fills the inflated layout from item: image, fonts, attend button state, website link rows,
     * dates, attendee count, location, calendar button and speaker rows. It assumes root is the
     * eventitem_fragment layout and that item is set.
     */
    public void loadPage(ViewGroup root, LayoutInflater inflater) {

        final ReusedImageView eventImageView = (ReusedImageView) root.findViewById(R.id.eventImageView);
        // An empty photo name hides the image view instead of loading an image.
        if (this.item.photo.length() > 0) {
            eventImageView.setImageWithName(this.item.photo);
        } else {
            eventImageView.setVisibility(View.GONE);
        }

        final TextView titleTextView = (TextView) root.findViewById(R.id.titleTextView);
        final TextView startWordTextView = (TextView) root.findViewById(R.id.startWordTextView);
        final TextView startTextView = (TextView) root.findViewById(R.id.startTextView);
        final TextView endWordTextView = (TextView) root.findViewById(R.id.endWordTextView);
        final TextView endTextView = (TextView) root.findViewById(R.id.endTextView);
        final TextView attendeesWordTextView = (TextView) root.findViewById(R.id.attendeesWordTextView);
        final TextView attendeesTextView = (TextView) root.findViewById(R.id.attendeesTextView);
        final TextView placeTextView = (TextView) root.findViewById(R.id.placeTextView);
        final TextView addToCalendarWordTextView = (TextView) root.findViewById(R.id.addToCalendarWordTextView);
        final TextView descriptionTextView = (TextView) root.findViewById(R.id.descriptionTextView);
        final TextView actionHeaderTextView = (TextView) root.findViewById(R.id.actionHeaderTextView);
        final TextView eventInfoHeaderTextView = (TextView) root.findViewById(R.id.eventInfoHeaderTextView);
        final TextView attendEventTextView = (TextView) root.findViewById(R.id.attendEventTextView);
        attendEventTextView.setTextColor(getBusiness().secondaryColor);
        UniversalMethods.setCustomFontTrebuchet(getActivity(), new TextView[]{actionHeaderTextView, eventInfoHeaderTextView, titleTextView, startWordTextView, endWordTextView, attendeesWordTextView, addToCalendarWordTextView, attendEventTextView});
        UniversalMethods.setCustomFontAvenir(getActivity(), new TextView[]{startTextView, attendeesTextView, endTextView, placeTextView, descriptionTextView});
        // The root is passed in because getView still returns null while onCreateView is running.
        resetPageButtons(root);

        ViewGroup linearLayout = (ViewGroup) root.findViewById(R.id.contentView);
        // Link rows are inserted right after the attend layout, and index moves one step per row
        // so the rows keep list order; e.g. with attendEventLayout at position 4, the first link
        // goes to 5 and the second to 6.
        int index = linearLayout.indexOfChild(linearLayout.findViewById(R.id.attendEventLayout));

        for (WebsiteItemLink websiteLink: this.item.websiteLinks) {
            View websiteLinkView = inflater.inflate(R.layout.detail_action_arow_view, root, false);
            final TextView detailTextView = (TextView)websiteLinkView.findViewById(R.id.detailTextView);
            detailTextView.setText(websiteLink.name);
            Timber.d("ADDING VIEW TO INDEX: %s", index+1);
            linearLayout.addView(websiteLinkView, index + 1);
            // The URL is copied into a final local so each row's click listener opens its own
            // link.
            final String url = websiteLink.url;
            websiteLinkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UniversalMethods.openBrowser(getActivity(), url);
                }
            });
            index++;
        }

        titleTextView.setTextColor(getBusiness().secondaryColor);
        titleTextView.setText(this.item.title);
        // Start and end text are formatted from the raw stored strings, together with the all-day
        // flag and the event's time zone.
        startTextView.setText(UniversalMethods.getSpecializedDateFormatFromMillisecondsString(this.item.startDate, this.item.allDay, this.item.timeZone));
        endTextView.setText(UniversalMethods.getSpecializedDateFormatFromMillisecondsString(this.item.endDate, this.item.allDay, this.item.timeZone));

        // The count line shows only for paid events with a limit; e.g. 3 attendees with maxPeople
        // 10 reads 3/10. A maxPeople of 0 hides the line.
        if (!this.item.isPaid.equalsIgnoreCase("yes") || this.item.maxPeople == 0) {
            root.findViewById(R.id.attendeesLayout).setVisibility(View.GONE);
        } else {
            root.findViewById(R.id.attendeesLayout).setVisibility(View.VISIBLE);
            attendeesTextView.setText(this.item.attendeesArray.size()+"/"+this.item.maxPeople);
        }
        //A location linked to a known location entry opens that location's pages when tapped
        if (this.item.location != null && this.item.location.length() > 0) {
            placeTextView.setText(this.item.location);
            // A location_id of -1 marks a location with no entry to open, so no click handler is
            // attached.
            if (!this.item.location_id.equals("-1")) {
                placeTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {

                        // The tap first resolves the id against the business locations; an unknown
                        // id makes the tap do nothing.
                        Location discoveredLocation = null;
                        for (Location location: getBusiness().locations) {
                            if (location.theId.equals(item.location_id)) {
                                discoveredLocation = location;
                                break;
                            }
                        }
                        if (discoveredLocation != null) {
                            // Location pages open only if some section uses template 9; otherwise
                            // the tap does nothing.
                            boolean foundLocationTemplate = false;
                            for (Section section : getBusiness().sectionArray) {
                                if (section.template_id.equals("9")) {
                                    foundLocationTemplate = true;
                                    break;
                                }
                            }
                            if (foundLocationTemplate) {

                                ArrayList<String> fragmentButtonArray = new ArrayList<String>();
                                ArrayList<CustomFragment> fragmentFragArray = new ArrayList<CustomFragment>();

                                fragmentButtonArray.add("Info");
                                fragmentFragArray.add(LocationFragment.newInstance(currentSection, true, discoveredLocation));
                                if (discoveredLocation.documentArray.size() > 0) {
                                    fragmentButtonArray.add("Documents");
                                    fragmentFragArray.add(DocumentsFragment.newInstance(currentSection, true, null, discoveredLocation, null, null, null));
                                }
                                if (discoveredLocation.eventArray.size() > 0) {

                                    // An Events tab is added only if at least one of the
                                    // location's event ids matches a loaded event, compared
                                    // case-insensitively, so unmatched ids give no tab; the outer
                                    // break stops the scan at the first match.
                                    boolean hasViewableEvent = false;

                                    for (String eventID:discoveredLocation.eventArray) {
                                        for (EventItem eventItem:getBusiness().eventItems) {
                                            if (eventItem.theId.equalsIgnoreCase(eventID)) {
                                                hasViewableEvent = true;
                                                break;
                                            }
                                        }
                                        if (hasViewableEvent) {
                                            break;
                                        }
                                    }

                                    if (hasViewableEvent) {
                                        fragmentButtonArray.add("Events");
                                        fragmentFragArray.add(EventsFragment.newInstance(currentSection, true, null, null, discoveredLocation));
                                    }
                                }

                                ArrayList<CustomFragment> copyFrag = new ArrayList<>(fragmentFragArray);

                                ScrollingCategoryFragment myFragment2 = ScrollingCategoryFragment.newInstance(currentSection, true, discoveredLocation.name, fragmentButtonArray, copyFrag);
                                UniversalMethods.pushToFragment(getActivity(), myFragment2);
                            }
                        }
                    }
                });
            }
        } else {
            // With no location text, the place line is hidden.
            root.findViewById(R.id.placeTextView).setVisibility(View.GONE);
        }
        addToCalendarWordTextView.setTextColor(getBusiness().secondaryColor);

        descriptionTextView.setText(this.item.description);
        descriptionTextView.setLinkTextColor(getBusiness().primaryColor);
        root.findViewById(R.id.addToCalendarButton).setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("InlinedApi")
            public void onClick(View arg0) {
                // Opens the device calendar editor prefilled with the event. startDate and endDate
                // are treated as seconds and multiplied by 1000 for the millisecond extras, e.g.
                // 3600 becomes 3600000. Long.parseLong throws if either string is not a whole
                // number.
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, Long.parseLong(item.startDate) * 1000);
                // The all-day extra is added only for yes, compared case-insensitively; other
                // values leave the calendar's default.
                if (item.allDay.equalsIgnoreCase("yes")) {
                    intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
                }
                intent.putExtra(CalendarContract.Events.CALENDAR_TIME_ZONE, item.timeZone);
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, Long.parseLong(item.endDate) * 1000);
                intent.putExtra(CalendarContract.Events.TITLE, item.title);
                intent.putExtra(CalendarContract.Events.EVENT_LOCATION, item.location);
                intent.putExtra(CalendarContract.Events.DESCRIPTION, item.description);
                startActivity(intent);
            }
        });
        LinearLayout speakersLinearLayout = (LinearLayout) root.findViewById(R.id.speakersLinearLayout);
        // Old speaker rows are cleared so this section is rebuilt from scratch on every load.
        speakersLinearLayout.removeAllViews();
        if (this.item.speakersArray.size() > 0) {
            speakersLinearLayout.setVisibility(View.VISIBLE);
            View headerTemplate = inflater.inflate(R.layout.detail_header_view, speakersLinearLayout, false);
            TextView headerTextView = (TextView)headerTemplate.findViewById(R.id.headerTextView);
            headerTextView.setText("Speakers");
            speakersLinearLayout.addView(headerTemplate);
            // Each speaker id adds at most one row, for the first person in peopleArray with that
            // id. An id with no matching person adds no row, though the header still shows.
            for (String peopleID: this.item.speakersArray) {
                for (final People people: getBusiness().peopleArray) {
                    if (people.theId.equals(peopleID)) {
                        View speakerTemplate = inflater.inflate(R.layout.detail_action_arow_view, speakersLinearLayout, false);
                        RelativeLayout detailButton = (RelativeLayout) speakerTemplate.findViewById(R.id.detailButton);
                        TextView detailTextView = (TextView)speakerTemplate.findViewById(R.id.detailTextView);
                        detailTextView.setText(people.getDisplayString(false));
                        detailButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The profile opens only if some section uses template 12, and the
                                // break keeps it to a single push.
                                for (Section section:getBusiness().sectionArray) {
                                    if (section.template_id.equals("12")) {
                                        UniversalMethods.pushToFragment(getActivity(),PeopleProfile.pushToPeopleProfile(getActivity(), getBusiness(), currentSection, people));
                                        break;
                                    }
                                }
                            }
                        });
                        speakersLinearLayout.addView(speakerTemplate);
                        break;
                    }
                }
                speakersLinearLayout.onFinishTemporaryDetach();
            }
        } else {
            speakersLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Needs the fragment's view to exist, since it reads it through getView.
     */
    public void resetPageButtons() {
        resetPageButtons(this.getView());
    }

    /**
     * Sets shouldAttend and the button text from the current attendee list. A signed-out user sees
     * no button. A signed-in attendee is offered leaving for free events, while paid events hide
     * the button. A non-attendee is offered joining unless the event is paid and full, e.g. 10
     * attendees with maxPeople 10.
     */
    public void resetPageButtons(View myView) {
        TextView attendEventTextView = (TextView)myView.findViewById(R.id.attendEventTextView);
        if (UniversalMethods.getStoredStringForKey(getActivity(), "loginID") != null && UniversalMethods.getStoredStringForKey(getActivity(), "loginID").length() > 0 && UniversalMethods.getStoredBoolForKey(getActivity(), "loginVisible")) {
            myView.findViewById(R.id.attendEventLayout).setVisibility(View.VISIBLE);
            if (this.item.attendeesArray.contains(UniversalMethods.getStoredStringForKey(getActivity(), "loginID"))) {
                if (!this.item.isPaid.equalsIgnoreCase("yes")) {
                    this.shouldAttend = false;
                    attendEventTextView.setText(this.item.unattendingText);
                } else {
                    myView.findViewById(R.id.attendEventLayout).setVisibility(View.GONE);
                }
            } else {
                // A maxPeople of 0 means no limit, so the size check applies only when a limit is
                // set.
                if (this.item.isPaid.equalsIgnoreCase("yes") && this.item.attendeesArray.size() >= this.item.maxPeople && this.item.maxPeople != 0) {
                    myView.findViewById(R.id.attendEventLayout).setVisibility(View.GONE);
                } else {
                    this.shouldAttend = true;
                    attendEventTextView.setText(this.item.attendingText);
                }
            }

            // The listener is reattached on each call, and a tap always goes through
            // callAttendEvent.
            myView.findViewById(R.id.attendEventButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callAttendEvent();
                }
            });
        } else {
            myView.findViewById(R.id.attendEventLayout).setVisibility(View.GONE);
        }
    }

    /**
     * Flips shouldAttend first so it names the action being taken: false means join, true means
     * leave. Paid events only show a dialog that points to the online registration. Free events
     * change attendeesArray and the button text at once, before the reply reaches
     * databaseResponse.
     */
    public void callAttendEvent() {

        this.shouldAttend = !this.shouldAttend;

        if (this.item.isPaid.equalsIgnoreCase("yes")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Attend Paid Event")
                    .setMessage("This event costs $"+this.item.cost+". In order to attend it, you must add it to your registration. Would you like to go add it to your registration now?")
                    .setPositiveButton("Go to Registration", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The registration page receives the business, user and event ids as
                            // query parameters.
                            UniversalMethods.openBrowser(getActivity(), "https://www.appmaker.example/app/registration/signup.php?id=" + getBusiness().theId + "&loginId=" + UniversalMethods.getStoredStringForKey(getActivity(), "loginID") + "&eventId=" + item.theId);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            builder.create().show();
        } else {
            TextView attendEventTextView = (TextView)getView().findViewById(R.id.attendEventTextView);
            // The request value is the inverse of shouldAttend after the flip: a join
            // (shouldAttend now false) sends yes, and a leave sends no.
            String sendString = "yes";
            if (this.shouldAttend) {
                sendString = "no";
            }
            Timber.d("SENDSTRING: %s",sendString);
            ContentValues urlParams = new ContentValues();
            urlParams.put("_command","attendEvent");
            urlParams.put("event_id",this.item.theId);
            urlParams.put("people_id",UniversalMethods.getStoredStringForKey(getActivity(), "loginID"));
            urlParams.put("attend_event",sendString);
            // The local change is applied only when attendEvent returns true; the reply comes
            // later through databaseResponse, with this fragment as the operator. resetPageButtons
            // then recomputes shouldAttend from the changed list, e.g. after a join the id is in
            // the list, so shouldAttend stays false.
            if (UniversalMethods.attendEvent(getActivity(), this, urlParams)) {
                if (this.shouldAttend) {
                    this.item.attendeesArray.remove(UniversalMethods.getStoredStringForKey(getActivity(), "loginID"));
                    attendEventTextView.setText(this.item.attendingText);
                } else {
                    this.item.attendeesArray.add(UniversalMethods.getStoredStringForKey(getActivity(), "loginID"));
                    attendEventTextView.setText(this.item.unattendingText);
                }
                resetPageButtons();
            }
        }
    }

    @Override
    public void databaseResponse(String command, String response) {
        JsonParser parser = new JsonParser();
        JsonObject result = null;
        try {
            result = parser.parse(response).getAsJsonObject();
        } catch (Exception e) {
            // An unreadable reply is a failure: the change is undone below.
        }
        Timber.d("THISRESPONSE: %s", response);
        if (UniversalMethods.getJsonElementString(result,"success").equals("true")) {
            Timber.d("THISRESPONSETEST: %s",response);
            ((MainFragmentActivity)getActivity()).refreshBusinessWithInterface(this, true);
        } else {
            this.shouldAttend = !this.shouldAttend;
            if (this.shouldAttend) {
                if (this.item != null) {
                    this.item.attendeesArray.remove(UniversalMethods.getStoredStringForKey(getActivity(), "loginID"));
                }
            } else {
                if (this.item != null) {
                    this.item.attendeesArray.add(UniversalMethods.getStoredStringForKey(getActivity(), "loginID"));
                }
            }
            resetPageButtons();
        }
    }

    @Override
    public void businessFinishedRefreshing() {

    }
}
