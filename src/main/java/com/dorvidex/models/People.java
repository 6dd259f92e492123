/*
 * Builds a person record from JSON as mostly raw string fields plus document, edit and
 * relationship lists. The record decides whether the person appears in a list, and it formats
 * names and subtitles for display. Visibility depends on the business's appType_id. It also
 * depends on conference_type and on the attendee lists of the business's EventGroup entries. For
 * some people it further depends on the logged-in ID stored under "loginID". All displayed cases
 * also require hasValidName, which needs at least one of firstName, lastName or company.
 */
package com.dorvidex.models;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;
import java.util.ArrayList;

public class People implements Serializable{

	private static final long serialVersionUID = -6987437583684425770L;
	/**
	 * Values are stored exactly as read; flags such as isActive and isPaidFor are not converted to
	 * booleans.
	 */
	public String theId, business_id, email, firstName, lastName, jobTitle, company, workPhone, bio, photo, mobilePhone, website,
    password, personalLinkedIn, personalFacebook, personalTwitter, personalGooglePlus, businessLinkedIn, businessFacebook,
    conference_type, location_id, isActive, section_id, 
	address_line1, address_line2, city, state, zip, country, isPaidFor;
	/**
	 * True unless the JSON value is "no" in any case, so any other value counts as visible.
	 */
	public boolean visible;
	public ArrayList<String> documentArray;
	public ArrayList<String> canEditArray;
	public ArrayList<Relationship> relationshipArray;
	
	public People(JsonObject theJsonObject){
		this.theId = UniversalMethods.getJsonElementString(theJsonObject, "id");
		this.business_id = UniversalMethods.getJsonElementString(theJsonObject, "business_id");
		this.email = UniversalMethods.getJsonElementString(theJsonObject, "email");
		this.firstName = UniversalMethods.getJsonElementString(theJsonObject, "firstName");
		this.lastName = UniversalMethods.getJsonElementString(theJsonObject, "lastName");
		this.jobTitle = UniversalMethods.getJsonElementString(theJsonObject, "jobTitle");
		this.company = UniversalMethods.getJsonElementString(theJsonObject, "company");
		this.workPhone = UniversalMethods.getJsonElementString(theJsonObject, "workPhone");
		this.bio = UniversalMethods.getJsonElementString(theJsonObject, "bio");
		this.photo = UniversalMethods.getJsonElementString(theJsonObject, "photo");
		this.mobilePhone = UniversalMethods.getJsonElementString(theJsonObject, "mobilePhone");
		this.visible = !UniversalMethods.getJsonElementString(theJsonObject, "visible").equalsIgnoreCase("no");

		this.personalTwitter = UniversalMethods.getJsonElementString(theJsonObject, "personalTwitter");
		this.personalFacebook = UniversalMethods.getJsonElementString(theJsonObject, "personalFacebook");
		this.personalGooglePlus = UniversalMethods.getJsonElementString(theJsonObject, "personalGooglePlus");
		this.personalLinkedIn = UniversalMethods.getJsonElementString(theJsonObject, "personalLinkedIn");
        this.businessFacebook = UniversalMethods.getJsonElementString(theJsonObject, "businessFacebook");
        this.businessLinkedIn = UniversalMethods.getJsonElementString(theJsonObject, "businessLinkedIn");
        this.website = UniversalMethods.getJsonElementString(theJsonObject, "website");
		this.password = UniversalMethods.getJsonElementString(theJsonObject, "password");

        this.location_id = UniversalMethods.getJsonElementString(theJsonObject, "location_id");
        this.isActive = UniversalMethods.getJsonElementString(theJsonObject, "isActive");
        this.section_id = UniversalMethods.getJsonElementString(theJsonObject, "section_id");
		this.address_line1 = UniversalMethods.getJsonElementString(theJsonObject, "address_line1");
		this.address_line2 = UniversalMethods.getJsonElementString(theJsonObject, "address_line2");
		this.city = UniversalMethods.getJsonElementString(theJsonObject, "city");
		this.state = UniversalMethods.getJsonElementString(theJsonObject, "state");
		this.zip = UniversalMethods.getJsonElementString(theJsonObject, "zip");
		this.country = UniversalMethods.getJsonElementString(theJsonObject, "country");

		this.conference_type = UniversalMethods.getJsonElementString(theJsonObject, "conference_type");
        this.isPaidFor = UniversalMethods.getJsonElementString(theJsonObject, "isPaidFor");
        
        // All three lists are non-null after construction. Any exception while reading one is
        // swallowed, and entries added before it are kept.
        documentArray = new ArrayList<String>();
		try {
			// The local name shadows the field, so this. is needed to add to the field.
			JsonArray documentArray = theJsonObject.get("documentLink").getAsJsonArray();
			for(int i = 0; i<documentArray.size(); i++){
				String theDocument = documentArray.get(i).getAsString();
				this.documentArray.add(theDocument);
			}
		} catch (Exception e) {}


		canEditArray = new ArrayList<String>();
		try {
			JsonArray canEditArray = theJsonObject.get("canEditList").getAsJsonArray();
			for(int i = 0; i<canEditArray.size(); i++){
				String theCanEdit = canEditArray.get(i).getAsString();
				this.canEditArray.add(theCanEdit);
			}
		} catch (Exception e) {}
        
        relationshipArray = new ArrayList<Relationship>();
        try {
            JsonArray theRelationshipArray = theJsonObject.get("relationship").getAsJsonArray();
            for(int i= 0; i<theRelationshipArray.size(); i++){
                Relationship theRelationship = new Relationship(theRelationshipArray.get(i).getAsJsonObject());
                this.relationshipArray.add(theRelationship);
            }
        } catch (Exception e) {}
	}
	
	//See if this person should be shown in the list based on display type for the specific business
	public boolean isValidToShow(String displayType, Activity context, Business theBusiness){
		
		//Check the business appType to determine how people should be filtered currently
		if(theBusiness.appType_id.equals("4")){
			
			if(displayType.equals("preConferenceOnly"))
			{
				if(conference_type.equals("preConferenceOnly")){
					return hasValidName();
				}
				for(EventGroup theEventGroup : theBusiness.eventGroupArray)	{
					if(theEventGroup.type.equals("preConference")){
						if(theEventGroup.attendeesArray.contains(theId))	{
                            return hasValidName();
						}
					}
				}
				return false;
			} 
			else {
				if(conference_type.equals("preConferenceOnly")){
					// The stored loginID must be non-null and non-empty before the groups are
					// searched; otherwise the person is hidden.
					if(UniversalMethods.getStoredStringForKey(context, "loginID")!=null && UniversalMethods.getStoredStringForKey(context, "loginID").length()>0){
						for(EventGroup theEventGroup : theBusiness.eventGroupArray)	{
							if(theEventGroup.type.equals("preConference")){
								if(theEventGroup.attendeesArray.contains(UniversalMethods.getStoredStringForKey(context, "loginID")))	{
                                    return hasValidName();
								}
							}
						}
					}
					return false;
				} else {
                    return hasValidName();
				}
			}
		} else {
            return hasValidName();
		}
	}
	
	/**
	 * True when at least one of firstName, lastName or company is non-null and non-empty.
	 */
	public boolean hasValidName(){
		if(firstName!=null && firstName.length()>0) {
			return true;
		}
		if(lastName!=null && lastName.length()>0) {
			return true;
		}
		if(company!=null && company.length()>0) {
			return true;
		}
		return false;
	}
	
	public String getDisplayString(){
		return getDisplayString(true);
	}	
	/**
	 * Example with first "Ana" and last "Ruiz": "Ruiz, Ana" or "Ana Ruiz". With only one name that
	 * name is returned; with neither the company is returned, which may be empty or null.
	 */
	public String getDisplayString(boolean showLastNameFirst){
		if(firstName!=null && firstName.length()>0){
			if(lastName!=null && lastName.length()>0){
                if (showLastNameFirst) {
                    return lastName + ", " + firstName;
                } else {
                    return firstName + " " + lastName;
                }
			} else {
				return firstName;	
			}
		} else {
			if(lastName!=null && lastName.length()>0){
				return lastName;	
			} else {
				return company;
			}
		}
	}

	public String getSubstring(){

        // The company is returned only when a name exists, because getDisplayString already shows
        // the company when no name is present.
        return (firstName != null && firstName.length() > 0) || (lastName != null && lastName.length() > 0) ? company : "";

    }

	/**
	 * Example with a name, company "Acme" and job title "Engineer": "Acme | Engineer". Without a
	 * name the company is left out and only the job title, or "", is returned.
	 */
	public String getSubstringProfile(){
		if((firstName!=null && firstName.length()>0)||(lastName!=null && lastName.length()>0))
		{
			if(company!=null && company.length()>0){
				if(jobTitle!=null && jobTitle.length()>0){
					return company + " | " + jobTitle;	
				} else {
					return company;	
				}	
			}
		}
		if(jobTitle!=null && jobTitle.length()>0){
			return jobTitle;	
		}
		return "";
	}
}
