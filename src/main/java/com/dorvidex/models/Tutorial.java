/*
 * Holds a tutorial message parsed from JSON and shows matching tutorials as alerts.
 * checkShowTutorials matches tutorials to a screen by an explicit template id or, when that is
 * null, by the section's template id. A stored flag keyed "TutorialDisplayed" plus the tutorial's
 * id is read before a tutorial is shown and set right after, so a tutorial already flagged is
 * skipped on later calls.
 */
package com.dorvidex.models;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;
import java.util.ArrayList;

public class Tutorial implements Serializable {
	private static final long serialVersionUID = 6614895054337708224L;

	public String theId;	
	public String template_id;
	public String extraCriteria;
	public String message;
	public String title;
	
	public Tutorial(JsonObject data) {
		
		theId = UniversalMethods.getJsonElementString(data,"id");
		template_id = UniversalMethods.getJsonElementString(data,"template_id");
		extraCriteria = UniversalMethods.getJsonElementString(data,"extraCriteria");
		message = UniversalMethods.getJsonElementString(data,"message");
		title = UniversalMethods.getJsonElementString(data,"title");
	}
	
	/**
	 * Every matching tutorial is shown in list order, so one call can raise several alerts. A
	 * non-null templateId always takes the first branch, and the section is then ignored.
	 */
	public static void checkShowTutorials(Activity act, ArrayList<Tutorial> tutorials, Section section, String templateId) {
		
		try {
			
			if (templateId != null && tutorials != null) {
				for (int i = 0; i < tutorials.size(); i++) {
					
					Tutorial tutorial = tutorials.get(i);
					if (tutorial.template_id.equalsIgnoreCase(templateId)) {
						
						// On the template-id path, only tutorials with empty extra criteria are
						// shown.
						if (!UniversalMethods.getStoredBoolForKey(act, "TutorialDisplayed" + tutorial.theId) && tutorial.extraCriteria.length() == 0) {
							
							UniversalMethods.showAlert(act, tutorial.title + "\n" + tutorial.message);
							UniversalMethods.storeBoolForKey(act, true, "TutorialDisplayed" + tutorial.theId);
						}
					}
				}
			}
			else if (section != null && tutorials != null) {
				
				for (int i = 0; i < tutorials.size(); i++) {
					
					// Reset for each tutorial so a match cannot carry over to the next one.
					boolean passesExtraCriteria = false;
					Tutorial tutorial = tutorials.get(i);
					if (tutorial.template_id.equalsIgnoreCase(section.template_id)) {
						
						if (!UniversalMethods.getStoredBoolForKey(act, "TutorialDisplayed" + tutorial.theId)) {
							
							// Check to see if the extra criteria is met
							if (section.isGlobalMenu())
								passesExtraCriteria = tutorial.extraCriteria.contains("globalMenu");
							else {
								
								// Global-menu sections need criteria containing "globalMenu" (for
								// example "x,globalMenu" passes); other sections need empty
								// criteria.
								passesExtraCriteria = tutorial.extraCriteria.length() == 0;
							}
						}
					}
					
					if (passesExtraCriteria) {
						
						UniversalMethods.showAlert(act, tutorial.title + "\n" + tutorial.message);
						UniversalMethods.storeBoolForKey(act, true, "TutorialDisplayed" + tutorial.theId);

					}
				}
			}
		}
		catch (Exception e) {}
	}
}
