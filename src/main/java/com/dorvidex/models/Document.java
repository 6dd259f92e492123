/*
 * Models a document read from JSON and decides whether the logged-in user may see it.
 * userHasPermission returns true for documents not marked restricted. For restricted ones it needs
 * a stored loginID and then searches the business's sections with template_id "12" for a category
 * listed in peopleCategoryRestrictionArray whose objects include that login id.
 */
package com.dorvidex.models;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;
import java.util.ArrayList;

public class Document implements Serializable {
    private static final long serialVersionUID = -8288775563182380864L;

    public String theId;
    public String title;
    public String file;
    public boolean hideFromMainSection;
    /**
     * Holds category ids from "peopleCategoryRestriction"; it stays empty, or partly filled, if
     * the array is missing or an entry fails getAsString.
     */
    public ArrayList<String> peopleCategoryRestrictionArray;
    /**
     * Kept as a raw string; userHasPermission counts only the exact lowercase "yes" as restricted,
     * while hideFromMainSection ignores case.
     */
    public String isRestricted;

    public Document(JsonObject jsonObject)
    {
        this.theId = UniversalMethods.getJsonElementString(jsonObject, "id");
        this.title = UniversalMethods.getJsonElementString(jsonObject, "title");
        this.file = UniversalMethods.getJsonElementString(jsonObject, "file");
        this.isRestricted = UniversalMethods.getJsonElementString(jsonObject, "isRestricted");

        this.hideFromMainSection = UniversalMethods.getJsonElementString(jsonObject, "hideFromMainSection").equalsIgnoreCase("yes");

        this.peopleCategoryRestrictionArray = new ArrayList<String>();
        try {
            JsonArray jsonArray = jsonObject.get("peopleCategoryRestriction").getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++)
            {
                this.peopleCategoryRestrictionArray.add(jsonArray.get(i).getAsString());
            }
        } catch (Exception e) {}
    }

    public boolean userHasPermission(Activity act, Business businessItem)
    {
        // Example: isRestricted "Yes" does not equal "yes", so the document counts as unrestricted
        // and the method returns true.
        if (this.isRestricted.equals("yes")) {

            boolean hasPermission = false;

            /* If not logged in, that's all we need to check */
            if (UniversalMethods.getStoredStringForKey(act, "loginID") != null && UniversalMethods.getStoredStringForKey(act, "loginID").length() > 0)
            {

                for (Section s : businessItem.sectionArray)
                {
                    if (s.template_id.equals("12")) {
                        for (SectionCategory sc : s.sectionCategoryArray) {
                            // Example: restriction ["5"] plus a template "12" section whose
                            // category "5" lists login "42" in objectArray grants access to user
                            // "42".
                            if (this.peopleCategoryRestrictionArray.contains(sc.theId)) {
                                if (sc.objectArray.contains(UniversalMethods.getStoredStringForKey(act, "loginID"))) {
                                    hasPermission = true;
                                    break;
                                }

                            }
                        }
                    }
                    // The inner break only leaves the category loop, so this check stops the scan
                    // of the remaining sections once a match is found.
                    if (hasPermission)
                    {
                        break;
                    }
                }



            }

            return hasPermission;
        } else {
            return true;
        }
    }

}
