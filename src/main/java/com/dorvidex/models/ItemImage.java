/*
 * Holds an item image's id and photo value, copied as strings from the JSON keys "id" and "photo".
 */
package com.dorvidex.models;

import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;

public class ItemImage implements Serializable {
    private static final long serialVersionUID = 3535478678251452584L;

    public String theId;
    public String photo;

    public ItemImage(JsonObject jsonObject)
    {
        this.theId = UniversalMethods.getJsonElementString(jsonObject, "id");
        this.photo = UniversalMethods.getJsonElementString(jsonObject, "photo");

    }
}
