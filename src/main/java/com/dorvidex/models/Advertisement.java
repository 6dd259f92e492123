/*
 * Builds an advertisement record from a JSON object, copying its string fields and an integer
 * display time through UniversalMethods helpers; the no-argument constructor leaves every field at
 * its Java default.
 */
package com.dorvidex.models;

import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;

public class Advertisement implements Serializable {
    private static final long serialVersionUID = -4623499902318627201L;

    /**
     * Neither constructor reads this from JSON, so it starts false until other code sets it.
     */
    public boolean displayed;
    public String theId;
    public String name;
    public String image;
    public String type;
    public String data;
    public String location_id;
    public int displayTime;

    public Advertisement()
    {

    }

    public Advertisement(JsonObject jsonObject)
    {
        // The JSON key "id" is stored in theId.
        this.theId = UniversalMethods.getJsonElementString(jsonObject, "id");
        this.name = UniversalMethods.getJsonElementString(jsonObject, "name");
        this.image = UniversalMethods.getJsonElementString(jsonObject, "image");
        this.type = UniversalMethods.getJsonElementString(jsonObject, "type");
        this.data = UniversalMethods.getJsonElementString(jsonObject, "data");
        this.location_id = UniversalMethods.getJsonElementString(jsonObject, "location_id");

        this.displayTime = UniversalMethods.getJsonElementInt(jsonObject, "displayTime");
    }



}
