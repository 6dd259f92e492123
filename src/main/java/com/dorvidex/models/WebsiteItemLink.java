/*
 * Serializable model of a named web link, its id, name and url each read as a string from the
 * matching keys of a JSON object.
 */
package com.dorvidex.models;

import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;

public class WebsiteItemLink implements Serializable {
	private static final long serialVersionUID = -8193154746475024197L;

	public String theId;
	public String name;
	public String url;
		
	public WebsiteItemLink(JsonObject data) {
		
		theId = UniversalMethods.getJsonElementString(data,"id");
		name = UniversalMethods.getJsonElementString(data,"name");
		url = UniversalMethods.getJsonElementString(data,"url");
	}
}
