/*
 * Adds baseSection_id, read from the JSON key "baseSection_id", to the fields CustomHomeButton
 * reads; the constructor runs the superclass parse first and then reads the same three keys again.
 */
package com.dorvidex.models;

import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

public class CustomSectionButton extends CustomHomeButton {

    public String baseSection_id;

    public CustomSectionButton(JsonObject jsonObject)
    {
        super(jsonObject);

        this.theId = UniversalMethods.getJsonElementString(jsonObject, "id");
        this.title = UniversalMethods.getJsonElementString(jsonObject, "title");
        this.section_id = UniversalMethods.getJsonElementString(jsonObject, "section_id");
        this.baseSection_id = UniversalMethods.getJsonElementString(jsonObject, "baseSection_id");

    }
}
