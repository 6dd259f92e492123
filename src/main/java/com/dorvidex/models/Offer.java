/*
 * Turns one offer's JSON into fields and a list of display rules, then uses those rules with the
 * current time to decide whether the offer shows as active, as a preview or not at all. The static
 * helpers filter a business's offer list and order the result with sortOffers. sortOffers groups
 * one-time offers, today's day-restricted active offers and the rest. Each helper calls
 * getDisplayRuleType, so every result depends on the clock at the moment of the call.
 */
package com.dorvidex.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class Offer implements Serializable{

	private static final long serialVersionUID = 8666071417988846247L;
	/**
	 * isOneTimeOffer stays a raw string; every check in this class compares it case-insensitively
	 * to "yes".
	 */
	public String theId, title, itemDescription, expirationDate, picture, isOneTimeOffer;
	public String punchCode, redeemOptions;
	public boolean isBirthdayOffer;
	/**
	 * Stays None unless the offer is a birthday offer whose "birthdayStatus" is exactly "none",
	 * "active" or "inactive"; the comparison is case-sensitive, so any other value also leaves
	 * None.
	 */
	public BirthdayStatus birthdayStatus = BirthdayStatus.None;
	/**
	 * Read only for birthday offers; for other offers it stays null.
	 */
	public String daysUntilBirthday;
	/**
	 * Never null after the constructor; each rule's ruleType is "preview" or "active" (value in
	 * epoch seconds) or "dayAvailable" (value a weekday name) for the checks below.
	 */
	public ArrayList<DisplayRule> displayRuleArray;
	public String section_id;
	
	public enum BirthdayStatus {
		None, 
		Inactive,
		Active
	}

	public Offer(JsonObject theJsonObject){
		this.theId = UniversalMethods.getJsonElementString(theJsonObject, "id");
		this.title = UniversalMethods.getJsonElementString(theJsonObject, "title");
		this.itemDescription = UniversalMethods.getJsonElementString(theJsonObject, "description");
		this.expirationDate = UniversalMethods.getJsonElementString(theJsonObject, "expirationDate");
		this.picture = UniversalMethods.getJsonElementString(theJsonObject, "picture");
		this.isOneTimeOffer = UniversalMethods.getJsonElementString(theJsonObject, "isOneTimeOffer");
		this.punchCode = UniversalMethods.getJsonElementString(theJsonObject, "punchCode");
		this.redeemOptions = UniversalMethods.getJsonElementString(theJsonObject, "redeemOptions");
		// Only the value "yes", in any case, marks a birthday offer.
		this.isBirthdayOffer = UniversalMethods.getJsonElementString(theJsonObject, "isBirthdayOffer").equalsIgnoreCase("yes");
		if (isBirthdayOffer) {
			String theStatus = UniversalMethods.getJsonElementString(theJsonObject, "birthdayStatus");
			daysUntilBirthday = UniversalMethods.getJsonElementString(theJsonObject, "daysUntilBirthday");
			if (theStatus.equals("none")) {
				birthdayStatus = BirthdayStatus.None;
			} else if (theStatus.equals("active")) {
				birthdayStatus = BirthdayStatus.Active;
			} else if (theStatus.equals("inactive")) {
				birthdayStatus = BirthdayStatus.Inactive;
			}
		}

		if(UniversalMethods.getJsonElementString(theJsonObject, "section_id").length() > 0){
			this.section_id = UniversalMethods.getJsonElementString(theJsonObject, "section_id");
		} else {
			// Every offer therefore has a section_id, which is "-1" when the JSON gives an empty
			// one.
			this.section_id = "-1"; // No section given, so use -1
		}
		displayRuleArray = new ArrayList<DisplayRule>();
		// Any exception, such as a missing "displayRules" key or an element that is not an object,
		// is swallowed. Rules added before the failure are kept.
		try {
			JsonArray displayRuleJsonArrays = theJsonObject.get("displayRules").getAsJsonArray();
			for(int i = 0; i<displayRuleJsonArrays.size(); i++){	
				DisplayRule displayRule = new DisplayRule(displayRuleJsonArrays.get(i).getAsJsonObject());
				displayRuleArray.add(displayRule);
			}
		} catch (Exception e) {}
	}

	//This should only be used for offers
	public DisplayRule.DisplayRuleType getDisplayRuleType(){
		//Rules
		//Preview and active rules decide the type; an active rule already reached ends the search
		//A one-time offer with day rules that don't include today is shown as a preview
		//No day rules means the offer is available every day
		DisplayRule.DisplayRuleType theDisplayRuleType = DisplayRule.DisplayRuleType.Active;
		// Rule values are compared in epoch seconds, so the milliseconds clock is converted first.
		long theTimeStamp = System.currentTimeMillis();
		long theSeconds = TimeUnit.MILLISECONDS.toSeconds(theTimeStamp);
		// Order matters: a preview rule sets Preview once its time has passed, and None before
		// then. A passed active rule forces Active and stops the scan. A future active rule only
		// downgrades a type that is still Active. Example with [preview 100, active 200]: at 150
		// the result is Preview, at 250 it is Active, and at 50 it is None. With no rules the
		// result stays Active.
		for(DisplayRule theDisplayRule : displayRuleArray)
		{
			if(theDisplayRule.ruleType.equals("preview"))
			{
				// A non-numeric value makes Long.parseLong throw NumberFormatException out of this
				// method.
				if(Long.parseLong(theDisplayRule.value)<=theSeconds){
					theDisplayRuleType = DisplayRule.DisplayRuleType.Preview;
				} else {
					theDisplayRuleType = DisplayRule.DisplayRuleType.None;
				}
			}
			else if(theDisplayRule.ruleType.equals("active"))
			{
				if(Long.parseLong(theDisplayRule.value)<=theSeconds)
				{
					theDisplayRuleType = DisplayRule.DisplayRuleType.Active;
					break;
				}
				else if(theDisplayRuleType == DisplayRule.DisplayRuleType.Active)
				{
					theDisplayRuleType = DisplayRule.DisplayRuleType.None;
				}	
			}
		}
		    	
    	// "EEEE" gives the full weekday name, e.g. "Tuesday", matched case-insensitively against
    	// dayAvailable values.
    	String theCurrentDay = UniversalMethods.getDateStringWithMillisecondsString(""+theSeconds, "EEEE");
    	//See if there is a correct day rule.  Also see if there are any day rules at all.
    	boolean hasCorrectDayRule = false;
    	boolean hasAnyDayRule = false;
		// The scan stops at the first rule for today; hasAnyDayRule only matters when no rule
		// matched.
		for(DisplayRule theDisplayRule : displayRuleArray)
		{
			if(theDisplayRule.ruleType.equals("dayAvailable")){
				hasAnyDayRule = true;
				if(theDisplayRule.value.equalsIgnoreCase(theCurrentDay))
				{
					hasCorrectDayRule = true;
					break;
				}
			}
		}
		
		// Only one-time offers are downgraded here; a recurring offer on the wrong day stays
		// Active, and the day filtering happens in getTodaysOffers and sortOffers.
		if(hasAnyDayRule && !hasCorrectDayRule && theDisplayRuleType == DisplayRule.DisplayRuleType.Active && isOneTimeOffer.equalsIgnoreCase("yes"))
		{
			theDisplayRuleType = DisplayRule.DisplayRuleType.Preview;
		}
		
		return theDisplayRuleType;
	}
	
	/**
	 * Returns the first active rule's date when that date is still ahead, formatted M/d/yy in the
	 * rule's time zone. Otherwise it returns the nearest dayAvailable weekday within the next
	 * seven days. If neither applies it returns "To be determined.".
	 */
	public String getActiveStartDate(){
		String string = "To be determined.";
		long theTimeStamp = System.currentTimeMillis();
		long timeStart = TimeUnit.MILLISECONDS.toSeconds(theTimeStamp);

		//Take the first active rule; if it is in the future then return that as the date
		DisplayRule activeRule = null;
		for(DisplayRule theDisplayRule : displayRuleArray)
		{
			if(theDisplayRule.ruleType.equals("active"))
			{
				activeRule = theDisplayRule;
				break;
			}
		}
		if(activeRule!=null){
			// A past active rule falls through to the weekday search instead of returning a date.
			if(Long.parseLong(activeRule.value)>timeStart){
				string = UniversalMethods.getDateStringWithMillisecondsString(activeRule.value, "M/d/yy", activeRule.timeZone);
				return string;
			}
		}

		//Collect the available days
		ArrayList<String> theDayStringArray = new ArrayList<String>();
		for(DisplayRule theDisplayRule : displayRuleArray)
		{
			if(theDisplayRule.ruleType.equals("dayAvailable")){
				// Lowercased so the match with the lowercased generated weekday ignores case.
				theDayStringArray.add(theDisplayRule.value.toLowerCase());
			}
		}
		
		//Find the next day available
		int numberOfDays = 7;
		for (int i = 0 ; i < numberOfDays; i++)
		{
			// The day is advanced before the check, so today is never returned. Example: on Monday
			// with only a "monday" rule, the seventh step lands on next Monday.
			timeStart += 86400;
		    String theDay = UniversalMethods.getDateStringWithMillisecondsString(""+timeStart, "EEEE").toLowerCase();
		    
		    for(String theRuleDay : theDayStringArray){
		    	if(theDay.equals(theRuleDay)){
		    		//The rule is for this day so return this date
		    		String theDateString = UniversalMethods.getDateStringWithMillisecondsString(""+timeStart, "M/d/yy", "");
		    		return theDateString;
		    	}
		    }
		}
		
		return string;
	}
	
	/**
	 * Returns the first birthday offer in the business's list order, or null when there is none.
	 */
	public static Offer getBirthdayOffer(Business theBusiness) {
		for (Offer theOffer: theBusiness.offerArray) {
			if (theOffer.isBirthdayOffer) {
				return theOffer;
			}
		}
		return null;
	}
	
	//If putTodayOnTop is true, the array will sort the offers so that offers for today will be at the top,
	//and if false will put onetime offers on top
	public static ArrayList<Offer> sortOffers(ArrayList<Offer> theOfferArray, boolean putTodayOnTop){
		// Splits the offers into three buckets, each keeping input order, and concatenates them
		// into a new list, leaving the input unchanged. Example with putTodayOnTop true: [oneTime
		// A, today B, other C] becomes [B, C, A]; with false it becomes [A, B, C].
		ArrayList<Offer> combinedOffers = new ArrayList<Offer>();
		
		ArrayList<Offer> oneTimeOfferArray = new ArrayList<Offer>();
		ArrayList<Offer> todaysOfferArray = new ArrayList<Offer>();
		ArrayList<Offer> everyOtherOfferArray = new ArrayList<Offer>();
		
    	long theTimeStamp = System.currentTimeMillis();
    	long theSeconds = TimeUnit.MILLISECONDS.toSeconds(theTimeStamp);
    	String theCurrentDay = UniversalMethods.getDateStringWithMillisecondsString(""+theSeconds, "EEEE");
    	
		for(Offer theOffer : theOfferArray){
			//If its a one time offer, don't check for day availability
			if(theOffer.isOneTimeOffer.equalsIgnoreCase("yes")){
				oneTimeOfferArray.add(theOffer);
			} else {
				boolean isTodaysOffer = false;
				for(DisplayRule theDisplayRule : theOffer.displayRuleArray)
		    	{
		    		if(theDisplayRule.ruleType.equals("dayAvailable"))
		    		{
		    			// getDisplayRuleType is evaluated only after the weekday matches, and it
		    			// reads the clock again on each call.
		    			if(theDisplayRule.value.equalsIgnoreCase(theCurrentDay) && theOffer.getDisplayRuleType() == DisplayRule.DisplayRuleType.Active){
		    				isTodaysOffer = true;
		    				break;
		    			}
		    		}
		    	}
				if(isTodaysOffer){
					todaysOfferArray.add(theOffer);
				} else {
					everyOtherOfferArray.add(theOffer);
				}
			}
		}
		if(putTodayOnTop)
		{
			combinedOffers.addAll(todaysOfferArray);
			combinedOffers.addAll(everyOtherOfferArray);
			combinedOffers.addAll(oneTimeOfferArray);
		} else {
			combinedOffers.addAll(oneTimeOfferArray);
			combinedOffers.addAll(todaysOfferArray);
			combinedOffers.addAll(everyOtherOfferArray);
		}
		return combinedOffers;
	}
	/**
	 * Birthday offers are skipped. An offer qualifies when one dayAvailable rule names today and
	 * its display type is Active. Sorting then moves any qualifying one-time offers to the end.
	 */
	public static ArrayList<Offer> getTodaysOffers(Business theBusiness){
		
		ArrayList<Offer> theTodaysOffers = new ArrayList<Offer>();
		long theTimeStamp = System.currentTimeMillis();
    	long theSeconds = TimeUnit.MILLISECONDS.toSeconds(theTimeStamp);
    	
    	String theCurrentDay = UniversalMethods.getDateStringWithMillisecondsString(""+theSeconds, "EEEE");
		for(Offer theOffer : theBusiness.offerArray)
		{
			if(theOffer.isBirthdayOffer) {
				continue;
			}
			boolean isTodaysOffer = false;
			for(DisplayRule theDisplayRule : theOffer.displayRuleArray)
	    	{
	    		if(theDisplayRule.ruleType.equals("dayAvailable"))
	    		{
	    			if(theDisplayRule.value.equalsIgnoreCase(theCurrentDay) && theOffer.getDisplayRuleType() == DisplayRule.DisplayRuleType.Active){
	    				isTodaysOffer = true;
	    				break;
	    			}
	    		}
	    	}
			if(isTodaysOffer){
				theTodaysOffers.add(theOffer);
			}
		}			
		
		theTodaysOffers = sortOffers(theTodaysOffers, true);
		
		return theTodaysOffers;
	}
	/**
	 * All entries are one-time offers, so sortOffers places them in the same bucket and their
	 * order is unchanged.
	 */
	public static ArrayList<Offer> getEveryDayOffers(Business theBusiness){
		
		//Every day offers are active one time offers that are not birthday offers
		ArrayList<Offer> theEveryDayOffers = new ArrayList<Offer>();
		for(Offer theOffer : theBusiness.offerArray)
		{
			if(theOffer.isOneTimeOffer.equalsIgnoreCase("yes"))
			{
				if(theOffer.getDisplayRuleType() == DisplayRule.DisplayRuleType.Active){
					if(theOffer.isBirthdayOffer) {
						continue;
					}
					theEveryDayOffers.add(theOffer);
				}
        	}
		}
		theEveryDayOffers = sortOffers(theEveryDayOffers, false);
		
		return theEveryDayOffers;
	}
}
