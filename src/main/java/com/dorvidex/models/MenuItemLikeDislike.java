/*
 * Holds one server-side like or dislike record for a menu item, copied from Gson JSON. MenuItem
 * falls back to this status only when no local override is stored for the item.
 */
package com.dorvidex.models;

import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;

public class MenuItemLikeDislike implements Serializable {

    private static final long serialVersionUID = -2542837580195394220L;
    public String theId;
    public String menuItem_id;
    public String device_id;
    /**
     * MenuItem compares this value to "like" and "dislike" ignoring case; any other value shows
     * both buttons off.
     */
    public String status;

    public MenuItemLikeDislike(JsonObject jsonObject) {

        theId = UniversalMethods.getJsonElementString(jsonObject, "id");
        menuItem_id = UniversalMethods.getJsonElementString(jsonObject, "menuItem_id");
        device_id = UniversalMethods.getJsonElementString(jsonObject, "device_id");
        status = UniversalMethods.getJsonElementString(jsonObject, "status");

    }
}
