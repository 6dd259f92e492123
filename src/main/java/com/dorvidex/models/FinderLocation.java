/*
 * Holds a location read from JSON, with its address parts, phone and coordinates as strings, plus
 * the ids of menu items tied to it. The static getFilterMenuItemForId looks up a MenuItem by id in
 * a business's finderLocationMenuObjects.
 */
package com.dorvidex.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;
import java.util.ArrayList;

public class FinderLocation implements Serializable {
    private static final long serialVersionUID = 971263068608041925L;

    public String theId;
    public String name;
    public String address;
    public String city;
    public String state;
    public String zip;
    public String phone;
    /**
     * The coordinates stay strings here; they must be parsed before any numeric use.
     */
    public String latitude;
    public String longitude;

    public ArrayList<String> menuItemIds;

    /**
     * Starts at 0.0 and is not derived from the coordinates in this class; other code can store a
     * computed distance here.
     */
    public double distanceTemp;

    public FinderLocation(JsonObject jsonObject)
    {
        this.theId = UniversalMethods.getJsonElementString(jsonObject, "id");
        this.name = UniversalMethods.getJsonElementString(jsonObject, "name");
        this.address = UniversalMethods.getJsonElementString(jsonObject, "address");
        this.city = UniversalMethods.getJsonElementString(jsonObject, "city");
        this.state = UniversalMethods.getJsonElementString(jsonObject, "state");
        this.zip= UniversalMethods.getJsonElementString(jsonObject, "zip");
        this.phone = UniversalMethods.getJsonElementString(jsonObject, "phone");
        this.latitude = UniversalMethods.getJsonElementString(jsonObject, "latitude");
        this.longitude = UniversalMethods.getJsonElementString(jsonObject, "longitude");

        this.distanceTemp = 0.0;

        // Never null; a missing "menuItemIds" array or a failing entry leaves it empty or partial.
        this.menuItemIds = new ArrayList<>();
        try {
            JsonArray jsonArray = jsonObject.get("menuItemIds").getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++)
            {
                this.menuItemIds.add(jsonArray.get(i).getAsString());
            }
        } catch (Exception e) {}
    }

    /**
     * Returns the first MenuItem whose theId equals filterId ignoring case, or null when none
     * matches or the list is empty; e.g. filterId "a1" matches theId "A1".
     */
    public static MenuItem getFilterMenuItemForId(Business businessItem, String filterId)
    {
        for (MenuItem menuItemObject : businessItem.finderLocationMenuObjects)
        {
            if (menuItemObject.theId.equalsIgnoreCase(filterId))
            {
                return menuItemObject;
            }
        }

        return null;
    }
}
