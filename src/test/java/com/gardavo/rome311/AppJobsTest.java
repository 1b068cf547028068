/*
 * Runs the app's screens under Robolectric against one CityServer started for the whole class on
 * its fixed port. Tests build activities, type into fields and click buttons by label. They then
 * inspect the next started Intent, field errors, the latest toast and the shared preferences that
 * hold the token. Replies come back on AsyncTask threads, so await sleeps and drains the main
 * looper until a condition holds. Users registered on the server outlive a test, so signUp makes
 * each email unique, and resetClock undoes setLocalTime after every test.
 */
package com.gardavo.rome311;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cityserver.CityServer;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Each job of the app, run from its screens against the server stand-in in stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * Reassigned when registerChecksThenOpensLoginOrShowsTheServersRefusal stops the server and
     * starts a new one.
     */
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The path is resolved against the working directory, so the tests expect to run from the
        // project root.
        server = CityServer.start(CityServer.PORT, Path.of("stubs/server/categories.json"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @After
    public void resetClock() {
        // A null default makes TimeZone fall back to the zone the JVM started with.
        TimeZone.setDefault(null);
    }

    @Test
    public void homeShowsHallHoursAndFollowsTheToken() {
        // Tuesday 9:15 is expected to count as open hours.
        setLocalTime(Calendar.TUESDAY, 9, 15);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals("City Hall is Open", text(main, R.id.hallOpen));
        assertEquals("Please Login or Register to Report An Issue", text(main, R.id.reportAnIssue));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tab_bar).getVisibility());

        // Any stored token is expected to switch the home screen to its logged-in form; it does
        // not have to be one the server issued.
        prefs().edit().putString("token", "abc").commit();
        main = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Report an Issue", text(main, R.id.reportAnIssue));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_bar).getVisibility());
    }

    @Test
    public void cityHallIsClosedAfterHoursAndAtWeekends() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        setLocalTime(Calendar.FRIDAY, 16, 45);
        // The activity was built before the clock moved, so checkTime is expected to read the time
        // at each call. Both 16:45 on Friday and 10:00 on Saturday must count as closed.
        assertFalse(main.checkTime());
        setLocalTime(Calendar.SATURDAY, 10, 0);
        assertFalse(main.checkTime());
    }

    @Test
    public void reportAnIssueOpensLoginOrCategoriesByToken() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // findViewsWithText matches contained text case-insensitively, so this part of the label
        // finds the logged-out button.
        click(main, "Please Login");
        assertEquals(LoginActivity.class.getName(), nextScreen(main).getComponent().getClassName());

        prefs().edit().putString("token", "abc").commit();
        main = Robolectric.setupActivity(MainActivity.class);
        click(main, "Report an Issue");
        assertEquals(CategoryActivity.class.getName(), nextScreen(main).getComponent().getClassName());
    }

    @Test
    public void cityLinksOpenTheirPages() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        String[][] links = {{"City Directory", "http://city.example/city-departments/"},
                {"Pay a Bill", "https://selfservice.city.example/mss/Default.aspx"},
                {"News", "http://city.example/news/"},
                {"Twitter", "https://twitter.com/ExampleCity"},
                {"Facebook", "https://www.facebook.com/ExampleCity/"}};
        // Each nextScreen call takes that click's Intent off the queue, so every link is checked
        // against its own click.
        for (String[] link : links) {
            click(main, link[0]);
            Intent view = nextScreen(main);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link[1], view.getDataString());
        }
    }

    @Test
    public void categoriesLoadAndATapOpensTheRequestForm() {
        CategoryActivity categories = Robolectric.setupActivity(CategoryActivity.class);
        ListView list = categories.findViewById(R.id.list);
        // The list fills only after the categories reply arrives, so the test waits for the four
        // entries of the JSON file.
        await(() -> list.getAdapter().getCount() == 4);
        assertEquals("Pothole", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

        // Position 1 is the second category, whose id and name must travel as the extras.
        list.performItemClick(null, 1, 1);
        Intent open = nextScreen(categories);
        assertEquals(RequestActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("2", open.getStringExtra("CategoryID"));
        assertEquals("Streetlight out", open.getStringExtra("Category"));
    }

    @Test
    public void aRequestIsSentInItsCategory() {
        // The login screen finishes only on success, so waiting for it also means the token is in
        // prefs for the request below.
        await(logIn(signUp(), "secret")::isFinishing);
        // openRequest skips CategoryActivity and uses id "1", which has to be a category the
        // server read.
        RequestActivity request = openRequest();
        assertEquals("Pothole", text(request, R.id.category));
        type(request, R.id.description, "Deep hole on Main St");
        click(request, "Send");
        await(request::isFinishing);
        assertEquals("Thank you: your request was sent", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), nextScreen(request).getComponent().getClassName());
    }

    @Test
    public void aRequestNeedsADescriptionAndASession() {
        RequestActivity request = openRequest();
        // With no description, the error appears at once and nothing is posted.
        click(request, "Send");
        assertEquals(string(R.string.error_field_required), error(request, R.id.description));

        type(request, R.id.description, "Deep hole on Main St");
        // No login happened in this test, so the post carries no token the server knows and comes
        // back refused; the screen stays open.
        click(request, "Send");
        awaitToast("Please log in again");
        assertFalse(request.isFinishing());
    }

    @Test
    public void logInSavesTheTokenAndOpensHome() {
        String email = signUp();
        // Field checks pass, so this reaches the server, whose refusal must save nothing.
        logIn(email, "nope");
        awaitToast("Wrong email or password");
        assertNull(prefs().getString("token", null));

        LoginActivity login = logIn(email, "secret");
        await(login::isFinishing);
        assertFalse(prefs().getString("token", "").isEmpty());
        assertEquals(MainActivity.class.getName(), nextScreen(login).getComponent().getClassName());
    }

    @Test
    public void logInChecksItsFieldsBeforePosting() {
        // Both checks run synchronously, so their errors can be read right after the click without
        // waiting.
        LoginActivity login = logIn("not an email", "");
        assertEquals(string(R.string.error_invalid_email), error(login, R.id.email));
        assertEquals(string(R.string.error_field_required), error(login, R.id.password));
    }

    @Test
    public void registerChecksThenOpensLoginOrShowsTheServersRefusal() throws Exception {
        RegisterActivity form = Robolectric.setupActivity(RegisterActivity.class);
        type(form, R.id.email, "bad@address");
        type(form, R.id.password1, "one");
        type(form, R.id.password2, "two");
        // The mismatch error sits on the second password field; neither problem reaches the
        // server.
        click(form, "Sign up");
        assertEquals(string(R.string.error_invalid_email), error(form, R.id.email));
        assertEquals(string(R.string.error_nonmatching_passwords), error(form, R.id.password2));

        String email = signUp();
        // Registering the same email again: the server's refusal must be shown and the form kept.
        RegisterActivity again = fillSignUp(email);
        click(again, "Sign up");
        awaitToast("That email is already registered");
        assertFalse(again.isFinishing());

        // With nothing listening, the post fails, doInBackground returns null and the connection
        // error appears. finally restarts the server even if that check fails, with a new
        // CityServer holding no users or tokens.
        server.stop(0);
        try {
            click(again, "Sign up");
            awaitToast(string(R.string.error_connection));
        } finally {
            startServer();
        }
    }

    @Test
    public void profileOpensFromTheTabBarLoadsAndSaves() {
        String email = signUp();
        await(logIn(email, "secret")::isFinishing);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        click(main, "Profile");
        // Built from the Intent that the Profile tab started, so ProfileActivity gets whatever
        // extras MainActivity put in it.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, nextScreen(main)).setup().get();
        await(() -> email.equals(text(profile, R.id.email)));

        // The first Save, with the fields still empty, must mark fname as required.
        click(profile, "Save");
        assertEquals(string(R.string.error_field_required), error(profile, R.id.fname));
        int[] required = {R.id.fname, R.id.lname, R.id.Address1, R.id.City, R.id.Zip, R.id.State};
        for (int id : required) {
            type(profile, id, "Rome");
        }
        click(profile, "Save");
        await(profile::isFinishing);
        assertEquals("Profile saved", ShadowToast.getTextOfLatestToast());

        // A new activity loads the profile from the server again, so seeing "Rome" shows the save
        // was stored.
        ProfileActivity reloaded = Robolectric.setupActivity(ProfileActivity.class);
        await(() -> "Rome".equals(text(reloaded, R.id.City)));
        // The save sent empty passwords, which keep the stored one.
        await(logIn(email, "secret")::isFinishing);
    }

    @Test
    public void logOutRemovesTheTokenAndGoesHome() {
        // No server is needed: logging out is expected to work on local state alone.
        prefs().edit().putString("token", "abc").commit();
        ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);
        click(profile, "Log out");
        assertNull(prefs().getString("token", null));
        assertEquals(MainActivity.class.getName(), nextScreen(profile).getComponent().getClassName());
    }

    /** Moves the default time zone so that the clock reads the given local day and time. */
    private static void setLocalTime(int dayOfWeek, int hour, int minute) {
        // The offset is how far the wanted day and time lie from now in UTC, so local time equals
        // now plus that offset. Example: now is Wednesday 14:00 UTC and the wanted time is Tuesday
        // 9:15 of the same week. The offset is −103,500,000 ms, 28 h 45 min behind, and local time
        // reads Tuesday 9:15 with the current seconds. Within a week the offset fits in an int.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar wanted = (Calendar) utc.clone();
        wanted.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        wanted.set(Calendar.HOUR_OF_DAY, hour);
        wanted.set(Calendar.MINUTE, minute);
        TimeZone.setDefault(new SimpleTimeZone((int) (wanted.getTimeInMillis() - utc.getTimeInMillis()), "Test"));
    }

    /**
     * Registers a new address with password "secret" and waits until the form finishes and opens
     * LoginActivity. nanoTime keeps each address unused on a server that keeps users across tests.
     */
    private static String signUp() {
        // A plus sign and a top-level domain longer than four letters are valid in an address.
        String email = "user+" + System.nanoTime() + "@city.example";
        RegisterActivity form = fillSignUp(email);
        click(form, "Sign up");
        await(form::isFinishing);
        assertEquals(LoginActivity.class.getName(), nextScreen(form).getComponent().getClassName());
        return email;
    }

    private static RegisterActivity fillSignUp(String email) {
        RegisterActivity form = Robolectric.setupActivity(RegisterActivity.class);
        type(form, R.id.email, email);
        type(form, R.id.password1, "secret");
        type(form, R.id.password2, "secret");
        return form;
    }

    private static LoginActivity logIn(String email, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        click(login, "Log in");
        return login;
    }

    private static RequestActivity openRequest() {
        // Gives the extras that CategoryActivity would send, without loading the category list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestActivity.class)
                .putExtra("CategoryID", "1").putExtra("Category", "Pothole");
        return Robolectric.buildActivity(RequestActivity.class, intent).setup().get();
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, and the name is the same resource uAppActivity opens, so both
        // see one file.
        return RuntimeEnvironment.getApplication().getSharedPreferences(string(R.string.app_preferences), 0);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Clicks the button whose label holds the given text, so that its android:onClick runs. */
    private static void click(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // performClick returns true only when a click listener ran; the label becomes the failure
        // message.
        assertTrue(label, found.get(0) instanceof Button && found.get(0).performClick());
    }

    private static Intent nextScreen(Activity activity) {
        // Removes the Intent it returns, so each call gives a later start.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void awaitToast(String msg) {
        await(() -> msg.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Lets the AsyncTasks reach the server and deliver their results on the main thread. */
    private static void await(BooleanSupplier done) {
        // At most 500 rounds of 10 ms, about 5 s. The sleep lets the background task progress, and
        // idle() runs the main-thread work it posted, such as onPostExecute. The final assert
        // fails if time runs out.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
