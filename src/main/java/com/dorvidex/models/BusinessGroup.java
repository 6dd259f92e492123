/*
 * Parses a business group's settings from JSON into flags, a text color, preview businesses,
 * linked accounts and tutorials, and pushes refreshPeriod and imagesURL into UniversalMethods'
 * shared setters as a side effect. The constructor only delegates to loadWithJSON, which can also
 * be called again to reload the same instance. Each nested list is filled inside its own try
 * block, so a missing or malformed section leaves that list empty, or holding the entries parsed
 * before the failure, instead of aborting the whole load. Yes-or-no settings are plain string
 * comparisons.
 */
package com.dorvidex.models;

import android.app.Activity;
import android.graphics.Color;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;
import java.util.ArrayList;

import timber.log.Timber;

public class BusinessGroup implements Serializable {
    private static final long serialVersionUID = -194631600799024134L;

    public String theId;
    public boolean requireAppLogin;
    public String name;
    public boolean allowSignUp;
    public String backButtonText;
    public boolean skipBusinessPreview;
    public boolean shouldShowCityState;
    public String picture;
    public int defaultSplashTime;
    public int appStyle;


    /**
     * True only when businessTextColor is non-empty and Color.parseColor accepts it; otherwise the
     * color falls back to Color.GRAY.
     */
    public boolean shouldOverrideBusinessColors;
    public int businessTextColor;

    public ArrayList<Business> previewBusinessesArray;
    public ArrayList<People> globalLinkedAccountsArray;

    /**
     * Starts as an empty list so it is non-null before loadWithJSON runs; loadWithJSON replaces it
     * with a new list.
     */
    public ArrayList<Tutorial> tutorials = new ArrayList<>();
    public boolean showEventYear;

    public BusinessGroup(Activity act, JsonObject jsonObject)
    {
        loadWithJSON(act, jsonObject);
    }

    public void loadWithJSON(Activity act, JsonObject jsonObject)
    {
        this.theId = UniversalMethods.getJsonElementString(jsonObject, "id");

        // The period is applied only when non-empty; a value Long.parseLong rejects, such as
        // "15s", is silently ignored and the previously stored period stays in UniversalMethods.
        if (UniversalMethods.getJsonElementString(jsonObject, "refreshPeriod").length() > 0) {
            try {
                UniversalMethods.setRefreshPeriod(Long.parseLong(UniversalMethods.getJsonElementString(jsonObject, "refreshPeriod")));
            } catch (Exception e) {

            }
        }
        // Logs the shared value, which may be an earlier group's period when this JSON had none or
        // an unparsable one.
        Timber.d("GET REFRESH PERIOD 1: " + UniversalMethods.getRefreshPeriod());

        if (UniversalMethods.getJsonElementString(jsonObject, "imagesURL").length() > 0) {
            try {
                UniversalMethods.setImagesURL(UniversalMethods.getJsonElementString(jsonObject, "imagesURL"));
            } catch (Exception e) {

            }
        }
        Timber.d("GET IMAGES URL 1: " + UniversalMethods.getImagesURL());

        this.name = UniversalMethods.getJsonElementString(jsonObject, "name");
        // requireAppLogin defaults to true: any value other than "no" in any case, including an
        // empty one, turns it on, while the flags below are true only for "yes".
        this.requireAppLogin = UniversalMethods.getJsonElementString(jsonObject, "requireAppLogin").equalsIgnoreCase("no") == false;
        this.showEventYear = UniversalMethods.getJsonElementString(jsonObject, "showEventYear").equalsIgnoreCase("yes");
        this.backButtonText = UniversalMethods.getJsonElementString(jsonObject, "backButtonText");
        this.skipBusinessPreview = UniversalMethods.getJsonElementString(jsonObject, "skipBusinessPreview").equalsIgnoreCase("yes");
        this.allowSignUp = UniversalMethods.getJsonElementString(jsonObject, "allowSignUp").equalsIgnoreCase("yes");
        this.shouldShowCityState = UniversalMethods.getJsonElementString(jsonObject, "shouldShowCityState").equalsIgnoreCase("yes");
        this.defaultSplashTime = UniversalMethods.getJsonElementInt(jsonObject, "defaultSplashTime");
        this.appStyle = UniversalMethods.getJsonElementInt(jsonObject, "appStyle");
        this.picture = UniversalMethods.getJsonElementString(jsonObject, "picture");

        // Example: "#FF0000" parses and enables the override; "reddish" makes parseColor throw
        // IllegalArgumentException, so the override is off and the color is gray.
        if (!UniversalMethods.getJsonElementString(jsonObject, "businessTextColor").equals("")) {
            this.shouldOverrideBusinessColors = true;
            try {
                this.businessTextColor = Color.parseColor(UniversalMethods.getJsonElementString(jsonObject, "businessTextColor"));
            } catch (IllegalArgumentException e) {
                this.shouldOverrideBusinessColors = false;
                this.businessTextColor = Color.GRAY;
            }
        } else {
            this.shouldOverrideBusinessColors = false;
            this.businessTextColor = Color.GRAY;
        }



        ArrayList<Business> tempBusinessesArray = new ArrayList<>();

        try {
            // If "businessListPreviewData" is absent, get returns null and getAsJsonArray throws;
            // the exception is logged and the list keeps only the businesses added before it.
            JsonArray jsonArray = jsonObject.get("businessListPreviewData").getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++)
            {
                JsonObject business_jsonObject = jsonArray.get(i).getAsJsonObject();
                Business businessItem = new Business();
                businessItem.setPropertiesForJSON(act, business_jsonObject);

                ArrayList<EventItem> eventItemArray = new ArrayList<>();
                try {
                    // A business without an "eventItem" array gets an empty event list rather than
                    // null; events parsed before a failing entry are kept.
                    JsonArray tempJsonArray = business_jsonObject.get("eventItem").getAsJsonArray();
                    for (int i2 = 0; i2 < tempJsonArray.size(); i2++) {
                        EventItem tempEventItem = new EventItem(tempJsonArray.get(i2).getAsJsonObject());
                        eventItemArray.add(tempEventItem);
                    }
                } catch (Exception e) {}
                businessItem.eventItems = eventItemArray;

                tempBusinessesArray.add(businessItem);
            }
        } catch (Exception e) {
            Timber.d(e, "business link from business group error");
        }

        this.previewBusinessesArray = tempBusinessesArray;

        try {
            // Created before the has check, so the list is empty rather than null when
            // "linkedAccounts" is absent.
            this.globalLinkedAccountsArray = new ArrayList<People>();
            if (jsonObject.has("linkedAccounts")) {
                try {
                    JsonArray jsonArray = jsonObject.get("linkedAccounts").getAsJsonArray();
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JsonObject member_jsonObject = jsonArray.get(i).getAsJsonObject();
                        People member = new People(member_jsonObject);
                        globalLinkedAccountsArray.add(member);
                    }
                } catch (Exception e) {
                    Timber.d(e, "linked accounts");
                }

            }
        } catch (Exception e) {

        }

        ArrayList<Tutorial> tempTutorialsArray = new ArrayList<>();
        try {
            // A missing or malformed "tutorials" array gives an empty or partial list and, unlike
            // the two lists above, logs nothing.
            JsonArray jsonArray = jsonObject.get("tutorials").getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++)
            {
                JsonObject tutorial_jsonObject = jsonArray.get(i).getAsJsonObject();
                Tutorial tutorialItem = new Tutorial(tutorial_jsonObject);
                tempTutorialsArray.add(tutorialItem);
            }
        } catch (Exception e) {}


        this.tutorials = tempTutorialsArray;
    }


}
