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
	
	
	public SurveyQuestion(JsonObject visitorsObject)
	{
		//assign the primary identifier
		theId = UniversalMethods.getJsonElementString(visitorsObject, "id");
		position = UniversalMethods.getJsonElementInt(visitorsObject, "position");
		question = UniversalMethods.getJsonElementString(visitorsObject, "question");
		if(visitorsObject.get("type") == null)
		{
			type = "";
		}
		else
			type = UniversalMethods.getJsonElementString(visitorsObject, "type");
		surveyItem_id = UniversalMethods.getJsonElementString(visitorsObject, "surveyItem_id");
	}
}
