/*
 * Turns one category's JSON into a record of its id, name, flags, position, linked object ids and
 * sub-categories. When a category has at least one sub-category, a synthetic "Show All" entry is
 * placed first. Parsing errors are swallowed, so the lists keep whatever was read before the
 * failure.
 */
package com.dorvidex.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;
import java.util.ArrayList;

public class SectionCategory  implements Serializable{
	
	private static final long serialVersionUID = 1083626378520622098L;
	
	public String theId;
	public String name;
	public String isActive;
	public String privacy;
	public String isDefault;
	public String headerText;
	public String templateCategory_id;
	public int position;
	/**
	 * Object ids taken from the "objectLink" array. It is null on instances made with the no-arg
	 * constructor.
	 */
	public ArrayList<String> objectArray;
	public ArrayList<SubCategory> subCategoriesArray;
	
	public SectionCategory(JsonObject categoryObject)
	{
		//id
		theId = UniversalMethods.getJsonElementString(categoryObject, "id");
		//name
		name = UniversalMethods.getJsonElementString(categoryObject, "name");
		//isActive
		isActive = UniversalMethods.getJsonElementString(categoryObject, "isActive");
		//privacy
		privacy = UniversalMethods.getJsonElementString(categoryObject, "privacy");
		//isDefault
		isDefault = UniversalMethods.getJsonElementString(categoryObject, "isDefault");
		position = UniversalMethods.getJsonElementInt(categoryObject, "position");
		headerText = UniversalMethods.getJsonElementString(categoryObject, "headerText"); 
		templateCategory_id = UniversalMethods.getJsonElementString(categoryObject, "templateCategory_id");  
		// The list exists before the read, so a missing or non-array "objectLink" leaves it empty
		// rather than null.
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
		
		subCategoriesArray = new ArrayList<SubCategory>();
		try 
		{
			JsonArray subCategories = categoryObject.get("subCategories").getAsJsonArray();
			// The "Show All" entry (id "-1", position -1) is added only for a non-empty array. For
			// example, two JSON sub-categories produce a list of three. An empty array adds
			// nothing.
			if(subCategories.size() > 0)
			{
				SubCategory sub = new SubCategory();
				sub.theId = "-1";
				sub.name = "Show All";
				sub.position = -1;
				subCategoriesArray.add(sub);
			}
			for(int i = 0; i < subCategories.size(); i++)
			{
				subCategoriesArray.add(new SubCategory(subCategories.get(i).getAsJsonObject()));
			}
		}catch(Exception e) {}
	}
	
	/**
	 * Only the sub-category list is created. Section.getCategoryArray sets the remaining fields
	 * itself for its synthetic "All" entry.
	 */
	public SectionCategory()
	{
		subCategoriesArray = new ArrayList<SubCategory>();
	}
	
	/**
	 * True only for exactly "yes", case-sensitive. Null and every other value give false.
	 */
	public boolean checkIsDefault()
	{
		if(isDefault == null)			
			return false;		
		
		if(isDefault.equals("yes"))
			return true;
		else
			return false;
	}
}
