/*
 * Records a favorite that links a person id to an object id in the named table, with all four
 * values copied as strings from JSON and the key "id" stored as theId.
 */
package com.dorvidex.models;

import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;

public class Favorite implements Serializable {
    private static final long serialVersionUID = 4954875286973650895L;

    public String theId;
    public String people_id;
    public String object_id;
    public String tableName;

    public Favorite(JsonObject jsonObject)
    {
        this.theId = UniversalMethods.getJsonElementString(jsonObject, "id");
        this.people_id = UniversalMethods.getJsonElementString(jsonObject, "people_id");
        this.object_id = UniversalMethods.getJsonElementString(jsonObject, "object_id");
        this.tableName = UniversalMethods.getJsonElementString(jsonObject, "tableName");
    }
}
