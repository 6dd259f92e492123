/*
 * Holds one business's app settings and content, built from a Gson JSON tree, and keeps the
 * device's cache directory in step with that data. setBusinessDataWithJSON is the main entry
 * point. It reads the scalar settings of the first "business" entry through setPropertiesForJSON,
 * rebuilds every content list from the top-level arrays, copies custom classification images onto
 * menu items, and then calls deleteUnusedImages. That last step relies on usedDataArray having
 * been filled earlier in the same pass. Some values, namely the refresh period, the images URL and
 * the menu placeholder image, are passed to UniversalMethods instead of staying only on this
 * object. Two further helpers report whether stored data exists for a business and which date
 * range its events cover.
 */
package com.dorvidex.models;

import android.app.Activity;
import android.graphics.Color;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dorvidex.customclass.DatabaseConnector;
import com.dorvidex.customclass.UniversalMethods;
import com.dorvidex.newgraphics.MainFragmentActivity;

import java.io.File;
import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * Implements Serializable, so every field, including all the content lists, is written out with
 * the object. Any element type held in these lists must itself be serializable for that to
 * succeed.
 */
public class Business implements Serializable {


    /**
     * Fixed stream version. Changing it makes previously serialized instances fail to deserialize
     * with an InvalidClassException.
     */
    private static final long serialVersionUID = 3244508518683580732L;

    /**
     * Scalar settings copied as strings from the business JSON by setPropertiesForJSON. Values
     * that need a boolean are converted separately into the flag fields below; allowPhotoUpload
     * and the home entries stay as the raw strings read.
     */
    public String theId, name, logo, facebook,
            flickr, googleplus, instagram, linkedin, pinterest, tumblur, twitter, vimeo, youtube,
            splashScreen, podcasts, tripadvisor, urbanspoon, yelp, website, videoName, uploadName,
            favoriteName, profileName, contactEmail, contactPhone, contactAddress1, contactAddress2,
            contactCity, contactState, contactZip, contactMessageInstructions, updatedDate,
            homeNews, homePictures, homeEvents, homeSurveys, homeFacebook, homeTwitter, dockIcon,
            amazonS3Key, amazonS3Secret, amazonBucketName, poweredByLocation, appType_id, conferencePhoto,
            conferencePhotoSmall, conferenceDescription, notificationZip, allowPhotoUpload,
            androidIntroMessage, menuPlaceholderImage;
    /**
     * Colors hold packed ARGB ints as returned by Color.parseColor or the Color constants.
     * defaultSectionId uses -1 when no usable default section was given.
     */
    public int primaryColor, secondaryColor, sidebarColor, homePostsCount, splashTimer, logoutDockPosition, defaultSectionId;
    /**
     * Each flag is true only when its JSON value equals "yes", ignoring case. Any other value,
     * including an empty one, gives false.
     */
    public boolean hideConferenceDate, hideDock, hideDockPoweredByOOTB, useNonCobrandedGraphics, useOurEventAppGraphics, hideSideMenu;
    public ArrayList<CustomSocialMedia> customSocialMedia = new ArrayList<>();
    public ArrayList<People> peopleArray = new ArrayList<>();
    public ArrayList<Offer> offerArray = new ArrayList<>();
    public ArrayList<MenuItem> menuItemArray = new ArrayList<>();

    public ArrayList<NewsItem> newsItems = new ArrayList<>();
    public ArrayList<EventItem> eventItems = new ArrayList<>();
    public ArrayList<PhotoItem> photoItems = new ArrayList<>();
    public ArrayList<SurveyItem> surveyItems = new ArrayList<>();
    public ArrayList<FacebookItem> facebookItems = new ArrayList<>();
    public ArrayList<TwitterItem> twitterItems = new ArrayList<>();
    public ArrayList<Service> services = new ArrayList<>();
    public ArrayList<Location> locations = new ArrayList<>();
    public ArrayList<Section> sectionArray = new ArrayList<>();
    public ArrayList<Document> documentArray = new ArrayList<>();
    /**
     * This list and the other lists declared without an initializer (customHomeButtonArray,
     * customSectionButtonArray, usedDataArray, videoSectionArray, favoriteArray, videoArray) are
     * null on a new object until setBusinessDataWithJSON reaches their block. Code reading them
     * before a full parse must expect null.
     */
    public ArrayList<EventGroup> eventGroupArray;
    public ArrayList<Testimonial> testimonialArray = new ArrayList<>();
    public ArrayList<CustomHomeButton> customHomeButtonArray;
    public ArrayList<CustomSectionButton> customSectionButtonArray;
    public ArrayList<FinderLocation> finderLocations = new ArrayList<>();
    public ArrayList<MenuItem> finderLocationMenuObjects = new ArrayList<>();
    /**
     * Keys of the cache files the current data refers to. deleteUnusedImages keeps any cached file
     * whose decoded key appears here, so this list has to be filled before that method runs.
     */
    public ArrayList<String> usedDataArray;
    public ArrayList<PunchCard> punchCards = new ArrayList<>();
    public ArrayList<Advertisement> advertisements = new ArrayList<>();
    public ArrayList<NotificationAudience> notificationAudiences = new ArrayList<>();
    /**
     * Group back-button settings read at the end of setPropertiesForJSON. The dock flag follows
     * the same "yes" rule as the other booleans.
     */
    public String businessGroupBackButtonText, businessGroupBackButtonDockText, businessGroupBackButtonImage;
    public boolean businessGroupShowBackButtonInDock;
    public ArrayList<Tutorial> tutorials = new ArrayList<>();
    public ArrayList<VideoSection> videoSectionArray;
    public ArrayList<Favorite> favoriteArray;
    public ArrayList<Video> videoArray;
    public int dividerColor;

    /**
     * Defaults used until JSON is parsed: gray primary and secondary colors and hideSideMenu set
     * to true. setPropertiesForJSON overwrites all three, so hideSideMenu becomes false unless the
     * JSON says "yes".
     */
    public Business(){
        primaryColor = Color.GRAY;
        secondaryColor = Color.GRAY;
        hideSideMenu = true;
    }

    /**
     * Copies the scalar settings of one business JSON object onto this instance and leaves the
     * content lists untouched. If a color string is malformed, Color.parseColor throws
     * IllegalArgumentException. That exception is not caught here, so the parse stops partway and
     * every later field keeps its previous value.
     */
    public void setPropertiesForJSON(Activity activity, JsonObject theDictionary){
        this.theId = UniversalMethods
                .getJsonElementString(theDictionary, "id");

        // The refresh period is handed to UniversalMethods instead of being stored on this object.
        // An empty value, or one that Long.parseLong rejects, is skipped, and the period set
        // earlier stays in effect.
        if (UniversalMethods.getJsonElementString(theDictionary, "refreshPeriod").length() > 0) {
            try {
                UniversalMethods.setRefreshPeriod(Long.parseLong(UniversalMethods
                        .getJsonElementString(theDictionary, "refreshPeriod")));
            } catch (Exception ignored) {
            }
        }
        Timber.d("GET REFRESH PERIOD 2: " + UniversalMethods.getRefreshPeriod());
        // The images base URL works the same way: only a non-empty value replaces the one held by
        // UniversalMethods.
        if (UniversalMethods.getJsonElementString(theDictionary, "imagesURL").length() > 0) {
            try {
                UniversalMethods.setImagesURL(UniversalMethods
                        .getJsonElementString(theDictionary, "imagesURL"));
            } catch (Exception ignored) {
            }
        }
        Timber.d("GET IMAGES URL 2: " + UniversalMethods.getImagesURL());

        this.appType_id = UniversalMethods.getJsonElementString(theDictionary,
                "appType_id");
        Timber.d("a");

        // An empty color value falls back to Color.GRAY for the primary, secondary and sidebar
        // colors. A non-empty but invalid value throws instead of falling back.
        if (!UniversalMethods.getJsonElementString(theDictionary, "primaryColor")
                .equals("")) {
            this.primaryColor = Color.parseColor(UniversalMethods
                    .getJsonElementString(theDictionary, "primaryColor"));
        } else {
            this.primaryColor = Color.GRAY;
        }

        if (!UniversalMethods.getJsonElementString(theDictionary, "secondaryColor")
                .equals("")) {
            this.secondaryColor = Color.parseColor(UniversalMethods
                    .getJsonElementString(theDictionary, "secondaryColor"));
        } else {
            this.secondaryColor = Color.GRAY;
        }

        if (!UniversalMethods.getJsonElementString(theDictionary, "sidebarColor")
                .equals("")) {
            this.sidebarColor = Color.parseColor(UniversalMethods
                    .getJsonElementString(theDictionary, "sidebarColor"));
        } else {
            this.sidebarColor = Color.GRAY;
        }

        if (!UniversalMethods.getJsonElementString(theDictionary, "dividerColor")
                .equals("")) {
            this.dividerColor = Color.parseColor(UniversalMethods
                    .getJsonElementString(theDictionary, "dividerColor"));
        } else {
            // Unlike the three colors above, the divider color falls back to its own fixed hex
            // value rather than Color.GRAY.
            this.dividerColor = Color.parseColor("#d9d9d9");
        }
        Timber.d("b");

        this.name = UniversalMethods.getJsonElementString(theDictionary, "name");
        this.logo = UniversalMethods.getJsonElementString(theDictionary, "logo");
        Timber.d("c");

        this.facebook = UniversalMethods.getJsonElementString(theDictionary,
                "facebook");
        this.flickr = UniversalMethods.getJsonElementString(theDictionary,
                "flickr");
        this.googleplus = UniversalMethods.getJsonElementString(theDictionary,
                "googleplus");
        this.instagram = UniversalMethods.getJsonElementString(theDictionary,
                "instagram");
        this.linkedin = UniversalMethods.getJsonElementString(theDictionary,
                "linkedin");
        this.pinterest = UniversalMethods.getJsonElementString(theDictionary,
                "pinterest");
        this.tumblur = UniversalMethods.getJsonElementString(theDictionary,
                "tumblur");
        this.twitter = UniversalMethods.getJsonElementString(theDictionary,
                "twitter");
        this.vimeo = UniversalMethods.getJsonElementString(theDictionary, "vimeo");
        this.youtube = UniversalMethods.getJsonElementString(theDictionary,
                "youtube");

        this.splashScreen = UniversalMethods.getJsonElementString(theDictionary,
                "splashScreen");
        this.conferencePhoto = UniversalMethods.getJsonElementString(theDictionary,
                "conferencePhoto");
        this.conferencePhotoSmall = UniversalMethods.getJsonElementString(
                theDictionary, "conferencePhotoSmall");
        this.conferenceDescription = UniversalMethods.getJsonElementString(
                theDictionary, "conferenceDescription");

        Timber.d("d");

        this.podcasts = UniversalMethods
                .getJsonElementString(theDictionary, "podcasts");

        this.tripadvisor = UniversalMethods
                .getJsonElementString(theDictionary, "tripadvisor");
        this.urbanspoon = UniversalMethods.getJsonElementString(theDictionary,
                "urbanspoon");
        this.yelp = UniversalMethods
                .getJsonElementString(theDictionary, "yelp");

        this.website = UniversalMethods.getJsonElementString(theDictionary,
                "website");
        Timber.d("e");

        this.videoName = UniversalMethods.getJsonElementString(theDictionary,
                "videoName");
        this.uploadName = UniversalMethods.getJsonElementString(theDictionary,
                "uploadName");
        this.favoriteName = UniversalMethods.getJsonElementString(theDictionary,
                "favoriteName");
        this.profileName = UniversalMethods.getJsonElementString(theDictionary,
                "profileName");

        this.contactEmail = UniversalMethods.getJsonElementString(theDictionary,
                "contactEmail");
        this.contactPhone = UniversalMethods.getJsonElementString(theDictionary,
                "contactPhone");
        this.contactAddress1 = UniversalMethods.getJsonElementString(theDictionary,
                "contactAddress1");
        this.contactAddress2 = UniversalMethods.getJsonElementString(theDictionary,
                "contactAddress2");
        this.contactCity = UniversalMethods.getJsonElementString(theDictionary,
                "contactCity");
        this.contactState = UniversalMethods.getJsonElementString(theDictionary,
                "contactState");
        this.contactZip = UniversalMethods.getJsonElementString(theDictionary,
                "contactZip");
        this.contactMessageInstructions = UniversalMethods.getJsonElementString(
                theDictionary, "contactMessageInstructions");
        Timber.d("f");

        this.updatedDate = UniversalMethods.getJsonElementString(theDictionary,
                "updatedDate");

        this.homePostsCount = UniversalMethods.getJsonElementInt(theDictionary,
                "homePostsCount");
        this.homeNews = UniversalMethods.getJsonElementString(theDictionary, "homeNews");
        this.homePictures = UniversalMethods.getJsonElementString(theDictionary,
                "homePictures");
        this.homeEvents = UniversalMethods.getJsonElementString(theDictionary,
                "homeEvents");
        this.homeSurveys = UniversalMethods.getJsonElementString(theDictionary,
                "homeSurveys");
        this.homeFacebook = UniversalMethods.getJsonElementString(theDictionary,
                "homeFacebook");
        this.homeTwitter = UniversalMethods.getJsonElementString(theDictionary,
                "homeTwitter");
        this.dockIcon = UniversalMethods.getJsonElementString(theDictionary,
                "dockIcon");
        this.splashTimer = UniversalMethods.getJsonElementInt(theDictionary,
                "splashTimer");
        this.logoutDockPosition = UniversalMethods.getJsonElementInt(theDictionary,
                "logoutDockPosition");
        Timber.d("l");

        this.allowPhotoUpload = UniversalMethods.getJsonElementString(theDictionary,
                "allowPhotoUpload");
        this.amazonS3Key = UniversalMethods.getJsonElementString(theDictionary,
                "amazonS3Key");
        this.amazonS3Secret = UniversalMethods.getJsonElementString(theDictionary,
                "amazonS3Secret");
        this.amazonBucketName = UniversalMethods.getJsonElementString(theDictionary,
                "amazonBucketName");
        this.poweredByLocation = UniversalMethods.getJsonElementString(theDictionary,
                "poweredByLocation");
        // Set to -1 before parsing, so an absent, empty, "-1" or non-numeric value all leave -1.
        // For example, "12" gives 12, while "abc" throws inside the try and keeps -1.
        defaultSectionId = -1;
        try {
            if (UniversalMethods.getJsonElementString(theDictionary, "defaultSectionId").length() > 0) {
                if (!UniversalMethods.getJsonElementString(theDictionary, "defaultSectionId").equals("-1")) {
            this.defaultSectionId = Integer.parseInt(UniversalMethods.getJsonElementString(theDictionary,
                    "defaultSectionId"));
        }
            }
        } catch (Exception ignored){}
        this.androidIntroMessage = UniversalMethods.getJsonElementString(theDictionary,
                "androidIntroMessage");
        // The comparison ignores case, so "YES" or "Yes" set the flag to true, while "true" or "1"
        // set it to false.
        this.hideConferenceDate = UniversalMethods.getJsonElementString(theDictionary,
                "hideConferenceDate").equalsIgnoreCase("yes");
        this.hideDock = UniversalMethods.getJsonElementString(theDictionary,
                "hideDock").equalsIgnoreCase("yes");
        this.hideSideMenu = UniversalMethods.getJsonElementString(theDictionary,
                "hideSideMenu").equalsIgnoreCase("yes");
        this.hideDockPoweredByOOTB = UniversalMethods.getJsonElementString(theDictionary,
                "hideDockPoweredByOOTB").equalsIgnoreCase("yes");
        this.useNonCobrandedGraphics = UniversalMethods.getJsonElementString(theDictionary,
                "useNonCobrandedGraphics").equalsIgnoreCase("yes");
        this.useOurEventAppGraphics = UniversalMethods.getJsonElementString(theDictionary,
                "useOurEventAppGraphics").equalsIgnoreCase("yes");
        this.menuPlaceholderImage = UniversalMethods.getJsonElementString(theDictionary,
                "menuPlaceholderImage");
        // Runs after theId is assigned, because the id is used both to build the placeholder's
        // name and as a separate argument. The image value is passed even when it is empty.
        UniversalMethods.storePlaceholderImage(activity, menuPlaceholderImage, UniversalMethods.getMenuPlaceholderName(theId), theId);

        businessGroupBackButtonText = UniversalMethods.getJsonElementString(theDictionary, "businessGroupBackButtonText");
        businessGroupBackButtonDockText = UniversalMethods.getJsonElementString(theDictionary, "businessGroupBackButtonDockText");
        businessGroupBackButtonImage = UniversalMethods.getJsonElementString(theDictionary, "businessGroupBackButtonImage");
        businessGroupShowBackButtonInDock = UniversalMethods.getJsonElementString(theDictionary, "businessGroupShowBackButtonInDock").equalsIgnoreCase("yes");
        Timber.d("done");
    }




    /**
     * Full refresh entry point. It expects a "business" array whose first element carries the
     * scalar settings, plus one top-level array for each kind of content. A null dictionary does
     * nothing at all: no field changes and no file is deleted.
     */
    public void setBusinessDataWithJSON(MainFragmentActivity activity, JsonObject theDictionary) {
        if (theDictionary != null) {
            JsonObject businessJson;
            try {
                // Control moves to the catch below in four cases: "business" is missing, it is not
                // an array, it is empty, or setPropertiesForJSON throws.
                JsonArray businessArray = theDictionary.get("business").getAsJsonArray();
                businessJson = businessArray.get(0).getAsJsonObject();
                setPropertiesForJSON(activity, businessJson);
            } catch (Exception e){
                // Fallback path: the whole dictionary is treated as the business object and the
                // method returns at once. No content list is rebuilt and no cached file is deleted
                // on this path. An exception thrown by this second call is not caught.
                setPropertiesForJSON(activity, theDictionary);
                return;
            }


            // Each list below is built in a local variable and then assigned. A missing key
            // therefore replaces the field with an empty list. If one entry fails to parse, the
            // entries before it are kept and the rest of that array is dropped.
            ArrayList<SurveyItem> tempSurveyItems = new ArrayList<>();

            try {
                JsonArray surveyItemsArray = theDictionary.get("surveyItem").getAsJsonArray();
                for (int i = 0; i < surveyItemsArray.size(); i++) {
                    SurveyItem tempSurveyItem = new SurveyItem(surveyItemsArray.get(i).getAsJsonObject());

                    ArrayList<SurveyQuestion> tempQuestions = new ArrayList<>();

                    // The whole "surveyQuestion" array is parsed again for every survey item and
                    // filtered by surveyItem_id. With 3 surveys and 40 questions, 120
                    // SurveyQuestion objects are built, and each survey keeps only the ones whose
                    // id matches its own.
                    try {
                        JsonArray questionItemsArray = theDictionary.get("surveyQuestion").getAsJsonArray();
                        for (int j = 0; j < questionItemsArray.size(); j++) {
                            SurveyQuestion tempQuestion = new SurveyQuestion(questionItemsArray.get(j).getAsJsonObject());
                            // The id comparison ignores case. A question whose surveyItem_id
                            // matches no survey is never attached anywhere.
                            if (tempQuestion.surveyItem_id.equalsIgnoreCase(tempSurveyItem.theId)) {
                                tempQuestions.add(tempQuestion);
                            }
                        }
                    } catch (Exception ignored){
                    }
                    // A survey gets an empty question list when the question array is missing or
                    // fails before any match.
                    tempSurveyItem.surveyQuestions = tempQuestions;
                    tempSurveyItems.add(tempSurveyItem);
                }
            } catch (Exception ignored){
            }
            surveyItems = tempSurveyItems;
            Timber.d("3");

            ArrayList<PhotoItem> tempPhotoItems = new ArrayList<>();
            try {
                JsonArray photoItemsArray = theDictionary.get("photoItem").getAsJsonArray();
                for (int i = 0; i < photoItemsArray.size(); i++) {
                    tempPhotoItems.add(new PhotoItem(photoItemsArray.get(i).getAsJsonObject()));
                }
            } catch (Exception ignored){
            }
            this.photoItems = tempPhotoItems;

            ArrayList<EventItem> tempEventItems = new ArrayList<>();
            try {
                JsonArray eventItemsArray = theDictionary.get("eventItem").getAsJsonArray();
                for (int i = 0; i < eventItemsArray.size(); i++) {
                    tempEventItems.add(new EventItem(eventItemsArray.get(i).getAsJsonObject()));
                }
            } catch (Exception ignored){
            }
            this.eventItems = tempEventItems;

            ArrayList<PunchCard> tempPunchCards = new ArrayList<>();
            try {
                JsonArray punchCardsArray = theDictionary.get("punchCard").getAsJsonArray();
                for (int i = 0; i < punchCardsArray.size(); i++) {
                    tempPunchCards.add(new PunchCard(punchCardsArray.get(i).getAsJsonObject()));
                }
            } catch (Exception ignored){
            }
            this.punchCards = tempPunchCards;

            ArrayList<NotificationAudience> tempNotificationAudiences = new ArrayList<>();
            try {
                JsonArray notificationAudiencesArray = theDictionary.get("notificationAudience").getAsJsonArray();
                for (int i = 0; i < notificationAudiencesArray.size(); i++) {
                    tempNotificationAudiences.add(new NotificationAudience(notificationAudiencesArray.get(i).getAsJsonObject()));
                }
            } catch (Exception ignored){
            }
            this.notificationAudiences = tempNotificationAudiences;

            // Ends as an empty string whenever the key is missing or its value cannot be read as a
            // string. Later code therefore always sees a non-null value.
            try {
                this.notificationZip = theDictionary.get("notificationZip").getAsString();
            } catch (Exception ignored){
                this.notificationZip = "";
            }
            if (this.notificationZip == null){
                this.notificationZip = "";
            }



            // This field is replaced first and then filled directly, not through a temporary list.
            // A failure midway leaves the ads read so far in place and skips the shuffle.
            this.advertisements = new ArrayList<>();
            try {
                JsonArray advertisementsArray = theDictionary.get("advertisement").getAsJsonArray();
                for (int i = 0; i < advertisementsArray.size(); i++) {
                    Advertisement advertisement = new Advertisement(advertisementsArray.get(i).getAsJsonObject());
                    advertisements.add(advertisement);
                }

                // The shuffle is seeded with System.nanoTime, so each parse produces its own
                // order.
                Collections.shuffle(advertisements, new Random(System.nanoTime())); //totally randomize
            } catch (Exception ignored){
            }

            ArrayList<NewsItem> tempNewsItems = new ArrayList<>();
            try {
                JsonArray newsItemsArray = theDictionary.get("newsItem").getAsJsonArray();
                for (int i = 0; i < newsItemsArray.size(); i++) {
                    tempNewsItems.add(new NewsItem(newsItemsArray.get(i).getAsJsonObject()));
                }
            } catch (Exception ignored){
            }
            this.newsItems = tempNewsItems;

            ArrayList<Service> tempServices = new ArrayList<>();
            try {
                JsonArray servicesArray = theDictionary.get("service").getAsJsonArray();
                for (int i = 0; i < servicesArray.size(); i++) {
                    tempServices.add(new Service(servicesArray.get(i).getAsJsonObject()));
                }
            } catch (Exception ignored){
            }
            this.services = tempServices;

            ArrayList<Location> tempLocations = new ArrayList<>();
            try {
                JsonArray locationsArray = theDictionary.get("location").getAsJsonArray();
                for (int i = 0; i < locationsArray.size(); i++) {
                    tempLocations.add(new Location(locationsArray.get(i).getAsJsonObject()));
                }
            } catch (Exception ignored){
            }
            this.locations = tempLocations;

            ArrayList<People> tempPeople = new ArrayList<>();
            try {
                JsonArray peopleArray = theDictionary.get("people").getAsJsonArray();
                for (int i = 0; i < peopleArray.size(); i++) {
                    tempPeople.add(new People(peopleArray.get(i).getAsJsonObject()));
                }
            } catch (Exception ignored){
            }
            this.peopleArray = tempPeople;

            ArrayList<CustomSocialMedia> tempCustomSocialMedia = new ArrayList<>();
            try {
                JsonArray customSocialMediaArray = theDictionary.get("customSocialMedia").getAsJsonArray();
                for (int i = 0; i < customSocialMediaArray.size(); i++) {
                    tempCustomSocialMedia.add(new CustomSocialMedia(customSocialMediaArray.get(i).getAsJsonObject()));
                }
            } catch (Exception ignored){
            }
            this.customSocialMedia = tempCustomSocialMedia;

            ArrayList<Offer> tempOffers = new ArrayList<>();
            try {
                JsonArray couponsArray = theDictionary.get("coupon").getAsJsonArray();
                for (int i = 0; i < couponsArray.size(); i++) {
                    tempOffers.add(new Offer(couponsArray.get(i).getAsJsonObject()));
                }
            } catch (Exception ignored){
            }
            this.offerArray = tempOffers;

            ArrayList<MenuItem> tempMenuItems = new ArrayList<>();
            try {
                JsonArray menuItemsArray = theDictionary.get("menuItem").getAsJsonArray();
                for (int i = 0; i < menuItemsArray.size(); i++) {
                    tempMenuItems.add(new MenuItem(menuItemsArray.get(i).getAsJsonObject()));
                }
            } catch (Exception ignored){
            }
            this.menuItemArray = tempMenuItems;

            ArrayList<Video> tempVideoItems = new ArrayList<>();
            try {
                JsonArray videoItemsArray = theDictionary.get("video").getAsJsonArray();
                for (int i = 0; i < videoItemsArray.size(); i++) {
                    tempVideoItems.add(new Video(videoItemsArray.get(i).getAsJsonObject()));
                }
            } catch (Exception ignored){
            }
            this.videoArray = tempVideoItems;


            ArrayList<VideoSection> tempVideoSectionItems = new ArrayList<>();
            try {
                JsonArray videoSectionItemsArray = theDictionary.get("videoSection").getAsJsonArray();
                for (int i = 0; i < videoSectionItemsArray.size(); i++) {
                    tempVideoSectionItems.add(new VideoSection(videoSectionItemsArray.get(i).getAsJsonObject()));
                }
            } catch (Exception ignored){
            }
            this.videoSectionArray = tempVideoSectionItems;

            ArrayList<Favorite> tempFavoriteItems = new ArrayList<>();
            try {
                JsonArray favoriteItemsArray = theDictionary.get("favorite").getAsJsonArray();
                for (int i = 0; i < favoriteItemsArray.size(); i++) {
                    tempFavoriteItems.add(new Favorite(favoriteItemsArray.get(i).getAsJsonObject()));
                }
            } catch (Exception ignored){
            }
            this.favoriteArray = tempFavoriteItems;

            ArrayList<TwitterItem> tempTwitterItems = new ArrayList<>();
            try {
                JsonArray twitterItemsArray = theDictionary.get("twitter").getAsJsonArray();
                for (int i = 0; i < twitterItemsArray.size(); i++) {
                    tempTwitterItems.add(new TwitterItem(twitterItemsArray.get(i).getAsJsonObject()));
                }
            } catch (Exception ignored){
            }
            this.twitterItems = tempTwitterItems;

            ArrayList<FacebookItem> tempFacebookItems = new ArrayList<>();
            try {
                JsonArray facebookItemsArray = theDictionary.get("facebook").getAsJsonArray();
                for (int i = 0; i < facebookItemsArray.size(); i++) {
                    tempFacebookItems.add(new FacebookItem(facebookItemsArray.get(i).getAsJsonObject()));
                }
            } catch (Exception ignored){
            }
            this.facebookItems = tempFacebookItems;

            ArrayList<Section> tempSections = new ArrayList<>();
            try {
                JsonArray sectionsArray = theDictionary.get("section").getAsJsonArray();
                for (int i = 0; i < sectionsArray.size(); i++) {
                    tempSections.add(new Section(sectionsArray.get(i).getAsJsonObject()));
                }
            } catch (Exception ignored){
            }
            this.sectionArray = tempSections;

            ArrayList<Document> tempDocuments = new ArrayList<>();
            try {
                JsonArray documentsArray = theDictionary.get("document").getAsJsonArray();
                for (int i = 0; i < documentsArray.size(); i++) {
                    tempDocuments.add(new Document(documentsArray.get(i).getAsJsonObject()));
                }
            } catch (Exception ignored){
            }
            this.documentArray = tempDocuments;

            ArrayList<EventGroup> tempEventGroup = new ArrayList<>();
            try {
                JsonArray eventGroupArray = theDictionary.get("eventGroup").getAsJsonArray();
                for (int i = 0; i < eventGroupArray.size(); i++) {
                    tempEventGroup.add(new EventGroup(eventGroupArray.get(i).getAsJsonObject()));
                }
            } catch (Exception ignored){
            }
            this.eventGroupArray = tempEventGroup;

            ArrayList<Testimonial> tempTestimonial = new ArrayList<>();
            try {
                JsonArray testimonialsArray = theDictionary.get("testimonial").getAsJsonArray();
                for (int i = 0; i < testimonialsArray.size(); i++) {
                    tempTestimonial.add(new Testimonial(testimonialsArray.get(i).getAsJsonObject()));
                }
            } catch (Exception ignored){
            }
            this.testimonialArray = tempTestimonial;

            ArrayList<CustomHomeButton> tempCustomHomeButton = new ArrayList<>();
            try {
                JsonArray customHomeButtonsArray = theDictionary.get("customHomeButton").getAsJsonArray();
                for (int i = 0; i < customHomeButtonsArray.size(); i++) {
                    tempCustomHomeButton.add(new CustomHomeButton(customHomeButtonsArray.get(i).getAsJsonObject()));
                }
            } catch (Exception ignored){
            }
            this.customHomeButtonArray = tempCustomHomeButton;

            ArrayList<CustomSectionButton> tempCustomSectionButton = new ArrayList<>();
            try {
                JsonArray customSectionButtonsArray = theDictionary.get("customSectionButton").getAsJsonArray();
                for (int i = 0; i < customSectionButtonsArray.size(); i++) {
                    tempCustomSectionButton.add(new CustomSectionButton(customSectionButtonsArray.get(i).getAsJsonObject()));
                }
            } catch (Exception ignored){
            }
            this.customSectionButtonArray = tempCustomSectionButton;

            ArrayList<FinderLocation> tempFinderLocations = new ArrayList<>();
            try {
                JsonArray finderLocationsArray = theDictionary.get("finderLocations").getAsJsonArray();
                for (int i = 0; i < finderLocationsArray.size(); i++) {
                    tempFinderLocations.add(new FinderLocation(finderLocationsArray.get(i).getAsJsonObject()));
                }
            } catch (Exception ignored){
            }
            this.finderLocations = tempFinderLocations;

            ArrayList<MenuItem> tempFinderLocationMenuObjects = new ArrayList<>();
            try {
                JsonArray finderLocationMenuObjectsArray = theDictionary.get("finderLocationMenuObjects").getAsJsonArray();
                for (int i = 0; i < finderLocationMenuObjectsArray.size(); i++) {
                    // These entries reuse the MenuItem type but live apart from menuItemArray, so
                    // the classification pass below never reaches them.
                    tempFinderLocationMenuObjects.add(new MenuItem(finderLocationMenuObjectsArray.get(i).getAsJsonObject()));
                }
            } catch (Exception ignored){
            }
            this.finderLocationMenuObjects = tempFinderLocationMenuObjects;

            //process the customClassifications
            try{
                // Must run after sectionArray and menuItemArray are rebuilt above, because it
                // reads both. For each classification it scans every category of every section.
                // When a category matches, the classification image is copied onto each menu item
                // whose id is listed in that category's objectArray.
                JsonArray customClassificationsArray = theDictionary.get("customClassifications").getAsJsonArray();
                for (int i = 0; i < customClassificationsArray.size(); i++) {
                    CustomClassification customClassification = new CustomClassification(customClassificationsArray.get(i).getAsJsonObject());
                    for (Section section : sectionArray){
                        for (SectionCategory category : section.sectionCategoryArray){
                            // A category matches on either its own id or its template category id,
                            // ignoring case. Several categories that share a template category id
                            // can therefore all match one classification.
                            if (category.theId.equalsIgnoreCase(customClassification.category_id) || category.templateCategory_id.equalsIgnoreCase(customClassification.category_id)){
                                for (MenuItem menuItem : menuItemArray){
                                    if (category.objectArray != null) {
                                        if (category.objectArray.contains(menuItem.theId)) {
                                            // When several classifications reach the same menu
                                            // item, the one later in the array wins because it
                                            // overwrites. An exception anywhere stops the
                                            // remaining classifications, but images already
                                            // assigned stay.
                                            menuItem.customClassificationImage = customClassification.classificationImage;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored){
            }

            // Plain strings that deleteUnusedImages compares against decoded cache file keys. Any
            // entry that cannot be read as a string ends the loop, keeping the names read so far.
            ArrayList<String> tempUsedData = new ArrayList<>();
            try {
                JsonArray usedDataArray = theDictionary.get("usedData").getAsJsonArray();
                for (int i = 0; i < usedDataArray.size(); i++) {
                    tempUsedData.add(usedDataArray.get(i).getAsString());
                }
            } catch (Exception ignored){
            }
            this.usedDataArray = tempUsedData;

            ArrayList<Tutorial> tempTutorialItems = new ArrayList<>();
            try {
                JsonArray tutorialItemsArray = theDictionary.get("tutorials").getAsJsonArray();
                for (int i = 0; i < tutorialItemsArray.size(); i++) {
                    tempTutorialItems.add(new Tutorial(tutorialItemsArray.get(i).getAsJsonObject()));
                }
            } catch (Exception ignored){
            }
            // Tutorials are the last list rebuilt. deleteUnusedImages is called right after, so it
            // sees the new usedDataArray.
            this.tutorials = tempTutorialItems;

            //now go in and delete any files that aren't currently being used
            deleteUnusedImages(activity);
        }
    }

    /**
     * Deletes cache-directory files that none of the current data refers to. It first builds a
     * list of keys to keep. It then turns each cache file name into a key and deletes the file
     * when that key is not in the list and matches none of the fixed protected patterns.
     */
    public void deleteUnusedImages(MainFragmentActivity activity){
        ArrayList<String> usedData;
        // In multi-conference mode the keep list covers the whole group: every preview business's
        // conference photos and splash screen, the selected business's used data, and the group
        // picture. With no group or no preview list loaded, the list stays empty and only the name
        // patterns below protect files.
        if (DatabaseConnector.isMultiConference) {
            usedData = new ArrayList<>();
            //check the businessGroup for all of the businesses in the group and skip any files that would be used by them
            if ((activity.businessGroup != null) && (activity.businessGroup.previewBusinessesArray != null)) {
                // Photos and the splash screen are kept for every business in the group, not only
                // for the selected one. Empty and null values are skipped.
                for (Business business : activity.businessGroup.previewBusinessesArray) {
                    if (business.conferencePhoto != null) {
                        if (business.conferencePhoto.length() > 0) {
                            usedData.add(business.conferencePhoto);
                        }
                    }
                    if (business.conferencePhotoSmall != null) {
                        if (business.conferencePhotoSmall.length() > 0) {
                            usedData.add(business.conferencePhotoSmall);
                        }
                    }
                    if (business.splashScreen != null) {
                        if (business.splashScreen.length() > 0) {
                            usedData.add(business.splashScreen);
                        }
                    }

                    //for the selected event, collect the files it uses (from this object or its locally stored data)
                    if (business.theId.equalsIgnoreCase(DatabaseConnector.BusinessId)) {
                        // When this object is the selected business, its freshly parsed
                        // usedDataArray is used directly. Otherwise the selected business's list
                        // is read from storage.
                        if (this.theId.equalsIgnoreCase(DatabaseConnector.BusinessId)) {
                            usedData.addAll(this.usedDataArray);
                            continue;
                        } else {
                            // loadStoredBusinessData is tried first, and localLoad only when that
                            // returns null. A stored object without "usedData" adds nothing and
                            // does not trigger the fallback.
                            JsonObject localBusinessJson = activity.loadStoredBusinessData(business.theId);
                            if (localBusinessJson != null) {
                                if (localBusinessJson.has("usedData")) {
                                    try {
                                        JsonArray usedDataArray = localBusinessJson.get("usedData").getAsJsonArray();
                                        for (int i = 0; i < usedDataArray.size(); i++) {
                                            usedData.add(usedDataArray.get(i).getAsString());
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                            } else {
                                //load the old saved place - so we don't accidentally delete stuff that was being used!
                                JsonObject oldJson = activity.localLoad(business.theId);
                                // Any failure while reading the fallback's "usedData" is ignored,
                                // and the keep list stays as it was.
                                if (oldJson != null) {
                                    //add/append the saved data to the usedData array
                                    try {
                                        JsonArray usedDataArray = oldJson.get("usedData").getAsJsonArray();
                                        for (int i = 0; i < usedDataArray.size(); i++) {
                                            usedData.add(usedDataArray.get(i).getAsString());
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }
                    }
                }
                // The group picture is added only inside the group check above, so it is kept only
                // when the group and its preview list both exist.
                if (activity.businessGroup.picture != null) {
                    if (activity.businessGroup.picture.length() > 0) {
                        usedData.add(activity.businessGroup.picture);
                    }
                }
            }
        } else {
            // Single-business mode keeps only this object's own used data.
            usedData = new ArrayList<>();
            usedData.addAll(this.usedDataArray);
        }
        //go through the files, check if they are in the usedData or not, if not - delete them
        Timber.d("WE ARE TRYING TO DELETE FILES WITH USED");
        // Every entry directly inside the cache directory is tested, whatever created it. Only the
        // protected patterns and the keep list spare a file.
        for (String fileName : activity.getCacheDir().list()) {
            Timber.d("FOUND FILE: %s", fileName);
            Boolean shouldSave = false; //assume we will delete the file
            // Cache names may carry "::"-separated suffixes. The key is recovered from the text
            // that comes before the last four parts.
            String[] parts = fileName.split("::");

            String test;

            // With exactly four parts, the key is the first part: "k::a::b::c" gives "k". With
            // more than four, everything before the last four is rejoined: "x::y::a::b::c::d"
            // gives "x::y". With fewer than four, the whole name is used.
            if (parts.length == 4) {
                test = parts[0];
            } else if (parts.length > 4) {
                //join everything except the last 4 parts
                test = "";
                // The join starts from an empty string, so no "::" is placed before the first
                // part.
                for (int i = 0; i < parts.length - 4; i++) {
                    if (test.equals("")) {
                        test = parts[i];
                    } else {
                        test += "::" + parts[i];
                    }
                }
            } else {
                test = fileName;
            }

            // For keys of the form url=...&w=..., only the text between "url=" and the first "&w="
            // is compared. For example, "url=a.jpg&w=300" yields "a.jpg". The lazy group stops at
            // the first "&w=".
            if (test.startsWith("url=")) {
                if (test.contains("&w=")) {
                    Matcher m = Pattern.compile(Pattern.quote("url=") + "(.*?)" + Pattern.quote("&w=")).matcher(test);
                    if (m.find()) {
                        test = m.group(1);
                    }
                }
            }
            // Keys are URL-decoded as UTF-8 before comparison, so "%2F" becomes "/" and "+"
            // becomes a space. A malformed escape leaves the key undecoded.
            try {
                test = URLDecoder.decode(test, "UTF-8");
            } catch (Exception ignored) {
            }
            Timber.d("POST CHECK: %s", test);
            // A file survives when its key contains "businessData" or "businessListPreviewData",
            // starts with "menuPlaceHolder", or appears exactly in the keep list. All of these
            // checks are case-sensitive, unlike the id comparisons elsewhere in this class.
            if ((test.contains("businessData")) || (test.startsWith("menuPlaceHolder")) || (usedData.contains(test)) || (test.contains("businessListPreviewData"))) {
                shouldSave = true;
            }

            //if this is not a file we want to save - we should delete it
            if (!shouldSave) {
                //delete the file
                File file = new File(activity.getCacheDir(), fileName);
                // A failed delete is ignored, and the file is tested again on the next call.
                boolean deleted = file.delete();
                if (deleted) {
                    Timber.d("%s", fileName);
                    Timber.d("SUCCESSFUL DELETE: " + fileName);
                }
            }
        }
    }

    /**
     * Reports whether locally stored data is available for the given business. Outside
     * multi-conference mode, or when the stored "business_id" string is empty, it returns true
     * without looking.
     */
    public static boolean checkForLocalBusinessData(MainFragmentActivity activity, String businessId){
        if (DatabaseConnector.isMultiConference){
            //this is a multi-conference
            //make sure local data exists for the requested event
            if (UniversalMethods.getStoredStringForKey(activity, "business_id").length() > 0) {
                // Tries the newer storage first and localLoad second. It returns false only when
                // both return null.
                JsonObject localJson = activity.loadStoredBusinessData(businessId);
                if (localJson != null) {
                    return true;
                } else {
                    //fall back to the old saved place
                    JsonObject oldJson = activity.localLoad(businessId);
                    if (oldJson != null) {
                        return true;
                    } else {
                        //no local data for this event
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Finds the earliest start and the latest end across all event items and formats both as
     * dates. The two values come from independent comparisons, so they can belong to different
     * events. Starts 100 and 50 with ends 200 and 150 give start 50 and end 200.
     */
    public Map<String, String> getEarliestAndLatestEvent(BusinessGroup businessGroup) {
        // Initialize variables to track the earliest and latest event
        String earliestEvent = null;
        String latestEvent = null;

        // Iterate through the event items to find the earliest and latest event
        for (EventItem eventItem : eventItems) {
            // Dates are millisecond strings parsed with Long.parseLong. A null or non-numeric
            // value throws NumberFormatException out of this method.
            String startDate = eventItem.startDate;
            String endDate = eventItem.endDate;

            if ((earliestEvent == null) || (Long.parseLong(startDate) < Long.parseLong(earliestEvent))) {
                earliestEvent = startDate;
            }

            if ((latestEvent == null) || (Long.parseLong(endDate) > Long.parseLong(latestEvent))) {
                latestEvent = endDate;
            }
        }

        // Check if event data is available before processing
        if ((earliestEvent != null) && (latestEvent != null)) {
            // Create a map to store the earliest and latest event
            Map<String, String> eventMap = new HashMap<>();
            // The group's showEventYear chooses between the "MMM d, yyyy" and "MMM d" patterns.
            // businessGroup is dereferenced here, so it must not be null whenever any events
            // exist. The results go under the keys "start" and "end".
            if (businessGroup.showEventYear){
                eventMap.put("start", UniversalMethods.getDateStringWithMillisecondsString(earliestEvent, "MMM d, yyyy"));
                eventMap.put("end", UniversalMethods.getDateStringWithMillisecondsString(latestEvent, "MMM d, yyyy"));

            } else {
                eventMap.put("start", UniversalMethods.getDateStringWithMillisecondsString(earliestEvent, "MMM d"));
                eventMap.put("end", UniversalMethods.getDateStringWithMillisecondsString(latestEvent, "MMM d"));
            }
            return eventMap;
        }
        // With no event items the method returns null instead of a map, so callers must check for
        // null before reading it.
        return null;
    }
}
