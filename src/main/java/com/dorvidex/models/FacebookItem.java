/*
 * Holds a Facebook post read from JSON, setting the inherited NewsFeedItem title, description and
 * creationDate alongside post-specific fields. Each field is stored as the raw string under the
 * key of the same name.
 */
package com.dorvidex.models;

import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;

public class FacebookItem extends NewsFeedItem implements Serializable {
    private static final long serialVersionUID = -8055505036211641724L;

    /**
     * Unlike most models here, the identifier comes from the key "facebookId" rather than "id".
     */
    public String facebookId;
    public String facebookURL;

    public String postDescription;
    public String picture;
    public String link;
    public String source;
    public String name;
    /**
     * Read from "postType" as a plain string; nothing in this class interprets it.
     */
    public String postType;

    public FacebookItem(JsonObject jsonObject)
    {
        this.facebookId = UniversalMethods.getJsonElementString(jsonObject, "facebookId");
        this.facebookURL = UniversalMethods.getJsonElementString(jsonObject, "facebookURL");

        this.title = UniversalMethods.getJsonElementString(jsonObject, "title");
        this.description = UniversalMethods.getJsonElementString(jsonObject, "description");
        this.creationDate = UniversalMethods.getJsonElementString(jsonObject, "creationDate");

        this.postDescription = UniversalMethods.getJsonElementString(jsonObject, "postDescription");
        this.picture = UniversalMethods.getJsonElementString(jsonObject, "picture");
        this.link = UniversalMethods.getJsonElementString(jsonObject, "link");
        this.source = UniversalMethods.getJsonElementString(jsonObject, "source");
        this.name = UniversalMethods.getJsonElementString(jsonObject, "name");

        this.postType = UniversalMethods.getJsonElementString(jsonObject, "postType");
    }
}
