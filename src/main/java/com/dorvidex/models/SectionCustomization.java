/*
 * Holds one named customization attached to a section, copied field by field from JSON strings.
 */
package com.dorvidex.models;

import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;

public class SectionCustomization  implements Serializable{
	
	private static final long serialVersionUID = 4304688666899165691L;
	public String section_id;
	/**
	 * The key that Section's lookups compare against, ignoring case, for example "LikeDislike" or
	 * "ExpandableHeader".
	 */
	public String customization;
	/**
	 * custom1 to custom4 are free-form values kept exactly as read.
	 */
	public String custom1;
	public String custom2;
	public String custom3;
	public String custom4;
		
	public SectionCustomization(JsonObject sectionObject)
	{
		section_id = UniversalMethods.getJsonElementString(sectionObject, "section_id");
		
		customization = UniversalMethods.getJsonElementString(sectionObject, "customization");
		
		custom1 = UniversalMethods.getJsonElementString(sectionObject, "custom1");
		custom2 = UniversalMethods.getJsonElementString(sectionObject, "custom2");
		custom3 = UniversalMethods.getJsonElementString(sectionObject, "custom3");
		custom4 = UniversalMethods.getJsonElementString(sectionObject, "custom4");
	}
}
