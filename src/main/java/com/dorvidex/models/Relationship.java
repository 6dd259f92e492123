/*
 * Holds a named relationship and the IDs of the people linked to it, parsed from JSON.
 */
package com.dorvidex.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;
import java.util.ArrayList;

public class Relationship implements Serializable{

	private static final long serialVersionUID = -2953867285683160415L;
	public String theId;
	public String name;
	public ArrayList<String> linkedPeopleArray;
	
	/**
	 * This constructor leaves every field null, including linkedPeopleArray.
	 */
	public Relationship() {
		super();
	}
	public Relationship(JsonObject theJsonObject){
		this.theId = UniversalMethods.getJsonElementString(theJsonObject, "id");
		this.name = UniversalMethods.getJsonElementString(theJsonObject, "name");
		
		linkedPeopleArray = new ArrayList<String>();
		// A missing "linkedPeople" key or a non-string entry ends parsing silently; IDs read
		// before it are kept.
		try {
            JsonArray relationshipPeopleArray = theJsonObject.get("linkedPeople").getAsJsonArray();
            for(int i = 0; i<relationshipPeopleArray.size(); i++){
                String person_id = relationshipPeopleArray.get(i).getAsString();
                linkedPeopleArray.add(person_id);
            }
        } catch (Exception e) {}
	}
}
