/*
 * Builds a news entry from a Gson JsonObject. It fills the inherited title, description and
 * creation date and adds its own id and photo.
 */
package com.dorvidex.models;

import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;

public class NewsItem extends NewsFeedItem implements Serializable {

    private static final long serialVersionUID = 3822392943968722637L;
    public String theId;
    public String photo;

    public NewsItem(JsonObject jsonObject) {

        theId = UniversalMethods.getJsonElementString(jsonObject, "id");
        title = UniversalMethods.getJsonElementString(jsonObject, "title");
        description = UniversalMethods.getJsonElementString(jsonObject, "description");

        // Stored as the raw JSON text. Nothing here parses it into a date.
        creationDate = UniversalMethods.getJsonElementString(jsonObject, "creationDate");
        photo = UniversalMethods.getJsonElementString(jsonObject, "photo");
    }
}
