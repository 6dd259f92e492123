/*
 * Represents an event, extending NewsFeedItem with title, description and creationDate from JSON,
 * plus location, dates, pricing and lists of linked document, attendee, survey, speaker and
 * website entries. getDateLocationString formats the start date through UniversalMethods and
 * appends the location when there is one. shouldShowEvent filters events only for businesses whose
 * appType_id is "4", using the stored loginID and the attendee lists in the business's
 * eventGroupArray. Each list is created before its array is read, so all are non-null after
 * construction even when keys are missing.
 */
package com.dorvidex.models;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;
import java.util.ArrayList;

import timber.log.Timber;

public class EventItem extends NewsFeedItem implements Serializable {
    private static final long serialVersionUID = 8241728334051911904L;

    public String theId;
    public String location;
    public String startDate;
    public String endDate;
    public String allDay;
    public String photo;
    public String location_id;
    public String timeZone;

    /**
     * Compared with EventGroup.theId; an empty string, or a number of zero or below, means the
     * event belongs to no group.
     */
    public String eventGroup_id;
    public String attendingText;
    public String unattendingText;

    public ArrayList<String> documentArray;
    public ArrayList<String> attendeesArray;
    public ArrayList<String> surveysArray;

    public ArrayList<WebsiteItemLink> websiteLinks;
    public ArrayList<String> speakersArray;

    public String isPaid;
    public int maxPeople;
    public int cost;

    public EventItem(JsonObject jsonObject)
    {
        this.theId = UniversalMethods.getJsonElementString(jsonObject, "id");
        this.title = UniversalMethods.getJsonElementString(jsonObject, "title");
        this.description = UniversalMethods.getJsonElementString(jsonObject, "description");
        this.creationDate = UniversalMethods.getJsonElementString(jsonObject, "creationDate");

        this.location = UniversalMethods.getJsonElementString(jsonObject, "location");
        this.startDate = UniversalMethods.getJsonElementString(jsonObject, "startDate");
        this.endDate = UniversalMethods.getJsonElementString(jsonObject, "endDate");
        this.allDay = UniversalMethods.getJsonElementString(jsonObject, "allDay");
        this.photo = UniversalMethods.getJsonElementString(jsonObject, "photo");
        this.location_id = UniversalMethods.getJsonElementString(jsonObject, "location_id");

        Timber.d("THE LOCATION: %s ID: %s", this.title, this.location_id);

        this.timeZone = UniversalMethods.getJsonElementString(jsonObject, "timeZone");
        this.eventGroup_id = UniversalMethods.getJsonElementString(jsonObject, "eventGroup_id");
        this.attendingText = UniversalMethods.getJsonElementString(jsonObject, "attendingText");
        this.unattendingText = UniversalMethods.getJsonElementString(jsonObject, "unattendingText");

        // A blank attendingText falls back to "Add to My Agenda", and likewise unattendingText
        // below, so neither label is left empty.
        if (this.attendingText.length() == 0)
        {
            this.attendingText = "Add to My Agenda";
        }

        if (this.unattendingText.length() == 0)
        {
            this.unattendingText = "Remove from My Agenda";
        }

        this.isPaid = UniversalMethods.getJsonElementString(jsonObject, "isPaid");
        this.maxPeople = UniversalMethods.getJsonElementInt(jsonObject, "maxPeople");
        this.cost = UniversalMethods.getJsonElementInt(jsonObject, "cost");


        this.documentArray = new ArrayList<>();
        try {
            JsonArray jsonArray = jsonObject.get("documentLink").getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++)
            {
                this.documentArray.add(jsonArray.get(i).getAsString());
            }
        } catch (Exception e) {}



        try {
            // The list is created inside the try before the key is read, so it is empty rather
            // than null when "attendeeLink" is missing; surveysArray and speakersArray below work
            // the same way.
            this.attendeesArray = new ArrayList<>();
            JsonArray jsonArray = jsonObject.get("attendeeLink").getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++)
            {
                this.attendeesArray.add(jsonArray.get(i).getAsString());
            }
        } catch (Exception e) {}

        try {
            this.surveysArray = new ArrayList<>();
            JsonArray jsonArray = jsonObject.get("surveyLink").getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++)
            {
                this.surveysArray.add(jsonArray.get(i).getAsString());
            }
        } catch (Exception e) {}

        this.websiteLinks = new ArrayList<>();
        try {
            JsonArray jsonArray = jsonObject.get("websiteLinks").getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++)
            {
                // Each entry must be a JSON object; a non-object entry ends the loop and keeps the
                // links already added.
                WebsiteItemLink websiteItemLinkItem = new WebsiteItemLink(jsonArray.get(i).getAsJsonObject());
                this.websiteLinks.add(websiteItemLinkItem);
            }
        } catch (Exception e) {}

        try {
            this.speakersArray = new ArrayList<>();
            JsonArray jsonArray = jsonObject.get("speakerLink").getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++)
            {
                this.speakersArray.add(jsonArray.get(i).getAsString());
            }
        } catch (Exception e) {}

    }

    public String getDateLocationString()
    {
        if (this.location != null && this.location.length() > 0) {

            // The "yes" flag and timeZone are passed straight to UniversalMethods; the result is
            // the formatted start date, then " | ", then the location, e.g. a date followed by " |
            // Main Hall".
            return (UniversalMethods.getSpecializedDateFormatFromMillisecondsString(this.startDate, "yes", this.timeZone)) + " | " + this.location;

        } else {

            return UniversalMethods.getSpecializedDateFormatFromMillisecondsString(this.startDate, "yes", this.timeZone);

        }
    }

    /**
     * For app type "4" and a logged-in user, "preConferenceOnly" keeps only events whose group has
     * type "preConference" and lists the user as an attendee. Any other constraint keeps ungrouped
     * events and events whose group lists the user.
     */
    public boolean shouldShowEvent(String constraintText, Activity act, Business businessItem)
    {
        if (businessItem.appType_id.equals("4")) {
            boolean okayToReturn = true;

            // Without a stored loginID, okayToReturn stays true, so the event is shown.
            if (UniversalMethods.getStoredStringForKey(act, "loginID") != null && UniversalMethods.getStoredStringForKey(act, "loginID").length() > 0) {

                if (constraintText.equals("preConferenceOnly"))
                {
                    // A non-empty eventGroup_id must be numeric, because Integer.parseInt is
                    // called on it.
                    if (this.eventGroup_id.length() > 0 && Integer.parseInt(this.eventGroup_id) > 0) {
                        boolean foundPreConferenceEventGroup = false;

                        // Example: eventGroup_id "7" and a group "7" of type "preConference" whose
                        // attendees include login "42" → shown to "42"; the same group with
                        // another type → hidden.
                        for (EventGroup eventGroupObject : businessItem.eventGroupArray) {
                            if (eventGroupObject.theId.equals(this.eventGroup_id) && eventGroupObject.type.equals("preConference")) {

                                if (eventGroupObject.attendeesArray.contains(UniversalMethods.getStoredStringForKey(act,
                                        "loginID"))) {
                                    foundPreConferenceEventGroup = true;
                                    break;
                                }

                            }

                        }

                        if (!foundPreConferenceEventGroup)
                        {
                            okayToReturn = false;
                        }

                    } else {
                        okayToReturn = false; /*Show only if we're an attendee of some pre-conference */
                    }

                } else {
                    // The || short-circuits, so an empty eventGroup_id never reaches parseInt; "0"
                    // and "-1" also count as ungrouped and are shown.
                    if (this.eventGroup_id.length() == 0 || Integer.parseInt(this.eventGroup_id) <= 0) {
                        okayToReturn = true;
                    } else {
                        boolean attendee = false;
                        // Unlike the pre-conference branch, the group's type is not checked here:
                        // being listed in the matching group is enough.
                        for (EventGroup eventGroupObject : businessItem.eventGroupArray) {
                            if (eventGroupObject.theId.equals(this.eventGroup_id)) {

                                if (eventGroupObject.attendeesArray.contains(UniversalMethods.getStoredStringForKey(act,
                                        "loginID"))) {
                                    attendee = true;
                                    break;
                                }
                            }

                        }

                        if (attendee)
                            okayToReturn = true;
                        else
                            okayToReturn = false;
                    }

                }
            }

            return okayToReturn;

        }

        // Businesses of any other app type see every event.
        return true;
    }

}
