/*
 * Holds a rule read from JSON that ties a value and a rule type to an object given by its type and
 * id, together with a time zone. All six fields are stored as raw strings.
 */
package com.dorvidex.models;

import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;

public class DisplayRule implements Serializable {
    private static final long serialVersionUID = -4324411682065911191L;

    public enum DisplayRuleType
    {
        None,
        Active,
        Preview
    }

    public String theId;
    public String objectType;
    public String object_id;
    public String value;
    /**
     * Kept as the JSON string; the constructor does not map it to DisplayRuleType.
     */
    public String ruleType;
    /**
     * Stored as given, with no parsing or validation here.
     */
    public String timeZone;

    public DisplayRule(JsonObject jsonObject)
    {
        this.theId = UniversalMethods.getJsonElementString(jsonObject, "id");
        this.objectType = UniversalMethods.getJsonElementString(jsonObject, "objectType");
        this.object_id = UniversalMethods.getJsonElementString(jsonObject, "object_id");
        this.value = UniversalMethods.getJsonElementString(jsonObject, "value");
        this.ruleType = UniversalMethods.getJsonElementString(jsonObject, "ruleType");
        this.timeZone = UniversalMethods.getJsonElementString(jsonObject, "timeZone");
    }


}
