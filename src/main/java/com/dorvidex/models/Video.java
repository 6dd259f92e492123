/*
 * Serializable model of a video record read from a JSON object; every field, the ids and the date
 * included, is kept as the string returned by UniversalMethods.getJsonElementString.
 */
package com.dorvidex.models;

import com.google.gson.JsonObject;
import com.dorvidex.customclass.UniversalMethods;

import java.io.Serializable;

public class Video implements Serializable {
	private static final long serialVersionUID = -7378550282881678047L;

	public String theId;
	public String section_id;
	public String location_id;
	public String uploader_id;
	public String trainer_id;
	public String video_url;
	public String picture_url;
	public String title;
	public String date;
	
	/**
	 * Each field is read by its own JSON key, except the id, which comes from the key "id" and
	 * goes into theId.
	 */
	public Video(JsonObject data) {
		
		theId = UniversalMethods.getJsonElementString(data,"id");
		section_id = UniversalMethods.getJsonElementString(data,"section_id");
		location_id = UniversalMethods.getJsonElementString(data,"location_id");
		uploader_id = UniversalMethods.getJsonElementString(data,"uploader_id");
		trainer_id = UniversalMethods.getJsonElementString(data,"trainer_id");
		video_url = UniversalMethods.getJsonElementString(data,"video_url");
		picture_url = UniversalMethods.getJsonElementString(data,"picture_url");
		title = UniversalMethods.getJsonElementString(data,"title");
		date = UniversalMethods.getJsonElementString(data,"date");
	}
}
