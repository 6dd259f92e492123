/*
 * Holds an image pack's id and dock image value, each copied as a string from the JSON keys "id"
 * and "dockImage".
 */
package com.dorvidex.models;

import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;

public class ImagePack implements Serializable {
    private static final long serialVersionUID = -1406097486482960585L;

    public String theId;
    public String dockImage;

    public ImagePack(JsonObject jsonObject)
    {
        this.theId = UniversalMethods.getJsonElementString(jsonObject, "id");
        this.dockImage = UniversalMethods.getJsonElementString(jsonObject, "dockImage");
    }
}
