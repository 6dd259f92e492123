/*
 * Runs one named backend request off the main thread and hands its text result back on the main
 * thread. The caller builds an instance with a command name, an optional callback, optional form
 * parameters and the current Activity, then executes it. doInBackground either downloads a file
 * into external storage or POSTs a URL-encoded form to SQL_URL. It builds that form through
 * downloadUrl, buildParams and getQuery in turn. onPostExecute then picks what to do by command:
 * it calls the callback, or it clears queued survey or message entries from the Activity's
 * preferences and sends local broadcasts.
 */
package com.dorvidex.customclass;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorvidex.models.PunchCard;
import com.dorvidex.newgraphics.MainFragmentActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class DatabaseConnector extends AsyncTask<String, Void, String>
{
    /**
     * Chooses between the two host sets below. The static URL fields read it only once, when the
     * class is initialised, so a later change has no effect on them. SQL_URL is an instance field,
     * so it reads the flag again for every new connector.
     */
    public static boolean isAppEngine = true;
    // The backend's address is set in one place: the system property "backend.url" points every host below at it, else the fixed hosts stand.
    public static String backendHost(String fixedHost) { return System.getProperty("backend.url", fixedHost); }
    /**
     * Prefix for file downloads: doInBackground appends the Uri-encoded relative path straight
     * after it. In the second host set that path becomes the value of the url query parameter.
     */
    public static String PICTURE_URL = (!isAppEngine) ? backendHost("http://www.legacy-host.example") + "/app/includes/uploaded_files/" : backendHost("https://api.backend-host.example") + "/documentServe.php?url=";
    public static String PUBLICIMAGEUPLOAD_URL = (!isAppEngine) ? backendHost("http://www.legacy-host.example") + "/app/includes/upload_publicphoto.php" : backendHost("https://api.backend-host.example") + "/upload_publicphoto.php";
    public static String UNCIMAGE_URL = (!isAppEngine) ? backendHost("http://www.legacy-host.example") + "/app/includes/uploadpeopleimage.php" : backendHost("https://api.backend-host.example") + "/uploadpeopleimage.php";
    /**
     * Unlike the fields above, this one ignores isAppEngine and always uses the first host set.
     */
    public static String UNCIMAGEVIDEO_URL = backendHost("http://www.legacy-host.example") + "/app/includes/uploadvideoimage.php";
    /**
     * Target of every POST made by downloadUrl. It is evaluated when each instance is built, so it
     * picks up the current isAppEngine value and the current backend.url property.
     */
    String SQL_URL = (!isAppEngine) ? backendHost("http://www.legacy-host.example") + "/app/includes/databaseconnector.php" : backendHost("https://api.backend-host.example") + "/databaseconnector.php";

    /**
     * Sent as business_id by every command branch in buildParams except
     * getBusinessListPreviewData, which sends BusinessGroupId instead.
     */
    public static String BusinessId = "247";
    // -- mutli conference
        public static String BusinessGroupId = "5";
        public static boolean isMultiConference = false;

    /**
     * Client-side command names. Each is matched case-insensitively against the command passed to
     * the constructor. Several map to a different server-side _command in buildParams, for example
     * uploadSurvey becomes postSurvey and resetPassword becomes forgotPasswordPeople.
     */
    public static String getBusinessListPreviewData = "getBusinessListPreviewData";
    public static String getBusiness = "getBusiness";
    public static String uploadSurvey = "uploadSurvey";
    public static String uploadContactEmails = "uploadContactEmails";
    public static String uploadDeviceToken = "uploadDeviceToken";
    public static String resetPassword = "resetPassword";
    public static String getPeopleInfo = "getPeopleInfo";
    public static String updatePerson = "updatePerson";
    public static String sendNotificationAudience = "sendNotificationAudience";
    public static String sendNotificationZip = "sendNotificationZip";
    public static String birthdaySignUp = "birthdaySignUp";
    public static String updatePersonLogin = "updatePersonLogin";
    public static String login = "login";
    public static String signUpInvisibleUser = "signUpInvisibleUser";
    public static String updatePunches = "updatePunches";
    public static String updateOneTimeOffers = "updateOneTimeOffers";
    public static String likeDislikeMenuItem = "likeDislikeMenuItem";
    public static String waitlistGetInLine = "waitlistGetInLine";
    public static String waitlistGetOutOfLine = "waitlistGetOutOfLine";
    public static String updateWaitlist = "updateWaitlist";
    public static String favorite = "favorite";
    public static String attendEvent = "attendEvent";
    public static String performRequest = "performRequest";
    public static String openedNotification = "openedNotification";
    public static String receivedNotification = "receivedNotification";
    public static String insertVideo = "insertVideo";
    public static String downloadFile = "downloadFile";
    public static String redeemOneTimeOffers = "redeemOneTimeOffers";

    /**
     * Receives the command name and the raw response text. onPostExecute calls it on the main
     * thread, and only when the callback passed to the constructor is not null.
     */
    public interface NetworkOperator {
        void databaseResponse(String command, String resultString);
    }

    /**
     * uploadId is set only by the five-argument constructor. onPostExecute uses it to find the
     * queued survey or message entry to delete once the upload succeeds.
     */
    String command, uploadId;
    /**
     * buildParams adds its keys directly to this same object rather than to a copy, so the
     * caller's ContentValues gains business_id and the other keys.
     */
    public ContentValues parameters;
    NetworkOperator callBackClass;
    /**
     * Used for device id lookups, stored preferences, local broadcasts and app version. For
     * updatePunches it must be a MainFragmentActivity, because doInBackground casts it to that
     * type.
     */
    Activity activity;


    /**
     * Leaves parameters null. Only getBusiness, getBusinessListPreviewData and downloadFile work
     * without a map. Any other command would put into null, and the catch in buildParams would
     * then send an empty body.
     */
    public DatabaseConnector(String passedCommand, NetworkOperator passedCallback, Activity currentActivity)
    {
        command = passedCommand;
        callBackClass = passedCallback;
        parameters = null;
        activity = currentActivity;
    }

    public DatabaseConnector(String passedCommand, NetworkOperator passedCallback, ContentValues passedParameters, Activity currentActivity, String passedUploadId)
    {
        command = passedCommand;
        callBackClass = passedCallback;
        parameters = passedParameters;
        activity = currentActivity;
        uploadId = passedUploadId;
    }

    /**
     * Builds the POST body for the current command, which downloadUrl calls. Commands that have
     * server-side names fill in _command here. The rest rely on the caller's parameters already
     * carrying it. A command with no branch leaves params null, getQuery then throws, and the
     * outer catch returns an empty string, as it does for any other failure.
     */
    public String buildParams()
    {
        try
        {
            ContentValues params = null;
            if (command.equalsIgnoreCase(getBusiness)) {
                params = new ContentValues();
                params.put("_command", "getBusiness");
                params.put("updatedFinder", "yes");
                params.put("business_id", BusinessId);
                params.put("device_id", UniversalMethods.getDeviceId(activity));
                String loggedInUserId = UniversalMethods.getStoredStringForKey(activity, "loginID");
                // An empty stored login id is sent as -1, so the key is always present.
                params.put("loginId", (loggedInUserId.length() == 0) ? "-1" : loggedInUserId);

                // Errors while reading the package version are swallowed, so the request still
                // goes out, just without app_version.
                try {
                    if (activity != null) {
                        params.put("app_version", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
                    }
                }catch (Exception e) {}
            }
            else if (command.equalsIgnoreCase(getBusinessListPreviewData)) {
                params = new ContentValues();
                params.put("_command", "getBusinessListPreviewData");
                params.put("businessGroup_id", BusinessGroupId);
                try {
                    if (activity != null) {
                        params.put("app_version", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
                    }
                }catch (Exception e) {}

                // The global login id is added only when one has been stored, so logged-out users
                // send no globalLogin_id key.
                if (UniversalMethods.getStoredStringForKey(activity, "loginGlobalID").length() > 0) {
                    params.put("globalLogin_id", UniversalMethods.getStoredStringForKey(activity, "loginGlobalID"));
                }
                if (UniversalMethods.getStoredBoolForKey(activity, "developerMode")) {
                    params.put("developerMode", "yes");
                }
            }
            else if (command.equalsIgnoreCase(uploadSurvey)) {
                Timber.d("BusinessId %s", BusinessId);
                params = parameters;
                // The server name differs from the client name here. This branch, the next three
                // and likeDislikeMenuItem are the only caller-map branches that set _command
                // themselves.
                params.put("_command", "postSurvey");
                params.put("business_id", BusinessId);
                params.put("device_id", UniversalMethods.getDeviceId(activity));
            }
            else if (command.equalsIgnoreCase(uploadContactEmails)) {
                params = parameters;
                params.put("_command", "sendContactEmail");
                params.put("business_id", BusinessId);
            }
            else if (command.equalsIgnoreCase(uploadDeviceToken)) {
                params = parameters;
                params.put("_command", "postDeviceToken");
                params.put("business_id", BusinessId);
                params.put("type", "android");
            }
            else if (command.equalsIgnoreCase(resetPassword)) {
                params = parameters;
                params.put("_command", "forgotPasswordPeople");
                params.put("business_id", BusinessId);
            }
            else if (command.equalsIgnoreCase(getPeopleInfo)) {
                params = parameters;
                params.put("_command", "getPeopleInfo");
                params.put("business_id", BusinessId);
            }
            else if (command.equalsIgnoreCase(updatePerson)) {
                // From here through waitlistGetOutOfLine the branches only add business_id. The
                // caller's parameters must already contain _command and every other field the
                // server expects.
                params = parameters;
                params.put("business_id", BusinessId);
            }
            else if (command.equalsIgnoreCase(sendNotificationAudience)) {
                params = parameters;
                params.put("business_id", BusinessId);
            }
            else if (command.equalsIgnoreCase(sendNotificationZip)) {
                params = parameters;
                params.put("business_id", BusinessId);
            }
            else if (command.equalsIgnoreCase(birthdaySignUp)) {
                params = parameters;
                params.put("business_id", BusinessId);
            }
            else if (command.equalsIgnoreCase(login)) {
                params = parameters;
                params.put("business_id", BusinessId);
            }
            else if (command.equalsIgnoreCase(signUpInvisibleUser)) {
                params = parameters;
                params.put("business_id", BusinessId);
            }
            else if (command.equalsIgnoreCase(favorite)) {
                params = parameters;
                params.put("business_id", BusinessId);
            }
            else if (command.equalsIgnoreCase(performRequest)) {
                params = parameters;
                params.put("business_id", BusinessId);
            }
            else if (command.equalsIgnoreCase(attendEvent)) {
                params = parameters;
                params.put("business_id", BusinessId);
            }
            else if (command.equalsIgnoreCase(openedNotification)) {
                params = parameters;
                params.put("business_id", BusinessId);
            }
            else if (command.equalsIgnoreCase(receivedNotification)) {
                params = parameters;
                params.put("business_id", BusinessId);
            }
            else if (command.equalsIgnoreCase(updatePunches)) {
                params = parameters;
                params.put("business_id", BusinessId);
            }
            else if (command.equalsIgnoreCase(updateOneTimeOffers)) {
                params = parameters;
                params.put("business_id", BusinessId);
            }
            else if (command.equalsIgnoreCase(updatePersonLogin)) {
                params = parameters;
                params.put("business_id", BusinessId);
            }
            else if (command.equalsIgnoreCase(insertVideo)) {
                params = parameters;
                params.put("business_id", BusinessId);
            }
            else if (command.equalsIgnoreCase(redeemOneTimeOffers)) {
                params = parameters;
                params.put("business_id", BusinessId);
            }
            else if (command.equalsIgnoreCase(updateWaitlist)) {
                params = parameters;
                params.put("business_id", BusinessId);
            }
            else if (command.equalsIgnoreCase(waitlistGetInLine)) {
                params = parameters;
                params.put("business_id", BusinessId);
            }
            else if (command.equalsIgnoreCase(waitlistGetOutOfLine)) {
                params = parameters;
                params.put("business_id", BusinessId);
            }
            else if (command.equalsIgnoreCase(likeDislikeMenuItem)) {
                params = parameters;
                params.put("_command", "likeDislikeMenuItem");
                params.put("business_id", BusinessId);
                // Sends loginId and device_id the same way getBusiness does, with -1 standing in
                // for an empty stored login id.
                String loggedInUserId = UniversalMethods.getStoredStringForKey(activity, "loginID");
                params.put("loginId", (loggedInUserId.length() == 0) ? "-1" : loggedInUserId);
                params.put("device_id", UniversalMethods.getDeviceId(activity));
            }

            // Convert params to query string
            return getQuery(params);
        } catch(Exception e) {
            return "";
        }
    }

    /**
     * Runs on the worker thread, with three paths. downloadFile saves a file and returns its
     * relative path. updatePunches replaces the Activity's punch cards and returns success or
     * fail. Every other command returns the raw POST response. Exceptions that escape reach the
     * outer catch, and its message string becomes the result handed to onPostExecute.
     */
    @Override
    protected String doInBackground(String... passedStrings) {
        DataInputStream dataInputStream = null;
        FileOutputStream fileOutputStream = null;


        try {
            if (command.equalsIgnoreCase(downloadFile)) {
                // The first argument is a path relative to external storage. It is used both as
                // the local target and, encoded, as the remote name.
                String fileURL = passedStrings[0];
                Timber.d("FILE HERE: %s", fileURL);
                File baseDir = Environment.getExternalStorageDirectory();
                File file = new File(baseDir, fileURL);
                // Canonical resolution stops a path such as ../x from writing outside external
                // storage. The check runs before any network access.
                if (!isInsideDirectory(baseDir, file)) {
                    throw new IOException("Invalid file path: " + fileURL);
                }

                // Uri.encode also escapes slashes, so a path such as docs/a b.pdf is appended as
                // docs%2Fa%20b.pdf.
                String loadURL = Uri.encode(fileURL);
                Timber.d("LOADURL: %s", loadURL);
                URL url = new URL(PICTURE_URL + loadURL);

                dataInputStream = new DataInputStream(url.openStream());
                // The whole body is read into memory before the file is opened. A failed download
                // therefore never truncates an existing local file.
                byte[] fileData = IOUtils.toByteArray(dataInputStream);

                // The parent directory must already exist, or this throws and the error message
                // string is returned in place of the path.
                fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(fileData);

                return fileURL;
            }
            else if (command.equalsIgnoreCase(updatePunches)) {
                JsonParser parser = new JsonParser();
                JsonObject rootObject;
                try {
                    // A network or parse failure here gives fail rather than the generic error
                    // string, so the caller can test for that word.
                    JsonElement rootElement = parser.parse(downloadUrl());
                    rootObject = rootElement.getAsJsonObject();
                }
                catch (Exception e) {
                    Timber.d(e, "ERROR UPDATING LOCAL BUSINESS");
                    return "fail";
                }

                try {
                    ArrayList<PunchCard> punches = new ArrayList<PunchCard>();
                    // The response must be a JSON object with a punchCard array. Each element is
                    // turned into a PunchCard, and the whole list replaces the business's punch
                    // cards, so an empty array clears them.
                    JsonArray punchesArray = rootObject.get("punchCard").getAsJsonArray();
                    for (int i = 0; i < punchesArray.size(); i++){
                        PunchCard currentPunch = new PunchCard(punchesArray.get(i).getAsJsonObject());
                        punches.add(currentPunch);
                    }

                    ((MainFragmentActivity)activity).business.punchCards = punches;
                }
                catch (Exception e) {
                    Timber.d(e, "ERROR UPDATING LOCAL BUSINESS");
                    return "fail";
                }

                return "success";
            }
            else {
                return downloadUrl();
            }
        }
        catch (Exception e) {
            Timber.e("REQUEST ERROR", e);
            // The message text becomes the result, so for commands that only forward result,
            // callbacks receive it in place of a server response.
            return "Unable to retrieve web page. URL may be invalid: " + e;
        } finally {
            // Both streams exist only on the downloadFile path, and close failures are ignored so
            // they cannot replace the result already returned.
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                }
                catch (Exception e) {}
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                }
                catch (Exception e) {}
            }
        }
    }

    @Override
    protected void onPostExecute(String result)
    {
        // Runs on the main thread. Commands without a branch here, such as uploadDeviceToken and
        // likeDislikeMenuItem, have their result dropped and no callback called.
        if (command.equalsIgnoreCase(getBusiness)) {
            if (callBackClass != null) {
                callBackClass.databaseResponse(command, result);

                // The stored like/dislike overrides are cleared only when a callback exists, and
                // only after it has handled the fresh business data.
                UniversalMethods.removeString(activity, "overrideMenuLikeDislikes");
            }
        }
        else if (command.equalsIgnoreCase(getBusinessListPreviewData)) {
            if (callBackClass != null) {
                callBackClass.databaseResponse(command, result);
            }
        }
        else if (command.equalsIgnoreCase(uploadSurvey)) {
            Timber.d("RESPONSE: %s", result);

            // Success is judged by substring. The text must contain both success and true
            // anywhere, so an error string containing neither word falls through to the failure
            // broadcast.
            if (result.contains("success") && result.contains("true")) {
                // -- Remove string from preferences --
                SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = settings.edit();
                prefEditor.remove("Survey:" + uploadId);

                // -- Update Survey String --
                ArrayList<String> groupIds = new ArrayList<String>(Arrays.asList(settings.getString("Surveys", "").split(",,", -1)));
                groupIds.remove(uploadId);
                String groupString = TextUtils.join(",,", groupIds);
                prefEditor.putString("Surveys", groupString);
                prefEditor.commit();

                Timber.d("DONE");

                // Tells listeners the survey upload succeeded, so they can re-check pending
                // surveys and refresh. A failed upload sends SurveyRefreshFailure instead, and the
                // queued entry is kept for a later retry.
                Intent i = new Intent("SurveysCheckRefreshBusiness");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
            }
            else {
                Intent i = new Intent("SurveyRefreshFailure");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
            }
        }
        else if (command.equalsIgnoreCase(uploadContactEmails)) {

            // Uses the same success test as surveys. On failure nothing is removed and no callback
            // or broadcast happens, so the queued message stays for a later attempt.
            if (result.contains("success") && result.contains("true")) {
                // -- Remove string from preferences --
                SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = settings.edit();
                prefEditor.remove("MessageName:" + uploadId);
                prefEditor.remove("MessageEmail:" + uploadId);
                prefEditor.remove("Message:" + uploadId);

                // -- Update Message String --
                ArrayList<String> groupIds = new ArrayList<String>(Arrays.asList(settings.getString("AwaitingMessages", "").split(",,", -1)));
                groupIds.remove(uploadId);
                String groupString = TextUtils.join(",,", groupIds);
                prefEditor.putString("AwaitingMessages", groupString);
                prefEditor.commit();
            }
        }
        else if (command.equalsIgnoreCase(resetPassword)) {
            if (callBackClass != null) {
                // Passes an empty string rather than the response, so the callback learns only
                // that the request finished.
                callBackClass.databaseResponse(command, "");
            }
        }
        else if (command.equalsIgnoreCase(getPeopleInfo)) {
            if (callBackClass != null) {
                Timber.d("TEXT: %s", result);
                callBackClass.databaseResponse(command, result);
            }
        }
        else if (command.equalsIgnoreCase(updatePerson)) {
            if (callBackClass != null) {
                callBackClass.databaseResponse(command, result);
            }
        }
        else if (command.equalsIgnoreCase(sendNotificationAudience)) {
            if (callBackClass != null) {
                callBackClass.databaseResponse(command, result);
            }
        }
        else if (command.equalsIgnoreCase(sendNotificationZip)) {
            if (callBackClass != null) {
                callBackClass.databaseResponse(command, result);
            }
        }
        else if (command.equalsIgnoreCase(birthdaySignUp)) {
            if (callBackClass != null) {
                callBackClass.databaseResponse(command, result);
            }
        }
        else if (command.equalsIgnoreCase(login)) {
            if (callBackClass != null) {
                callBackClass.databaseResponse(command, result);
            }
        }
        else if (command.equalsIgnoreCase(signUpInvisibleUser)) {
            if (callBackClass != null) {
                callBackClass.databaseResponse(command, result);
            }
        }
        else if (command.equalsIgnoreCase(favorite)) {
            if (callBackClass != null) {
                callBackClass.databaseResponse(command, result);
            }
        }
        else if (command.equalsIgnoreCase(performRequest)) {
            if (callBackClass != null) {
                callBackClass.databaseResponse(command, result);
            }
        }
        else if (command.equalsIgnoreCase(attendEvent)) {
            if (callBackClass != null) {
                callBackClass.databaseResponse(command, result);
            }
        }
        else if (command.equalsIgnoreCase(updateWaitlist)) {
            if (callBackClass != null) {
                callBackClass.databaseResponse(command, result);
            }
        }
        else if (command.equalsIgnoreCase(waitlistGetInLine)) {
            if (callBackClass != null) {
                callBackClass.databaseResponse(command, result);
            }
        }
        else if (command.equalsIgnoreCase(waitlistGetOutOfLine)) {
            if (callBackClass != null) {
                callBackClass.databaseResponse(command, result);
            }
        }
        else if (command.equalsIgnoreCase(openedNotification)) {
            if (callBackClass != null) {
                callBackClass.databaseResponse(command, result);
            }
        }
        else if (command.equalsIgnoreCase(receivedNotification)) {
            if (callBackClass != null) {
                callBackClass.databaseResponse(command, result);
            }
        }
        else if (command.equalsIgnoreCase(updatePersonLogin)) {
            if (callBackClass != null) {
                callBackClass.databaseResponse(command, result);
            }
        }
        else if (command.equalsIgnoreCase(updatePunches)) {
            try {
                // The reload broadcast is sent whether doInBackground returned success or fail.
                // Listeners should read business.punchCards rather than assume it changed.
                Intent i = new Intent("ReloadPunchCards");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(i);

                if (callBackClass != null) {
                    callBackClass.databaseResponse(command, result);
                }
            }
            catch (Exception e) {
                Timber.d(e, "ERROR UPDATING LOCAL BUSINESS");
            }
        }
        else if (command.equalsIgnoreCase(updateOneTimeOffers)) {
            try {
                if (callBackClass != null) {
                    callBackClass.databaseResponse(command, result);
                }
            }
            catch (Exception e) {
                Timber.d(e, "ERROR UPDATING LOCAL BUSINESS");
            }
        }
        else if (command.equalsIgnoreCase(insertVideo)) {
            if (callBackClass != null) {
                callBackClass.databaseResponse(command, result);
            }
        }
        else if (command.equalsIgnoreCase(downloadFile)) {
            if (callBackClass != null) {
                callBackClass.databaseResponse(command, result);
            }
        }
        else if (command.equalsIgnoreCase(redeemOneTimeOffers)) {
            if (callBackClass != null) {
                callBackClass.databaseResponse(command, result);
            }
        }
    }

    /**
     * POSTs the form from buildParams to SQL_URL with 150 second connect and read timeouts, then
     * returns the whole response body. An HTTP error status makes getInputStream throw, and the
     * IOException propagates to doInBackground.
     */
    private String downloadUrl() throws IOException
    {
        URL url;
        HttpURLConnection conn = null;
        OutputStream os = null;
        BufferedWriter writer = null;
        BufferedReader reader = null;
        try {
            url = new URL(SQL_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(150000 /* milliseconds */);
            conn.setConnectTimeout(150000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Add params as post data
            os = conn.getOutputStream();
            writer = new BufferedWriter(new OutputStreamWriter(os , "UTF-8"));
            // The body must be written before getInputStream, which sends the request. buildParams
            // returns an empty string on failure, so the request is still sent with an empty body.
            writer.write(buildParams());
            writer.flush();

            // Connect to server and attempt to retreive result
            conn.connect();
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuffer result = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null)
            {
                // readLine strips line endings, so a multi-line reply is joined without
                // separators, for example a then b on two lines becomes ab.
                result.append(line);
            }


            // Cleanup
            if (conn != null) {try {conn.disconnect();} catch (Exception e) {}}
            if (os != null) {try {os.close();} catch (Exception e) {}}
            if (writer != null) {try {writer.close();} catch (Exception e) {}}
            if (reader != null) {try {reader.close();} catch (Exception e) {}}

            // Return results of call to server
            return result.toString();
        }
        finally {
            // The finally repeats the cleanup so that the connection and streams are also released
            // when an exception is thrown before the return.
            if (conn != null) {try {conn.disconnect();} catch (Exception e) {}}
            if (os != null) {try {os.close();} catch (Exception e) {}}
            if (writer != null) {try {writer.close();} catch (Exception e) {}}
            if (reader != null) {try {reader.close();} catch (Exception e) {}}
        }
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links. The base always ends
     * in a separator before the prefix test, so a sibling such as /data2 is not accepted under
     * /data. The base directory itself is also rejected.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException
    {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Builds an application/x-www-form-urlencoded body. For example, a = x y and b = 1&2 become
     * a=x+y&b=1%262. Pair order follows the map's iteration, not insertion. A null value makes
     * toString throw, which buildParams turns into an empty body.
     */
    private String getQuery(ContentValues params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        // Build result based on adding each parameter to it
        for (Map.Entry<String, Object> entry : params.valueSet())
        {
            // The flag puts an ampersand between pairs but not before the first, so an empty map
            // yields an empty string.
            if (first) {
                first = false;
            }
            else {
                result.append("&");
            }

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
        }

        // Return result
        return result.toString();
    }
}
