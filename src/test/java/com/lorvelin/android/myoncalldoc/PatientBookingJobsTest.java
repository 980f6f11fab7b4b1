/*
 * Robolectric tests of the patient side of booking, run against a backend reached through post():
 * booking a consultation, listing requests, call history and rating a finished session. Each test
 * first calls accounts(), which creates a new provider open every hour of the week and a signed-in
 * patient with some credits, and stores their tokens and the provider id in fields that every
 * later helper reads. Bookings are then made either directly through the API (book) or by driving
 * the screens (bookThroughApp). The results are checked in the server's JSON or in the drawer
 * lists. Some tests fix Joda's clock, and the @After method puts it back.
 */
package com.lorvelin.android.myoncalldoc;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Adapter;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.activities.CallActivity;
import com.lorvelin.android.myoncalldoc.activities.ProviderProfileActivity;
import com.lorvelin.android.myoncalldoc.activities.buying.BuyConsultationCreditsActivity;
import com.lorvelin.android.myoncalldoc.activities.main.MainPatientActivity;
import com.lorvelin.android.myoncalldoc.activities.patient.BookConsultationActivity;
import com.lorvelin.android.myoncalldoc.activities.patient.CallHistoryInfoActivity;
import com.lorvelin.android.myoncalldoc.activities.patient.RateProviderActivity;
import com.lorvelin.android.myoncalldoc.model.data.CallsData;
import com.lorvelin.android.myoncalldoc.model.data.Providers;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.utils.DateUtils;

import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import static com.lorvelin.android.myoncalldoc.Accounts.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: book a consultation, my requests, call history, rate the session. */
public class PatientBookingJobsTest extends AppTest {

    /**
     * book() formats its dates in this zone, so every hour passed to it is a New York hour; the
     * start-window and history checks compute their times in it too.
     */
    private static final ZoneId NEW_YORK = ZoneId.of("America/New_York"); // the replacement's default zone
    /**
     * Zero-padded month/day/year, the date form sent to v1/book.consultation by book() and by the
     * refused-booking test.
     */
    private static final DateTimeFormatter US_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US);
    /**
     * Static so it survives JUnit's new instance per test; it keeps each test's email addresses
     * distinct, and openProfile uses it to recognise the current patient.
     */
    private static int accounts;

    /**
     * These three fields are set by accounts(): patient and provider are the tokens sent as
     * "token", and providerId comes from v3/get.providerInfo.
     */
    private String patient;
    private String provider;
    private String providerId;

    /**
     * Tests that call DateTimeUtils.setCurrentMillisFixed would otherwise leave the clock frozen
     * for the tests that follow.
     */
    @After
    public void systemClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void bookAConsultation() throws Exception {
        accounts(50);
        bookThroughApp(1, 10, true);
        next(MainPatientActivity.class);
        // The request is sent when the confirm dialog is clicked, and the server list is polled
        // until that one row appears.
        until(() -> requests().length() == 1);
        JSONObject row = requests().getJSONObject(0);
        // This uses the device date, not New York, because pickDay picks the day from
        // LocalDate.now().
        assertEquals(LocalDate.now().plusDays(1).toString(), row.getString("date")); // the picked day, in the patient's zone
        assertEquals("10:00 AM - 11:00 AM", row.getString("time"));
        assertEquals(0, row.getInt("status"));
        // The provider sees the reason that bookThroughApp typed.
        JSONObject asked = new JSONArray(post("v1/get.providerRequests", "token", provider)).getJSONObject(0);
        assertEquals("Cough", asked.getString("reason"));
    }

    @Test
    public void myRequestsShowSixAPageWithTheirStatusAndOpenTheProvider() {
        accounts(50);
        List<String> ids = new ArrayList<>();
        // Seven bookings, two days ahead, at hours 8 to 14; ids index 6 is 14:00, 5 is 13:00 and 4
        // is 12:00.
        for (int hour = 8; hour < 15; hour++) {
            ids.add(book(2, hour));
        }
        post("v1/confirm.request", "token", provider, "requestId", ids.get(6));
        post("v1/decline.request", "token", provider, "requestId", ids.get(5));
        finish(ids.get(4));
        // Drawer position 2 is the requests list.
        RecyclerView list = openDrawerList(2);
        // Seven were booked, but only six fit on the first page.
        assertEquals(6, list.getAdapter().getItemCount());
        List<String> statuses = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            statuses.add(text(list.getChildAt(i), R.id.statusField));
        }
        // Rows run latest hour first: 14:00 confirmed, 13:00 declined, 12:00 completed, and 11:00
        // still pending.
        assertEquals(Arrays.asList("Confirmed", "Declined", "Completed", "Pending"), statuses);
        assertEquals("02:00 PM - 03:00 PM", text(list.getChildAt(0), R.id.timeField));
        // The confirmed request is two days away, far outside the start window, so no Start button
        // is shown.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.startButton).getVisibility());
        list.getChildAt(0).performClick();
        Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProviderProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(providerId, profile.getStringExtra(ProviderProfileActivity.EXTRA_MESSAGE));
    }

    @Test
    public void startShowsFromFifteenMinutesBeforeAConfirmedRequestToThirtyAfter() {
        accounts(50);
        String id = book(1, 9);
        post("v1/confirm.request", "token", provider, "requestId", id);
        // The epoch millis of tomorrow at 9:00 New York time, the start of the request booked
        // above.
        long start = LocalDate.now(NEW_YORK).plusDays(1).atTime(9, 0).atZone(NEW_YORK).toInstant().toEpochMilli();
        long minute = 60000;
        // Sixteen minutes early and thirty-one late are just outside the window, so the row shows
        // its status instead of Start.
        for (long offset : new long[]{-16, 31}) {
            // The app reads its current time from Joda's clock, so fixing it moves "now" for the
            // list.
            DateTimeUtils.setCurrentMillisFixed(start + offset * minute);
            View row = openDrawerList(2).getChildAt(0);
            assertEquals("at " + offset, View.GONE, row.findViewById(R.id.startButton).getVisibility());
            assertEquals("Confirmed", text(row, R.id.statusField));
        }
        // Fourteen minutes early and twenty-nine late are just inside; Start replaces the status
        // text.
        for (long offset : new long[]{-14, 29}) {
            DateTimeUtils.setCurrentMillisFixed(start + offset * minute);
            View row = openDrawerList(2).getChildAt(0);
            assertEquals("at " + offset, View.VISIBLE, row.findViewById(R.id.startButton).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.statusField).getVisibility());
        }
        // Both the java.util and the Joda defaults are swapped, and both are restored in finally
        // so later tests keep the device zone; the clock is still fixed at 29 minutes past the
        // start.
        TimeZone device = TimeZone.getDefault();
        DateTimeZone jodaDevice = DateTimeZone.getDefault();
        try { // a device set to Kaliningrad shows it too
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Kaliningrad"));
            DateTimeZone.setDefault(DateTimeZone.forID("Europe/Kaliningrad"));
            View row = openDrawerList(2).getChildAt(0);
            assertEquals(View.VISIBLE, row.findViewById(R.id.startButton).getVisibility());
            assertEquals("Today", text(row, R.id.dateField));
        } finally {
            TimeZone.setDefault(device);
            DateTimeZone.setDefault(jodaDevice);
        }
        // Clicking Start opens the call screen and makes this request the current call.
        openDrawerList(2).getChildAt(0).findViewById(R.id.startButton).performClick();
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(id, CallsData.current.chatId);
    }

    @Test
    public void callHistoryShowsSevenAPageAndOpensACallWithItsRating() {
        // Eight sessions at 35 each come to 280, more than the 50 or 100 the other tests buy.
        accounts(500);
        List<String> ids = new ArrayList<>();
        for (int hour = 8; hour < 16; hour++) {
            ids.add(book(1, hour));
        }
        for (String id : ids) {
            finish(id);
        }
        // The 15:00 booking, which the check below expects as the first row.
        String last = ids.get(ids.size() - 1);
        post("v1/rateSession", "token", patient, "chatId", last, "rating", "4.0", "ratingText", "Kind and clear");
        RecyclerView list = openDrawerList(1);
        // Eight calls were finished, but a page holds seven.
        assertEquals(7, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        CallHistoryInfoActivity info = next(CallHistoryInfoActivity.class);
        assertEquals("Dr. Ann Doe", text(info, R.id.fullNameField));
        // The call really took place now, not at its booked hour, so the date reads "Today".
        assertEquals("Today", text(info, R.id.dateField));
        // Only the first three characters, such as "09:", are compared, so a minute turning over
        // between the two reads doesn't matter.
        assertEquals(ZonedDateTime.now(NEW_YORK).format(DateTimeFormatter.ofPattern("hh:mm a", Locale.US)).substring(0, 3),
                text(info, R.id.timeField).substring(0, 3));
        assertEquals("1 min", text(info, R.id.callDurationField));
        assertEquals(4f, ((RatingBar) info.findViewById(R.id.ratingBar)).getRating(), 0f);
        assertEquals("Kind and clear", text(info, R.id.ratingTextField));

        // On the day after the spring clock change in the patient's zone, the day before is still "Yesterday".
        DateTimeUtils.setCurrentMillisFixed(ZonedDateTime.of(2027, 3, 15, 12, 0, 0, 0, NEW_YORK).toInstant().toEpochMilli());
        // The date string here is given as M/d/yyyy without zero padding, together with the
        // activity.
        assertEquals("Yesterday", DateUtils.maybeTomorrowString("3/14/2027", info));
    }

    @Test
    public void rateTheSession() throws Exception {
        accounts(50);
        String chat = book(1, 11);
        finish(chat);
        // getMe loads the patient in the background; the poll waits until UserVO is filled.
        UserVO.getMe(RuntimeEnvironment.getApplication()); // the patient's info (its timezone names "Today") is in
        until(() -> UserVO.isInitialized);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RateProviderActivity.class)
                .putExtra(RateProviderActivity.EXTRA_MESSAGE, chat);
        RateProviderActivity rate = Robolectric.buildActivity(RateProviderActivity.class, intent).setup().get();
        // The provider name arrives asynchronously, so the checks wait until the field has text.
        until(() -> text(rate, R.id.providerNameField).length() > 0);
        assertEquals("Dr. Ann Doe", text(rate, R.id.providerNameField));
        assertEquals("Today", text(rate, R.id.dateField));
        assertEquals("1 min", text(rate, R.id.durationField));
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(5);
        type(rate, R.id.ratingTextField, "Very helpful");
        click(rate, R.id.rateButton);
        next(MainPatientActivity.class);
        assertTrue(rate.isFinishing()); // Back from the main screen doesn't lead to a second rating
        // Reviews are fetched by provider id, not by token; this session's rating is the only one.
        JSONObject review = new JSONArray(post("v1/get.providerRates", "id", providerId)).getJSONObject(0);
        assertEquals(5, review.getInt("rate"));
        assertEquals("Very helpful", review.getString("text"));
    }

    @Test
    public void anUnratedSessionOpensTheRatingBeforeTheNextBooking() throws Exception {
        accounts(100);
        // The finished session at 8:00 tomorrow is left unrated.
        String chat = book(1, 8);
        finish(chat);
        bookThroughApp(2, 9, false);
        next(MainPatientActivity.class);
        // Instead of the booking going through, the main screen opens the rating for that unrated
        // chat.
        RateProviderActivity rate = next(RateProviderActivity.class);
        assertEquals(chat, rate.getIntent().getStringExtra(RateProviderActivity.EXTRA_MESSAGE));
        // Only the first booking exists, so the attempted one was not sent.
        assertEquals(1, requests().length());
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(3);
        click(rate, R.id.rateButton);
        next(MainPatientActivity.class);
        // Once the session is rated, the same booking goes through and a second request appears.
        bookThroughApp(2, 9, false);
        next(MainPatientActivity.class);
        until(() -> requests().length() == 2);
    }

    @Test
    public void aProviderNotInTheCacheIsBookedFromItsIdAlone() {
        accounts(50);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(Providers.class, "map")).clear(); // as after a restart
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookConsultationActivity.class)
                .putExtra(BookConsultationActivity.EXTRA_MESSAGE, providerId);
        BookConsultationActivity book = Robolectric.buildActivity(BookConsultationActivity.class, intent).setup().get();
        pickDay(book, 1);
        // The provider is open every hour, so tomorrow offers all 24 slots.
        assertEquals(24, slots(book).size());
    }

    @Test
    public void slotsAlreadyPastTodayAreHiddenInThePatientsTimezone() {
        accounts(50);
        ZoneId device = ZoneId.systemDefault();
        ZoneId zone = null;
        // The test looks for a zone that has the same date as the device but a different hour, so
        // hiding slots by the device's hour would give a different list.
        for (String id : new String[]{"Europe/London", "America/New_York", "America/Chicago", "America/Los_Angeles",
                "Pacific/Honolulu", "UTC"}) {
            ZonedDateTime there = ZonedDateTime.now(ZoneId.of(id));
            if (zone == null && there.toLocalDate().equals(LocalDate.now(device)) && there.getHour() != LocalDateTime.now(device).getHour()) {
                zone = ZoneId.of(id);
            }
        }
        // If it is minute 59, the test waits past the hour so that the reply and the hour read
        // below fall in the same hour.
        if (ZonedDateTime.now().getMinute() == 59) {
            sleep(61000); // keep the hour from turning between the reply and the check
        }
        post("v3/user/profile/edit", "token", patient, "patient_profile_form_type[timezone]", zone.getId());
        BookConsultationActivity book = openBooking();
        pickDay(book, 0);
        // Slots run from the next hour to 23; for example, at 20:xx in that zone only 21, 22 and
        // 23 remain, and the current hour is left out.
        int hour = ZonedDateTime.now(zone).getHour();
        List<String> expected = new ArrayList<>();
        for (int h = hour + 1; h < 24; h++) {
            expected.add(slot(h));
        }
        assertEquals(expected, slots(book));
        // Tomorrow nothing has passed, so all 24 slots show.
        pickDay(book, 1);
        assertEquals(24, slots(book).size());
    }

    @Test
    public void bookingIsRefusedBelowTheProvidersPrice() throws Exception {
        // 20 credits is below the price of 35.
        accounts(20); // a nurse practitioner costs 35
        ProviderProfileActivity profile = openProfile();
        click(profile, R.id.bookButton);
        assertEquals(BuyConsultationCreditsActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The API refuses the booking too, and reports the price it needs.
        JSONObject refused = new JSONObject(post("v1/book.consultation", "token", patient, "id", providerId,
                "date", LocalDate.now(NEW_YORK).plusDays(1).format(US_DATE), "time", "10", "communication", "video", "reason", "x"));
        assertEquals(35, refused.getInt("amount"));
        assertEquals(0, requests().length());
    }

    // ---- Helpers ----

    /** A nurse practitioner (type 4, $35) free every hour of the week, and a signed-in patient with these credits. */
    private void accounts(int credits) {
        // The counter is increased first, so the first test uses n = 1 (doc1, pat1).
        int n = ++accounts;
        provider = Accounts.provider("doc" + n + "@x.example", 4);
        // Arrays.toString on the 24 '1' chars sends "[1, 1, …]", one entry per hour, and "days"
        // opens all seven weekdays.
        char[] hours = new char[24];
        Arrays.fill(hours, '1');
        post("v1/save.provider.schedule", "token", provider, "schedule", Arrays.toString(hours), "days", "[1,1,1,1,1,1,1]");
        try {
            providerId = new JSONObject(post("v3/get.providerInfo", "token", provider)).getString("id");
        } catch (Exception e) {
            // Checked JSON errors are wrapped so that the helpers stay free of throws clauses.
            throw new AssertionError(e);
        }
        patient = Accounts.patient("pat" + n + "@x.example");
        post("v1/save.healthHistory", "token", patient, "questionnaire[name]", "Pat Smith");
        // Credits are sent times 100, so 50 goes as "5000".
        post("v3/buy.product", "token", patient, "product", "credit", "amount", String.valueOf(credits * 100), "stripeToken", "tok_test");
        // The app itself is signed in as this patient.
        new UserVO().setToken(patient, true, RuntimeEnvironment.getApplication());
    }

    /** A booking made by the patient through the replacement, days ahead at that hour (New York); returns its id. */
    private String book(int days, int hour) {
        try {
            // The hour is sent as a bare number such as "9"; the returned id is later used as the
            // chat id for calls and ratings.
            return new JSONObject(post("v1/book.consultation", "token", patient, "id", providerId, "date",
                    LocalDate.now(NEW_YORK).plusDays(days).format(US_DATE), "time", String.valueOf(hour),
                    "communication", "video", "reason", "Check-up")).getString("id");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Confirms the booking, both sides join, the provider charges and ends the call (api.md section 5). */
    private void finish(String id) {
        // The request is confirmed before either side joins; both join before the charge, and the
        // call ends last.
        post("v1/confirm.request", "token", provider, "requestId", id);
        post("v2/call", "token", patient, "id", id);
        post("v2/call", "token", provider, "id", id);
        post("v1/chargeCall", "token", provider, "id", id);
        post("v2/endChat", "token", provider, "id", id);
    }

    private JSONArray requests() {
        try {
            // The list is fetched fresh on each call, so until() can poll it.
            return new JSONArray(post("v1/get.patientRequests", "token", patient));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private ProviderProfileActivity openProfile() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProviderProfileActivity.class)
                .putExtra(ProviderProfileActivity.EXTRA_MESSAGE, providerId);
        ProviderProfileActivity profile = Robolectric.buildActivity(ProviderProfileActivity.class, intent).setup().get();
        // this test's patient: a reply for an earlier test's patient may still come in
        until(() -> text(profile, R.id.priceField).startsWith("$") && UserVO.patient != null
                && ("pat" + accounts + "@x.example").equals(UserVO.patient.email));
        return profile;
    }

    private BookConsultationActivity openBooking() {
        click(openProfile(), R.id.bookButton);
        BookConsultationActivity book = next(BookConsultationActivity.class);
        // The booking screen is usable only once the provider can be resolved from its id.
        until(() -> Providers.getProviderById(providerId, book) != null);
        return book;
    }

    /** The date row's picker, set to today plus days, then OK; waits for the free times. */
    private static void pickDay(BookConsultationActivity book, int days) {
        View time = book.findViewById(R.id.timeLayout);
        // Hiding the row first means the wait below returns only after the picked day's times
        // arrive; without this a second pick would return at once.
        time.setVisibility(View.GONE);
        ((View) book.findViewById(R.id.chooseDateField).getParent()).performClick();
        until(() -> book.getFragmentManager().findFragmentByTag("Date Picker Tag") != null);
        DialogFragment picker = (DialogFragment) book.getFragmentManager().findFragmentByTag("Date Picker Tag");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        LocalDate day = LocalDate.now().plusDays(days);
        // DatePickerDialog months start at zero, so March (3) is passed as 2.
        dialog.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picker fragment is dismissed after the OK click.
        picker.dismiss();
        // The time row becomes visible again once that day's free times are shown.
        until(() -> time.getVisibility() == View.VISIBLE);
    }

    /** The time row's dropdown, as the patient sees it once opened. */
    private static List<String> slots(BookConsultationActivity book) {
        // The time row is opened before the spinner's entries are read as strings.
        click(book, R.id.timeLayout);
        Adapter adapter = ((Spinner) book.findViewById(R.id.chooseTimeSpinner)).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((String) adapter.getItem(i));
        }
        return items;
    }

    /** Profile → Book → the day → the slot at that hour → reason, audio → Book → confirm (the screen turned first). */
    private void bookThroughApp(int days, int hour, boolean turned) {
        click(openProfile(), R.id.bookButton);
        // The activity is built from the started intent through a controller so that it can be
        // recreated below.
        ActivityController<BookConsultationActivity> booking = Robolectric.buildActivity(BookConsultationActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        BookConsultationActivity book = booking.get();
        until(() -> Providers.getProviderById(providerId, book) != null);
        pickDay(book, days);
        List<String> slots = slots(book);
        Spinner spinner = (Spinner) book.findViewById(R.id.chooseTimeSpinner);
        // The spinner is selected by the position of the wanted label in the list.
        spinner.setSelection(slots.indexOf(slot(hour)));
        // The wait continues until the chosen slot's label is shown.
        until(() -> slot(hour).equals(text(book, R.id.timeFieldSelected)));
        type(book, R.id.reasonField, "Cough");
        click(book, R.id.audioRadioButton);
        click(book, R.id.sendButton);
        // recreate() simulates turning the screen, and the dialog is then looked up on the new
        // instance returned by booking.get().
        if (turned) booking.recreate();
        DialogFragment confirm = (DialogFragment) booking.get().getFragmentManager().findFragmentByTag("dialog");
        // The confirm dialog must survive the recreation and still show the nurse practitioner's
        // price.
        assertEquals("Session cost: $35.0", text(confirm.getView(), R.id.priceField));
        confirm.getView().findViewById(R.id.sendRequestButton).performClick();
    }

    private static String slot(int hour) {
        // Labels have no zero padding, so 9 gives "9:00 AM - 10:00 AM", and 23 wraps through % 24
        // to "11:00 PM - 12:00 AM".
        return LocalDate.now().atTime(hour, 0).format(DateTimeFormatter.ofPattern("h:mm a", Locale.US)) + " - "
                + LocalDate.now().atTime((hour + 1) % 24, 0).format(DateTimeFormatter.ofPattern("h:mm a", Locale.US));
    }

    /** The patient's home, then the drawer's entry at that position; waits for the list and lays it out. */
    private static RecyclerView openDrawerList(int position) {
        // A new home screen is built on each call, so the list reloads from the server.
        MainPatientActivity home = Robolectric.buildActivity(MainPatientActivity.class).setup().get();
        home.onDrawerItemSelected(null, position);
        // Idling the main looper lets the fragment that the drawer selected be committed.
        shadowOf(Looper.getMainLooper()).idle();
        View content = home.getSupportFragmentManager().findFragmentById(R.id.contentFrame).getView();
        RecyclerView list = (RecyclerView) content.findViewById(R.id.listView);
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // A RecyclerView creates no child views until it is measured and laid out; 4000 pixels is
        // tall enough for a full page of rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static String text(Object in, int id) {
        // Takes either a View or an Activity; any other type fails the cast.
        View view = in instanceof View ? ((View) in).findViewById(id) : ((android.app.Activity) in).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
