/*
 * Reads one testimonial entry from JSON into string fields, copying each value as it is read.
 */
package com.dorvidex.models;

import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;

public class Testimonial implements Serializable{
	
	private static final long serialVersionUID = 4791835313626836902L;
	
	public String theId;
    public String picture;
    public String itemDescription;
    public String date;
    public String name;
    public String youtube;

    public Testimonial(JsonObject object)
    {
    	theId = UniversalMethods.getJsonElementString(object, "id");
    	picture = UniversalMethods.getJsonElementString(object, "picture");
    	// The JSON key "description" is stored under itemDescription.
    	itemDescription = UniversalMethods.getJsonElementString(object, "description");
    	date = UniversalMethods.getJsonElementString(object, "date");
    	name = UniversalMethods.getJsonElementString(object, "name");
    	youtube = UniversalMethods.getJsonElementString(object, "youtube");
    }
}
