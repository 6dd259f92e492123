/*
 * Reads one sub-category from JSON: id, name, position, header text and the object ids it links
 * to.
 */
package com.dorvidex.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;
import java.util.ArrayList;

public class SubCategory  implements Serializable{
	
	private static final long serialVersionUID = 6156998138906310712L;
	
	public String theId;
	public String name;
	public int position;
	public String headerText;

	public ArrayList<String> objectArray;
	
	public SubCategory(JsonObject categoryObject)
	{
		//id
		theId = UniversalMethods.getJsonElementString(categoryObject, "id");
		//name
		name = UniversalMethods.getJsonElementString(categoryObject, "name");

		position = UniversalMethods.getJsonElementInt(categoryObject, "position");
		headerText = UniversalMethods.getJsonElementString(categoryObject, "headerText"); 

		// Created before the read, so a missing "objectLink" gives an empty list. A non-string
		// element stops parsing and keeps the earlier ids.
		objectArray = new ArrayList<String>();
		try
		{
			JsonArray categoryArray = categoryObject.get("objectLink").getAsJsonArray();		
			for(int i = 0; i < categoryArray.size(); i++)
			{
				String objectId = categoryArray.get(i).getAsString();
				objectArray.add(objectId);
			}			
		}catch(Exception e) {}	
	}
	
	/**
	 * Leaves objectArray null. SectionCategory uses this constructor for its "Show All" entry and
	 * sets only id, name and position.
	 */
	public SubCategory()
	{
		
	}
	
}
