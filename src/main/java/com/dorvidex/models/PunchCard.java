/*
 * Builds a punch card from JSON: its text and photos, the required punch count, the redemption
 * count and the list of punches already recorded. Each punch is parsed by PunchCardPunch. The card
 * itself holds no logic beyond construction.
 */
package com.dorvidex.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;
import java.util.ArrayList;

public class PunchCard implements Serializable{

	private static final long serialVersionUID = -6985484210488373123L;
	public String theId, title, punchDescription, photo, punchPhoto, expirationDate;
	public int requiredPunches, punchCardRedemptions;
	public ArrayList<PunchCardPunch> punchCardPunches;
	
	public PunchCard(JsonObject theJsonObject){
		this.theId = UniversalMethods.getJsonElementString(theJsonObject, "id");
		this.title = UniversalMethods.getJsonElementString(theJsonObject, "title");
		this.punchDescription = UniversalMethods.getJsonElementString(theJsonObject, "description");
		// Both counts come back as ints from getJsonElementInt, read from the keys "punches" and
		// "punchCardRedemptions".
		this.requiredPunches = UniversalMethods.getJsonElementInt(theJsonObject, "punches");
		this.punchCardRedemptions = UniversalMethods.getJsonElementInt(theJsonObject, "punchCardRedemptions");
		this.photo = UniversalMethods.getJsonElementString(theJsonObject, "photo");
		this.punchPhoto = UniversalMethods.getJsonElementString(theJsonObject, "punchPhoto");
		this.expirationDate = UniversalMethods.getJsonElementString(theJsonObject, "expirationDate");
		
		punchCardPunches = new ArrayList<PunchCardPunch>();
		// Any exception, such as a missing "punchesArray", is swallowed. The punch list stays
		// non-null and keeps the punches parsed before the failure.
		try {
			JsonArray punchCardPunchesJsonArrays = theJsonObject.get("punchesArray").getAsJsonArray();
			for(int i = 0; i<punchCardPunchesJsonArrays.size(); i++){	
				PunchCardPunch thePunch = new PunchCardPunch(punchCardPunchesJsonArrays.get(i).getAsJsonObject());
				punchCardPunches.add(thePunch);
			}
		} catch (Exception e) {}
	}

}
