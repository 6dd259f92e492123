/*
 * Holds one photo entry for the news feed. Its id and image name are set here, and title,
 * description and creationDate are fields inherited from NewsFeedItem. It can be filled from JSON
 * or created with every field set to an empty string.
 */
package com.dorvidex.models;

import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;

public class PhotoItem extends NewsFeedItem  implements Serializable {

	private static final long serialVersionUID = 1902483559953728324L;
	public String theId, imageName;

	/**
	 * Empty strings instead of nulls, so callers can use the fields without null checks.
	 */
	public PhotoItem(){
		theId = "";
		title = "";
		description = "";
		creationDate = "";
		imageName = "";
	}
	
	public PhotoItem(JsonObject theJsonObject){
		this.theId = UniversalMethods.getJsonElementString(theJsonObject, "id");
		this.title = UniversalMethods.getJsonElementString(theJsonObject, "title");
		this.description = UniversalMethods.getJsonElementString(theJsonObject, "description");
		this.creationDate = UniversalMethods.getJsonElementString(theJsonObject, "creationDate");
		this.imageName = UniversalMethods.getJsonElementString(theJsonObject, "imageName");
	}
}
