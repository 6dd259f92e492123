/*
 * Builds one app section from its JSON description, fills in defaults for missing or unparseable
 * values, and then answers questions about it at run time. The constructor reads every field once
 * and keeps whatever part of each nested array parsed before an error. The factory and copy
 * methods make synthetic sections. The query methods combine the customization list with login
 * state held in the Activity's stored values to decide which categories, including a generated
 * "All" entry, a screen should list and where that entry goes.
 */
package com.dorvidex.models;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dorvidex.customclass.CustomFragment;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;
import java.util.ArrayList;

public class Section  implements Serializable{
	
	private static final long serialVersionUID = 3021827450641329471L;

	/**
	 * Custom sections use "-1"; getCustomSectionButtonArray compares buttons against this value.
	 */
	public String theId;
	public String showsOnDock;
	public String showsOnSide;
	public String showIcon;
	public String privacy;
	
	public String name;
	public String template_id;
	public int dockPosition;
	public int sidePosition;
	public String showAllCategory;
	public String privacyAllCategory;
	public String website;
	public String allCategoryHeaderText;
	public String allCategoryName;
	public int allCategoryPosition; //if set to positive int, it will override default sort order and be set to appear in its position.
	public String initialCategoryId;
	
	public ImagePack imagePack;
	/**
	 * Always a list after the JSON constructor. The no-arg constructor leaves it null, and
	 * createCustomSection stores whatever list it is given, which is why getCategoryArray
	 * null-checks it.
	 */
	public ArrayList<SectionCategory> sectionCategoryArray;
	/**
	 * Initialised here so the customization lookups can iterate safely on sections made by
	 * createCustomSection, which never assigns this list.
	 */
	public ArrayList<SectionCustomization> sectionCustomizationArray = new ArrayList<SectionCustomization>();
	public ArrayList<String> multiSectionLinks = new ArrayList<String>(); 
	
	public String version;
	
	public String customizations;
	public String customizationMessage;
	public boolean showSlider;
	public boolean orderByPosition;
	
	public Section(JsonObject sectionObject)
	{
		theId = UniversalMethods.getJsonElementString(sectionObject, "id");
		showsOnDock = UniversalMethods.getJsonElementString(sectionObject, "showsOnDock");
		showsOnSide = UniversalMethods.getJsonElementString(sectionObject, "showsOnSide");
		showIcon = UniversalMethods.getJsonElementString(sectionObject, "showIcon");
		privacy = UniversalMethods.getJsonElementString(sectionObject, "privacy");
		
		name = UniversalMethods.getJsonElementString(sectionObject, "name");
		template_id = UniversalMethods.getJsonElementString(sectionObject, "template_id");
		dockPosition = UniversalMethods.getJsonElementInt(sectionObject, "dockPosition");
		sidePosition = UniversalMethods.getJsonElementInt(sectionObject, "sidePosition");
		showAllCategory = UniversalMethods.getJsonElementString(sectionObject, "showAllCategory");
		privacyAllCategory = UniversalMethods.getJsonElementString(sectionObject, "privacyAllCategory");
		website = UniversalMethods.getJsonElementString(sectionObject, "website");
		allCategoryHeaderText = UniversalMethods.getJsonElementString(sectionObject, "allCategoryHeaderText"); 
		allCategoryName = UniversalMethods.getJsonElementString(sectionObject, "allCategoryName"); 
		// An empty name falls back to "All", so the generated category always has a label.
		if(allCategoryName.length() == 0)
			allCategoryName = "All";
			
		
		try
		{
			// Any parse failure, such as "abc" or a missing value, leaves 0. Zero means the "All"
			// entry goes to the front.
			allCategoryPosition = Integer.parseInt(UniversalMethods.getJsonElementString(sectionObject, "allCategoryPosition"));
		}catch(Exception e) {allCategoryPosition = 0;}
		initialCategoryId = UniversalMethods.getJsonElementString(sectionObject, "initialCategoryId"); 
		
		//imagePack...
		try
		{
			// imagePack stays null when the key is absent or is not an object.
			JsonObject imagePackObject = sectionObject.get("imagePack").getAsJsonObject();
			this.imagePack = new ImagePack(imagePackObject);
		}catch(Exception e){}
		//category
		try
		{
			// The list is created before the read, so a missing "category" key leaves it empty. A
			// bad element part-way through keeps the categories parsed before it.
			this.sectionCategoryArray = new ArrayList<SectionCategory>();
			JsonArray categoryArray = sectionObject.get("category").getAsJsonArray();		
			for(int i = 0; i < categoryArray.size(); i++)
			{
				JsonObject categoryObject = categoryArray.get(i).getAsJsonObject();
				SectionCategory newCategory = new SectionCategory(categoryObject);
				this.sectionCategoryArray.add(newCategory);
			}
		}catch(Exception e) {}
		
		version = UniversalMethods.getJsonElementString(sectionObject, "version");
		customizations = UniversalMethods.getJsonElementString(sectionObject, "customizations");
		customizationMessage = UniversalMethods.getJsonElementString(sectionObject, "customizationMessage");
		// Only "no", in any letter case, turns the slider off. Any other value, including an empty
		// string, leaves it on.
		showSlider = !(UniversalMethods.getJsonElementString(sectionObject, "showSlider").equalsIgnoreCase("no"));
		// The opposite default to showSlider: only "yes", in any letter case, enables it.
		orderByPosition = UniversalMethods.getJsonElementString(sectionObject, "orderByPosition").equalsIgnoreCase("yes");
		
		try
		{
			// This replaces the field's initial list. A failure part-way keeps the entries parsed
			// so far.
			this.sectionCustomizationArray = new ArrayList<SectionCustomization>();
			JsonArray sectionCustomizationsArray = sectionObject.get("sectionCustomizations").getAsJsonArray();		
			for(int i = 0; i < sectionCustomizationsArray.size(); i++)
			{
				JsonObject sectionCustomizationObject = sectionCustomizationsArray.get(i).getAsJsonObject();
				SectionCustomization newSectionCustomization = new SectionCustomization(sectionCustomizationObject);
				this.sectionCustomizationArray.add(newSectionCustomization);
			}
		}catch(Exception e) {}
		
		try
		{
			// Each element must be a string id. A non-string stops the loop and keeps the earlier
			// ids.
			multiSectionLinks = new ArrayList<String>();
			JsonArray multiSectionArray = sectionObject.get("multiSectionLinks").getAsJsonArray();		
			for(int i = 0; i < multiSectionArray.size(); i++)
			{
				String multiSectionId = multiSectionArray.get(i).getAsString();
				multiSectionLinks.add(multiSectionId);
			}
		}catch(Exception e) {}
	}
	
	/**
	 * Leaves sectionCategoryArray and imagePack null and the booleans false. Callers such as the
	 * two factories below must fill the fields.
	 */
	public Section() {
	}

	/**
	 * Builds a hidden, private section around a caller-supplied category list. Its id is "-1" and
	 * its allCategoryPosition of -1 would put any "All" entry first. showSlider is not set, so it
	 * is false.
	 */
	public static Section createCustomSection(String sectionName, ArrayList<SectionCategory> categories)
	{
		Section section = new Section();
		section.theId = "-1";
		section.showsOnDock = "no";
		section.showsOnSide = "no";
		section.showIcon = "no";
		section.dockPosition = -1;
		section.sidePosition = -1;
		section.privacy = "private";
		section.showAllCategory = "no";
		section.privacyAllCategory = "private";
		section.name = sectionName;
		section.template_id = "";
		section.website = "";
		section.allCategoryPosition = -1;
		section.initialCategoryId = "";
		section.sectionCategoryArray = categories;		
		section.imagePack = null;
		section.version = "";
		section.customizations = "";
		section.customizationMessage = "";
		section.allCategoryHeaderText = "";
		section.allCategoryName = "All";
		section.orderByPosition = false;
		return section;
	}
	
	/**
	 * Copies this section's settings under a new id, but with an empty category list. imagePack is
	 * not copied and stays null. multiSectionLinks gets a fresh empty list from its field
	 * initialiser.
	 */
	public Section createNewSectionBasedOnSectionSetId(String setId)
	{
		Section section = new Section();
		section.theId = setId;
		section.showsOnDock = this.showsOnDock;
		section.showsOnSide = this.showsOnSide;
		section.showIcon = this.showIcon;
		section.privacy = this.privacy;
		section.name = this.name;
		section.template_id = this.template_id;
		section.dockPosition = this.dockPosition;
		section.sidePosition = this.sidePosition;
		section.showAllCategory = this.showAllCategory;
		section.privacyAllCategory = this.privacyAllCategory;
		section.website = this.website;
		section.allCategoryHeaderText = this.allCategoryHeaderText;
		section.allCategoryName = this.allCategoryName;
		section.allCategoryPosition = this.allCategoryPosition;	
		section.initialCategoryId = this.initialCategoryId;
		section.sectionCategoryArray = new ArrayList<SectionCategory>();
		section.version = this.version;
		section.customizations = this.customizations;
		section.customizationMessage = this.customizationMessage;
		section.showSlider = this.showSlider;
		section.orderByPosition = this.orderByPosition;	
		// The same list object is shared, not copied, so adding or removing customizations on
		// either section changes both.
		section.sectionCustomizationArray = this.sectionCustomizationArray;
		return section;
	}
	

	public boolean isGlobalMenu()
	{
		// A whole-string match ignoring case, so "BeerMenu" does not match here and isBeerMenu
		// does not match "GlobalBeerMenu".
		return cusomtizationsContain("GlobalBeerMenu");
		
	}

	public boolean isBeerMenu()
	{
		return cusomtizationsContain("BeerMenu");
	}
	
	/**
	 * Returns the first "LikeDislike" customization, but only when the device id is non-empty.
	 * Otherwise it returns null.
	 */
	public SectionCustomization getMenuLikeDislikeSettings(Activity a)
	{
		if(UniversalMethods.getDeviceId(a).length() > 0)
		{
			for(SectionCustomization custom:sectionCustomizationArray)
				if(custom.customization.equalsIgnoreCase("LikeDislike"))
					return custom;
		}
		return null;
	}
	
	/**
	 * Returns the first customization whose name matches ignoring case, or null if none does.
	 */
	public SectionCustomization getSectionCustomization(Activity a,String customization)
	{
		for(SectionCustomization custom:sectionCustomizationArray)
			if(custom.customization.equalsIgnoreCase(customization))
				return custom;
		return null;
	}
	public boolean usesExpandableHeaders()
	{	
		return cusomtizationsContain("ExpandableHeader");
	}
	
	/**
	 * A linear scan of sectionCustomizationArray. It is true as soon as any entry's name equals
	 * the argument ignoring case.
	 */
	public boolean cusomtizationsContain(String customization)
	{
		for(SectionCustomization custom:sectionCustomizationArray)
				if(custom.customization.equalsIgnoreCase(customization))
					return true;	
		return false;
	}
	/**
	 * showAllCategory must be exactly "yes", case-sensitive. Then a logged-in, visible user always
	 * sees the entry, while anyone else sees it only if privacyAllCategory is "public".
	 */
	public boolean shouldShowAllSection(Activity a)
	{
		if(showAllCategory.equals("yes"))
		{
			if((UniversalMethods.getStoredStringForKey(a, "loginID") != null 
					&& UniversalMethods.getStoredStringForKey(a, "loginID").length() > 0) && UniversalMethods.getStoredBoolForKey(a, "loginVisible")) 
			{
				return true; 
			}
			else if(privacyAllCategory.equals("public"))
				return true;
		}
		return false;
	}
	/**
	 * Keeps, in their original order, the business's buttons whose baseSection_id equals this
	 * section's id.
	 */
	public ArrayList<CustomSectionButton> getCustomSectionButtonArray (CustomFragment frag)
	{
		ArrayList<CustomSectionButton> array = new ArrayList<CustomSectionButton>();
		for(CustomSectionButton button: frag.getBusiness().customSectionButtonArray)
		{
			if(button.baseSection_id.equals(theId))
				array.add(button);
		}
		return array;		
	}

	/**
	 * Builds a new list on each call, so callers may modify the result. It starts with the visible
	 * categories and then may insert a generated "All" category.
	 */
	public ArrayList<SectionCategory> getCategoryArray(Activity a)
	{
		ArrayList<SectionCategory> array = new ArrayList<SectionCategory>();
		if(sectionCategoryArray != null)
		{
			// A logged-in user means a non-empty stored "loginID" plus a true "loginVisible". Such
			// a user gets every category. Everyone else gets only those whose privacy is exactly
			// "public".
			if((UniversalMethods.getStoredStringForKey(a, "loginID") != null 
					&& UniversalMethods.getStoredStringForKey(a, "loginID").length() > 0) && UniversalMethods.getStoredBoolForKey(a, "loginVisible")) 
			{
				array.addAll(sectionCategoryArray);
			}
			else
			{
				for(SectionCategory sc:sectionCategoryArray)
				{
					if(sc.privacy.equals("public"))
						array.add(sc);
				}			
			}			
		}
		if(shouldShowAllSection(a))
		{
			// The synthetic entry is marked by id "-1" and position -1. It has an empty object
			// list.
			SectionCategory sc = new SectionCategory();
			sc.name = allCategoryName;
			sc.theId = "-1";
			sc.position = -1;
			sc.privacy = "public";
			sc.objectArray = new ArrayList<String>();
			//insert all category at desired position
			if(allCategoryPosition > 0)
			{
				try
				{
					// The loop skips categories whose position is below allCategoryPosition and
					// stops at the first one that is not. For example, with positions 1, 2, 5 and
					// allCategoryPosition 3 it stops at index 2, so "All" lands before 5. With
					// positions 1 and 2, i ends at 2 and "All" is appended.
					int i = 0;
					for (i = 0; i < array.size(); i++)
					{
						SectionCategory category = array.get(i);
						if(allCategoryPosition > category.position)
							continue;
						
						if(category.position >= category.position)
							break;
						
					}
					// i is never above array.size(), so this inserts in range. The catch falls
					// back to the front.
					array.add(i,sc);
				}catch(Exception e) {array.add(0, sc);}
			}
			else
				array.add(0, sc);
		}
		
		
		return array;
	}
}
