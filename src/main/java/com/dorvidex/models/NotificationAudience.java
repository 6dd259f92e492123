/*
 * Holds one notification audience choice, an id, a name and a selected flag, parsed from Gson
 * JSON. The flag is true only for a case-insensitive "yes".
 */
package com.dorvidex.models;

import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;

public class NotificationAudience implements Serializable {

    public String theId;
    public String name;
    /**
     * Starts from the JSON "checked" text, with "yes" giving true and anything else giving false.
     */
    public boolean checked;

    public NotificationAudience(JsonObject jsonObject) {

        theId = UniversalMethods.getJsonElementString(jsonObject, "id");
        name = UniversalMethods.getJsonElementString(jsonObject, "name");
        checked = UniversalMethods.getJsonElementString(jsonObject, "checked").equalsIgnoreCase("yes");
    }
}
