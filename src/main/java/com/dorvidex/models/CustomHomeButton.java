/*
 * Holds a button's id, title and section id, each read as a string from the JSON keys "id",
 * "title" and "section_id"; CustomSectionButton extends it.
 */
package com.dorvidex.models;

import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;

public class CustomHomeButton implements Serializable {
    public String theId;
    public String title;
    public String section_id;

    public CustomHomeButton(JsonObject jsonObject)
    {
        this.theId = UniversalMethods.getJsonElementString(jsonObject, "id");
        this.title = UniversalMethods.getJsonElementString(jsonObject, "title");
        this.section_id = UniversalMethods.getJsonElementString(jsonObject, "section_id");

    }
}
