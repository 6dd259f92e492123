/*
 * Holds one menu entry, either parsed from a Gson JsonObject or turned into a section header by
 * setAsHeaderItem. It can also inflate a header row and look up its section and location in a
 * Business. It manages the device's like or dislike for the item. A local override list, stored as
 * a JSON string under "overrideMenuLikeDislikes", takes priority over the server's
 * menuItemLikeDislike record. setLikeDislikeStatus writes that override, sends the update, and
 * broadcasts "reloadMenuTables" so lists redraw.
 */
package com.dorvidex.models;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dorvidex.customclass.ReusedImageView;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.newgraphics.R;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class MenuItem implements Serializable {

    private static final long serialVersionUID = 7326370906313083103L;
    /**
     * Set to true only by setAsHeaderItem; the JSON constructor leaves it false.
     */
    public boolean isHeader;
    public String theId;
    public String title;
    public String itemDescription;
    public String cost;
    public String picture;
    public String websiteURL;
    public String websiteText;
    public String surveyText;
    public String subtitle;

    public String abv;
    public String ibu;

    public String available;
    public String filterImage;
    /**
     * Parsed from a text field. Non-numeric input falls back to 0.
     */
    public int filterPosition;

    public ArrayList<MenuItemPrice> prices;
    public ArrayList<String> surveysArray;
    public ArrayList<ItemImage> imagesArray;
    public boolean isFeatured;
    public String section_id;
    public MenuItemLikeDislike menuItemLikeDislike;
    public String customClassificationImage;

    /**
     * All fields keep Java defaults (null, 0, false) until something fills them, for example
     * setAsHeaderItem.
     */
    public MenuItem() {}

    public MenuItem(JsonObject jsonObject) {

        theId = UniversalMethods.getJsonElementString(jsonObject, "id");
        title = UniversalMethods.getJsonElementString(jsonObject, "title");
        itemDescription = UniversalMethods.getJsonElementString(jsonObject, "description");
        cost = UniversalMethods.getJsonElementString(jsonObject, "cost");
        picture = UniversalMethods.getJsonElementString(jsonObject, "picture");
        websiteURL = UniversalMethods.getJsonElementString(jsonObject, "websiteURL");
        websiteText = UniversalMethods.getJsonElementString(jsonObject, "websiteText");
        surveyText = UniversalMethods.getJsonElementString(jsonObject, "surveyText");
        subtitle = UniversalMethods.getJsonElementString(jsonObject, "subtitle");

        abv = UniversalMethods.getJsonElementString(jsonObject, "abv");
        ibu = UniversalMethods.getJsonElementString(jsonObject, "ibu");

        available = UniversalMethods.getJsonElementString(jsonObject, "available");
        filterImage = UniversalMethods.getJsonElementString(jsonObject, "filterImage");
        // A value of "3" gives 3. Text such as "abc" or an empty string makes parseInt throw, so
        // the value becomes 0.
        try {
            filterPosition = Integer.parseInt(UniversalMethods.getJsonElementString(jsonObject, "filterPosition"));
        } catch (Exception e) {
            filterPosition = 0;
        }

        // Created before the try, so a missing "prices" key or a non-object element leaves an
        // empty or partial list rather than null.
        prices = new ArrayList<>();
        try {
            JsonArray jsonArray = jsonObject.get("prices").getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                MenuItemPrice menuItemPrice = new MenuItemPrice(jsonArray.get(i).getAsJsonObject());
                prices.add(menuItemPrice);
            }
        } catch (Exception e) {

        }

        // Collects survey link ids as strings. A missing "surveyLink" key gives an empty list.
        surveysArray = new ArrayList<>();
        try {
            JsonArray jsonArray = jsonObject.get("surveyLink").getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                surveysArray.add(jsonArray.get(i).getAsString());
            }
        } catch (Exception e) {

        }

        // Each element is turned into an ItemImage; the first non-object element stops the loop.
        imagesArray = new ArrayList<>();
        try {
            JsonArray jsonArray = jsonObject.get("itemImages").getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                imagesArray.add(new ItemImage(jsonArray.get(i).getAsJsonObject()));
            }
        } catch (Exception e) {

        }

        isFeatured = UniversalMethods.getJsonElementString(jsonObject, "isFeatured").equalsIgnoreCase("yes");
        // An empty section_id is replaced with "-1", the same placeholder setAsHeaderItem uses.
        // The section lookups below then compare against "-1" instead of an empty string.
        if (UniversalMethods.getJsonElementString(jsonObject, "section_id").length() > 0) {
            section_id = UniversalMethods.getJsonElementString(jsonObject, "section_id");
        } else {
            section_id = "-1";
        }

        // Stays null unless the key exists and holds an object. A JSON null makes getAsJsonObject
        // throw, and the catch keeps it null.
        menuItemLikeDislike = null;
        try {
            if (jsonObject.has("menuItemLikeDislike")) {
                JsonObject jsonObject1 = jsonObject.get("menuItemLikeDislike").getAsJsonObject();
                if (jsonObject1 != null) {
                    menuItemLikeDislike = new MenuItemLikeDislike(jsonObject1);
                }
            }
        } catch (Exception e) {

        }

        // Always empty after parsing; nothing in this constructor reads an image for it.
        customClassificationImage = "";
    }

    /**
     * Blanks the content fields so a header row carries only its title. The lists become new empty
     * ones, and menuItemLikeDislike is cleared so no server like/dislike status applies.
     */
    public void setAsHeaderItem(String aTitleString) {

        isHeader = true;
        theId = "";
        title = aTitleString;
        cost = "";
        itemDescription = "";
        picture = "";
        customClassificationImage = "";
        websiteText = "";
        websiteURL = "";
        surveyText = "";
        subtitle = "";

        abv = "";
        ibu = "";

        available = "";
        filterImage = "";
        filterPosition = 0;
        section_id = "-1";

        prices = new ArrayList<>();
        imagesArray = new ArrayList<>();
        menuItemLikeDislike = null;
    }

    /**
     * Delegates with search mode off, so the title wraps without a line limit.
     */
    public View setUpHeaderCell(LayoutInflater aLi, ViewGroup aVg) {
        return setUpHeaderCell(aLi, aVg, false);
    }

    /**
     * Inflates the same menuitem_item layout as a normal item and hides every part except the
     * title. Price, description, image, checkbox, website button, location and like/dislike areas
     * are all set to GONE.
     */
    public View setUpHeaderCell(LayoutInflater aLi, ViewGroup aVg, boolean shouldSetInSearchMode) {

        // this is a header display
        View theView = aLi.inflate(R.layout.menuitem_item, aVg, false);

        TextView textView = theView.findViewById(R.id.menuTitleTextView);
        TextView priceTextView = theView.findViewById(R.id.menuPriceTextView);
        TextView textView2 = theView.findViewById(R.id.menuDescriptionTextView);
        View checkBoxHolder = theView.findViewById(R.id.checkboxHolder);
        TextView websiteURLButton = theView.findViewById(R.id.websiteURLButton);
        View customClassificationImageView = theView.findViewById(R.id.customClassificationImage);
        customClassificationImageView.setVisibility(View.GONE);
        ReusedImageView imageView = theView.findViewById(R.id.menuItemImageView);
        checkBoxHolder.setVisibility(View.GONE);
        textView2.setVisibility(View.GONE);
        // The description text is set even though its view is hidden. For a header it is the empty
        // string from setAsHeaderItem.
        textView2.setText(itemDescription);
        imageView.setVisibility(View.GONE);
        priceTextView.setText("");
        textView.setText(title);
        textView.setTypeface(null, Typeface.NORMAL);

        // In search mode the title is capped at 3 lines with a trailing ellipsis. Otherwise the
        // limit and ellipsis are both cleared so the full title shows.
        if (shouldSetInSearchMode) {

            textView.setMaxLines(3);
            textView.setEllipsize(TextUtils.TruncateAt.END);

        } else {
            textView.setMaxLines(Integer.MAX_VALUE);
            textView.setEllipsize(null);
        }

        priceTextView.setVisibility(View.GONE);
        websiteURLButton.setVisibility(View.GONE);
        theView.findViewById(R.id.findThisAtTextView).setVisibility(View.GONE);
        theView.findViewById(R.id.locationButton).setVisibility(View.GONE);

        theView.findViewById(R.id.likeDislikeArea).setVisibility(View.GONE);
        RelativeLayout surveysButton = theView.findViewById(R.id.surveysLayout);
        // Clears any child views so the header shows no survey buttons.
        surveysButton.removeAllViews();

        return theView;
    }

    /**
     * Finds the first section whose id equals this item's section_id, ignoring case, and returns
     * that section's isBeerMenu result. It returns false when no section matches.
     */
    public boolean isInBeerMenu(Business businessObject) {

        boolean inMenu = false;

        for (Section aSection : businessObject.sectionArray) {
            if (aSection.theId.equalsIgnoreCase(section_id)) {
                inMenu = aSection.isBeerMenu();
                break;
            }
        }

        return inMenu;
    }

    /**
     * Goes from the item's section to the first location whose menuArray contains that section id,
     * comparing without regard to case. It returns null when no section matches or no location
     * lists the section.
     */
    public Location getMenuItemLocation(Business businessObject) {

        for (Section aSection : businessObject.sectionArray) {
            if (aSection.theId.equalsIgnoreCase(section_id)) {

                for (Location location : businessObject.locations) {
                    for (String menuID : location.menuArray) {
                        if (aSection.theId.equalsIgnoreCase(menuID)) {
                            return location;
                        }
                    }
                }

                // Only the first section with a matching id is checked. If no location lists it,
                // the search ends here and null is returned.
                break;
            }
        }

        return null;
    }

    /**
     * The local override comes first. The stored string is parsed as a JSON array of {menuItem_id,
     * status} objects, and an unparseable or missing value becomes an empty array. The first entry
     * whose id matches this item wins. If an entry lacks a key, the exception skips to the server
     * record, and "" is returned when neither exists.
     */
    public String getUserLikeDislikeStatus(Activity aContext) {

        try {

            JSONArray likeDislikesJsonArray;

            try {
                likeDislikesJsonArray = new JSONArray(UniversalMethods.getStoredStringForKey(aContext, "overrideMenuLikeDislikes"));
            } catch (Exception e) {
                likeDislikesJsonArray = new JSONArray();
            }

            for (int i = 0; i < likeDislikesJsonArray.length(); i++) {
                JSONObject jsonObject = likeDislikesJsonArray.getJSONObject(i);
                if (jsonObject.getString("menuItem_id").equalsIgnoreCase(theId)) {
                    return jsonObject.getString("status");
                }
            }
        } catch (Exception e) {
        }

        // no stored override, fall back to the status sent by the server
        if (menuItemLikeDislike != null) {
            return menuItemLikeDislike.status;
        }

        return "";
    }

    /**
     * Rewrites the override array so it holds at most one entry for this item. It copies every
     * entry with a different id, then appends the new one. For example, stored
     * [{1,like},{2,dislike}] with theId 1 and "dislike" becomes [{2,dislike},{1,dislike}]. On any
     * failure it logs through Timber and stores nothing.
     */
    public void setUserLikesDislikes(Activity aContext, String aStatus) {

        try {

            JSONArray likeDislikesJsonArray;

            try {
                likeDislikesJsonArray = new JSONArray(UniversalMethods.getStoredStringForKey(aContext, "overrideMenuLikeDislikes"));
            } catch (Exception e) {
                likeDislikesJsonArray = new JSONArray();
            }

            JSONArray finalArray = new JSONArray();
            for (int i = 0; i < likeDislikesJsonArray.length(); i++) {
                JSONObject jsonObject = likeDislikesJsonArray.getJSONObject(i);

                if (!jsonObject.getString("menuItem_id").equalsIgnoreCase(theId)) {
                    finalArray.put(jsonObject);
                }

            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("menuItem_id", theId);
            jsonObject.put("status", aStatus);
            finalArray.put(jsonObject);

            UniversalMethods.storeStringForKey(aContext, finalArray.toString(), "overrideMenuLikeDislikes");
        } catch (Exception e) {
            Timber.d("SET LIKE DISLIKE FAIL: ", e);
        }
    }

    /**
     * Defaults are empty labels and the optlike and optdislike image names. A section's custom2 or
     * custom4 replaces an image name, with custom1 or custom3 as its label, only when it is
     * non-empty and not the default name ignoring case. The background resource is found by name
     * plus "_on" or "_off". For example, status "like" with custom2 "thumb" gives
     * drawable/thumb_on and drawable/optdislike_off. Any other status turns both off.
     */
    public void setLikeDislikeButtons(Activity aContext, TextView likeTextView, TextView dislikeTextView, SectionCustomization aSectionCustomization) {

        String userStatus = getUserLikeDislikeStatus(aContext);

        String likeText = "";
        String likeImageName = "optlike";
        String dislikeText = "";
        String dislikeImageName = "optdislike";

        if (aSectionCustomization.custom2.length() > 0 && !aSectionCustomization.custom2.equalsIgnoreCase("optLike")) {
            likeText = aSectionCustomization.custom1;
            likeImageName = aSectionCustomization.custom2;
        }
        if (aSectionCustomization.custom4.length() > 0 && !aSectionCustomization.custom4.equalsIgnoreCase("optDislike")) {
            dislikeText = aSectionCustomization.custom3;
            dislikeImageName = aSectionCustomization.custom4;
        }

        likeTextView.setText(likeText);
        dislikeTextView.setText(dislikeText);

        if (userStatus.equalsIgnoreCase("like")) {
            likeTextView.setBackgroundResource(aContext.getResources().getIdentifier("drawable/" + likeImageName + "_on", null, aContext.getPackageName()));
            dislikeTextView.setBackgroundResource(aContext.getResources().getIdentifier("drawable/" + dislikeImageName + "_off", null, aContext.getPackageName()));
        } else if (userStatus.equalsIgnoreCase("dislike")) {
            likeTextView.setBackgroundResource(aContext.getResources().getIdentifier("drawable/" + likeImageName + "_off", null, aContext.getPackageName()));
            dislikeTextView.setBackgroundResource(aContext.getResources().getIdentifier("drawable/" + dislikeImageName + "_on", null, aContext.getPackageName()));
        } else {
            likeTextView.setBackgroundResource(aContext.getResources().getIdentifier("drawable/" + likeImageName + "_off", null, aContext.getPackageName()));
            dislikeTextView.setBackgroundResource(aContext.getResources().getIdentifier("drawable/" + dislikeImageName + "_off", null, aContext.getPackageName()));
        }
    }

    /**
     * The local override is stored before the broadcast. Rows reloaded on "reloadMenuTables" then
     * read the new status through getUserLikeDislikeStatus.
     */
    public static void setLikeDislikeStatus(Activity aContext, String aStatus, MenuItem aItem) {

        aItem.setUserLikesDislikes(aContext, aStatus);

        UniversalMethods.updateLikeDislikeRequest(aContext, aItem, aStatus);

        //reloading ALL the internal menu tables...
        LocalBroadcastManager.getInstance(aContext).sendBroadcast(new Intent("reloadMenuTables"));
    }
}
