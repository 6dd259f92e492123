/*
 * Holds an event group read from JSON: its id, type, paid flag, name, numeric limits and attendee
 * ids. EventItem.shouldShowEvent matches groups by theId and checks attendeesArray for the stored
 * login id.
 */
package com.dorvidex.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.util.ArrayList;

/**
 * Unlike most models here, it does not implement Serializable.
 */
public class EventGroup {

    public String theId;
    public String type;
    public String isPaid;
    public String name;
    public int maxPeople;
    public int cost;
    public int attendConferenceDiscount;


    public ArrayList<String> attendeesArray;

    public EventGroup(JsonObject jsonObject)
    {
        this.theId = UniversalMethods.getJsonElementString(jsonObject, "id");
        this.type = UniversalMethods.getJsonElementString(jsonObject, "type");
        this.isPaid = UniversalMethods.getJsonElementString(jsonObject, "isPaid");
        this.name = UniversalMethods.getJsonElementString(jsonObject, "name");
        this.maxPeople = UniversalMethods.getJsonElementInt(jsonObject, "maxPeople");
        this.cost = UniversalMethods.getJsonElementInt(jsonObject, "cost");
        this.attendConferenceDiscount = UniversalMethods.getJsonElementInt(jsonObject, "attendConferenceDiscount");


        // Created before parsing so it is never null; a missing "attendees" key, or an entry that
        // fails getAsString, leaves it empty or holding the entries read so far.
        this.attendeesArray = new ArrayList<>();
        try {
            JsonArray jsonArray = jsonObject.get("attendees").getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++)
            {
                this.attendeesArray.add(jsonArray.get(i).getAsString());
            }
        } catch (Exception e) {}

    }

}
