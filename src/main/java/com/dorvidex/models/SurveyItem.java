/*
 * Reads a survey news-feed item from JSON and supports passing it between Android components as a
 * Parcelable. The inherited title, description and creationDate are filled here as well.
 * userHasTakenSurvey decides whether the current user counts as having answered. It combines the
 * item's own people list, flags stored in the Activity's saved values, the privacy of the section
 * found by template "7", and a comma-pair list in the Activity's private preferences.
 */
package com.dorvidex.models;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.newgraphics.MainFragmentActivity;

import java.util.ArrayList;

public class SurveyItem extends NewsFeedItem implements Parcelable{

	private static final long serialVersionUID = 3071204509229078141L;
	
	public String theId;
	public boolean hideFromMainSection;
	public boolean isPrivate;
	/**
	 * Login ids of people linked to the survey. userHasTakenSurvey checks the stored "loginID"
	 * against this list.
	 */
	public ArrayList<String> peopleArray;
	public String type;
	public boolean showResults;
	public int minimumUsersResults;
	public ArrayList<SurveyResult> surveyResults;
	public String category_idFilter;
	public ArrayList<SurveyQuestion> surveyQuestions;
	
	public SurveyItem(JsonObject object)
	{
		theId = UniversalMethods.getJsonElementString(object, "id");
		title = UniversalMethods.getJsonElementString(object, "title");
		description = UniversalMethods.getJsonElementString(object, "description");
		creationDate = UniversalMethods.getJsonElementString(object, "creationDate");
		hideFromMainSection = UniversalMethods.getJsonElementString(object, "hideFromMainSection").equalsIgnoreCase("yes");
		isPrivate = UniversalMethods.getJsonElementString(object, "isPrivate").equalsIgnoreCase("yes");
		try 
		{
			// Created before the read, so a missing "peopleLink" still leaves an empty list.
			peopleArray = new ArrayList<String>();
			JsonArray people = object.get("peopleLink").getAsJsonArray();			
			for(int i = 0; i < people.size(); i++)
			{
				peopleArray.add(people.get(i).getAsString());
			}
		}catch(Exception e) {}
		type = UniversalMethods.getJsonElementString(object, "type");
		showResults = UniversalMethods.getJsonElementString(object, "showResults").equalsIgnoreCase("yes");
		minimumUsersResults = UniversalMethods.getJsonElementInt(object, "minimumUsersResults");
		
		category_idFilter = UniversalMethods.getJsonElementString(object, "category_idFilter");
		try 
		{
			surveyResults = new ArrayList<SurveyResult>();
			JsonArray results = object.get("surveyResults").getAsJsonArray();			
			for(int i = 0; i < results.size(); i++)
			{
				surveyResults.add(new SurveyResult(results.get(i).getAsJsonObject()));
			}
		}catch(Exception e) {}
	}
	
	//begin implementation of Parcel methods
    public static final Parcelable.Creator<SurveyItem> CREATOR = new Parcelable.Creator<SurveyItem>() {

		public SurveyItem createFromParcel(Parcel in) {
            return new SurveyItem(in);
        }

		public SurveyItem[] newArray(int size) {
            return new SurveyItem[size];
        }
    };
	
	/**
	 * Reads four strings and then a string list, in the same order writeToParcel writes them. The
	 * two methods must change together. The other fields keep their Java defaults here.
	 */
	public SurveyItem (Parcel in) 
	{
		String[] data = new String[4];
		in.readStringArray(data);
		
		theId = data[0];
		title = data[1];
		description = data[2];
		creationDate = data[3];
		peopleArray = in.createStringArrayList();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(
                new String[] {
                		theId,
                		title,
                		description,
                		creationDate});		
		dest.writeStringList(peopleArray);
	}
	//end implementation of Parcel methods

	public boolean userHasTakenSurvey(Activity a,boolean logCheck)
	{
		if(showResults &&  logCheck)
			return false;
		else if(UniversalMethods.getStoredStringForKey(a, "loginID") == null || UniversalMethods.getStoredStringForKey(a, "loginID").length() == 0)
		{
			if(isPrivate || UniversalMethods.getStoredBoolForKey(a, "Survey" + theId + "Taken"))
				return true;
			// The cast requires the Activity to be a MainFragmentActivity.
			Section surveySection = ((MainFragmentActivity)a).findSectionFromTemplate("7");
			if(surveySection != null && !surveySection.privacy.equalsIgnoreCase("public"))
				return true;
			return false;
		}
		
		
		// A logged-in user listed in peopleArray has taken the survey.
		if(peopleArray.contains(UniversalMethods.getStoredStringForKey(a, "loginID")))
			return true;
		
		
		
		SharedPreferences appData = a.getPreferences(Activity.MODE_PRIVATE);		
		String surveys = "";
		surveys = appData.getString("Surveys", "");
		
		if(surveys.length() > 0)
		{
			// The ids are separated by ",,". For example, "12,,15" gives "12" and "15", and a
			// limit of -1 keeps trailing empty pieces. Each id's taker is stored under
			// "SurveyPeople:<id>".
			String[] ids = surveys.split(",,", -1);
			for(String id:ids)
			{
				String userID = appData.getString("SurveyPeople:" + id, "");
				if(id.equals(theId) && userID != null && userID.equals(UniversalMethods.getStoredStringForKey(a, "loginID")))
					return true;
			}
		}
		return false;
	}
}
