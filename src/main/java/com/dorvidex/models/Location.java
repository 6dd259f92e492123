/*
 * Holds one venue or location record built from a Gson JsonObject, copying scalar text fields
 * through UniversalMethods and turning the yes/no flags into booleans. Several link-id arrays,
 * such as menuLink, become string lists, and websiteLinks becomes WebsiteItemLink objects. Each
 * list field is created before its entries are read, so a missing or malformed array leaves an
 * empty list instead of null. MenuItem.getMenuItemLocation depends on this when it walks menuArray
 * for every location of a business.
 */
package com.dorvidex.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;
import java.util.ArrayList;

public class Location implements Serializable {

    private static final long serialVersionUID = -7839221348533632328L;

    public String theId;
    public String name;
    public String state;
    public String city;
    public String address1;
    public String address2;
    public String zipCode;
    public String mondayHours;
    public String tuesdayHours;
    public String wednesdayHours;
    public String thursdayHours;
    public String fridayHours;
    public String saturdayHours;
    public String sundayHours;
    public String beermenu;
    public String opentable;
    public String phone;
    public String email;
    public String saleText;
    public String website;
    public String info;
    public String logo;
    public String latitude;
    public String longitude;
    /**
     * Parsed from the "customLatLong" text field rather than from a JSON boolean.
     */
    public boolean customLatLong;

    /**
     * Each list holds raw id strings copied from the matching "...Link" JSON array, in array
     * order.
     */
    public ArrayList<String> documentArray;
    public ArrayList<String> eventArray;
    public ArrayList<String> menuArray;
    public ArrayList<String> serviceArray;
    public ArrayList<String> offerArray;
    public ArrayList<WebsiteItemLink> websiteLinks;

    /**
     * Kept as the raw string from the JSON; the int "position" below is read through a separate
     * integer helper.
     */
    public String section_id;
    public int position;

    public String boothNumberName;
    public String boothNumber;
    public String mapOfGrounds;
    public boolean isFeatured;
    public boolean shouldGoToSite;
    public String websiteOverride;
    public String facebookId;
    public String twitterUserName;

    public Location(JsonObject jsonObject) {

        theId = UniversalMethods.getJsonElementString(jsonObject, "id");
        name = UniversalMethods.getJsonElementString(jsonObject, "name");
        state = UniversalMethods.getJsonElementString(jsonObject, "state");
        city = UniversalMethods.getJsonElementString(jsonObject, "city");
        address1 = UniversalMethods.getJsonElementString(jsonObject, "address1");
        address2 = UniversalMethods.getJsonElementString(jsonObject, "address2");
        zipCode = UniversalMethods.getJsonElementString(jsonObject, "zipCode");
        mondayHours = UniversalMethods.getJsonElementString(jsonObject, "mondayHours");
        tuesdayHours = UniversalMethods.getJsonElementString(jsonObject, "tuesdayHours");
        wednesdayHours = UniversalMethods.getJsonElementString(jsonObject, "wednesdayHours");
        thursdayHours = UniversalMethods.getJsonElementString(jsonObject, "thursdayHours");
        fridayHours = UniversalMethods.getJsonElementString(jsonObject, "fridayHours");
        saturdayHours = UniversalMethods.getJsonElementString(jsonObject, "saturdayHours");
        sundayHours = UniversalMethods.getJsonElementString(jsonObject, "sundayHours");
        beermenu = UniversalMethods.getJsonElementString(jsonObject, "beermenu");
        opentable = UniversalMethods.getJsonElementString(jsonObject, "opentable");
        phone = UniversalMethods.getJsonElementString(jsonObject, "phone");
        email = UniversalMethods.getJsonElementString(jsonObject, "email");
        saleText = UniversalMethods.getJsonElementString(jsonObject, "saleText");
        website = UniversalMethods.getJsonElementString(jsonObject, "website");
        info = UniversalMethods.getJsonElementString(jsonObject, "info");
        logo = UniversalMethods.getJsonElementString(jsonObject, "logo");
        latitude = UniversalMethods.getJsonElementString(jsonObject, "latitude");
        longitude = UniversalMethods.getJsonElementString(jsonObject, "longitude");
        // True only when the text equals "yes" ignoring case, so "YES" gives true, while "no",
        // "true" or an empty value gives false.
        customLatLong = UniversalMethods.getJsonElementString(jsonObject, "customLatLong").equalsIgnoreCase("yes");

        // The list is assigned before the lookup. If "documentLink" is absent, Gson's get returns
        // null and the call on it throws, and the catch leaves an empty list rather than null.
        try {
            documentArray = new ArrayList<>();
            JsonArray jsonArray = jsonObject.get("documentLink").getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                // If an element is not a primitive, getAsString throws. Entries already added stay
                // in the list and the rest of the array is skipped.
                documentArray.add(jsonArray.get(i).getAsString());
            }
        } catch (Exception e) {

        }

        // Uses the same empty-list-on-failure pattern as documentArray, here for "eventLink".
        try {
            eventArray = new ArrayList<>();
            JsonArray jsonArray = jsonObject.get("eventLink").getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                eventArray.add(jsonArray.get(i).getAsString());
            }
        } catch (Exception e) {

        }

        // MenuItem.getMenuItemLocation matches section ids against these entries, so this list
        // must never be null. It is assigned before the try for that reason.
        try {
            menuArray = new ArrayList<>();
            JsonArray jsonArray = jsonObject.get("menuLink").getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                menuArray.add(jsonArray.get(i).getAsString());
            }
        } catch (Exception e) {

        }

        // Uses the same pattern for "serviceLink"; a missing key gives an empty list.
        try {
            serviceArray = new ArrayList<>();
            JsonArray jsonArray = jsonObject.get("serviceLink").getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                serviceArray.add(jsonArray.get(i).getAsString());
            }
        } catch (Exception e) {

        }

        // Uses the same pattern for "offerLink"; a missing key gives an empty list.
        try {
            offerArray = new ArrayList<>();
            JsonArray jsonArray = jsonObject.get("offerLink").getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                offerArray.add(jsonArray.get(i).getAsString());
            }
        } catch (Exception e) {

        }

        {websiteLinks = new ArrayList<>();
            // websiteLinks is allocated just above the try, so a missing or non-array
            // "websiteLinks" value also leaves an empty list.
            try {
                JsonArray jsonArray = jsonObject.get("websiteLinks").getAsJsonArray();
                for (int i = 0; i < jsonArray.size(); i++) {
                    // Each element must be a JSON object. A string or null element throws, the
                    // loop stops, and links parsed so far are kept.
                    websiteLinks.add(new WebsiteItemLink(jsonArray.get(i).getAsJsonObject()));
                }
            } catch (Exception e) {

            }
        }

        section_id = UniversalMethods.getJsonElementString(jsonObject, "section_id");
        // Read with the integer helper, unlike section_id, which stays a string.
        position = UniversalMethods.getJsonElementInt(jsonObject, "position");
        boothNumberName = UniversalMethods.getJsonElementString(jsonObject, "boothNumberName");
        boothNumber = UniversalMethods.getJsonElementString(jsonObject, "boothNumber");
        mapOfGrounds = UniversalMethods.getJsonElementString(jsonObject, "mapOfGrounds");
        // Like customLatLong, these two flags are true only for a case-insensitive "yes"; any
        // other text gives false.
        isFeatured = UniversalMethods.getJsonElementString(jsonObject, "isFeatured").equalsIgnoreCase("yes");
        shouldGoToSite = UniversalMethods.getJsonElementString(jsonObject, "shouldGoToSite").equalsIgnoreCase("yes");
        websiteOverride = UniversalMethods.getJsonElementString(jsonObject, "websiteOverride");
        facebookId = UniversalMethods.getJsonElementString(jsonObject, "facebookId");
        twitterUserName = UniversalMethods.getJsonElementString(jsonObject, "twitterUserName");
    }
}
