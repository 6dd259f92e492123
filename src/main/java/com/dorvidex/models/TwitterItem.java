/*
 * Builds a tweet feed item from JSON, filling its own tweet id and link plus the title,
 * description and creation date fields inherited from NewsFeedItem, so it can be handled like
 * other feed items.
 */
package com.dorvidex.models;

import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;

public class TwitterItem extends NewsFeedItem implements Serializable {
	private static final long serialVersionUID = -137348204342600260L;

	public String tweetId;	
	public String twitterURL;
	
	public TwitterItem(JsonObject data) {
		
		
		tweetId = UniversalMethods.getJsonElementString(data,"tweetId");
		twitterURL = UniversalMethods.getJsonElementString(data,"twitterURL");
		
		// News Feed Item
		title = UniversalMethods.getJsonElementString(data,"title");
		description = UniversalMethods.getJsonElementString(data,"description");
		creationDate = UniversalMethods.getJsonElementString(data,"creationDate");
	}
}
