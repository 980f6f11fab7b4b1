/*
 * Drives the provider profile screen against the backend that Accounts.post reaches. Each test
 * registers providers with ProviderSearchJobsTest.provider and opens a profile from a list through
 * profileFromList. Because screens fill in from server replies, the tests poll with until. info
 * reads provider info as a given token sees it, and schedule writes weekly hours. online opens a
 * socket that marks a provider online or busy. Every test that calls online disconnects the socket
 * in finally, so the provider does not stay online for later tests. Patients are signed in by
 * giving UserVO a token before a screen starts.
 */
package com.lorvelin.android.myoncalldoc;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.lorvelin.android.myoncalldoc.activities.ProviderProfileActivity;
import com.lorvelin.android.myoncalldoc.activities.SignInActivity;
import com.lorvelin.android.myoncalldoc.activities.buying.BuyConsultationCreditsActivity;
import com.lorvelin.android.myoncalldoc.activities.info.OurProvidersActivity;
import com.lorvelin.android.myoncalldoc.activities.main.MainPatientActivity;
import com.lorvelin.android.myoncalldoc.activities.patient.AppointmentRequestActivity;
import com.lorvelin.android.myoncalldoc.activities.patient.BookConsultationActivity;
import com.lorvelin.android.myoncalldoc.activities.patient.ProviderRatesActivity;
import com.lorvelin.android.myoncalldoc.activities.provider.ProviderInfoActivity;
import com.lorvelin.android.myoncalldoc.fragments.provider.NeedLoginDialogFragment;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.lorvelin.android.myoncalldoc.ProviderSearchJobsTest.nameAt;
import static com.lorvelin.android.myoncalldoc.ProviderSearchJobsTest.provider;
import static com.lorvelin.android.myoncalldoc.ProviderSearchJobsTest.pull;
import static com.lorvelin.android.myoncalldoc.ProviderSearchJobsTest.rows;
import static com.lorvelin.android.myoncalldoc.ProviderSearchJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 to 8 of issue 5: a provider's profile, favourite and notify-me, reviews, details, sign-in required. */
public class ProviderProfileJobsTest extends AppTest {

    /**
     * Used to store a patient token through UserVO and to read which activity was asked to start
     * next.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() {
        ProviderSearchJobsTest.forgetEarlierScreens();
    }

    @Test
    public void profileOfAnOfflineProviderShowsPriceAndWeekWithoutCallAndRefreshes() throws Exception {
        String token = provider("olga@x.example", "Olga", "Offline", 1, "Internal Medicine", "1", "video", "US", "CA");
        // The day flags are Sunday first, so only Monday gets hours 9, 10 and 11, which show as "9
        // AM - 12 PM".
        schedule(token, 9, 12, 0, 1, 0, 0, 0, 0, 0);
        ProviderProfileActivity profile = profileFromList(start(OurProvidersActivity.class), "Dr. Olga Offline");
        View screen = profile.getWindow().getDecorView();
        // The price appearing is taken as the sign that the profile has loaded before the other
        // fields are checked.
        until(() -> text(screen, R.id.priceField).equals("$49.0"));
        assertEquals("offline", text(screen, R.id.statusField));
        assertEquals(View.GONE, profile.findViewById(R.id.callButton).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.bookButton).getVisibility());
        assertEquals("Audio & video", text(screen, R.id.communicationTypeField));
        assertEquals(0f, ((RatingBar) profile.findViewById(R.id.ratingBar)).getRating(), 0f);
        assertEquals("0 reviews", text(screen, R.id.votesButton));
        ViewGroup week = (ViewGroup) profile.findViewById(R.id.availabilityFields);
        // Seven rows, one per day; with Sunday first, child 1 is Monday and child 2 is Tuesday.
        until(() -> week.getChildCount() == 7);
        assertEquals("Monday", text(week.getChildAt(1), R.id.leftField));
        assertEquals("9 AM - 12 PM", text(week.getChildAt(1), R.id.rightField));
        assertEquals("—", text(week.getChildAt(2), R.id.rightField));

        // Sets hours 14 and 15 on Tuesday (flag index 2); the end is exclusive, so the row reads
        // "2 PM - 4 PM".
        schedule(token, 14, 16, 0, 0, 1, 0, 0, 0, 0);
        pull(profile);
        until(() -> !text(week.getChildAt(2), R.id.rightField).equals("—"));
        assertEquals("2 PM - 4 PM", text(week.getChildAt(2), R.id.rightField));

        // Busy, then online again: the refreshed profile shows Call as Wait, then as Call.
        Socket socket = online(token, true);
        try {
            pull(profile);
            until(() -> text(screen, R.id.statusField).equals("busy"));
            assertEquals(View.VISIBLE, profile.findViewById(R.id.callButton).getVisibility());
            assertEquals("Wait", text(screen, R.id.callButton));
            // Announcing again with busy false moves the server status to online. The test waits
            // for the server before pulling, so the refresh reads the new status.
            socket.emit("init", info(token, null).getString("id"), false);
            until(() -> info(token, null).optString("status").equals("online"));
            pull(profile);
            until(() -> text(screen, R.id.statusField).equals("online"));
            assertEquals("Call", text(screen, R.id.callButton));
        } finally {
            socket.disconnect();
        }
    }

    @Test
    public void tapsBeforeTheInfoOfAnUnlistedProviderArrivesDoNothing() throws Exception {
        // With no id, info returns the token's own provider record, which holds the id the profile
        // screen is opened with.
        String id = info(provider("una@x.example", "Una", "Early", 1, "Pediatrics", "1", "video", "US", "CA"), null)
                .getString("id");
        new UserVO().setToken(Accounts.patient("early@x.example"), true, app);
        // Only create() runs here, so the profile's info request has not been answered when the
        // buttons are tapped.
        ActivityController<ProviderProfileActivity> opening = Robolectric.buildActivity(ProviderProfileActivity.class,
                new Intent().putExtra(ProviderProfileActivity.EXTRA_MESSAGE, id)).create();
        ProviderProfileActivity profile = opening.get(); // its info request not answered yet
        for (int button : new int[]{R.id.favouriteProviderFlag, R.id.callButton, R.id.bookButton, R.id.votesButton}) {
            profile.findViewById(button).performClick();
        }
        // Running the rest of the lifecycle afterwards must still load the name and leave the
        // activity open. This shows that the early taps were ignored.
        opening.start().resume().visible();
        until(() -> text(profile.getWindow().getDecorView(), R.id.fullNameField).equals("Dr. Una Early"));
        assertFalse(profile.isFinishing());
    }

    @Test
    public void aPatientFlagsAFavouriteAndAsksToBeNotified() throws Exception {
        provider("fay@x.example", "Fay", "Fave", 2, "Pediatrics", "1", "video", "US", "CA");
        String patient = Accounts.patient("fan@x.example");
        new UserVO().setToken(patient, true, app);
        MainPatientActivity home = start(MainPatientActivity.class);
        ProviderProfileActivity profile = profileFromList(home, "Dr. Fay Fave");
        View screen = profile.getWindow().getDecorView();
        // The id the list row passed to the profile, used below to read this provider's info as
        // the patient sees it.
        String id = profile.getIntent().getStringExtra(ProviderProfileActivity.EXTRA_MESSAGE);
        // Not yet a favourite, so the flag offers to flag, and the notification panel is hidden.
        until(() -> text(screen, R.id.favouriteProviderFlag).equals("Flag as favourite"));
        assertEquals(View.GONE, profile.findViewById(R.id.notificationPanel).getVisibility());

        click(profile, R.id.favouriteProviderFlag);
        until(() -> text(screen, R.id.favouriteProviderFlag).equals("Unflag as favourite"));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.favouriteIcon).getVisibility());
        // Read with the patient's token and the provider's id, so "favorite" is this patient's
        // flag for this provider.
        assertTrue(info(patient, id).getBoolean("favorite"));

        SwitchCompat notify = (SwitchCompat) profile.findViewById(R.id.notificationSwitch);
        assertEquals(View.VISIBLE, notify.getVisibility());
        notify.setChecked(true);
        // Each switch change is sent to the server; until polls the server until the value
        // matches.
        until(() -> info(patient, id).optBoolean("sendNotification"));
        notify.setChecked(false);
        until(() -> !info(patient, id).optBoolean("sendNotification"));

        click(profile, R.id.favouriteProviderFlag);
        until(() -> text(screen, R.id.favouriteProviderFlag).equals("Flag as favourite"));
        assertFalse(info(patient, id).getBoolean("favorite"));
        // Unflagging hides the notification panel again.
        assertEquals(View.GONE, profile.findViewById(R.id.notificationPanel).getVisibility());
    }

    @Test
    public void reviewsOfAnOnlineProviderComeNineAPage() throws Exception {
        String doctor = provider("rita@x.example", "Rita", "Rated", 1, "Psychiatry", "1", "video", "US", "CA");
        // The provider must be online for the call requests below to be answered.
        Socket socket = online(doctor, false);
        try {
            String patient = Accounts.patient("rater5@x.example");
            // Buys credit for the patient so the calls below can be requested.
            Accounts.post("v3/buy.product", "token", patient, "product", "credit", "amount", "10000", "stripeToken", "tok_test");
            String id = info(doctor, null).getString("id");
            // Each pass requests a call, has the doctor take it, ends it as the patient and rates
            // it. That gives ten rated sessions and "10 reviews". The rating 1 + i % 5 cycles 2,
            // 3, 4, 5, 1 (i = 1 gives 2, i = 5 gives 1).
            for (int i = 1; i <= 10; i++) {
                String chat = new JSONObject(Accounts.post("v3/callAppointment", "token", patient, "id", id,
                        "communication", "video", "reason", "visit " + i)).getString("chat_id");
                Accounts.post("v2/call", "token", doctor, "id", chat);
                Accounts.post("v2/endChat", "token", patient, "id", chat);
                Accounts.post("v1/rateSession", "token", patient, "chatId", chat, "rating", String.valueOf(1 + i % 5),
                        "ratingText", "review " + i);
            }
            ProviderProfileActivity profile = profileFromList(start(OurProvidersActivity.class), "Dr. Rita Rated");
            View screen = profile.getWindow().getDecorView();
            until(() -> text(screen, R.id.votesButton).equals("10 reviews"));
            assertEquals("online", text(screen, R.id.statusField));
            assertEquals(View.VISIBLE, profile.findViewById(R.id.callButton).getVisibility());

            click(profile, R.id.votesButton);
            ProviderRatesActivity rates = next(ProviderRatesActivity.class);
            RecyclerView list = (RecyclerView) rates.findViewById(R.id.ratesList);
            // The first page of reviews holds nine; scrolling to the end loads the tenth.
            until(() -> rows(list) == 9);
            list.scrollBy(0, 10000);
            until(() -> rows(list) == 10);
        } finally {
            socket.disconnect();
        }
    }

    @Test
    public void detailsShowWhereAndWhatTheProviderIs() {
        String token = provider("ida@x.example", "Ida", "Info", 4, "Urgent Care", "3", "audio", "US", "TX");
        // This certification shows up in the details as "Texas, TX-77".
        Accounts.post("v1/save.provider.certified.state", "token", token, "state", "TX", "certificate", "TX-77");
        ProviderProfileActivity profile = profileFromList(start(OurProvidersActivity.class), "Dr. Ida Info");
        // Communication "audio" shows as "Audio only", while "video" showed "Audio & video" in the
        // first test.
        until(() -> text(profile.getWindow().getDecorView(), R.id.communicationTypeField).equals("Audio only"));
        click(profile, R.id.infoButton);
        ProviderInfoActivity details = next(ProviderInfoActivity.class);
        ViewGroup rows = (ViewGroup) details.findViewById(R.id.fullInfoFields);
        until(() -> rows.getChildCount() > 0);
        // Joins every row as title=content followed by a newline. Checking "=value\n" then matches
        // a whole content field whatever its title says.
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            all.append(text(rows.getChildAt(i), R.id.titleField)).append('=')
                    .append(text(rows.getChildAt(i), R.id.contentField)).append('\n');
        }
        String shown = all.toString();
        for (String row : new String[]{"=United States\n", "=TX\n", "=French \n", "=State Medical School\n",
                "=12 years\n", "=Nurse Practitioner\n", "=Texas, TX-77\n"}) {
            // The joined text is the failure message, so a failing check lists every row shown.
            assertTrue(shown, shown.contains(row));
        }
    }

    @Test
    public void callBookAndFavouriteNeedASignedInPatientWithCredits() throws Exception {
        String doctor = provider("sam@x.example", "Sam", "Signin", 1, "Family Medicine", "1", "video", "US", "CA");
        Socket socket = online(doctor, false);
        try {
            ProviderProfileActivity profile = profileFromList(start(OurProvidersActivity.class), "Dr. Sam Signin");
            until(() -> profile.findViewById(R.id.callButton).getVisibility() == View.VISIBLE);
            // Without a signed-in patient the favourite flag is hidden.
            assertEquals(View.GONE, profile.findViewById(R.id.favouriteProviderFlag).getVisibility());
            click(profile, R.id.bookButton);
            // Book needs sign-in, so it shows the dialog tagged "needLoginDialog". The dialog is
            // popped so that Call can show it again.
            assertNotNull(profile.getFragmentManager().findFragmentByTag("needLoginDialog"));
            profile.getFragmentManager().popBackStackImmediate();
            click(profile, R.id.callButton);
            NeedLoginDialogFragment dialog =
                    (NeedLoginDialogFragment) profile.getFragmentManager().findFragmentByTag("needLoginDialog");
            ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle(); // the sign-in screen is only asked for: left open, it would take the next patient info as its own sign-in
            // Checks only which activity the app asked to start, not the screen itself.
            assertEquals(SignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

            // Signed in without credits: Call and Book lead to buying credits; with enough, to the call or booking.
            UserVO.setMeNull();
            String patient = Accounts.patient("poor@x.example");
            new UserVO().setToken(patient, true, app);
            ProviderProfileActivity mine = profileFromList(start(MainPatientActivity.class), "Dr. Sam Signin");
            // Waits for the patient's own data, so the credit check on Call and Book uses what the
            // server holds.
            until(() -> UserVO.patient != null && UserVO.patient.email != null);
            click(mine, R.id.callButton);
            // next takes the started activity, so each of Call and Book is shown to lead to buying
            // credits.
            next(BuyConsultationCreditsActivity.class);
            click(mine, R.id.bookButton);
            next(BuyConsultationCreditsActivity.class);
            Accounts.post("v3/buy.product", "token", patient, "product", "credit", "amount", "4900", "stripeToken", "tok_test");
            // A new profile screen is opened so that it loads the patient again after the
            // purchase.
            ProviderProfileActivity paid = profileFromList(start(MainPatientActivity.class), "Dr. Sam Signin");
            // The purchase of 4900 is expected to show as at least 49 credits before Call and Book
            // are tried again.
            until(() -> UserVO.patient != null && UserVO.patient.credits >= 49);
            click(paid, R.id.callButton);
            next(AppointmentRequestActivity.class);
            click(paid, R.id.bookButton);
            next(BookConsultationActivity.class);
        } finally {
            socket.disconnect();
        }
    }

    // ---- helpers ----

    /** Finds the provider's row in the list the activity shows and opens the profile from it. */
    private static ProviderProfileActivity profileFromList(android.app.Activity list, String name) {
        // Waits for the adapter to report rows before searching through them.
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.listView);
        until(() -> rows(rows) > 0);
        // A one-slot array, so the lambda passed to until can record the position it found.
        int[] at = {-1};
        until(() -> {
            // Each position is scrolled to and the looper is idled, so its row is laid out before
            // the name is read.
            for (int i = 0; i < rows(rows); i++) {
                rows.scrollToPosition(i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                if (name.equals(nameAt(rows, i))) {
                    at[0] = i;
                    return true;
                }
            }
            // When the name is not on the loaded pages, a long scroll asks for the next page and
            // until tries again.
            rows.scrollBy(0, 5000);
            return false;
        });
        // The row was laid out during the search, so its view can be clicked to open the profile.
        rows.getLayoutManager().findViewByPosition(at[0]).performClick();
        return next(ProviderProfileActivity.class);
    }

    /**
     * Without an id, reads the token's own provider info; with one, reads that provider as the
     * token's user sees it.
     */
    private static JSONObject info(String token, String id) {
        try {
            return id == null ? new JSONObject(Accounts.post("v3/get.providerInfo", "token", token))
                    : new JSONObject(Accounts.post("v3/get.providerInfo", "token", token, "id", id));
        } catch (Exception e) {
            // Failures are turned into AssertionError, so lambdas passed to until can call this
            // without handling checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** Sets hours from..to (exclusive) on the days flagged 1 (Sunday first), as the schedule editor saves them. */
    private static void schedule(String token, int from, int to, int... days) {
        JSONArray hours = new JSONArray();
        // Writes 24 values, one per hour. For from 9 and to 12, hours 9, 10 and 11 are 1 and the
        // others 0.
        for (int h = 0; h < 24; h++) hours.put(h >= from && h < to ? 1 : 0);
        JSONArray flags = new JSONArray();
        // The day flags are sent in the order given, one per day.
        for (int d : days) flags.put(d);
        Accounts.post("v1/save.provider.schedule", "token", token, "schedule", hours.toString(), "days", flags.toString());
    }

    /** The provider's app connected and announced itself (socket "init"), as MainProviderActivity does, on a call if busy. */
    private static Socket online(String token, boolean busy) throws Exception {
        String id = info(token, null).getString("id");
        Socket socket = IO.socket("http://socket.example:8081");
        // Announces the provider's id and busy state as soon as the socket connects.
        socket.on(Socket.EVENT_CONNECT, args -> socket.emit("init", id, busy));
        socket.connect();
        // Polls the public provider info every 100 ms for up to 10 seconds until the status reads
        // "busy" or "online" as asked.
        long end = System.currentTimeMillis() + 10000;
        while (!new JSONObject(Accounts.post("v3/get.providerInfo", "id", id)).getString("status").equals(busy ? "busy" : "online")) {
            if (System.currentTimeMillis() > end) throw new AssertionError("provider not online");
            Thread.sleep(100);
        }
        // The caller owns the socket and must disconnect it.
        return socket;
    }
}
