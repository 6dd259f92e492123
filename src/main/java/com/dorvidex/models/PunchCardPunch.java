/*
 * Holds one punch on a punch card, parsed from JSON, and checks whether it belongs to the
 * logged-in person.
 */
package com.dorvidex.models;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;

public class PunchCardPunch implements Serializable{

	private static final long serialVersionUID = 1315592701993415877L;
	public String theId, punchCard_id, people_id, punchCode;
	public boolean punched;
		
	public PunchCardPunch(JsonObject theJsonObject){
		this.theId = UniversalMethods.getJsonElementString(theJsonObject, "id");
		this.punchCard_id = UniversalMethods.getJsonElementString(theJsonObject, "punchCard_id");
		this.people_id = UniversalMethods.getJsonElementString(theJsonObject, "people_id");
		// True only when "punched" is "yes" in any case.
		this.punched = UniversalMethods.getJsonElementString(theJsonObject, "punched").equalsIgnoreCase("yes");
		this.punchCode = UniversalMethods.getJsonElementString(theJsonObject, "punchCode");
	}
	
	/**
	 * Compares people_id case-insensitively with the ID stored under "loginID"; the punched flag
	 * is not considered.
	 */
	public boolean isValidPunch(Activity context){
		if(people_id.equalsIgnoreCase(UniversalMethods.getStoredStringForKey(context, "loginID"))){
			return true;
		}
		return false;
	}
}
