/*
 * Holds one price line of a menu item. MenuItem's constructor builds one for each element of its
 * "prices" array and keeps them in JSON order.
 */
package com.dorvidex.models;

import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;

public class MenuItemPrice implements Serializable {

    private static final long serialVersionUID = 8634973595673184603L;
    public String theId;
    public String menuItem_id;
    public String text;
    public int position;

    public MenuItemPrice(JsonObject jsonObject) {

        theId = UniversalMethods.getJsonElementString(jsonObject, "id");
        menuItem_id = UniversalMethods.getJsonElementString(jsonObject, "menuItem_id");
        text = UniversalMethods.getJsonElementString(jsonObject, "text");
        // Read with the integer helper, unlike the string fields above.
        position = UniversalMethods.getJsonElementInt(jsonObject, "position");
    }
}
