/*
 * Holds one row of survey results read from JSON, with every value, including place and percent,
 * kept as a string.
 */
package com.dorvidex.models;

import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;

public class SurveyResult implements Serializable{
	private static final long serialVersionUID = 3596105739240257041L;
	public String place;
	public String name;
	/**
	 * Kept as text, so callers must parse it before doing any arithmetic on it.
	 */
	public String percent;
	public String item_id;
	
	public SurveyResult(JsonObject resultObject)
	{
		place = UniversalMethods.getJsonElementString(resultObject, "place");
		name = UniversalMethods.getJsonElementString(resultObject, "name");
		percent = UniversalMethods.getJsonElementString(resultObject, "percent");
		item_id = UniversalMethods.getJsonElementString(resultObject, "item_id");
	}

}
