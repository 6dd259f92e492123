/*
 * Model of one waiting-list entry read from JSON. Text fields come through getJsonElementString,
 * while the section and business ids, party size and queue position are read as ints through
 * getJsonElementInt; unlike Video or Tutorial, it does not implement Serializable.
 */
package com.dorvidex.models;

import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

public class WaitingUser {

	public String theId;
	public String name;
	public String phone;
	public String notes;
	public String estimatedWait;
	public int section_id;
	public int business_id;
	public int partySize;
	public int position;
	
	public WaitingUser(JsonObject data) {
		
		theId = UniversalMethods.getJsonElementString(data,"id");
		name = UniversalMethods.getJsonElementString(data,"name");
		phone = UniversalMethods.getJsonElementString(data,"phone");
		notes = UniversalMethods.getJsonElementString(data,"notes");
		estimatedWait = UniversalMethods.getJsonElementString(data,"estimatedWait");
		section_id = UniversalMethods.getJsonElementInt(data,"section_id");
		business_id = UniversalMethods.getJsonElementInt(data,"business_id");
		partySize = UniversalMethods.getJsonElementInt(data,"partySize");
		position = UniversalMethods.getJsonElementInt(data,"position");
	}
}
