// Stand-in for the app's PHP backend (databaseconnector.php, imageServe.php, documentServe.php, the upload endpoints and the vendor's lead form), which can't be had.
package com.dorvidex.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Stands in for the app's PHP backend (databaseconnector.php, imageServe.php, documentServe.php,
 * upload_publicphoto.php, uploadpeopleimage.php, uploadvideoimage.php) and the vendor's lead-capture
 * form (leadcapture_01.asp), which can't be had. It binds 127.0.0.1 on a free port, starts from the
 * business JSON of the asset businessData247.txt and does each command's work on that state.
 * Requests are routed by the last segment of the path only, so any host prefix reaches it.
 * Server-side tables (menu votes, waitlists, redemptions, ...) live under state().get("server"),
 * which getBusiness leaves out; the fields of every request are also kept in received(command).
 */
public class StandInBackend {

    private static final DateTimeFormatter BIRTHDAY = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US);

    private final String businessJson;
    private final String previewJson;
    private final Map<String, List<JsonObject>> received = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private JsonObject state;
    private JsonObject preview;
    private int uploadCount;
    private final java.util.concurrent.atomic.AtomicLong activity = new java.util.concurrent.atomic.AtomicLong();
    private int port;
    private HttpServer server;

    public StandInBackend(String businessJson) {
        this(businessJson, null);
    }

    /** previewJson is the group preview (asset businessListPreviewData5.txt), or null. */
    public StandInBackend(String businessJson, String previewJson) {
        this.businessJson = businessJson;
        this.previewJson = previewJson;
        reset();
    }

    public synchronized int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);  // a restart keeps its port
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
        return port;
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized void reset() {
        state = JsonParser.parseString(businessJson).getAsJsonObject();
        state.add("server", new JsonObject());
        preview = previewJson == null ? null : JsonParser.parseString(previewJson).getAsJsonObject();
        received.clear();
        files.clear();
        uploadCount = 0;
    }

    /** The live state: the business JSON as it now stands, plus the "server" tables. */
    public synchronized JsonObject state() {
        return state;
    }

    /** The live group preview (getBusinessListPreviewData), or null without one. */
    public synchronized JsonObject preview() {
        return preview;
    }

    /** The fields of every request received for a command (or endpoint file name), oldest first. */
    public synchronized List<JsonObject> received(String command) {
        return new ArrayList<>(received.getOrDefault(command, new ArrayList<>()));
    }

    /** Counts each request's start and end, so a caller can tell when the traffic has gone quiet. */
    public long requestCount() {
        return activity.get();
    }

    /** The bytes of an uploaded file, or null. */
    public synchronized byte[] file(String name) {
        return files.get(name);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        activity.incrementAndGet();
        try {
            String path = ex.getRequestURI().getPath();
            String endpoint = path.substring(path.lastIndexOf('/') + 1);
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> fields = parseForm(ex.getRequestURI().getRawQuery());
            switch (endpoint) {
                case "databaseconnector.php": {
                    fields.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
                    JsonObject reply;
                    try {
                        synchronized (this) {
                            reply = command(fields);
                        }
                    } catch (RuntimeException e) {
                        reply = error(e.toString());
                    }
                    send(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
                    break;
                }
                case "imageServe.php": {
                    byte[] stored;
                    synchronized (this) {
                        record(endpoint, fields);
                        stored = files.get(fields.getOrDefault("url", ""));
                    }
                    if (stored == null) {
                        send(ex, 200, "image/png", placeholderPng(toInt(fields.get("w"), 1), toInt(fields.get("h"), 1)));
                    } else {
                        send(ex, 200, "application/octet-stream", stored);
                    }
                    break;
                }
                case "documentServe.php": {
                    String name = fields.getOrDefault("url", "");
                    byte[] bytes;
                    synchronized (this) {
                        record(endpoint, fields);
                        bytes = document(name);
                    }
                    if (bytes == null) {
                        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    } else {
                        send(ex, 200, name.toLowerCase(Locale.US).endsWith(".pdf") ? "application/pdf" : "application/octet-stream", bytes);
                    }
                    break;
                }
                case "upload_publicphoto.php":
                case "uploadpeopleimage.php":
                case "uploadvideoimage.php": {
                    JsonObject reply;
                    synchronized (this) {
                        reply = upload(endpoint, ex.getRequestHeaders().getFirst("Content-Type"), body);
                    }
                    int status = "true".equals(str(reply, "success")) ? 200 : 400;
                    send(ex, status, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
                    break;
                }
                case "leadcapture_01.asp": {
                    fields.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
                    boolean complete = !fields.getOrDefault("Email", "").isEmpty() && !fields.getOrDefault("FirstName", "").isEmpty();
                    synchronized (this) {
                        record(endpoint, fields);
                        if (complete) {
                            JsonObject lead = new JsonObject();
                            fields.forEach(lead::addProperty);
                            table("leads").add(lead);
                        }
                    }
                    String page = complete
                            ? "<html><body>Thank you, " + fields.get("FirstName") + ". Your request has been received.</body></html>"
                            : "<html><body>Please give at least your first name and email.</body></html>";
                    send(ex, complete ? 200 : 400, "text/html", page.getBytes(StandardCharsets.UTF_8));
                    break;
                }
                default:
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
            activity.incrementAndGet();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    // ---- databaseconnector.php ----

    private JsonObject command(Map<String, String> p) {
        String command = p.getOrDefault("_command", "");
        record(command, p);
        switch (command) {
            case "getBusiness": return getBusiness(p);
            case "getBusinessListPreviewData":
                return preview == null || !str(preview, "id").equals(p.get("businessGroup_id")) ? error("no business group") : preview.deepCopy();
            case "postSurvey": return postSurvey(p);
            case "sendContactEmail":
                return p.getOrDefault("email", "").isEmpty() || p.getOrDefault("message", "").isEmpty()
                        ? error("email and message are needed") : addRow("contactMessages", p, "name", "email", "message");
            case "postDeviceToken": return upsert("deviceTokens", p, "token", "loginId", "type");
            case "getPeopleInfo": {
                JsonObject person = findById(arr(state, "people"), p.get("theId"));
                return person == null ? noUser() : person.deepCopy();
            }
            case "updatePerson": return updatePerson(p, false);
            case "updatePersonLogin": return updatePerson(p, true);
            case "sendNotificationAudience": return sendNotificationAudience(p);
            case "sendNotificationZip": return upsert("notificationZips", p, "zip");
            case "birthdaySignUp":
                return parseBirthday(p.get("birthday")) == null || p.getOrDefault("firstName", "").isEmpty()
                        ? error("a first name and a birthday dd MMM yyyy are needed") : upsert("birthdays", p, "firstName", "birthday");
            case "login":
            case "loginPeople": return login(p);
            case "signUpNewInvisibleUser": return signUp(p);
            case "setFavorite": return setFavorite(p);
            case "forgotPasswordPeople":
            case "forgotPasswordPeopleEmail": {
                String email = p.containsKey("personId") ? p.get("personId") : p.get("email");
                JsonObject person = findWhere(arr(state, "people"), "email", email, null, null);
                if (person == null) {
                    return noUser();
                }
                table("passwordResets").add(obj("people_id", str(person, "id"), "email", str(person, "email")));
                return success();
            }
            case "attendEvent": return attendEvent(p);
            case "openedNotification": return notificationEvent(p, "opened");
            case "receivedNotification": return notificationEvent(p, "received");
            case "updatePunchCards": return updatePunchCards(p.get("login_id"));
            case "updateOneTimeOffers": {
                JsonObject reply = new JsonObject();
                reply.add("oneTimeOffer", offersFor(p.get("device_id"), p.get("loginId")));
                return reply;
            }
            case "redeemOneTimeOffers": return redeem(p);
            case "updateWaitlist": return waitlist(p.get("section_id"));
            case "waitlistGetInLine": return waitlistGetInLine(p);
            case "waitlistGetOutOfLine": return waitlistGetOutOfLine(p);
            case "likeDislikeMenuItem": return likeDislike(p);
            default: return obj("error", "unknown command");
        }
    }

    /** The whole state for business_id, with this device's menu votes, audience choices, zip and offers. */
    private JsonObject getBusiness(Map<String, String> p) {
        String businessId = p.getOrDefault("business_id", "");
        if (!businessId.equals(str(first(state, "business"), "id"))) {
            return previewBusiness(businessId);
        }
        String device = p.getOrDefault("device_id", "");
        JsonObject out = state.deepCopy();
        out.remove("server");
        for (JsonElement e : arr(out, "facebook")) {  // a post's picture is a full address on Facebook's image host: here, this server
            JsonObject post = e.getAsJsonObject();
            if (!str(post, "picture").isEmpty() && !str(post, "picture").startsWith("http")) {
                post.addProperty("picture", url() + "/imageServe.php?url=" + str(post, "picture") + "&w=480&h=360");
            }
        }
        for (JsonElement e : arr(out, "menuItem")) {
            JsonObject item = e.getAsJsonObject();
            JsonObject vote = findWhere(table("menuVotes"), "device_id", device, "menuItem_id", str(item, "id"));
            JsonElement stored = item.get("menuItemLikeDislike");
            if (vote != null) {
                item.add("menuItemLikeDislike", vote.deepCopy());
            } else if (stored != null && stored.isJsonObject() && !str(stored.getAsJsonObject(), "device_id").isEmpty()
                    && !str(stored.getAsJsonObject(), "device_id").equals(device)) {
                item.remove("menuItemLikeDislike");
            }
        }
        for (JsonElement e : arr(out, "notificationAudience")) {
            JsonObject audience = e.getAsJsonObject();
            JsonObject choice = findWhere(table("audienceChoices"), "device_id", device, "notificationAudience_id", str(audience, "id"));
            if (choice != null) {
                audience.addProperty("checked", str(choice, "checked"));
            }
        }
        JsonObject zip = findWhere(table("notificationZips"), "device_id", device, null, null);
        if (zip != null) {
            out.addProperty("notificationZip", str(zip, "zip"));
        }
        out.add("coupon", offersFor(device, p.get("loginId")));
        return out;
    }

    /** Another business of the group, built from its preview: its properties, its events and a home section. */
    private JsonObject previewBusiness(String businessId) {
        JsonObject found = preview == null ? null : findById(arr(preview, "businessListPreviewData"), businessId);
        if (found == null) {
            return error("unknown business");
        }
        JsonObject props = found.deepCopy();
        JsonElement events = props.remove("eventItem");
        JsonObject out = new JsonObject();
        out.add("business", list(props));
        out.add("eventItem", events != null && events.isJsonArray() ? events : new JsonArray());
        out.add("section", list(obj("id", businessId + "01", "name", "Home", "template_id", "3", "privacy", "public",
                "showsOnDock", "no", "showsOnSide", "yes")));
        out.add("usedData", list(new JsonPrimitive(str(props, "logo"))));
        return out;
    }

    /** Counts a sent notification's receipts or openings, by sentNotification_id, in the sentNotifications table. */
    private JsonObject notificationEvent(Map<String, String> p, String event) {
        String id = p.getOrDefault("sentNotification_id", "");
        if (id.isEmpty()) {
            return error("no sentNotification_id");
        }
        JsonObject sent = findWhere(table("sentNotifications"), "id", id, "business_id", p.getOrDefault("business_id", ""));
        if (sent == null) {
            sent = obj("id", id, "business_id", p.getOrDefault("business_id", ""), "received", "0", "opened", "0");
            table("sentNotifications").add(sent);
        }
        sent.addProperty(event, String.valueOf(toInt(str(sent, event), 0) + 1));
        return success();
    }

    private JsonObject postSurvey(Map<String, String> p) {
        JsonObject survey = findById(arr(state, "surveyItem"), p.get("survey_id"));
        if (survey == null) {
            return error("unknown survey");
        }
        table("surveyResponses").add(obj("survey_id", str(survey, "id"), "people_id", p.getOrDefault("people_id", ""),
                "device_id", p.getOrDefault("device_id", ""), "results", p.getOrDefault("results", "")));
        String person = p.getOrDefault("people_id", "");
        if (isLogin(person) && !contains(arr(survey, "peopleLink"), person)) {
            arr(survey, "peopleLink").add(person);
        }
        tallySurvey(survey);
        return success();
    }

    /**
     * Recomputes surveyResults from the recorded answers once minimumUsersResults is reached. Question surveys:
     * one row a yes/no or rating question (% yes, or the average rating as % of 5). Top-item surveys (the answer is
     * a menu item or location id): one row an item, by votes.
     */
    private void tallySurvey(JsonObject survey) {
        String surveyId = str(survey, "id");
        List<String[]> answers = new ArrayList<>();
        for (JsonElement e : table("surveyResponses")) {
            if (str(e.getAsJsonObject(), "survey_id").equals(surveyId)) {
                answers.add(str(e.getAsJsonObject(), "results").split(",,", -1));
            }
        }
        if (answers.size() < toInt(str(survey, "minimumUsersResults"), 0)) {
            return;
        }
        JsonArray results = new JsonArray();
        String type = str(survey, "type");
        if (type.isEmpty() || type.equalsIgnoreCase("questions")) {
            int index = 0;
            for (JsonElement e : arr(state, "surveyQuestion")) {
                JsonObject question = e.getAsJsonObject();
                if (!str(question, "surveyItem_id").equals(surveyId)) {
                    continue;
                }
                int i = index++;
                String qType = str(question, "type");
                double sum = 0;
                int count = 0;
                for (String[] a : answers) {
                    String answer = i < a.length ? a[i] : "";
                    if (qType.equalsIgnoreCase("yesNo") && (answer.equalsIgnoreCase("yes") || answer.equalsIgnoreCase("no"))) {
                        sum += answer.equalsIgnoreCase("yes") ? 100 : 0;
                        count++;
                    } else if (!qType.equalsIgnoreCase("yesNo") && !qType.equalsIgnoreCase("response") && toInt(answer, 0) >= 1) {
                        sum += toInt(answer, 0) * 20;
                        count++;
                    }
                }
                if (count > 0) {
                    results.add(obj("place", String.valueOf(results.size() + 1), "name", str(question, "question"),
                            "percent", Math.round(sum / count) + "%", "item_id", str(question, "id")));
                }
            }
        } else {
            Map<String, Integer> votes = new LinkedHashMap<>();
            for (String[] a : answers) {
                if (!a[0].isEmpty()) {
                    votes.merge(a[0], 1, Integer::sum);
                }
            }
            boolean locations = type.equalsIgnoreCase("topLocation");
            List<Map.Entry<String, Integer>> ranked = new ArrayList<>(votes.entrySet());
            ranked.sort((x, y) -> y.getValue() - x.getValue());
            for (Map.Entry<String, Integer> vote : ranked) {
                JsonObject item = findById(arr(state, locations ? "location" : "menuItem"), vote.getKey());
                results.add(obj("place", String.valueOf(results.size() + 1),
                        "name", item == null ? vote.getKey() : str(item, locations ? "name" : "title"),
                        "percent", Math.round(100.0 * vote.getValue() / answers.size()) + "%", "item_id", vote.getKey()));
            }
        }
        survey.add("surveyResults", results);
    }

    /** updatePerson (EditProfile) and updatePersonLogin; the password changes only if oldPassword is the stored hash. */
    private JsonObject updatePerson(Map<String, String> p, boolean loginProfile) {
        JsonObject person = findById(arr(state, "people"), p.get("theId"));
        if (person == null) {
            return noUser();
        }
        String[] keys = loginProfile ? new String[]{"firstName", "lastName"} : new String[]{"firstName", "lastName",
            "jobTitle", "email", "mobilePhone", "workPhone", "website", "address_line1", "address_line2", "city", "state",
            "zip", "company", "bio", "personalFacebook", "personalTwitter", "personalLinkedIn", "personalGooglePlus",
            "businessFacebook", "businessLinkedIn"};
        for (String key : keys) {
            if (p.containsKey(key)) {
                person.addProperty(key, p.get(key));
            }
        }
        if (loginProfile && p.containsKey("locationId")) {
            person.addProperty("location_id", p.get("locationId"));
        }
        String newPassword = p.getOrDefault("newPassword", "");
        String outcome = "unchanged";
        if (!newPassword.isEmpty()) {
            outcome = p.getOrDefault("oldPassword", "").equalsIgnoreCase(str(person, "password")) ? "changed" : "wrongPassword";
        }
        if (outcome.equals("changed")) {
            person.addProperty("password", newPassword.toLowerCase(Locale.US));
        }
        JsonObject reply = success();
        reply.addProperty("password", outcome);
        return reply;
    }

    private JsonObject sendNotificationAudience(Map<String, String> p) {
        String audienceId = p.getOrDefault("notificationAudience_id", "");
        if (findById(arr(state, "notificationAudience"), audienceId) == null) {
            return error("unknown notificationAudience_id");
        }
        String device = p.getOrDefault("device_id", "");
        JsonObject choice = findWhere(table("audienceChoices"), "device_id", device, "notificationAudience_id", audienceId);
        if (choice == null) {
            choice = obj("device_id", device, "notificationAudience_id", audienceId);
            table("audienceChoices").add(choice);
        }
        choice.addProperty("checked", "yes".equalsIgnoreCase(p.get("checked")) ? "yes" : "no");
        return success();
    }

    private JsonObject login(Map<String, String> p) {
        String password = p.getOrDefault("password", "");
        for (JsonElement e : arr(state, "people")) {
            JsonObject person = e.getAsJsonObject();
            if (str(person, "email").equalsIgnoreCase(p.getOrDefault("email", "").trim()) && !password.isEmpty()
                    && str(person, "password").equalsIgnoreCase(password) && !"no".equalsIgnoreCase(str(person, "isActive"))) {
                return person.deepCopy();
            }
        }
        return noUser();
    }

    private JsonObject signUp(Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return obj("response", "invalidEmail");
        }
        if (findWhere(arr(state, "people"), "email", email, null, null) != null) {
            return obj("response", "alreadyExists");
        }
        String id = nextId(arr(state, "people"));
        JsonObject person = obj("id", id, "business_id", str(first(state, "business"), "id"), "email", email,
                "password", p.getOrDefault("password", "").toLowerCase(Locale.US), "firstName", p.getOrDefault("firstName", ""),
                "lastName", p.getOrDefault("lastName", ""), "zip", p.getOrDefault("zipCode", ""),
                "visible", "no", "isActive", "yes", "isPaidFor", "no");
        for (String key : new String[]{"section_id", "location_id", "jobTitle", "company", "workPhone", "mobilePhone",
            "bio", "photo", "website", "address_line1", "address_line2", "city", "state", "country", "conference_type"}) {
            person.addProperty(key, "");
        }
        person.add("documentLink", new JsonArray());
        person.add("canEditList", new JsonArray());
        person.add("relationship", new JsonArray());
        arr(state, "people").add(person);
        return obj("id", id, "visible", "no");
    }

    private JsonObject setFavorite(Map<String, String> p) {
        String person = p.getOrDefault("people_id", "");
        String object = p.getOrDefault("object_id", "");
        String tableName = p.getOrDefault("tableName", "");
        if (!isLogin(person) || object.isEmpty()) {
            return error("people_id and object_id are needed");
        }
        JsonArray favorites = arr(state, "favorite");
        for (int i = favorites.size() - 1; i >= 0; i--) {
            JsonObject f = favorites.get(i).getAsJsonObject();
            if (str(f, "people_id").equals(person) && str(f, "object_id").equals(object) && str(f, "tableName").equals(tableName)) {
                favorites.remove(i);
            }
        }
        if ("true".equalsIgnoreCase(p.get("isFavorite"))) {
            favorites.add(obj("id", nextId(favorites), "people_id", person, "object_id", object, "tableName", tableName));
        }
        return success();
    }

    /** Adds or removes people_id in the event's attendeeLink. */
    private JsonObject attendEvent(Map<String, String> p) {
        JsonObject event = findById(arr(state, "eventItem"), p.get("event_id"));
        String person = p.getOrDefault("people_id", "");
        if (event == null) {
            return error("unknown event");
        }
        if (!isLogin(person) || findById(arr(state, "people"), person) == null) {
            return noUser();
        }
        JsonArray attendees = arr(event, "attendeeLink");
        boolean attending = contains(attendees, person);
        if ("yes".equalsIgnoreCase(p.get("attend_event")) && !attending) {
            int max = toInt(str(event, "maxPeople"), 0);
            if (max > 0 && attendees.size() >= max) {
                return error("event is full");
            }
            attendees.add(person);
        } else if (!"yes".equalsIgnoreCase(p.get("attend_event"))) {
            for (int i = attendees.size() - 1; i >= 0; i--) {
                if (attendees.get(i).isJsonPrimitive() && attendees.get(i).getAsString().equals(person)) {
                    attendees.remove(i);
                }
            }
        }
        return success();
    }

    /** Each card with this person's punches, giving the person an open punch (a code for the staff) while the card isn't full. */
    private JsonObject updatePunchCards(String loginId) {
        JsonArray cards = new JsonArray();
        if (isLogin(loginId) && findById(arr(state, "people"), loginId) != null) {
            for (JsonElement e : arr(state, "punchCard")) {
                JsonObject card = e.getAsJsonObject();
                JsonArray punches = arr(card, "punchesArray");
                JsonArray mine = new JsonArray();
                boolean open = false;
                for (JsonElement punch : punches) {
                    if (str(punch.getAsJsonObject(), "people_id").equals(loginId)) {
                        mine.add(punch);
                        open |= !"yes".equalsIgnoreCase(str(punch.getAsJsonObject(), "punched"));
                    }
                }
                if (!open && mine.size() < toInt(str(card, "punches"), 0)) {
                    JsonObject punch = obj("id", nextId(punches), "punchCard_id", str(card, "id"), "people_id", loginId,
                            "punched", "no", "punchCode", "P" + str(card, "id") + "-" + loginId + "-" + (mine.size() + 1));
                    punches.add(punch);
                    mine.add(punch);
                }
                JsonObject copy = card.deepCopy();
                copy.add("punchesArray", mine.deepCopy());
                cards.add(copy);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("punchCard", cards);
        return reply;
    }

    /** Every offer, less the one-time offers redeemed for this device or person; birthday offers from this device's sign-up. */
    private JsonArray offersFor(String device, String loginId) {
        JsonArray offers = new JsonArray();
        JsonObject signUp = findWhere(table("birthdays"), "device_id", device == null ? "" : device, null, null);
        LocalDate birthday = signUp == null ? null : parseBirthday(str(signUp, "birthday"));
        for (JsonElement e : arr(state, "coupon")) {
            JsonObject offer = e.getAsJsonObject().deepCopy();
            boolean redeemed = redeemedFor(str(offer, "id"), device, loginId);
            if ("yes".equalsIgnoreCase(str(offer, "isOneTimeOffer")) && redeemed) {
                continue;
            }
            if ("yes".equalsIgnoreCase(str(offer, "isBirthdayOffer")) && birthday != null) {
                LocalDate today = LocalDate.now();
                LocalDate next = MonthDay.from(birthday).atYear(today.getYear());
                if (next.isBefore(today)) {
                    next = MonthDay.from(birthday).atYear(today.getYear() + 1);
                }
                long days = ChronoUnit.DAYS.between(today, next);
                offer.addProperty("birthdayStatus", days <= 7 && !redeemed ? "active" : "inactive");
                offer.addProperty("daysUntilBirthday", String.valueOf(days));
            } else if ("yes".equalsIgnoreCase(str(offer, "isBirthdayOffer")) && redeemed) {
                offer.addProperty("birthdayStatus", "inactive");
            }
            offers.add(offer);
        }
        return offers;
    }

    /** A redemption counts for the device or person that sent it; one sent with neither (the app sends only offerCode) counts for all. */
    private boolean redeemedFor(String offerId, String device, String loginId) {
        for (JsonElement e : table("redemptions")) {
            JsonObject r = e.getAsJsonObject();
            boolean anonymous = str(r, "device_id").isEmpty() && !isLogin(str(r, "loginId"));
            if (str(r, "offer_id").equals(offerId) && (anonymous || (device != null && !device.isEmpty() && device.equals(str(r, "device_id")))
                    || (isLogin(loginId) && loginId.equals(str(r, "loginId"))))) {
                return true;
            }
        }
        return false;
    }

    private JsonObject redeem(Map<String, String> p) {
        String code = p.getOrDefault("offerCode", "");
        JsonObject offer = code.isEmpty() ? null : findWhere(arr(state, "coupon"), "punchCode", code, null, null);
        if (offer == null || !("yes".equalsIgnoreCase(str(offer, "isOneTimeOffer")) || "yes".equalsIgnoreCase(str(offer, "isBirthdayOffer")))) {
            return obj("response", "invalidCode");
        }
        if (redeemedFor(str(offer, "id"), p.get("device_id"), p.get("loginId"))) {
            return obj("response", "alreadyRedeemed");
        }
        table("redemptions").add(obj("offer_id", str(offer, "id"), "offerCode", code, "device_id", p.getOrDefault("device_id", ""),
                "loginId", p.getOrDefault("loginId", ""), "date", String.valueOf(System.currentTimeMillis() / 1000)));
        return obj("response", "success");
    }

    /**
     * The section's line in order. Wait per party: sectionCustomization waitTimePerParty (default 5). Closed when the
     * section has "waitlistDisabled":"yes" or a customization waitlistDisabled with custom1 "yes". Texts: customizations
     * waitlistText, waitlistClosedText, waitlistInLineText (custom1), with defaults.
     */
    private JsonObject waitlist(String sectionId) {
        JsonObject section = findById(arr(state, "section"), sectionId);
        if (section == null) {
            return error("unknown section");
        }
        int perParty = toInt(customization(section, "waitTimePerParty"), 5);
        JsonArray users = new JsonArray();
        for (JsonElement e : table("waitlist")) {
            if (str(e.getAsJsonObject(), "section_id").equals(sectionId)) {
                JsonObject user = e.getAsJsonObject().deepCopy();
                user.addProperty("position", users.size() + 1);
                user.addProperty("estimatedWait", perParty * (users.size() + 1) + " minutes");
                users.add(user);
            }
        }
        boolean disabled = "yes".equalsIgnoreCase(str(section, "waitlistDisabled"))
                || "yes".equalsIgnoreCase(customization(section, "waitlistDisabled"));
        JsonObject reply = obj("disabled", disabled ? "yes" : "no", "estimatedWait", perParty * (users.size() + 1) + " minutes",
                "waitlistText", orDefault(customization(section, "waitlistText"), "We will text you when your table is ready."),
                "waitlistClosedText", orDefault(customization(section, "waitlistClosedText"), "The waitlist is closed right now."),
                "waitlistInLineText", orDefault(customization(section, "waitlistInLineText"), "You are in line."));
        reply.add("waitingUsers", users);
        return reply;
    }

    private JsonObject waitlistGetInLine(Map<String, String> p) {
        JsonObject status = waitlist(p.get("section_id"));
        int partySize = toInt(p.get("partySize"), 0);
        if (status.has("error")) {
            return status;
        }
        if ("yes".equals(str(status, "disabled"))) {
            return error("the waitlist is closed");
        }
        if (p.getOrDefault("name", "").trim().isEmpty() || p.getOrDefault("phone", "").isEmpty() || partySize < 1 || partySize > 6) {
            return error("name, phone and a party size of 1 to 6 are needed");
        }
        JsonObject user = obj("id", nextId(table("waitlist")), "section_id", p.get("section_id"),
                "business_id", p.getOrDefault("business_id", ""), "name", p.get("name").trim(), "phone", p.get("phone"),
                "partySize", String.valueOf(partySize), "notes", p.getOrDefault("notes", ""));
        table("waitlist").add(user);
        return obj("waitingUser_id", str(user, "id"));
    }

    private JsonObject waitlistGetOutOfLine(Map<String, String> p) {
        JsonObject user = findWhere(table("waitlist"), "id", p.getOrDefault("waitingUser_id", ""), "section_id", p.get("section_id"));
        if (user == null) {
            return error("not in line");
        }
        table("waitlist").remove(user);
        return success();
    }

    /** Stores this device's vote (like, dislike, or "" to clear), returned by getBusiness as menuItem[].menuItemLikeDislike. */
    private JsonObject likeDislike(Map<String, String> p) {
        String itemId = p.getOrDefault("menuItem_id", "");
        String status = p.getOrDefault("status", "");
        if (findById(arr(state, "menuItem"), itemId) == null || !(status.isEmpty() || status.equals("like") || status.equals("dislike"))) {
            return error("a known menuItem_id and a status of like, dislike or empty are needed");
        }
        String device = p.getOrDefault("device_id", "");
        JsonArray votes = table("menuVotes");
        JsonObject vote = findWhere(votes, "device_id", device, "menuItem_id", itemId);
        if (vote == null) {
            vote = obj("id", nextId(votes), "menuItem_id", itemId, "device_id", device);
            votes.add(vote);
        }
        vote.addProperty("status", status);
        vote.addProperty("loginId", p.getOrDefault("loginId", "-1"));
        return success();
    }

    // ---- uploads and files ----

    /** A multipart upload: a part named "file" plus text fields; stores the file and adds it where the endpoint says. */
    private JsonObject upload(String endpoint, String contentType, byte[] body) {
        Map<String, String> fields = new LinkedHashMap<>();
        byte[] data = null;
        String original = "";
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        byte[] text = ("\r\n" + new String(body, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delimiter = ("\r\n--" + (boundary.find() ? boundary.group(1) : "\u0000")).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(text, delimiter, 0);
        while (pos >= 0 && pos + delimiter.length + 1 < text.length && text[pos + delimiter.length] != '-') {
            int start = pos + delimiter.length + 2;
            int next = indexOf(text, delimiter, start);
            int headerEnd = indexOf(text, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(text, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(text, headerEnd + 4, next);
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find() && name.group(1).equals("file")) {
                data = content;
                original = fileName.find() ? fileName.group(1) : "";
            } else if (name.find(0)) {
                fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        fields.put("file", original);
        record(endpoint, fields);
        if (data == null || data.length == 0) {
            return error("a file part named file is needed");
        }
        String extension = original.contains(".") ? original.substring(original.lastIndexOf('.')).toLowerCase(Locale.US) : ".jpg";
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        String stored;
        if (endpoint.equals("uploadpeopleimage.php")) {
            JsonObject person = findById(arr(state, "people"), fields.get("people_id"));
            if (person == null) {
                return noUser();
            }
            stored = "people_" + str(person, "id") + "_" + (++uploadCount) + extension;
            person.addProperty("photo", stored);
        } else if (endpoint.equals("uploadvideoimage.php")) {
            // UploadFragment fills UniversalMethods.uploadVideoPhoto's slots: ownerId = trainer id, venueName = location name,
            // data_size = video bytes, height = video section id, width = title, peopleId = uploader (loginID).
            JsonObject section = findById(arr(state, "videoSection"), fields.get("height"));
            if (section == null || fields.getOrDefault("width", "").isEmpty()) {
                return error("a known video section (height) and a title (width) are needed");
            }
            stored = "videoimage_" + (++uploadCount) + extension;
            JsonObject location = findWhere(arr(state, "location"), "name", fields.getOrDefault("venueName", ""), null, null);
            arr(state, "video").add(obj("id", nextId(arr(state, "video")), "section_id", str(section, "id"),
                    "location_id", location == null ? "" : str(location, "id"), "uploader_id", fields.getOrDefault("peopleId", ""),
                    "trainer_id", fields.getOrDefault("ownerId", ""), "video_url", "", "picture_url", stored,
                    "title", fields.get("width"), "date", now));
        } else {
            stored = "publicphoto_" + (++uploadCount) + extension;
            String id = nextId(arr(state, "photoItem"));
            arr(state, "photoItem").add(obj("id", id, "title", fields.getOrDefault("title", ""),
                    "description", fields.getOrDefault("description", ""), "creationDate", now, "imageName", stored));
            JsonObject category = photoCategory();
            if (category != null) {
                arr(category, "objectLink").add(id);
            }
        }
        files.put(stored, data);
        arr(state, "usedData").add(stored);
        JsonObject reply = success();
        reply.addProperty("fileName", stored);
        return reply;
    }

    /** The photos section's (template 5) default category, else its first one. */
    private JsonObject photoCategory() {
        JsonObject fallback = null;
        for (JsonElement s : arr(state, "section")) {
            if (str(s.getAsJsonObject(), "template_id").equals("5")) {
                for (JsonElement c : arr(s.getAsJsonObject(), "category")) {
                    if ("yes".equalsIgnoreCase(str(c.getAsJsonObject(), "isDefault"))) {
                        return c.getAsJsonObject();
                    }
                    fallback = fallback == null ? c.getAsJsonObject() : fallback;
                }
            }
        }
        return fallback;
    }

    /** An uploaded file, or content made from the title for a file named by the state's documents; null if unknown. */
    private byte[] document(String name) {
        if (files.containsKey(name)) {
            return files.get(name);
        }
        JsonObject doc = name.isEmpty() ? null : findWhere(arr(state, "document"), "file", name, null, null);
        if (doc == null) {
            return null;
        }
        String title = orDefault(str(doc, "title"), name);
        String content = name.toLowerCase(Locale.US).endsWith(".pdf")
                ? "%PDF-1.4\n% " + title + "\n1 0 obj << /Type /Catalog >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n"
                : title + "\n";
        return content.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] placeholderPng(int width, int height) throws IOException {
        int w = Math.min(Math.max(width, 1), 4096);
        int h = Math.min(Math.max(height, 1), 4096);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xDD, 0xDD, 0xDD));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- helpers ----

    private void record(String command, Map<String, String> fields) {
        JsonObject copy = new JsonObject();
        fields.forEach(copy::addProperty);
        received.computeIfAbsent(command, k -> new ArrayList<>()).add(copy);
    }

    /** Inserts or updates the table row for this request's device_id, copying the given fields. */
    private JsonObject upsert(String table, Map<String, String> p, String... fields) {
        String device = p.getOrDefault("device_id", "");
        JsonObject row = findWhere(table(table), "device_id", device, null, null);
        if (row == null) {
            row = obj("device_id", device);
            table(table).add(row);
        }
        for (String field : fields) {
            row.addProperty(field, p.getOrDefault(field, ""));
        }
        return success();
    }

    /** Appends a row of the given fields to a server table (a message sent on to the business). */
    private JsonObject addRow(String table, Map<String, String> p, String... fields) {
        JsonObject row = new JsonObject();
        for (String field : fields) {
            row.addProperty(field, p.getOrDefault(field, ""));
        }
        table(table).add(row);
        return success();
    }

    private JsonArray table(String name) {
        return arr(state.getAsJsonObject("server"), name);
    }

    /** The array under key, created empty if missing. */
    private static JsonArray arr(JsonObject object, String key) {
        JsonElement e = object.get(key);
        if (e == null || !e.isJsonArray()) {
            e = new JsonArray();
            object.add(key, e);
        }
        return e.getAsJsonArray();
    }

    private static JsonObject first(JsonObject object, String key) {
        JsonArray a = arr(object, key);
        return a.size() > 0 && a.get(0).isJsonObject() ? a.get(0).getAsJsonObject() : new JsonObject();
    }

    /** Like the app's getJsonElementString: the value as text, or "" when missing or not a primitive. */
    private static String str(JsonObject object, String key) {
        JsonElement e = object == null ? null : object.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static JsonObject obj(String... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            o.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    private static JsonArray list(JsonElement element) {
        JsonArray a = new JsonArray();
        a.add(element);
        return a;
    }

    private static JsonObject findById(JsonArray array, String id) {
        return findWhere(array, "id", id, null, null);
    }

    /** The first object whose key1 equals value1 (emails ignoring case) and, if key2 is given, whose key2 equals value2. */
    private static JsonObject findWhere(JsonArray array, String key1, String value1, String key2, String value2) {
        for (JsonElement e : array) {
            JsonObject o = e.isJsonObject() ? e.getAsJsonObject() : null;
            boolean match1 = o != null && value1 != null
                    && (key1.equals("email") ? str(o, key1).equalsIgnoreCase(value1.trim()) : str(o, key1).equals(value1));
            if (match1 && (key2 == null || str(o, key2).equals(value2))) {
                return o;
            }
        }
        return null;
    }

    private static String customization(JsonObject section, String name) {
        for (JsonElement e : arr(section, "sectionCustomizations")) {
            if (e.isJsonObject() && str(e.getAsJsonObject(), "customization").equals(name)) {
                return str(e.getAsJsonObject(), "custom1");
            }
        }
        return "";
    }

    private static String nextId(JsonArray array) {
        long max = 0;
        for (JsonElement e : array) {
            String id = e.isJsonObject() ? str(e.getAsJsonObject(), "id") : "";
            max = id.matches("\\d{1,18}") ? Math.max(max, Long.parseLong(id)) : max;
        }
        return String.valueOf(max + 1);
    }

    private static boolean contains(JsonArray strings, String value) {
        for (JsonElement e : strings) {
            if (e.isJsonPrimitive() && e.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isLogin(String id) {
        return id != null && !id.isEmpty() && !id.equals("-1");
    }

    private static LocalDate parseBirthday(String text) {
        try {
            return LocalDate.parse(text == null ? "" : text.trim(), BIRTHDAY);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int toInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String orDefault(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static JsonObject success() {
        return obj("success", "true");
    }

    private static JsonObject error(String message) {
        return obj("success", "false", "error", message);
    }

    private static JsonObject noUser() {
        return obj("result", "no user");
    }
}
