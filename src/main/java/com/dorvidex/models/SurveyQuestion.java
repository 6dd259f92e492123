/*
 * Reads one survey question from JSON: id, owning survey id, position, question text and type.
 */
package com.dorvidex.models;

import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;

public class SurveyQuestion implements Serializable{
	
	private static final long serialVersionUID = -6897900027206933783L;
	
	public String theId;
	public String surveyItem_id;
	public int position;
	public String question;
	public String type;
	
	
	public SurveyQuestion(JsonObject questionObject)
	{
		//assign the primary identifier
		theId = UniversalMethods.getJsonElementString(questionObject, "id");
		position = UniversalMethods.getJsonElementInt(questionObject, "position");
		question = UniversalMethods.getJsonElementString(questionObject, "question");
		// Gson's get returns null when the key is absent, so a question without "type" gets an
		// empty string instead of going through the helper.
		if(questionObject.get("type") == null)
		{
			type = "";
		}
		else
			type = UniversalMethods.getJsonElementString(questionObject, "type");
		surveyItem_id = UniversalMethods.getJsonElementString(questionObject, "surveyItem_id");
	}
}
