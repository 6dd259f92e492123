/*
 * Holds a classification's id, category id and image value, each copied as a string from the
 * matching JSON key through UniversalMethods.getJsonElementString.
 */
package com.dorvidex.models;

import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;

public class CustomClassification implements Serializable {
    public String theId;
    public String category_id;
    public String classificationImage;

    public CustomClassification(JsonObject jsonObject)
    {
        this.theId = UniversalMethods.getJsonElementString(jsonObject, "id");
        this.category_id = UniversalMethods.getJsonElementString(jsonObject, "category_id");
        this.classificationImage = UniversalMethods.getJsonElementString(jsonObject, "classificationImage");
    }


}
