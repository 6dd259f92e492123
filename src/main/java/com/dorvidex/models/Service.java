/*
 * Reads one service entry from JSON: its text fields, linked document ids, website links and photo
 * categories. Each nested array is read inside its own try, so a bad or missing array leaves an
 * empty or partly filled list without affecting the others. The section_id field falls back to
 * "-1" when empty.
 */
package com.dorvidex.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;
import java.util.ArrayList;

public class Service  implements Serializable{
		
	private static final long serialVersionUID = 5474686072226321901L;
	public String theId;
	public String title;
	public String description;
	public String photo;
	/**
	 * The photo categories are parsed with SectionCategory, so they pick up the same "Show All"
	 * sub-category rule.
	 */
	public ArrayList<SectionCategory> photoCategoriesArray;
	public String photosCategoryButtonText;
    public ArrayList<String> documentArray;
    public ArrayList<WebsiteItemLink> websiteLinks;
    public String section_id;
    
	
	public Service(JsonObject serviceObject)
	{
		//assign the primary identifier
		theId = UniversalMethods.getJsonElementString(serviceObject, "id");
		title = UniversalMethods.getJsonElementString(serviceObject, "title");
		description = UniversalMethods.getJsonElementString(serviceObject, "description");
		photo = UniversalMethods.getJsonElementString(serviceObject, "photo");
		photosCategoryButtonText = UniversalMethods.getJsonElementString(serviceObject, "photosCategoryButtonText");
		// Each list is created before its read, so it is never null after construction even when
		// the key is missing.
		documentArray = new ArrayList<String>();
		try
		{
			// Each element must be a string id. A non-string stops the loop and keeps the earlier
			// ids.
			JsonArray docArray = serviceObject.get("documentLink").getAsJsonArray();
			for (int i = 0; i < docArray.size();i++)
			{
				String documentId = docArray.get(i).getAsString();			
				documentArray.add(documentId);
			}			
		}catch(Exception e) {}
		
		websiteLinks = new ArrayList<WebsiteItemLink>();
		try
		{
			JsonArray linksArray = serviceObject.get("websiteLinks").getAsJsonArray();
			for (int i = 0; i < linksArray.size();i++)
			{
				JsonObject link = linksArray.get(i).getAsJsonObject();
				websiteLinks.add(new WebsiteItemLink(link));
			}			
		}catch(Exception e) {}
		
		this.photoCategoriesArray = new ArrayList<SectionCategory>();
		try
		{
			JsonArray categoryArray = serviceObject.get("photosCategoryArray").getAsJsonArray();		
			for(int i = 0; i < categoryArray.size(); i++)
			{
				JsonObject categoryObject = categoryArray.get(i).getAsJsonObject();
				SectionCategory newCategory = new SectionCategory(categoryObject);
				this.photoCategoriesArray.add(newCategory);
			}
		}catch(Exception e) {}
		
		// An empty section_id becomes "-1", matching the id used by custom sections.
		if(UniversalMethods.getJsonElementString(serviceObject, "section_id").length() > 0)
			section_id = UniversalMethods.getJsonElementString(serviceObject, "section_id");
		else
			section_id = "-1";
		
	}
}
