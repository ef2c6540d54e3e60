/*
 * Tests KalenderActivity under Robolectric against a local HttpServer that serves an HTML page
 * holding two JSON calendars, keyed by days relative to the current month in Berlin time. Each
 * test builds the activity, then polls the main looper until the month text or an alert appears,
 * and checks text views, cache files and dialog titles. The server handler reads the page and
 * status fields on every request, so a test can reassign them to change what the next download
 * returns. The server is started before each test and stopped after it, which frees its fixed
 * port.
 */
package com.ralletor.tech.software.nt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.ralletor.tech.software.nno.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class KalenderActivityTest {

    /**
     * day() and line() both use this zone, so expected keys and date text follow Berlin's calendar
     * and not the device default.
     */
    private static final TimeZone BERLIN = TimeZone.getTimeZone("Europe/Berlin");
    /**
     * The text expected between the date and the hours in each listed day.
     */
    private static final String OPEN = " - geöffnet ";

    private HttpServer server;
    private String page;
    /**
     * Sent as the HTTP response code; JUnit builds a new instance per test, so each test starts at
     * 200.
     */
    private int status = 200;
    private ActivityController<KalenderActivity> controller;
    private KalenderActivity activity;

    @Before
    public void startServer() throws IOException {
        // The handler reads the page field at request time, so a later reassignment is served on
        // the next download.
        page = page(nsCalendar(), gpCalendar());
        // Fixed port; stopServer releases it so the next test can bind it again.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/kalender/kalender.htm", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, which differs from the character count once the
            // JSON holds non-ASCII text.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Day of month {@code day} in this month plus {@code months}, as Berlin's calendar has it. */
    private static Calendar day(int months, int day) {
        Calendar cal = Calendar.getInstance(BERLIN, Locale.US);
        // Starting from day 1 makes the month step independent of today's date; for example day(1,
        // 8) gives the 8th of next month whatever today is.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, months);
        cal.set(Calendar.DAY_OF_MONTH, day);
        return cal;
    }

    private static String key(Calendar cal) {
        // %< reuses the same Calendar, giving a four-digit year and zero-padded month and day
        // joined by dashes.
        return String.format(Locale.US, "%tY-%<tm-%<td", cal);
    }

    private static String entry(Calendar cal, String status, String periods) {
        // An empty periods string yields "periods": [], as used for closed days.
        return "\"" + key(cal) + "\": {\"exclusion\": {\"status\": \"" + status + "\", \"periods\": [" + periods + "]}}";
    }

    private static String period(String start, String end) {
        return "{\"start\": \"" + start + "\", \"end\": \"" + end + "\"}";
    }

    private static String nsCalendar() {
        // Entries are listed out of date order (10 before 3, 8 before 2), so the tests check that
        // lists are sorted; the closed 17th and 15th must not appear among open days.
        return "{" + entry(day(0, 10), "opened", period("10:00", "16:00")) + ","
                + entry(day(0, 3), "opened", period("09:30", "17:00")) + ","
                + entry(day(0, 17), "closed", "") + ","
                + entry(day(1, 8), "opened", period("11:00", "15:00")) + ","
                + entry(day(1, 2), "opened", period("08:00", "12:00")) + ","
                + entry(day(1, 15), "closed", "") + "}";
    }

    private static String gpCalendar() {
        return "{" + entry(day(0, 6), "opened", period("11:00", "18:00")) + "}";
    }

    private static String page(String ns, String gp) {
        // The JSON uses only double quotes, so it sits inside the single-quoted attributes without
        // escaping; the marker attributes tell the two calendars apart.
        return "<html><body><div data-ns-calendar data-calendar='" + ns + "'></div>"
                + "<div data-gp-calendar data-calendar='" + gp + "'></div></body></html>";
    }

    /** The month list's line for an open day, as the device's default en_US shows it. */
    private static String line(Calendar cal, String hours) {
        // Only the date is formatted here; callers pass the hours text already written out.
        DateFormat format = DateFormat.getDateInstance(DateFormat.LONG, Locale.US);
        format.setTimeZone(BERLIN);
        return format.format(cal.getTime()) + OPEN + hours;
    }

    private static File cached(int name) {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the string resource to a file name inside the application's cache directory.
        return new File(context.getCacheDir(), context.getString(name));
    }

    private void start() {
        // setup() drives the activity through create, start, resume and making it visible.
        controller = Robolectric.buildActivity(KalenderActivity.class).setup();
        activity = controller.get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 25 ms, about five seconds; idling the main looper each round
        // delivers results that background work has posted.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition is still false after the last round.
        assertTrue("timed out", condition.getAsBoolean());
    }

    private String text(int id) {
        // Replaces the narrow no-break space that some formatters put before AM or PM, so the text
        // compares with expected strings that use a plain space.
        return ((TextView) activity.findViewById(id)).getText().toString().replace('\u202F', ' ');
    }

    private String[] monthLines() {
        return text(R.id.txt_month_content).split("\n");
    }

    private void startAndDownload() throws InterruptedException {
        start();
        waitFor(() -> text(R.id.txt_month_content).length() > 0);
    }

    /** The title of the newest alert that is not the progress dialog; forgets it. */
    private String alertTitle() throws InterruptedException {
        // A ProgressDialog is also an AlertDialog, so it is skipped while waiting for the real
        // alert.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clearing the shadow's record makes the next call wait for a new dialog instead of
        // returning this one again.
        ShadowAlertDialog.reset();
        return shadowOf(dialog).getTitle().toString();
    }

    private static void write(int name, String content) throws IOException {
        try (FileWriter writer = new FileWriter(cached(name))) {
            writer.write(content);
        }
    }

    private void clickDay(Calendar cal) throws Exception {
        CalendarDay wanted = CalendarDay.from(cal);
        View dayView = findDay(activity.findViewById(R.id.calendarView), wanted);
        dayView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findDay(View view, CalendarDay wanted) throws Exception {
        // Only visible day cells count, so hidden days of neighbouring months are never clicked;
        // the date is read by reflection, and setAccessible lets the call work even when the class
        // is not public.
        if (view.getClass().getSimpleName().equals("DayView") && view.isShown()) {
            java.lang.reflect.Method getDate = view.getClass().getMethod("getDate");
            getDate.setAccessible(true);
            // A non-matching day returns null, so the search goes on with the siblings.
            return wanted.equals(getDate.invoke(view)) ? view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findDay(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        // Null when nothing matches; clickDay would then fail on the null view.
        return null;
    }

    @Test
    public void startDownloadsThePageAndListsThisMonthsOpenDays() throws InterruptedException {
        startAndDownload();

        assertEquals("Kalender", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertTrue(((RadioButton) activity.findViewById(R.id.btn_nav1)).isChecked());
        assertTrue(cached(R.string.calendar_ns_json).exists());
        assertTrue(cached(R.string.calendar_gp_json).exists());
        String[] lines = monthLines();
        // Only the 3rd and 10th are open this month: the 17th is closed and the 6th belongs to the
        // other calendar.
        assertEquals(2, lines.length);
        assertEquals(line(day(0, 3), "9:30 AM - 5:00 PM"), lines[0]);
        assertEquals(line(day(0, 10), "10:00 AM - 4:00 PM"), lines[1]);
        // the ad banner shows, and is paused and destroyed with the activity
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        // Running the rest of the lifecycle checks that pausing and destroying with the banner
        // present throws nothing.
        controller.pause().stop().destroy();
    }

    @Test
    public void anotherMonthListsItsOpenDaysInDateOrder() throws InterruptedException {
        startAndDownload();

        ((MaterialCalendarView) activity.findViewById(R.id.calendarView)).goToNext();
        // Idling delivers the month change before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        String[] lines = monthLines();
        assertEquals(2, lines.length);
        // The 2nd comes first although it was written after the 8th in the JSON.
        assertEquals(line(day(1, 2), "8:00 AM - 12:00 PM"), lines[0]);
        assertEquals(line(day(1, 8), "11:00 AM - 3:00 PM"), lines[1]);
    }

    @Test
    public void choosingADayShowsItsHoursOrNoRides() throws Exception {
        startAndDownload();

        clickDay(day(0, 10));
        assertEquals(line(day(0, 10), "10:00 AM - 4:00 PM"), text(R.id.txt_day_content));

        clickDay(day(0, 17));
        assertEquals("Keine Fahrten", text(R.id.txt_day_content));

        // a device east of Berlin shows the same day as open
        TimeZone zone = TimeZone.getDefault();
        // Helsinki is ahead of Berlin; the activity is rebuilt under that default zone, and the
        // finally block restores the zone so later tests keep their expectations.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Helsinki"));
        try {
            controller.destroy();
            start();
            clickDay(day(0, 10));
            assertEquals(line(day(0, 10), "10:00 AM - 4:00 PM"), text(R.id.txt_day_content));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void tabsSwitchBetweenTheTwoCalendars() throws InterruptedException {
        startAndDownload();

        activity.findViewById(R.id.btn_nav2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The single line is trimmed so surrounding whitespace does not affect the comparison.
        assertEquals(line(day(0, 6), "11:00 AM - 6:00 PM"), text(R.id.txt_month_content).trim());

        activity.findViewById(R.id.btn_nav1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(line(day(0, 3), "9:30 AM - 5:00 PM"), monthLines()[0]);
    }

    @Test
    public void updateMenuShowsTheLastSyncAndDownloadsAgain() throws InterruptedException {
        startAndDownload();
        // Rebuilding the menu lets the update item's title show the sync that just finished.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        String title = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.update_btn_text).getTitle().toString();
        assertTrue(title, title.matches("Aktualisieren \\(.+\\)"));

        // The next download returns only the 20th, whose "12:00 PM" appears in no earlier data, so
        // the wait below ends only after the new data is shown.
        page = page("{" + entry(day(0, 20), "opened", period("12:00", "13:00")) + "}", gpCalendar());
        shadowOf(activity).clickMenuItem(R.id.update_btn_text);
        waitFor(() -> text(R.id.txt_month_content).contains("12:00 PM"));

        assertEquals(line(day(0, 20), "12:00 PM - 1:00 PM"), text(R.id.txt_month_content).trim());
    }

    @Test
    public void errorsShowTheirDialogsOrDropTheCache() throws Exception {
        // A 500 response must end in the "Fehler" alert.
        status = 500;
        start();
        assertEquals("Fehler", alertTitle());
        controller.destroy();

        status = 200;
        // A page without the two calendar marker attributes must also end in "Fehler".
        page = "<html><body><div data-calendar='{}'></div></body></html>";
        start();
        assertEquals("Fehler", alertTitle());
        controller.destroy();

        // cached files that can't be read
        assertTrue(cached(R.string.htm_calendar_name).exists());
        // A directory in place of the ns JSON file makes it unreadable while the gp file stays
        // valid.
        assertTrue(cached(R.string.calendar_ns_json).mkdir());
        write(R.string.calendar_gp_json, gpCalendar());
        start();
        assertEquals("Daten fehlerhaft", alertTitle());
        controller.destroy();
        // Removing the directory lets the next step write a normal file at that path.
        assertTrue(cached(R.string.calendar_ns_json).delete());

        // JSON that does not parse (an open day without periods): the tab keeps what was read before
        write(R.string.calendar_ns_json, "{" + entry(day(0, 3), "opened", period("09:30", "17:00")) + ","
                + entry(day(0, 10), "opened", "") + "}");
        // The open 10th without periods makes this JSON fail to parse, but the 3rd, read before
        // it, still shows.
        start();
        assertEquals(line(day(0, 3), "9:30 AM - 5:00 PM"), text(R.id.txt_month_content).trim());
        // After the parse failure, all three cached files are expected to be deleted.
        assertFalse(cached(R.string.htm_calendar_name).exists());
        assertFalse(cached(R.string.calendar_ns_json).exists());
        assertFalse(cached(R.string.calendar_gp_json).exists());
        controller.destroy();

        // With no active network the activity must show "Keine Verbindung".
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        assertEquals("Keine Verbindung", alertTitle());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void hoursFollowThe24HourSettingAndGetUhrUnderDeDe() throws InterruptedException {
        // The 24-hour setting together with the de-DE qualifier must give zero-padded hours
        // followed by "Uhr".
        ShadowSettings.set24HourTimeFormat(true);
        startAndDownload();

        assertTrue(monthLines()[0], monthLines()[0].endsWith(OPEN + "09:30 Uhr - 17:00 Uhr"));
    }
}
