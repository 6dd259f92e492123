package com.dorvidex.customclass;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.dorvidex.customclass.DatabaseConnector.NetworkOperator;
import com.dorvidex.library.ImageUploader;
import com.dorvidex.library.ImageUploader.ImageUpload;
import com.dorvidex.models.MenuItem;
import com.dorvidex.models.NewsFeedItem;
import com.dorvidex.newgraphics.MainFragmentActivity;
import com.dorvidex.newgraphics.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * This is a helpful class full of static methods for use by all classes
 * in this project.
 */
@SuppressWarnings("ALL")
public class UniversalMethods {
	/**
	 * Zero until setRefreshPeriod is called. Both fields are static, so a new URL or period lasts
	 * only for the life of the process.
	 */
	private static long PrivateRefreshPeriod;
	private static String PrivateImagesURL = DatabaseConnector.backendHost("http://imageserver.example") + "/includes/imageServe.php?";
	
	/**
	* This sets the alpha of a view to a specific value. The value should be between 0 and 255.
	*/
	public static void setAlpha(View view, int alpha) {
		// Only an exact class match qualifies, so subclasses of ReusedImageView get just the
		// background change. Alpha here runs from 0 to 255, unlike setAlphaForView's 0 to 1.
		if (view != null && view.getClass() == ReusedImageView.class) {
			((ReusedImageView)view).setAlpha(alpha);
		}

		if (view != null && view.getBackground() != null) {
			view.getBackground().setAlpha(alpha);
		}
	}
	
	/**
	 * This will set the custom font for the custom Trebuchet MS typeface located in the
	 * assets folder of the app.
	 */
	public static void setCustomFontTrebuchet(Activity context, TextView... fields) {
		setCustomFontTrebuchet(context, fields, true);
	}
	
	/**
	 * This will set the custom font for the custom Trebuchet MS typeface located in the
	 * assets folder of the app.
	 */
	public static void setCustomFontTrebuchet(Activity context, TextView[] fields, Boolean isBold) {
		String fontPath = "";
		if (!isBold) {
			fontPath = "trebuchet-ms.ttf";
		}
		else {
			fontPath = "trebuchet-ms-bold.ttf";
		}

		// The font must exist under this exact name in assets, and each call loads it again.
		Typeface font = Typeface.createFromAsset(context.getAssets(), fontPath);
		for (TextView field : fields) {
			field.setTypeface(font);
		}
	}
	
	/**
	 * This will set the custom font for the custom Avenir typeface located in the
	 * assets folder of the app. Note that ONLY the light version of the typeface
	 * is being used. This is a >design decision<.
	 */
	public static void setCustomFontAvenir(Activity context, TextView... fields) {
		Typeface font = Typeface.createFromAsset(context.getAssets(), "avenir-light.ttf");
		for (TextView field : fields) {
			field.setTypeface(font);
		}
	}
	
	public static String setupImageURL(String baseURL, int width, int height, String type) {
		return setupImageURL(baseURL, width, height, type, false);
	}

	public static String setupImageURL(String baseURL, int width, int height, String type, boolean blackAndWhite) {
		String black_white = "0";
		if (blackAndWhite) {
			black_white = "1";
		}

		if (baseURL.startsWith("http")) {
			String prefix = "http://";
			int endOfPrefixPos = 7;
			if (baseURL.startsWith("https")) {
				prefix = "https://";
				endOfPrefixPos = 8;
			}

			// The same scheme is stripped and reattached, so parseableURL starts out equal to
			// baseURL.
			String parseableURL = baseURL.substring(endOfPrefixPos);
			parseableURL = prefix + parseableURL;
			String[] parsingResults = parseableURL.split(Pattern.quote(".com"));
			if (parsingResults.length > 1)  {
				parseableURL = parsingResults[0] + ".com" + parsingResults[1];
			}
			
			// Both dimensions zero or less give "=s0". Otherwise 200x100 gives "=w200-h100", with
			// "-c" added for fill and "-fbw=1" for black and white.
			if (width <= 0 && height <= 0) {
				baseURL = parseableURL + "=s0";
			}
			else {
				baseURL = parseableURL + "=w" + width + "-h" + height;
			}

			if (type.equalsIgnoreCase("fill")) {
				baseURL = baseURL + "-c";
			}
			
			if (blackAndWhite) {
				baseURL = baseURL + "-fbw=1";
			}
		}
		else {
			try {
				// Non-http paths become a query string such as "url=<encoded
				// path>&w=200&h=100&aspect_type=fit&bw=0", meant to follow the "?" that
				// getImagesURL ends with.
				baseURL = "url=" + URLEncoder.encode(baseURL, "UTF-8") +
					"&w=" + width +
					"&h=" + height +
					"&aspect_type=" + type + 
					"&bw=" + black_white;
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported, so this does not run in practice; if it did, baseURL
				// would be returned unchanged.
				e.printStackTrace();
			}
		}

		return baseURL;
	}

	public static String getImagesURL() {
		return getImagesURL("");
	}

	public static String getImagesURL(String imageURL) {
		// imageURL must not be null. http URLs get no prefix because setupImageURL returns them
		// complete.
		if (imageURL.length() > 0 && !imageURL.equals("")) {
			if (imageURL.startsWith("http")) {
				return "";
			}
		}
		
		return PrivateImagesURL;
	}
	
	public static long getRefreshPeriod() {
		return PrivateRefreshPeriod;
	}
	
	public static void setImagesURL(String newURL) {
		// setupImageURL's query strings rely on this trailing "?".
		if (!newURL.endsWith("?")) {
			newURL = newURL + "?";
		}

		PrivateImagesURL = newURL;
	}

	public static void setRefreshPeriod(long newPeriod) {
		PrivateRefreshPeriod = newPeriod;
	}

	
	/**
	 * This will set the custom font for the custom Trebuchet MS typeface located in the
	 * assets folder of the app. Note that ONLY the bold version of the typeface
	 * is being used unless the bold option is set to false. This is a >design decision<.
	 */
	public static void setCustomFontTrebuchet(Activity context, TextView field) {
		setCustomFontTrebuchet(context, field, true);
	}
	
	/**
	 * This will set the custom font for the custom Trebuchet MS typeface located in the
	 * assets folder of the app. Note that ONLY the bold version of the typeface
	 * is being used unless the bold option is set to false. This is a >design decision<.
	 */
	public static void setCustomFontTrebuchet(Activity context, TextView field, Boolean isBold) {
		String fontPath = "";
		if (!isBold) {
			fontPath = "trebuchet-ms.ttf";
		}
		else {
			fontPath = "trebuchet-ms-bold.ttf";
		}

		Typeface font = Typeface.createFromAsset(context.getAssets(), fontPath);
		field.setTypeface(font);
	}
	
	/**
	 * This will set the custom font for the custom Avenir typeface located in the
	 * assets folder of the app. Note that ONLY the light version of the typeface
	 * is being used. This is a >design decision<.
	 */
	public static void setCustomFontAvenir(Activity context, TextView field) {
		Typeface font = Typeface.createFromAsset(context.getAssets(), "avenir-light.ttf");
		field.setTypeface(font);
	}
	
	/**
	 * This method is a simple method for creating the SHA-512 hex digest from the parameter passed
	 * into it. It should always be successful, but in some strange instance, it may fail
	 * in which case it will return an empty string.
	 */
	public static String createSHA512(String string) {
		try {		
			MessageDigest md = MessageDigest.getInstance("SHA-512");
			md.update(string.getBytes());
			byte byteData[] = md.digest();

			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				String hex = Integer.toHexString(0xff & byteData[i]);
				// Each byte is padded to two hex digits (0x0a becomes "0a"), so a successful
				// result is always 128 characters.
				while (hex.length() < 2) {
					hex = "0" + hex;
			    }

				sb.append(hex);
			}
			
			return sb.toString();
		}
		catch (Exception x) {}
		// Any failure, including a null input, returns "" instead of throwing.
		return "";
	}
	
	/**
	 * True means the request was started, not that the server accepted it. False means there was
	 * no connection, and isConnectedToInternet has already shown its alert. The wrappers below
	 * follow the same rule.
	 */
	public static Boolean updatePersonLogin(Activity caller, NetworkOperator networkOperator, ContentValues values) {
		if (isConnectedToInternet(caller, true)) {
			new DatabaseConnector(DatabaseConnector.updatePersonLogin, networkOperator, values, caller, null).execute();
		}
		else {
			return false;
		}
		
		return true;
	}

	public static Boolean insertVideo(Activity caller, NetworkOperator networkOperator, ContentValues values) {
		if (isConnectedToInternet(caller, true)) {
			new DatabaseConnector(DatabaseConnector.insertVideo, networkOperator, values, caller, null).execute();
		}
		else {
			return false;
		}

		return true;
	}
	
	public static Boolean updateLikeDislikeRequest(Activity caller, final MenuItem menuItem, String likeDislikeStatus) {
		ContentValues values = new ContentValues();
		values.put("menuItem_id", menuItem.theId);
		
		values.put("status", likeDislikeStatus);
		
		if (isConnectedToInternet(caller, true)) {
			new DatabaseConnector(DatabaseConnector.likeDislikeMenuItem, null, values, caller, null).execute();
		}
		else {
			// When offline, the local like/dislike state is cleared to "" instead of keeping the
			// unsent choice.
			menuItem.setUserLikesDislikes(caller, "");
			return false;
		}

		return true;
	}
	
	public static Boolean updatePerson(Activity caller, NetworkOperator networkOperator, ContentValues values) {
		if (isConnectedToInternet(caller, true)) {
			new DatabaseConnector(DatabaseConnector.updatePerson, networkOperator, values, caller, null).execute();
		}
		else {
			return false;
		}
		
		return true;
	}

	public static Boolean sendNotificationAudience(Activity caller, NetworkOperator networkOperator, ContentValues values) {
		if (isConnectedToInternet(caller, true)) {
			new DatabaseConnector(DatabaseConnector.sendNotificationAudience, networkOperator, values, caller, null).execute();
		}
		else {
			return false;
		}

		return true;
	}

	public static Boolean sendNotificationZip(Activity caller, NetworkOperator networkOperator, ContentValues values) {
		if (isConnectedToInternet(caller, true)) {
			new DatabaseConnector(DatabaseConnector.sendNotificationZip, networkOperator, values, caller, null).execute();
		}
		else {
			return false;
		}

		return true;
	}

	public static Boolean birthdaySignUp(Activity caller, NetworkOperator networkOperator, ContentValues values) {
		if (isConnectedToInternet(caller, true)) {
			new DatabaseConnector(DatabaseConnector.birthdaySignUp, networkOperator, values, caller, null).execute();
		}
		else {
			return false;
		}

		return true;
	}

	public static Boolean login(Activity caller, NetworkOperator networkOperator, ContentValues values) {
		if (isConnectedToInternet(caller, true)) {
			new DatabaseConnector(DatabaseConnector.login, networkOperator, values, caller, null).execute();
		}
		else {
			return false;
		}
		
		return true;
	}

	public static Boolean redeemOneTimeOffers(Activity caller, NetworkOperator networkOperator, ContentValues values) {
		if (isConnectedToInternet(caller, true)) {
			new DatabaseConnector(DatabaseConnector.redeemOneTimeOffers, networkOperator, values, caller, null).execute();
		}
		else {
			return false;
		}
		
		return true;
	}
	
	public static Boolean signUp(Activity caller, NetworkOperator networkOperator, String firstName, String lastName, String email,
		String password, String zipCode, Boolean isGlobal) {
		ContentValues values = new ContentValues();
		values.put("_command", "signUpNewInvisibleUser");
		values.put("email", email);
		values.put("firstName", firstName);
		values.put("lastName", lastName);
		values.put("zipCode", zipCode);
		// Only the SHA-512 hex of the password is sent.
		values.put("password", UniversalMethods.createSHA512(password));
		if (isGlobal) {
			values.put("type", "global");
			values.put("businessGroup_id", DatabaseConnector.BusinessGroupId);
		}
		
		// Passes false so the user sees only the sign-up message below, not the generic
		// no-internet alert as well.
		if (isConnectedToInternet(caller, false)) {
			new DatabaseConnector(DatabaseConnector.signUpInvisibleUser, networkOperator, values, caller, null).execute();
		}
		else { 
			UniversalMethods.showAlert(caller, "Sorry, please check your internet connection.");
			return false;
		}
		return true;
	}

	/**
	 * This handles getting the punches from the server for the active user. If there's no internet, it
	 * just keeps on trucking. 
	 */
	public static Boolean updatePunchCards(Activity caller, NetworkOperator networkOperator) {
		// "-1" marks no login. Without a real login id, no request is made and false is returned.
		if (getStoredStringForKey(caller, "loginID").length() > 0 &&
			!getStoredStringForKey(caller, "loginID").equalsIgnoreCase("-1")) {
			ContentValues values = new ContentValues();
			values.put("_command", "updatePunchCards");
			values.put("login_id", getStoredStringForKey(caller, "loginID"));
			
			if (isConnectedToInternet(caller, true)) {
				new DatabaseConnector(DatabaseConnector.updatePunches, networkOperator, values, caller, null).execute();
			}
			else { return false; }
		}
		else { return false; }
		return true;
	}

	public static String getDeviceId(Activity caller) {
		String s_deviceId = "";
		try {
			final TelephonyManager tm = (TelephonyManager)caller.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
			s_deviceId = tm.getDeviceId();
		}
		catch (Exception x) {}

		// Falls back to ANDROID_ID in three cases: no telephony id was available (including when
		// the call threw), the id has under 5 characters, or it has under 5 characters other than
		// '0' and '*', such as "000000000000000".
		if (s_deviceId == null || s_deviceId.length() == 0 || s_deviceId.length() < 5) {
			s_deviceId = Settings.Secure.getString(caller.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		else { //check to make sure that it's an actual IMEI and not just a bunch of zeroes, if it's not an IMEI, then use the android device ID
			int numNonZeroDigits = 0;
			for (char character : s_deviceId.toCharArray()) {
				if (character != '0' && character != '*') {
					numNonZeroDigits++;
				}
			}

			if (numNonZeroDigits < 5) {
				s_deviceId = Settings.Secure.getString(caller.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		}

		// The result is "" rather than null, so callers can put it straight into ContentValues.
		if (s_deviceId == null) {
			s_deviceId = "";
		}
		
		return s_deviceId;
	}

	public static Boolean updateOneTimeOffers(Activity caller, NetworkOperator networkOperator) {
		ContentValues values = new ContentValues();
		values.put("_command", "updateOneTimeOffers");
		values.put("device_id", getDeviceId(caller));

		// Without a login, "-1" is sent so the request still carries a loginId field.
		if (getStoredStringForKey(caller, "loginID").length() > 0 &&
			!getStoredStringForKey(caller, "loginID").equalsIgnoreCase("-1")) {
			values.put("loginId", getStoredStringForKey(caller, "loginID"));
		}
		else { values.put("loginId", "-1"); }

		if (isConnectedToInternet(caller, true)) {
			new DatabaseConnector(DatabaseConnector.updateOneTimeOffers, networkOperator, values, caller, null).execute();
		}
		else { return false; }
		return true;
	}
	
	public static Boolean updateWaitlist(Activity caller, NetworkOperator networkOperator, ContentValues values) {
		// No connectivity check is made, and the result is always true.
		new DatabaseConnector(DatabaseConnector.updateWaitlist, networkOperator, values, caller, null).execute();
		return true;
	}
	
	public static Boolean waitlistGetInLine(Activity caller, NetworkOperator networkOperator, ContentValues values) {
		if (isConnectedToInternet(caller, true)) {
			new DatabaseConnector(DatabaseConnector.waitlistGetInLine, networkOperator, values, caller, null).execute();
		}
		else {
			UniversalMethods.showAlert(caller, "Sorry, please check your internet connection.");
			return false;
		}

		return true;
	}
	
	public static Boolean waitlistGetOutOfLine(Activity caller, NetworkOperator networkOperator, ContentValues values) {
		if (isConnectedToInternet(caller, true)) {
			new DatabaseConnector(DatabaseConnector.waitlistGetOutOfLine, networkOperator, values, caller, null).execute();
		}
		else {
			UniversalMethods.showAlert(caller, "Sorry, please check your internet connection.");
			return false;
		}

		return true;
	}
	
	public static Boolean setFavorite(Activity caller, NetworkOperator networkOperator, ContentValues values) {
		if (isConnectedToInternet(caller, true)) {
			new DatabaseConnector(DatabaseConnector.favorite, networkOperator, values, caller, null).execute();
		}
		else {
			UniversalMethods.showAlert(caller, "Sorry, please check your internet connection.");
			return false;
		}
		
		return true;
	}
	
	public static Boolean performRequest(Activity caller, NetworkOperator networkOperator, ContentValues values) {
		if (isConnectedToInternet(caller, true)) {
			new DatabaseConnector(DatabaseConnector.performRequest, networkOperator, values, caller, null).execute();
		}
		else {
			UniversalMethods.showAlert(caller, "Sorry, please check your internet connection.");
			return false;
		}
		
		return true;
	}
	
	public static Boolean attendEvent(Activity caller, NetworkOperator networkOperator, ContentValues values) {
		if (isConnectedToInternet(caller, true)) {
			new DatabaseConnector(DatabaseConnector.attendEvent, networkOperator, values, caller, null).execute();
		}
		else {
			UniversalMethods.showAlert(caller, "Sorry, please check your internet connection.");
			return false;
		}
		
		return true;
	}
	
	public static Boolean openedNotification(NetworkOperator networkOperator, ContentValues values) {
		// No activity and no connectivity check are involved, so this can run without a screen; it
		// always returns true.
		new DatabaseConnector(DatabaseConnector.openedNotification, networkOperator, values, null, null).execute();
		return true;
	}
	
	public static Boolean receivedNotification(NetworkOperator networkOperator, ContentValues values) {
		new DatabaseConnector(DatabaseConnector.receivedNotification, networkOperator, values, null, null).execute();
		return true;
	}
	
	public static Boolean uploadPeopleProfilePhoto(Activity caller, ImageUpload imageUpload, String peopleId, String fileName) {
		if (isConnectedToInternet(caller, true)) {
			new ImageUploader(caller, imageUpload, ImageUploader.uploadProfilePhoto, peopleId, fileName).execute("");
		}
		else {
			UniversalMethods.showAlert(caller, "Sorry, please check your internet connection.");
			return false;
		}
		
		return true;
	}
	
	public static Boolean uploadVideoPhoto(Activity caller, ImageUpload imageUpload, String fileName, String ownerId, String venueName, String data_size, String height, String width, String peopleId) {
		if (isConnectedToInternet(caller, true)) {
			new ImageUploader(caller, imageUpload, ImageUploader.uploadVideoPhoto, fileName, ownerId, venueName, data_size, height, width, peopleId).execute("");
		}
		else {
			UniversalMethods.showAlert(caller, "Sorry, please check your internet connection.");
			return false;
		}
		
		return true;
	}

	public static String getKeyStringForTime(Activity caller) {
		Date date = new Date();
		long keyTime = date.getTime();
	
		// Login id and epoch milliseconds run together with no separator, so "42" and
		// 1500000000000 give "421500000000000.mp4".
		return UniversalMethods.getStoredStringForKey(caller, "loginID") + "" + keyTime + ".mp4";
	}
	
	public static void requestResetPassword(Activity caller, NetworkOperator networkOperator, String email) {
		if (isConnectedToInternet(caller, true)) {
			ContentValues values = new ContentValues();
			values.put("personId", email);
			new DatabaseConnector(DatabaseConnector.resetPassword, networkOperator, values, caller, null).execute();
		}
		else {
			UniversalMethods.showAlert(caller, "Sorry, please check your internet connection.");
		}
	}
	
	public static Boolean getPeopleInfo(Activity caller, NetworkOperator networkOperator, String theId) {
		if (isConnectedToInternet(caller, true)) {
			ContentValues values = new ContentValues();
			values.put("theId", theId);
			new DatabaseConnector(DatabaseConnector.getPeopleInfo, networkOperator, values, caller, null).execute();
		}
		else {
			UniversalMethods.showAlert(caller, "Sorry, please check your internet connection.");
			return false;
		}
		
		return true;
	}
	
	/**
	 * This creates a pop up dialog from the given layout. If idToShow is not -1, the view with that id gets the given alpha.
	 */
	public static Dialog createPopUpMenu(int layoutID, int idToShow, float whiteBackgroundAlpha, Context context, int hideKeyboard) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View popUpView = inflater.inflate(layoutID, null);
		
		Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(popUpView);
		
		// -1 skips the alpha step. An id not found in the layout gives null, which setAlphaForView
		// ignores.
		if (idToShow != -1) {
			View view = popUpView.findViewById(idToShow);
			UniversalMethods.setAlphaForView(view, whiteBackgroundAlpha);
		}
		
		// Any nonzero value toggles the soft keyboard with SHOW_FORCED, so it hides a shown
		// keyboard and shows a hidden one.
		if (hideKeyboard != 0) {
			InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}

		return dialog;
	}
	
	/**
	 * This method is called when the alpha has to be set manually, such as when using {@link #createPopUpMenu(int, int, float, Context, int) createPopupMenu}
	 */
	public static void setAlphaForView(View v, float alpha) {
		if (v != null) {
			// A zero-length animation with fillAfter holds the view at the given alpha (0 to 1)
			// without changing its alpha property. Clearing the view's animation undoes it.
			AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
			alphaAnimation.setDuration(0);
			alphaAnimation.setFillAfter(true);
			v.startAnimation(alphaAnimation);
		}
	}
	
	/**
	 * This method will sort news feed msgs in the order they were posted from most
	 * recent date to oldest.
	 */
	public static ArrayList<NewsFeedItem> sortNewsFeedItems(ArrayList<NewsFeedItem> msgs) {
		Collections.sort(msgs, new Comparator<NewsFeedItem>() {
			public int compare(NewsFeedItem msg1, NewsFeedItem msg2) {
				// Newest first. The passed list is sorted in place and returned, and creationDate
				// must not be null on any item.
				return msg2.creationDate.compareTo(msg1.creationDate);
			}
		});
		
		return msgs;
	}
	
	/**
	* This method sorts the parsed menu items (HashMaps) up so that they appear in the 
	* correct order returned by the server.
	*/
	public static ArrayList<HashMap<String, String>> sortItemsByPosition(ArrayList<HashMap<String, String>> itemList) {
		Collections.sort(itemList, new Comparator<HashMap<String, String>>() {
			public int compare(HashMap<String, String> item1, HashMap<String, String> item2) {
				// Every item needs an integer "position" string, or parseInt throws out of the
				// sort. The list is sorted ascending in place and the same list is returned.
				int positionItem1 = Integer.parseInt(item1.get("position"));
				int positionItem2 = Integer.parseInt(item2.get("position"));
				return positionItem1 - positionItem2;
			}
		});
		
		return itemList;
	}

	
	/**
	 * This downloads a file from the online database. It also does all the storage
	 * permissions statuses.
	 * 
	 * @param caller - This is the calling activity class, used for fetching the file.
	 * @param fileName - This is the file name that will be downloaded.
	 */
	public static boolean downloadFile(Activity caller, NetworkOperator networkOperator, String fileName, boolean isQueuedDownload) {
		boolean hasStoragePermissions = true;
		try {
			hasStoragePermissions = ContextCompat.checkSelfPermission(caller, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
			// Missing read permission is requested with code 5, and the method returns false
			// without downloading. The caller has to call again after the grant.
			if (!hasStoragePermissions) {
				ActivityCompat.requestPermissions(caller, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 5);
				hasStoragePermissions = false;
			}
		}
		catch (Exception x) {}

		if (hasStoragePermissions) {
			try {
				File dest = new File(Environment.getExternalStorageDirectory(), fileName);
				// An existing file is reported to networkOperator at once on this thread, and the
				// method returns false. True always means a network download was started.
				if (dest.exists()) { //first check if the file is there, and if it is then let's just use it
					if (caller != null) {
						networkOperator.databaseResponse(DatabaseConnector.downloadFile, fileName);
					}
				}
				else { //it doesn't exist, so go get it!
					// Queued downloads never start a fetch here and return false when the file is
					// missing.
					if (!isQueuedDownload && isConnectedToInternet(caller, true)) {
						new DatabaseConnector(DatabaseConnector.downloadFile, networkOperator, caller).execute(fileName);
						return true;
					}
				}
			}
			catch (Exception x) {
				Timber.e("Error", x);
			}
		}
		return false;
	}

	/**
	 * This method gets the screen width in pixels.
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenWidth() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager)MainFragmentActivity.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(displaymetrics);
		return displaymetrics.widthPixels;
	}
	
	/**
	 * This method gets the screen height in pixels.
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenHeight() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager)MainFragmentActivity.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(displaymetrics);
		return displaymetrics.heightPixels;
	}
	
	/** 
	 * Returns the Uri for the local bitmap so that it's available. 
	 */ 
	public static Uri getLocalBitmapUri(Activity caller, ReusedImageView imageView) { 
	    // Extract Bitmap from ImageView drawable 
	    Drawable drawable = imageView.getDrawable(); 
	    Bitmap bmp = null; 
	    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder(); 
	    StrictMode.setVmPolicy(builder.build()); 
	    boolean hasStoragePermissions = true;
	    try {
	    	// Without write permission, the request (code 4) is shown and null is returned. The
	    	// caller has to try again once the user grants it.
	    	if (ContextCompat.checkSelfPermission(caller, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	    		ActivityCompat.requestPermissions(caller, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
	    		hasStoragePermissions = false;
	    	}
	    }
	    catch (Exception x) {}
	    if (!hasStoragePermissions) {
			return null;
		}
	    // Only a BitmapDrawable can be saved; any other drawable, or none, returns null.
	    if (drawable instanceof BitmapDrawable) { 
	        bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap(); 
	    }
	    
	    if (bmp == null) { 
	        return null; 
	    } 
	 
	    // Store image to default external storage directory 
	    Uri bmpUri = null; 
	    FileOutputStream out = null; 
	    try { 
	        // Each share writes a new timestamped file in the public Downloads directory, and none
	        // are removed here.
	        File file =  new File(Environment.getExternalStoragePublicDirectory( 
	                Environment.DIRECTORY_DOWNLOADS), "share_image_" + System.currentTimeMillis() + ".png"); 
	        file.getParentFile().mkdirs(); 
	        out = new FileOutputStream(file); 
	        bmp.compress(Bitmap.CompressFormat.PNG, 90, out); 
	        out.close(); 
	        bmpUri = Uri.fromFile(file); 
	    } catch (IOException e) { 
	        e.printStackTrace(); 
	    } finally { 
	        if (out != null) { 
	            try { 
	                out.close(); 
	            } 
	            catch (Exception x) {} 
	        } 
	    } 

	    return bmpUri; 
	} 
	 
	/**
	 * Returns whether one is connected to the internet through 3G or WiFi. If present is true, then UniversalMethods.showAlert() will display an alert
	 * telling the user that they have no internet.
	 */
	public static Boolean isConnectedToInternet(Activity caller, Boolean isPresent) {
	    ConnectivityManager connectivityManager = (ConnectivityManager)caller.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Checks only that an active network reports itself connected, not that any server is
	    // reachable.
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
	    	return true;
	    }
	    
	    if (isPresent) {
	    	UniversalMethods.showAlert(caller, "You are not connected to the internet");
	    }
	    
	    return false;
	}
	
	public static void addToFragment(FragmentActivity caller, Fragment fragment) {
		FragmentManager fragmentManager = caller.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.addToBackStack(null);
		// add keeps the current fragment in fragmentHolder beneath the new one, and the back stack
		// entry lets back remove it again.
		fragmentTransaction.add(R.id.fragmentHolder, fragment);
		fragmentTransaction.commit();
	}
	
	public static void pushToFragment(FragmentActivity caller, Fragment fragment) {
		FragmentManager fragmentManager = caller.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.addToBackStack(null);
		// replace removes the current fragment from fragmentHolder, and back restores it.
		// Committing after the activity has saved its state throws IllegalStateException.
		fragmentTransaction.replace(R.id.fragmentHolder, fragment);
		fragmentTransaction.commit();
	}
	
	public static void popBackStack(FragmentActivity caller) {
		FragmentManager fragmentManager = caller.getSupportFragmentManager();
		fragmentManager.popBackStack();
	}
	
	/**
	 * Returns a human-readable string from milliseconds in the String format provided.
	 * @param stringFormat - this argument is the format that the DateFormat will be set to.
	 * @param millisecondsString - this argument is a string containing seconds, which are multiplied by 1000.
	 */
	public static String getDateStringWithMillisecondsString(String millisecondsString, String stringFormat) {
		// The input is seconds since the epoch, not milliseconds, so "1500000000" becomes
		// 1500000000000 ms. Output uses the device's default time zone, and a non-numeric string
		// throws NumberFormatException.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(stringFormat, Locale.US);
		Calendar calendar = Calendar.getInstance();
		long milliseconds = Long.parseLong(millisecondsString) * 1000;
		calendar.setTimeInMillis(milliseconds);
		return dateFormatter.format(calendar.getTime());
	}

	/**
	 * Returns a human-readable string from milliseconds in the String format provided using the timeZoneId parameter (America/Denver).
	 * @param stringFormat - this argument is the format that the DateFormat will be set to.
	 * @param millisecondsString - this argument is a string containing seconds, which are multiplied by 1000.
	 * @param timeZoneId - the specific timezone that you'd like to use in order to offset a date that's off.
	 */
	public static String getDateStringWithMillisecondsString(String millisecondsString, String stringFormat, String timeZoneId) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat(stringFormat, Locale.US);
		// Only the formatter takes timeZoneId. The instant stays the same and only the printed
		// fields shift. An unknown id falls back to GMT.
		dateFormatter.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		Calendar calendar = Calendar.getInstance();
		long milliseconds = Long.parseLong(millisecondsString) * 1000;
		calendar.setTimeInMillis(milliseconds);
		return dateFormatter.format(calendar.getTime());
	}
	
	/**
	 * Returns a human-readable date string in a format for an expiration date.
	 */
	public static String getExpirationDateStringFromMillescondsString(String millisecondsString) {
		if (millisecondsString == null || millisecondsString.length() == 0) {
			return "";
		}

		Calendar rightNow = Calendar.getInstance();
		Calendar expirationDate = Calendar.getInstance();
		if ((millisecondsString != null) && (millisecondsString.length() > 0)) {
			// An unparseable value leaves the expiration at the moment of the call, so it reports
			// as zero or one day out instead of throwing.
			try {
				long expirationDateMilliseconds = Long.parseLong(millisecondsString) * 1000;
				expirationDate.setTimeInMillis(expirationDateMilliseconds);
			}
			catch (Exception x) {}
		}

		// Whole seconds are subtracted and then rounded up to days. 1.5 days ahead gives 2 ("2
		// Days"), and 10 hours ago gives ceil(-0.42) = 0 ("Today"). It reaches -1 and reads
		// "Expired" only once the date is at least a full day past.
		int dayInterval = (int) Math.ceil(((expirationDate.getTimeInMillis() / 1000) - (rightNow.getTimeInMillis() / 1000)) / 86400.0);
		if (dayInterval <= 7) {
			if (dayInterval == 0) {
				return "Today";
			}
			else if (dayInterval == 1) {
				return "Tomorrow";
			}
			else if (dayInterval < 0) {
				return "Expired";
			}

			return dayInterval + " Days";
		}
		else {
			// Intervals of 8 days or more show the abbreviated month, day and year instead of a
			// count.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM d, yyyy", Locale.US);
			return dateFormatter.format(expirationDate.getTime());
		}
	}
	
	public static String getSpecializedDateFormatFromMillisecondsString(String millisecondsString, String format) {
		try {
			// The day for the suffix is taken in the device's default time zone, the same zone
			// used for the output.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("d", Locale.US);
			Calendar calendar = Calendar.getInstance();
			long milliseconds = Long.parseLong(millisecondsString) * 1000;
			calendar.setTimeInMillis(milliseconds);
			
			String dateFormatterString = dateFormatter.format(calendar.getTime());
			SimpleDateFormat actualDateFormatter;
			
			// The ordinal suffix comes from the day's last digit, with 11, 12 and 13 forced to
			// "th" (1st, 22nd, 13th, 31st). "yes" gives month and day only; anything else adds the
			// time, as in "March 22nd at 3:05PM".
			if (dateFormatterString.endsWith("1") && !dateFormatterString.endsWith("11")) {
				if (format.equalsIgnoreCase("yes")) {
					actualDateFormatter = new SimpleDateFormat("MMMM d'st'", Locale.US);
				}
				else {
					actualDateFormatter = new SimpleDateFormat("MMMM d'st' 'at' h:mma", Locale.US);
				}
			}
			else if (dateFormatterString.endsWith("2") && !dateFormatterString.endsWith("12")) {
				if (format.equalsIgnoreCase("yes")) {
					actualDateFormatter = new SimpleDateFormat("MMMM d'nd'", Locale.US);
				}
				else {
					actualDateFormatter = new SimpleDateFormat("MMMM d'nd' 'at' h:mma", Locale.US);
				}
			}
			else if (dateFormatterString.endsWith("3") && !dateFormatterString.endsWith("13")) {
				if (format.equalsIgnoreCase("yes")) {
					actualDateFormatter = new SimpleDateFormat("MMMM d'rd'", Locale.US);
				}
				else {
					actualDateFormatter = new SimpleDateFormat("MMMM d'rd' 'at' h:mma", Locale.US);
				}
			}
			else {
				if (format.equalsIgnoreCase("yes")) {
					actualDateFormatter = new SimpleDateFormat("MMMM d'th'", Locale.US);
				}
				else {
					actualDateFormatter = new SimpleDateFormat("MMMM d'th' 'at' h:mma", Locale.US);
				}
			}
			
			return actualDateFormatter.format(calendar.getTime());
		}
		catch (Exception x) {
			// Any failure, including a null or non-numeric string, returns "".
			return "";
		}
	}
	
	public static String getSpecializedDateFormatFromMillisecondsString(String millisecondsString, String format, String timeZoneId) {
		try {
			SimpleDateFormat dateFormatter = new SimpleDateFormat("d", Locale.US);
			// Both the day and the output use timeZoneId, so the suffix matches the printed day
			// near midnight. The long form also ends with the zone name.
			dateFormatter.setTimeZone(TimeZone.getTimeZone(timeZoneId));
			Calendar calendar = Calendar.getInstance();
			long milliseconds = Long.parseLong(millisecondsString) * 1000;
			calendar.setTimeInMillis(milliseconds);
			
			String dateFormatterString = dateFormatter.format(calendar.getTime());
			SimpleDateFormat actualDateFormatter;
			
			if (dateFormatterString.endsWith("1") && !dateFormatterString.endsWith("11")) {
				if (format.equalsIgnoreCase("yes")) {
					actualDateFormatter = new SimpleDateFormat("MMMM d'st'", Locale.US);
				}
				else {
					actualDateFormatter = new SimpleDateFormat("MMMM d'st' 'at' h:mma z", Locale.US);
				}
			}
			else if (dateFormatterString.endsWith("2") && !dateFormatterString.endsWith("12")) {
				if (format.equalsIgnoreCase("yes")) {
					actualDateFormatter = new SimpleDateFormat("MMMM d'nd'", Locale.US);
				}
				else {
					actualDateFormatter = new SimpleDateFormat("MMMM d'nd' 'at' h:mma z", Locale.US);
				}
			}
			else if (dateFormatterString.endsWith("3") && !dateFormatterString.endsWith("13")) {
				if (format.equalsIgnoreCase("yes")) {
					actualDateFormatter = new SimpleDateFormat("MMMM d'rd'", Locale.US);
				}
				else {
					actualDateFormatter = new SimpleDateFormat("MMMM d'rd' 'at' h:mma z", Locale.US);
				}
			}
			else {
				if (format.equalsIgnoreCase("yes")) {
					actualDateFormatter = new SimpleDateFormat("MMMM d'th'", Locale.US);
				}
				else {
					actualDateFormatter = new SimpleDateFormat("MMMM d'th' 'at' h:mma z", Locale.US);
				}
			}
			
			actualDateFormatter.setTimeZone(TimeZone.getTimeZone(timeZoneId));
			return actualDateFormatter.format(calendar.getTime());
		}
		catch (Exception x) {
			return "";
		}
	}

	/**
	 * This will open the provided URL in a browser.
	 */
	public static void openBrowser(Activity caller, String URLString) {
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URLString));
			caller.startActivity(browserIntent);
		}
		catch (Exception x) {
			// Any failure, including no app for the URL, is logged and ignored.
			Timber.d(x, "ERROR HERE BROWSER");
		}
	}

	public static void showAlert(Context caller, String title, OnClickListener callBack, Boolean hasNo) {
		showAlert(caller, title, false, false, callBack, hasNo);
	}

	public static void showAlert(Context caller, String title) {
		showAlert(caller, title, false, false, null, false);
	}
	
	public static void showAlert(Context caller, String title, Boolean finish) {
		showAlert(caller, title, finish, false, null, false);
	}
	
	public static void showAlert(final Context caller, String title, final Boolean finish, final Boolean activityFinish) {
		showAlert(caller, title, finish, activityFinish, null, false);
	}

	/**
	 * Pops up an alert on the screen. If the finish boolean value is true, the callback is replaced by a listener that
	 * finishes the activity caller when activityFinish is also true. The last boolean value adds a Cancel button.
	 */
	public static void showAlert(final Context caller, String title, final Boolean finish, final Boolean activityFinish, OnClickListener callBack, Boolean hasNo) {
		
		OnClickListener onOkListener = callBack;
		// finish replaces callBack entirely. The activity is finished only when activityFinish is
		// also true, and caller must then be an Activity or the cast throws. With finish set and
		// activityFinish false, Ok just closes the dialog.
		if (finish) {
			onOkListener = new OnClickListener() {
				@Override
				public void onClick(DialogInterface theDialog, int id) {
					if (finish && activityFinish) {
						((Activity)caller).finish();
					}
				}
			};
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(caller);
		// Not cancelable, so back presses and outside taps don't dismiss it; only the buttons do.
		// Cancel has no listener.
		builder.setMessage(title)
				.setCancelable(false)
					.setPositiveButton("Ok", onOkListener);
					if (hasNo) {
						builder.setNegativeButton("Cancel", null);
					}
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Stores a key/value pair as a string in the permanent device cache. The value is associated with the key and retrievable via the
	 * UniversalMethods.getStoredStringForKey method.
	 */
	public static void storeStringForKey(Activity caller, String value, String key) {
		// getPreferences keeps one file per activity class, so a value stored from one activity is
		// not read back from another through these methods.
		SharedPreferences sharedPreferences = caller.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
		sharedPreferencesEditor.putString(key, value);
		sharedPreferencesEditor.commit();
	}
	
	/**
	 * Stores a key/value pair as a bool in the permanent device cache. The value is associated with the key and retrievable via the
	 * UniversalMethods.getStoredBoolForKey method.
	 */
	public static void storeBoolForKey(Activity caller, boolean value, String key) {
		SharedPreferences sharedPreferences = caller.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
		sharedPreferencesEditor.putBoolean(key, value);
		sharedPreferencesEditor.commit();
	}
	
	/**
	 * Fetches a stored boolean value in the permanent device cache. 
	 */
	public static boolean getStoredBoolForKey(Activity caller, String key) {
		SharedPreferences sharedPreferences = caller.getPreferences(Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(key, false);
	}
	
	/**
	 * Fetches a stored string value in the permanent device cache. 
	 */
	public static String getStoredStringForKey(Activity caller, String key) {
		// A null caller returns "" like a missing key, so callers can test the length without a
		// null check.
		if (caller != null) {
			SharedPreferences sharedPreferences = caller.getPreferences(Context.MODE_PRIVATE);
			return sharedPreferences.getString(key, "");
		}
		
		return "";
	}
	
	/**
	 * Removes a value from memory for a specific key.
	 */
	public static void removeString(Activity caller, String key) {
		SharedPreferences sharedPreferences = caller.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
		sharedPreferencesEditor.remove(key);
		sharedPreferencesEditor.commit();
	}
		
	/**
	 * This method will append an email from a contact to the list of contact emails that have yet
	 * to be sent to the server. 
	 */
	public static void storeContactEmail(Activity caller, String firstName, String lastName, String email, String message) {
		SharedPreferences sharedPreferences = caller.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
		String[] allContactEmails = (sharedPreferences.getString("AwaitingMessages", "")).split(",,", -1);
		// Picks the smallest non-negative number not already listed, so a list of "0,,2" gives 1.
		// An empty list splits into one empty entry, so the first id is 0.
		int index = 0;
		boolean isInUse = true;
		while (isInUse) {
			isInUse = false;
			for (String inUse : allContactEmails) {
				if (inUse.equalsIgnoreCase("" + index)) {
					isInUse = true;
					break;
				}
			}
			
			if (!isInUse) {
				break;
			}

			index++;
		}

		sharedPreferencesEditor.putString("MessageName:" + index, firstName + " " + lastName);
		sharedPreferencesEditor.putString("MessageEmail:" + index, email);
		sharedPreferencesEditor.putString("Message:" + index, message);
		// Ids are joined with ",,", and the first one has no leading separator, which is the form
		// uploadContactEmails splits.
		if ((sharedPreferences.getString("AwaitingMessages", "")).length() == 0) {
			sharedPreferencesEditor.putString("AwaitingMessages", index + "");
		}
		else {
			sharedPreferencesEditor.putString("AwaitingMessages", (sharedPreferences.getString("AwaitingMessages", "")) + ",," + index);
		}
		sharedPreferencesEditor.commit();
	}

	/**
	 * Uploads the device token for the provided user.
	 */
	public static void uploadDeviceToken(Activity caller, String tokenString) {
		if (isConnectedToInternet(caller, false)) {
			Timber.d("DEVICE TOKEN REGISTRATION: UPLOADING");
			ContentValues values = new ContentValues();
			values.put("token", tokenString);
			values.put("device_id", UniversalMethods.getDeviceId(caller));
			String loginID = UniversalMethods.getStoredStringForKey(caller, "loginID");
			// Only an empty id is mapped to "-1", and the device id is sent either way.
			if (loginID.length() == 0) {
				loginID = "-1";
			}

			values.put("loginId", loginID);
			new DatabaseConnector(DatabaseConnector.uploadDeviceToken, null, values, caller, "").execute();
		}
	}
	
	/**
	 * This method uploads every stored contact email that has yet to be sent to the server.
	 */
	public static void uploadContactEmails(Activity caller) {
		if (isConnectedToInternet(caller, false)) {
			SharedPreferences sharedPreferences = caller.getPreferences(Context.MODE_PRIVATE);
			String emailString = sharedPreferences.getString("AwaitingMessages", "");
			if (emailString.length() > 0) {
				String[] allContactEmails = emailString.split(",,", -1);
				for (String emailId : allContactEmails) {
					ContentValues values = new ContentValues();
					values.put("name", sharedPreferences.getString("MessageName:" + emailId, ""));
					values.put("email", sharedPreferences.getString("MessageEmail:" + emailId, ""));
					values.put("message", sharedPreferences.getString("Message:" + emailId, ""));
					// Entries stay in AwaitingMessages here. Each request carries its id, and
					// nothing in this method removes the stored message.
					new DatabaseConnector(DatabaseConnector.uploadContactEmails, null, values, caller, emailId).execute();
				}
			}
		}
	}
	
	/**
	 * This method will store the survey information for uploading later.
	 */
	public static void storeSurvey(Activity caller, String surveyID, String results) {
		String loginID = "-1";
		// A stored "-1" passes through unchanged, and no stored login also gives "-1".
		if (UniversalMethods.getStoredStringForKey(caller, "loginID") != null && UniversalMethods.getStoredStringForKey(caller, "loginID").length() > 0) {
			loginID = UniversalMethods.getStoredStringForKey(caller, "loginID");
		}
		SharedPreferences sharedPreferences = caller.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
		sharedPreferencesEditor.putString("Survey:" + surveyID, results);
		sharedPreferencesEditor.putString("SurveyPeople:" + surveyID, loginID);
		String[] allSurveyIDs = (sharedPreferences.getString("Surveys", "")).split(",,", -1);
		boolean foundMatch = false;
		for (String compareID : allSurveyIDs) {
			// A survey id already listed is not appended again, but its results and person were
			// overwritten above, so only the latest answer per id is kept.
			if (compareID.equalsIgnoreCase(surveyID)) {
				foundMatch = true;
				break;
			}
		}
		
		if (!foundMatch) {
			if ((sharedPreferences.getString("Surveys", "")).length() > 0) {
				sharedPreferencesEditor.putString("Surveys",(sharedPreferences.getString("Surveys", "")) + ",," + surveyID);
			}
			else {
				sharedPreferencesEditor.putString("Surveys", surveyID);
			}
		}
		sharedPreferencesEditor.commit();
	}
	
	/**
	 * This method will upload the stored survey information to the server.
	 */
	public static void uploadSurveys(Activity caller, boolean interaction) {
		if (isConnectedToInternet(caller, false)) {
			Timber.d("UPLOADING SURVERY");
			SharedPreferences sharedPreferences = caller.getPreferences(Context.MODE_PRIVATE);
			String surveyIDString = sharedPreferences.getString("Surveys", "");
			if (surveyIDString.length() > 0) {
				String[] allSurveyIDs = surveyIDString.split(",,", -1);

				//a user refresh with anything but exactly one stored survey reports failure right away
				if (interaction && allSurveyIDs.length != 1) {
					LocalBroadcastManager.getInstance(caller).sendBroadcast(new Intent("SurveyRefreshFailure"));
				}

				for (String surveyID : allSurveyIDs) {
					if (sharedPreferences.getString("SurveyPeople:" + surveyID, "") != null && sharedPreferences.getString("SurveyPeople:" + surveyID, "").length() > 0) {
						Timber.d("GOT PEOPLE UPLOADED: %s", sharedPreferences.getString("SurveyPeople:" + surveyID, ""));
						Timber.d("GOT RESULTS UPLOADED: %s", sharedPreferences.getString("Survey:" + surveyID, ""));
						Timber.d("SURVEY ID: %s", surveyID);
						ContentValues values = new ContentValues();
						values.put("survey_id", surveyID);
						values.put("results", sharedPreferences.getString("Survey:" + surveyID, ""));
						values.put("people_id", sharedPreferences.getString("SurveyPeople:" + surveyID, ""));
						new DatabaseConnector(DatabaseConnector.uploadSurvey, null, values, caller, surveyID).execute();
					}
					else {
						// This failure broadcast goes out whether or not the refresh was
						// user-initiated, once per survey with no stored person id. Stored surveys
						// are not cleared in this method.
						LocalBroadcastManager.getInstance(caller).sendBroadcast(new Intent("SurveyRefreshFailure"));
					}
				}
			}
			else {
				if (interaction) {
					LocalBroadcastManager.getInstance(caller).sendBroadcast(new Intent("SurveyRefreshFailure"));
				}
			}
		}
		else {
			if (interaction) {
				LocalBroadcastManager.getInstance(caller).sendBroadcast(new Intent("SurveyRefreshFailure"));
			}
		}
	}
	
	/**
	 * This method handles making the phone dial a certain number.
	 */
	public static void openPhoneIntent(Activity caller, String numberToDial) {
		boolean hasPhonePermissions = true;
		try {
			hasPhonePermissions = ContextCompat.checkSelfPermission(caller, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
			// Without CALL_PHONE, the permission is requested with code 1 and nothing is dialed.
			// ACTION_CALL places the call directly, which is why the permission is needed.
			if (!hasPhonePermissions) {
				ActivityCompat.requestPermissions(caller, new String[]{Manifest.permission.CALL_PHONE}, 1);
				hasPhonePermissions = false;
			}
		}
		catch (Exception x) {}

		if (hasPhonePermissions) {
			//Use the PhoneManager to get the phone type
			TelephonyManager manager = (TelephonyManager)caller.getSystemService(Context.TELEPHONY_SERVICE);
			int phoneType = manager.getPhoneType();

			//If the phone type is NONE, that means there is no telephony radio on the device
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE){
				showAlert(caller, "You must use a phone in order to call " + numberToDial);
			}
			else {
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + numberToDial));
				caller.startActivity(intent);
			}
		}
	}
	
	/**
	 * This method handles opening the email client.
	 */
	public static void openEmailIntent(Activity caller, String email) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
		i.putExtra(Intent.EXTRA_SUBJECT, "");
		i.putExtra(Intent.EXTRA_TEXT, "");
		// message/rfc822 limits the chooser to email apps. Subject and body start empty.
		i.setType("message/rfc822");
		caller.startActivity(Intent.createChooser(i, "Choose an Email client :"));
	}
	
	
	/**
	 * This method handles opening the maps location. If the position is present, it is used to intent the
	 * maps navigation application. If there's no position, it uses the address.
	 */
	public static void openMapsIntent (Activity caller, String name, String latitude, String longitude, String address1, String city, String state, String postCode) {
		try {
			String actualAddress = address1 + "; " + city + ", " + state + " " + postCode;
			actualAddress = URLEncoder.encode(actualAddress, "UTF-8");
			name = URLEncoder.encode(name, "UTF-8");

			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Coordinates are used whenever both are non-null, even if empty. Only a null falls
			// back to the address query at 0,0.
			if (latitude != null && longitude != null) {
				intent.setData(Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude + "(" + name + ")"));
			}
			else {
				intent.setData(Uri.parse("geo:0,0?q=" + actualAddress));
			}

			// The intent starts only when some app can handle the geo: Uri. Encoding or launch
			// failures are ignored.
			if (intent.resolveActivity(caller.getPackageManager()) != null) {
				caller.startActivity(intent);
			}
		}
		catch (Exception x) {}
	}
	
	/**
	 * Checks whether the User is trying to log in with a valid email address. Mainly this method checks 
	 * that there is the standard @ and . in the email address. This is a design decision.
	 */
	public static boolean isValidEmail(Context context, String email, Boolean showAlert) {
		// Only checks that '@' and '.' both appear somewhere, so "a.b@c" passes. email must not be
		// null.
		if (email.contains("@") && email.contains(".")) {
			return true;
		}
		else {
			if (showAlert) {
				showAlert(context, "You must enter in a valid email address.");
			}
		}
		
		return false;
	}
	
	/**
	 * This method takes an image from file path and resamples it to a certain size provided
	 * by the parameters for the width and height of the image.
	 */
	public static Bitmap getImageWithDimensionsFromFilePath(String filePath, int width, int height) {
		Timber.d("GET PHOTO SIZED: %sx%s", width, height);
		try {
			BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
		    // The bounds-only pass fills outWidth and outHeight without allocating pixels, so the
		    // ratio can be chosen before the real decode.
		    bitmapFactoryOptions.inJustDecodeBounds = true;
		    BitmapFactory.decodeFile(filePath, bitmapFactoryOptions);
			
			//Find the correct scale value.
		    int sampleSize = Math.min(bitmapFactoryOptions.outWidth / width, bitmapFactoryOptions.outHeight / height);
		    // Sample size is the smaller of the two integer ratios. For example, a 4000x3000 file
		    // asked for at 1000x1000 gives min(4, 3) = 3. BitmapFactory rounds a sample size down
		    // to a power of two, so this decodes at 2000x1500. The result is never smaller than
		    // the requested size on either side. A zero width or height throws
		    // ArithmeticException, and the method then returns null.
		    bitmapFactoryOptions.inJustDecodeBounds = false;
		    bitmapFactoryOptions.inSampleSize = sampleSize;
		    bitmapFactoryOptions.inPurgeable = true;
		    Bitmap resampleBitmap = BitmapFactory.decodeFile(filePath, bitmapFactoryOptions);
		    
		    // Orientation is read from the file's EXIF data after decoding. Only the 90, 180 and
		    // 270 rotations are applied; any other tag value returns the bitmap as decoded.
		    ExifInterface exifInterface = new ExifInterface(filePath);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			Matrix rotateImage = new Matrix();
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				rotateImage.postRotate(180);
				return Bitmap.createBitmap(resampleBitmap, 0, 0, resampleBitmap.getWidth(), resampleBitmap.getHeight(), rotateImage, true);
			}
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				rotateImage.postRotate(90);
				return Bitmap.createBitmap(resampleBitmap, 0, 0, resampleBitmap.getWidth(), resampleBitmap.getHeight(), rotateImage, true);
			}
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				rotateImage.postRotate(270);
				return Bitmap.createBitmap(resampleBitmap, 0, 0, resampleBitmap.getWidth(), resampleBitmap.getHeight(), rotateImage, true);
			}
			
			return resampleBitmap;
		} 
		catch (Exception x) {
			return null;
		}
	}
	
	/**
	 * Returns the value for the key in JSON as a string when given a navigating JsonElement and a
	 * key string.
	 */
	public static String getJsonElementString(JsonObject gsonElement, String key) {
		try {
			// A missing key, a JSON null or a non-primitive value all give "".
			return gsonElement.get(key).getAsString();
		}
		catch (Exception x) {}
		
		return "";
	}
	
	/**
	 * Returns the value for the key in JSON as an int when given a navigating JsonElement and a
	 * key string.
	 */
	public static int getJsonElementInt(JsonObject gsonElement, String key) {
		try {
			// Missing or non-numeric values give 0, which can't be told apart from a real 0.
			return gsonElement.get(key).getAsInt();
		}
		catch (Exception x) {}
		
		return 0;
	}
	
	/**
	 * This dismisses the keyboard.
	 */
	public static void dismissKeyboard(Activity context, EditText field) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(
			    Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
	}
	
	/**
	 * This sets up the text for a specific field on a page. If there is text in the value
	 * passed, then that text will be put in the field and the field is made visible.
	 * Otherwise, the field is hidden.
	 */
	public static void setUpPageText(TextView field, String value) {
		if (value != null && value.length() > 0) {
			field.setVisibility(View.VISIBLE);
			field.setText(value);
		}
		else {
			field.setVisibility(View.GONE);
		}
	}
	
	/**
	 * This method checks to see whether or not a set of values are empty or null. 
	 */
	public static Boolean areAllEmptyOrNull(String[] values) {
		// An empty array counts as all empty.
		for (String value : values) {
			if (value != null && value.length() > 0) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * This tries to format the string that's passed into it as a phone number. It may fail, but if it does then
	 * it just returns the string as it was without formatting done.
	 */
	public static String stringToPhoneNumberFormat(String dumbPhoneNumber) {
		// Only "-", "(", ")" and spaces are stripped.
		String phoneNumber = dumbPhoneNumber.replace("-", "");
		phoneNumber = phoneNumber.replace("(", "");
		phoneNumber = phoneNumber.replace(")", "");
		phoneNumber = phoneNumber.replace(" ", "");
		// Eleven or more digits split a prefix off the last ten, so "15551234567" becomes "1 (555)
		// 123-4567". Ten digits give "(555) 123-4567" and seven give "123-4567". Shorter input
		// comes back stripped but unformatted.
		if (phoneNumber.length() > 10) {
			phoneNumber = phoneNumber.substring(0, phoneNumber.length() - 10) + " " + phoneNumber.substring(phoneNumber.length() - 10, phoneNumber.length());
		}
		if (phoneNumber.length() >= 10) {
			phoneNumber = phoneNumber.substring(0, phoneNumber.length() - 10) + "(" + phoneNumber.substring(phoneNumber.length() - 10, phoneNumber.length());
			phoneNumber = phoneNumber.substring(0, phoneNumber.length() - 7) + ") " + phoneNumber.substring(phoneNumber.length() - 7, phoneNumber.length());
		}
		
		if (phoneNumber.length() >= 7) {
			phoneNumber = phoneNumber.substring(0, phoneNumber.length() - 4) + "-" + phoneNumber.substring(phoneNumber.length() - 4, phoneNumber.length());
		}
		return phoneNumber;
	}
	
	/**
	 * This will convert decimal (density independent pixels) into pixels. This accounts for screen size so
	 * it's not up to you to override this.
	 */
	public static int dpToPixels(Context context, int decimalPixels) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel, so 10dp at density 2.75 gives 27.5 + 0.5, which
		// becomes 28.
		return (int) (decimalPixels * scale + 0.5f);
	}

	/**
	 * This will convert pixels to density independent pixels. The returned value can
	 * actually be negative if you pass in a negative value.
	 */
	public static int pixelsToDp(int pixels, Context context) {
		// densityDpi / 160 is the scale, and the cast truncates toward zero, so 100 px at 420 dpi
		// gives 38.
		return (int) (pixels / (context.getResources().getDisplayMetrics().densityDpi / 160f));
	}
	
	/**
	 * Gets the preferences key name for the menu placeholder image of the given business id.
	 */
	public static String getMenuPlaceholderName(String businessId) {
		if (businessId == null) { businessId = ""; }
		return "menuPlaceHolder-" + businessId;
	}
	
	public static int getMenuPlaceholderInt() {
		return -2;
	}

	public static void storePlaceholderImage(Context caller, String imagePath, String imageName, String businessId) {
		if (businessId == null) {
			businessId = "";
		}

		// A null businessId is treated as empty, and an empty one or a null caller stores nothing.
		// imagePath must not be null.
		if (caller == null || businessId.length() == 0) {
			return;
		}

		SharedPreferences sharedPreferences = caller.getSharedPreferences("MainFragmentActivity", Context.MODE_PRIVATE);
		String preferencesValue = sharedPreferences.getString(imageName, "");
		// An empty path clears the downloaded placeholder if one is recorded; otherwise it clears
		// the local asset mapping. Only one of the two is cleared per call.
		if (imagePath.length() == 0) {
			if (preferencesValue != null && preferencesValue.length() > 0) {
				//clear the old bitmap file from memory and remove it from the String cache
				File imageMenuCachePath = new File(caller.getCacheDir(), imageName + ".png");
				imageMenuCachePath.delete();
				SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
				sharedPreferencesEditor.remove(imageName);
				sharedPreferencesEditor.commit();
			}
			else { //let's check for and clear locals if they exist
				preferencesValue = sharedPreferences.getString(imageName + "-LOCAL-" + businessId, "");
				if (preferencesValue != null && preferencesValue.length() > 0) {
					SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
					sharedPreferencesEditor.remove(imageName + "-LOCAL-" + businessId);
					sharedPreferencesEditor.commit();
				}
			}
		}
		else {
			// A changed path first records an asset-backed local fallback, then downloads the
			// remote image in the background. The imageName key is written only after the download
			// finishes, so until then loadPlaceholder keeps using the local or bundled image.
			if (preferencesValue == null || !preferencesValue.equalsIgnoreCase(imagePath)) {
				String backupLocalPlaceHolderImageString = sharedPreferences.getString(imageName + "-LOCAL-" + businessId, "");

				try {
					// list("") returns only top-level asset names, so a path containing a folder
					// never matches.
					String[] allPossibleAssets = caller.getResources().getAssets().list("");
					List<String> allFileNamesList = Arrays.asList(allPossibleAssets);

					//let's check if this is any existing local placeholders and if not then apply it if it has a filename matching an asset in assets folder
					if (backupLocalPlaceHolderImageString == null || backupLocalPlaceHolderImageString.length() == 0) {
						// A local placeholder is recorded only when none exists yet and the path
						// exactly matches a file at the root of the assets folder.
						if (allFileNamesList.contains(imagePath)) {
							SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
							sharedPreferencesEditor.putString(imageName + "-LOCAL-" + businessId, imagePath);
							sharedPreferencesEditor.commit();
						}
					}

					//always recache in case it's changed, because if we made it here then we know this requires a new placeholder
					final String CachePlaceHolderPath = new File(caller.getCacheDir(), imageName + ".png").getAbsolutePath();

					int width = UniversalMethods.getWidthHeightDimensionForPlaceholder(caller);
					int height = width;
					final String URLPlaceHolderImageString = UniversalMethods.setupImageURL(imagePath, width, height, "fit");
					final String businessIdFinal = businessId;
					new Thread(new Runnable() {
						public void run() {
							InputStream input = null;
							OutputStream output = null;
							try {
								// getImagesURL returns no prefix for http URLs and the image
								// server prefix otherwise, so both forms of setupImageURL output
								// work here.
								URL url = new URL(UniversalMethods.getImagesURL(URLPlaceHolderImageString) + URLPlaceHolderImageString);
								input = url.openStream();
								output = new FileOutputStream(CachePlaceHolderPath);
								byte data[] = new byte[2048];
								int count;
								while ((count = input.read(data)) != -1) {
									output.write(data, 0, count);
								}

								// This runs only after the whole file was written. A failure
								// leaves the old keys as they were.
								SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
								sharedPreferencesEditor.putString(imageName, imagePath);
								// Dropping the local mapping makes loadPlaceholder use the
								// downloaded file from now on.
								sharedPreferencesEditor.remove(imageName + "-LOCAL-" + businessIdFinal);
								sharedPreferencesEditor.commit();
							} 
							catch(Exception e) {
								Timber.d(e, "MENU PLACE HOLDER: ERROR: ");
							} 
							finally {
								if (input != null) {
									try {
										input.close();
									} 
									catch (Exception x) {}
								}
								if (output != null) {
									try {
										output.close();
									} 
									catch (Exception x) {}
								}
							}
						}
					}).start();
				}
				catch (Exception caught) {
				}
			}
		}
	}

	public static Bitmap loadPlaceholder(Context caller, String imageName, String businessId) {
		SharedPreferences sharedPreferences = caller.getSharedPreferences("MainFragmentActivity", caller.MODE_PRIVATE);
		String preferencesValue = sharedPreferences.getString(imageName, "");
		// Lookup order is the downloaded file recorded under imageName, then the asset named under
		// the LOCAL key, then the bundled placeholder drawable.
		if (preferencesValue != null && preferencesValue.length() > 0) { //if there's a string here, load the bitmap and return it
			File cachePlaceHolderPath = new File(caller.getCacheDir(), imageName + ".png");
			Bitmap bitmap = BitmapFactory.decodeFile(cachePlaceHolderPath.getAbsolutePath());
			// A recorded file that no longer decodes has its key dropped, so later calls fall
			// through to the local or bundled image. This call still returns null.
			if (bitmap == null) {
				try {
					// Needs an Activity; any other Context throws here and the failure is ignored.
					UniversalMethods.removeString((Activity)caller, imageName);
				}
				catch (Exception x) {}
			}

			return bitmap;
		}
		else { // fetch it's actual location from preferences (where we will store backups includeing locals)
			preferencesValue = sharedPreferences.getString(imageName + "-LOCAL-" + businessId, "");
			int width = UniversalMethods.getWidthHeightDimensionForPlaceholder(caller);
			int height = width;
			if (preferencesValue != null && preferencesValue.length() > 0) {
				Bitmap localBitmap = ReusedImageView.createBitmapFromAsset(caller, preferencesValue, width, height);
				return localBitmap;
			}
			else { //we don't have a local, so let's just do the internal backup
				Bitmap internalBitmap = BitmapFactory.decodeResource(caller.getResources(), R.drawable.menu_item_placeholder);
				return internalBitmap;
			}
		}
	}

	public static int getWidthHeightDimensionForPlaceholder(Context caller) {
		int returnValue = 300;
		int screenDensity = caller.getResources().getDisplayMetrics().densityDpi;
		// Placeholder edge in pixels by density bucket: 75 for low, 100 for medium, 150 for high
		// and 200 for xhigh. It is 300 for xxhigh, for xxxhigh, and for any density not listed.
		switch (screenDensity) {
			case DisplayMetrics.DENSITY_LOW:
				returnValue = 75;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				returnValue = 100;
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
			case DisplayMetrics.DENSITY_XXHIGH:
				returnValue = 300;
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				returnValue = 200;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				returnValue = 150;
			// High falls into the empty default, so it keeps 150.
			default: {}
		}

		return returnValue;
	}

	public static boolean isAppInstalled(Activity caller, String packageName) {
		PackageManager packageManager = caller.getPackageManager();
		try {
			// Any installed package returns true, and only NameNotFoundException means it is
			// absent.
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		}
		catch (PackageManager.NameNotFoundException x) {
			return false;
		}
	}

	public static int manipulateColor(int color, float factor) {
		int a = Color.alpha(color);
		// Each color channel is scaled and capped at 255, and alpha is kept. For example, 0x80,
		// 0x40 and 0x20 times 1.5 give 192, 96 and 48; factors below 1 darken.
		int r = Math.round(Color.red(color) * factor);
		int g = Math.round(Color.green(color) * factor);
		int b = Math.round(Color.blue(color) * factor);
		return Color.argb(a,
			Math.min(r,255),
			Math.min(g,255),
			Math.min(b,255));
	}
}
