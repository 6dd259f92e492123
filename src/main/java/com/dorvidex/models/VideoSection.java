/*
 * Serializable model of a named video section; the no-argument constructor leaves both fields
 * null, while the JSON constructor fills them from the "id" and "name" keys.
 */
package com.dorvidex.models;

import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;

public class VideoSection implements Serializable {
	private static final long serialVersionUID = 7467681486450272138L;

	public String theId;
	public String name;
	
	public VideoSection() {}
	
	public VideoSection(JsonObject data) {
		
		theId = UniversalMethods.getJsonElementString(data,"id");
		name = UniversalMethods.getJsonElementString(data,"name");

	}
}
