/*
 * Holds a social media link's title, url and icon, each copied as a string from the JSON key of
 * the same name, with the key "id" stored as theId.
 */
package com.dorvidex.models;

import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;

public class CustomSocialMedia implements Serializable {
    /**
     * Serialized instances stay compatible only while this value is kept unchanged.
     */
    private static final long serialVersionUID = -5232883800591617402L;

    public String theId;
    public String title;
    public String url;
    public String icon;


    public CustomSocialMedia(JsonObject jsonObject)
    {
        this.theId = UniversalMethods.getJsonElementString(jsonObject, "id");
        this.title = UniversalMethods.getJsonElementString(jsonObject, "title");
        this.url = UniversalMethods.getJsonElementString(jsonObject, "url");
        this.icon = UniversalMethods.getJsonElementString(jsonObject, "icon");
    }
}
