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
	public ArrayList<SectionCategory> photoCategoriesArray;
	public String photosCategoryButtonText;
    public ArrayList<String> documentArray;
    public ArrayList<WebsiteItemLink> websiteLinks;
    public String section_id;
    
	
	public Service(JsonObject artObject)
	{
		//assign the primary identifier
		theId = UniversalMethods.getJsonElementString(artObject, "id");
		title = UniversalMethods.getJsonElementString(artObject, "title");
		description = UniversalMethods.getJsonElementString(artObject, "description");
		photo = UniversalMethods.getJsonElementString(artObject, "photo");
		photosCategoryButtonText = UniversalMethods.getJsonElementString(artObject, "photosCategoryButtonText");
		documentArray = new ArrayList<String>();
		try
		{
			JsonArray docArray = artObject.get("documentLink").getAsJsonArray();
			for (int i = 0; i < docArray.size();i++)
			{
				String documentId = docArray.get(i).getAsString();			
				documentArray.add(documentId);
			}			
		}catch(Exception e) {}
		
		websiteLinks = new ArrayList<WebsiteItemLink>();
		try
		{
			JsonArray linksArray = artObject.get("websiteLinks").getAsJsonArray();
			for (int i = 0; i < linksArray.size();i++)
			{
				JsonObject link = linksArray.get(i).getAsJsonObject();
				websiteLinks.add(new WebsiteItemLink(link));
			}			
		}catch(Exception e) {}
		
		this.photoCategoriesArray = new ArrayList<SectionCategory>();
		try
		{
			JsonArray categoryArray = artObject.get("photosCategoryArray").getAsJsonArray();		
			for(int i = 0; i < categoryArray.size(); i++)
			{
				JsonObject categoryObject = categoryArray.get(i).getAsJsonObject();
				SectionCategory newCategory = new SectionCategory(categoryObject);
				this.photoCategoriesArray.add(newCategory);
			}
		}catch(Exception e) {}
		
		if(UniversalMethods.getJsonElementString(artObject, "section_id").length() > 0)
			section_id = UniversalMethods.getJsonElementString(artObject, "section_id");
		else
			section_id = "-1";
		
	}
}
