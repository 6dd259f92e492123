/*
 * Drives the login, password-reset, sign-up and birthday sign-up screens under Robolectric,
 * checking both what the app shows and what the StandInBackend received or stored. Before each
 * test the backend is reset and a fresh MainFragmentActivity is started through AppRunner, so no
 * test sees another's people, requests or preferences. The private helpers type into fields, read
 * the activity's own preferences, and walk the dock or side menu to the login and sign-up forms.
 * Each helper that clicks ends with settle, so the work the click starts has finished before the
 * test asserts on alerts, preferences or received requests.
 */
package com.dorvidex.newgraphics;

import static com.dorvidex.newgraphics.AppRunner.alertMessage;
import static com.dorvidex.newgraphics.AppRunner.settle;
import static com.dorvidex.newgraphics.AppRunner.tapAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvidex.customclass.ScrollingCategoryFragment;
import com.dorvidex.standin.StandInBackend;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LoginSignUpTest {
    /**
     * Kept so tests can read the requests the app sent, through received, and the data the backend
     * holds, through state.
     */
    StandInBackend backend;
    MainFragmentActivity activity;

    @Before
    public void resetBackend() throws Exception {
        // The reset comes before start, so whatever the activity loads while starting comes from
        // the fresh backend state.
        backend = AppRunner.backend();
        backend.reset();
        activity = AppRunner.start();
    }


    /**
     * Replaces the whole text of the view with this id; the cast throws ClassCastException if the
     * id names a view that is not an EditText.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads the activity's own preferences file from getPreferences, not the app-wide default
     * file, and falls back to "" when the key was never written, so an empty result means the app
     * stored nothing under that key.
     */
    private String stored(String key) {
        return activity.getPreferences(Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * Reaches the login form through the Profile tab, which shows LoginFragment only while nobody
     * is logged in; the instanceof check fails at once if an earlier step had already logged
     * someone in.
     */
    private void logIn(String email, String password) {
        AppRunner.tapDock(activity, "Profile");
        assertTrue(AppRunner.shown(activity) instanceof LoginFragment);
        type(R.id.loginEmailEditText, email);
        type(R.id.loginPasswordEditText, password);
        activity.findViewById(R.id.loginImageView).performClick();
        settle();
    }

    /**
     * Reaches the sign-up form the way a logged-out user would: the Punch Cards entry raises an
     * alert, and its positive button opens SignUpFragment. The zip code is always 78702, which
     * signUpAddsThePersonAndLogsThemIn checks on the stored person.
     */
    private void signUp(String first, String last, String email, String password, String confirm) {
        AppRunner.tapSideMenu(activity, "Punch Cards");
        assertEquals("You must login or sign up in order to use punch cards.", alertMessage());
        tapAlert(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppRunner.shown(activity) instanceof SignUpFragment);
        type(R.id.firstNameEditText, first);
        type(R.id.lastNameEditText, last);
        type(R.id.emailEditText, email);
        type(R.id.passwordEditText, password);
        type(R.id.confirmPasswordEditText, confirm);
        type(R.id.zipCodeEditText, "78702");
        activity.findViewById(R.id.signUpButton).performClick();
        settle();
    }

    /**
     * Reads the names from the activity's menuItems list instead of the ListView, so rows that are
     * not drawn still count.
     */
    private List<String> sideMenuNames() {
        List<String> names = new ArrayList<>();
        activity.menuItems.forEach(s -> names.add(s.name));
        return names;
    }

    @Test
    public void loginStoresThePersonShowsMembersSectionsAndOpensTheProfile() {
        // Before login the side menu has no Videos entry; it appears only after login, as checked
        // further down.
        assertFalse(sideMenuNames().contains("Videos"));
        logIn("maya@example.com", "password1");

        // received lists the requests the backend got for one action name, oldest first; index 0
        // is the single login request.
        JsonObject sent = backend.received("loginPeople").get(0);
        assertEquals("maya@example.com", sent.get("email").getAsString());
        // The password sent must equal the one the backend holds for its first person, in whatever
        // form it keeps it there.
        assertEquals(backend.state().getAsJsonArray("people").get(0).getAsJsonObject().get("password").getAsString(),
                sent.get("password").getAsString());
        assertEquals("701", stored("loginID"));
        // Login also stores loginVisible as true; the default of false makes the assertion fail if
        // the key was never written.
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("loginVisible", false));
        assertTrue(sideMenuNames().containsAll(Arrays.asList("Videos", "Upload", "Favorites")));
        // After login the app opens the profile screen straight away instead of staying on
        // LoginFragment.
        assertTrue(AppRunner.shown(activity) instanceof ScrollingCategoryFragment);
        assertTrue(AppRunner.texts(AppRunner.shown(activity).getView()).contains("Maya Anderson"));

        // Leaving and reopening Profile shows that the login outlives the screen: the tab now goes
        // straight to the profile and its text, not to the login form.
        AppRunner.tapDock(activity, "Home");
        AppRunner.tapDock(activity, "Profile");
        assertTrue(AppRunner.shown(activity) instanceof ScrollingCategoryFragment);
        assertTrue(AppRunner.texts(AppRunner.shown(activity).getView()).contains("Cedar Hollow Taproom | Head Brewer"));
    }

    @Test
    public void aWrongPasswordIsRefused() {
        logIn("maya@example.com", "wrong");
        // A refused login shows this alert, writes no loginID and leaves the login form in place.
        assertEquals("The username or password is not correct. Please try again.", alertMessage());
        assertEquals("", stored("loginID"));
        assertTrue(AppRunner.shown(activity) instanceof LoginFragment);
    }

    @Test
    public void forgottenPasswordSendsTheRequestAndConfirms() {
        AppRunner.tapDock(activity, "Profile");
        // Only the email field is filled; the reset uses whatever address that field holds, with
        // no password needed.
        type(R.id.loginEmailEditText, "ben@example.com");
        activity.findViewById(R.id.forgotPasswordTextView).performClick();
        assertEquals("Are you sure you want to reset the password for ben@example.com? You will receive an email with your new password.", alertMessage());
        // The request is sent only once the confirmation's positive button is tapped.
        tapAlert(AlertDialog.BUTTON_POSITIVE);

        assertEquals("ben@example.com", backend.received("forgotPasswordPeopleEmail").get(0).get("email").getAsString());
        // The backend both received the address and recorded a reset for the matching person.
        assertEquals("702", backend.state().getAsJsonObject("server").getAsJsonArray("passwordResets").get(0).getAsJsonObject().get("people_id").getAsString());
        // startsWith, because the success message may go on after this first sentence.
        assertTrue(alertMessage().startsWith("Success, your new password has been sent to your email."));
    }

    @Test
    public void forgottenPasswordNeedsAValidEmail() {
        AppRunner.tapDock(activity, "Profile");
        // "ben" has no @ or domain, so the check stops it before any request goes out, as the
        // empty received list shows.
        type(R.id.loginEmailEditText, "ben");
        activity.findViewById(R.id.forgotPasswordTextView).performClick();
        assertEquals("Please enter a valid email address into the email field and try again.", alertMessage());
        assertTrue(backend.received("forgotPasswordPeopleEmail").isEmpty());
    }

    @Test
    public void signUpAddsThePersonAndLogsThemIn() {
        signUp("Sam", "Solis", "sam@example.com", "secret9", "secret9");

        // The backend starts with five people, as signUpRefusesAnInvalidEmail asserts, so index 5
        // is the one just added.
        JsonObject person = backend.state().getAsJsonArray("people").get(5).getAsJsonObject();
        assertEquals("sam@example.com", person.get("email").getAsString());
        assertEquals("78702", person.get("zip").getAsString());
        assertEquals("You have created your account!", alertMessage());
        // The new person's id is already stored as loginID while the alert is up, so sign-up logs
        // the person in without a separate login.
        assertEquals(person.get("id").getAsString(), stored("loginID"));
        tapAlert(AlertDialog.BUTTON_POSITIVE);
        // Dismissing the alert lands on Punch Cards, the screen that started the sign-up, and that
        // screen loads the cards under the new id.
        assertTrue(AppRunner.shown(activity) instanceof PunchCardsFragment);
        assertEquals(person.get("id").getAsString(), backend.received("updatePunchCards").get(0).get("login_id").getAsString());
    }

    @Test
    public void signUpNeedsEveryField() {
        // The empty last name alone trips the check; every other field is filled.
        signUp("Sam", "", "sam@example.com", "secret9", "secret9");
        assertEquals("Every field must be filled in.", alertMessage());
        // signUpNewInvisibleUser is the action the backend records for a sign-up, so an empty list
        // means nothing was sent.
        assertTrue(backend.received("signUpNewInvisibleUser").isEmpty());
    }

    @Test
    public void signUpRefusesAnInvalidEmail() {
        signUp("Sam", "Solis", "sam-at-example", "secret9", "secret9");
        assertEquals("The email you have entered is invalid.", alertMessage());
        // The people count is unchanged, and the button is enabled after the refusal, so the user
        // can correct the email and send again.
        assertEquals(5, backend.state().getAsJsonArray("people").size());
        assertTrue(activity.findViewById(R.id.signUpButton).isEnabled());
    }

    @Test
    public void signUpNeedsMatchingPasswords() {
        signUp("Sam", "Solis", "sam@example.com", "secret9", "secret8");
        assertEquals("The passwords don't match.", alertMessage());
        assertTrue(backend.received("signUpNewInvisibleUser").isEmpty());
    }

    @Test
    public void signUpWithAKnownEmailLeadsToTheLogin() {
        // The alert text shows the backend already has a person with this email.
        signUp("Nora", "Nguyen", "nora@example.com", "secret9", "secret9");
        assertEquals("There is already a user signed up with this email address. Please login.", alertMessage());
        tapAlert(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppRunner.shown(activity) instanceof LoginFragment);
        // The login form comes up with the email from sign-up already filled in.
        assertEquals("nora@example.com", ((EditText) activity.findViewById(R.id.loginEmailEditText)).getText().toString());
        assertEquals(5, backend.state().getAsJsonArray("people").size());
    }

    private void chooseBirthday(LocalDate date) {
        // Opens the picker from the button and drives the newest dialog, which is the one this
        // click created.
        activity.findViewById(R.id.chooseDateButton).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // DatePickerDialog counts months from 0 while LocalDate's getMonthValue counts from 1, so
        // March, month 3, is passed as 2.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void birthdaySignUpIsRecordedAndTheHomeTileCountsDown() {
        // Before any birthday is saved, the home tile's bottom line shows this prompt.
        TextView tileBottom = (TextView) activity.findViewById(R.id.birthdayBottomTextView);
        assertEquals("Get started \u25B6", tileBottom.getText().toString());
        activity.findViewById(R.id.birthdayLayout).performClick();
        settle();
        assertTrue(AppRunner.shown(activity) instanceof BirthdaySignUpFragment);

        type(R.id.firstNameEditText, "Ana");
        // Thirty days ahead, moved into 1990, so the birthday is still to come this year and the
        // tile counts down to it. If today plus 30 falls on 29 Feb 2028, withYear(1990) gives 28
        // Feb 1990, because 1990 is not a leap year.
        LocalDate birthday = LocalDate.now().plusDays(30).withYear(1990);
        chooseBirthday(birthday);
        activity.findViewById(R.id.saveButton).performClick();
        settle();

        assertEquals("Your birthday has been set.", alertMessage());
        JsonObject row = backend.state().getAsJsonObject("server").getAsJsonArray("birthdays").get(0).getAsJsonObject();
        assertEquals("Ana", row.get("firstName").getAsString());
        // The backend row holds the date as dd MMM yyyy in US English, for example 05 Mar 1990.
        assertEquals(birthday.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US)), row.get("birthday").getAsString());
        assertTrue(AppRunner.shown(activity) instanceof HomeFragment);
        assertEquals("Free Birthday Reward", ((TextView) activity.findViewById(R.id.birthdayTitleTextView)).getText().toString());
        // Only the ending is checked, because the number of days depends on the day the test runs
        // and on how the app counts them.
        assertTrue(((TextView) activity.findViewById(R.id.birthdaySubTextView)).getText().toString().endsWith(" days to go!"));
    }

    @Test
    public void birthdaySignUpNeedsEveryField() {
        activity.findViewById(R.id.birthdayLayout).performClick();
        settle();
        // Only the first name is filled and no date is chosen, so the save is refused and nothing
        // is sent.
        type(R.id.firstNameEditText, "Ana");
        activity.findViewById(R.id.saveButton).performClick();
        settle();
        assertEquals("Please fill in all of the fields.", alertMessage());
        assertTrue(backend.received("birthdaySignUp").isEmpty());
    }
}
