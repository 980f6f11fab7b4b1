package com.lorvelin.android.myoncalldoc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.widget.RatingBar;
import android.view.MotionEvent;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.activities.SignInActivity;
import com.lorvelin.android.myoncalldoc.activities.main.MainProviderActivity;
import com.lorvelin.android.myoncalldoc.activities.info.EditProviderProfileActivity;
import com.lorvelin.android.myoncalldoc.activities.info.HealthHistoryActivity;
import com.lorvelin.android.myoncalldoc.activities.patient.ProviderRatesActivity;
import com.lorvelin.android.myoncalldoc.model.constants.Preference;
import com.lorvelin.android.myoncalldoc.activities.provider.CallHistoryFullInfoActivity;
import com.lorvelin.android.myoncalldoc.activities.provider.EditScheduleActivity;
import com.lorvelin.android.myoncalldoc.activities.provider.RequestFullInfoActivity;
import com.lorvelin.android.myoncalldoc.activities.registration.GetStartedRegProviderActivity;
import com.lorvelin.android.myoncalldoc.fragments.provider.CallsHistoryFragment;
import com.lorvelin.android.myoncalldoc.fragments.provider.IncomingCallsFragment;
import com.lorvelin.android.myoncalldoc.fragments.provider.MyRequestsProviderFragment;
import com.lorvelin.android.myoncalldoc.fragments.provider.MyScheduleFragment;
import com.lorvelin.android.myoncalldoc.fragments.provider.SettingsFragment;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.views.forms.EditTextForm;
import com.lorvelin.android.myoncalldoc.activities.registration.RegistrationProviderActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProviderJobsTest extends AppTest {

    @Test
    public void aProviderRegistersThroughTheFivePagesAndLandsOnTheWelcomeScreen() throws Exception {
        RegistrationProviderActivity reg = openRegistration();
        fillPages(reg, "reg@example.com", "English Italian");
        click(reg, R.id.nextButton);
        until(() -> "Registration successful".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        next(LoginActivity.class);
        Accounts.confirm("reg@example.com");
        JSONObject info = new JSONObject(Accounts.post("v3/get.providerInfo", "token",
                new JSONObject(Accounts.post("v1/login", "email", "reg@example.com", "password", "Secret-12345")).getString("token")));
        assertEquals("Zed", info.getString("lastName"));
        assertEquals("English,Italian", info.getString("language"));
        assertEquals("New York", info.getJSONObject("city").getString("name"));
        assertEquals("General Hospital", info.getString("hospitalAffiliation"));
        assertEquals("Psychologist", info.getString("type"));
    }


    @Test
    public void aServerRefusalShowsTheMessagesOfItsFieldsAndTheFormCanBeSentAgain() {
        RegistrationProviderActivity reg = openRegistration();
        fillPages(reg, "race@example.com", "Russian Chinese");
        Accounts.provider("race@example.com", 1); // the address is taken while the form is filled in
        click(reg, R.id.nextButton);
        until(() -> "This email is already used\n".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Done", ((TextView) reg.findViewById(R.id.nextButton)).getText().toString());
        click(reg, R.id.backButton);
        until(() -> reg.findViewById(R.id.licenseNumberField) != null);
    }

    @Test
    public void theProviderHomeLoadsTheProfileAndEachDrawerEntryOpensItsScreen() {
        MainProviderActivity main = signIn("home@example.com");
        until(() -> UserVO.provider != null && "Ann".equals(UserVO.provider.firstName));
        assertEquals("My schedule", String.valueOf(main.getSupportActionBar().getTitle()));
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.drawerList);
        assertEquals(5, drawer.getAdapter().getItemCount());
        Class<?>[] screens = {MyScheduleFragment.class, MyRequestsProviderFragment.class, CallsHistoryFragment.class,
                IncomingCallsFragment.class, SettingsFragment.class};
        String[] titles = main.getResources().getStringArray(R.array.provider_menu_items);
        for (int i = screens.length - 1; i >= 0; i--) {
            tap(drawer, i);
            assertEquals(screens[i], content(main).getClass());
            assertEquals(titles[i], String.valueOf(main.getSupportActionBar().getTitle()));
        }
    }

    @Test
    public void aDaysHoursSavedForSeveralDaysShowInTheGridAndToPatients() throws Exception {
        MainProviderActivity main = signIn("week@example.com");
        LinearLayout rows = (LinearLayout) main.findViewById(R.id.scheduleFields);
        until(() -> rows.getChildCount() == 7);
        String empty = rowText(rows, 1);
        rows.getChildAt(1).performClick();
        EditScheduleActivity edit = next(EditScheduleActivity.class);
        assertEquals("Monday", String.valueOf(edit.getTitle()));
        GridLayout hours = (GridLayout) edit.findViewById(R.id.scheduleGrid);
        GridLayout days = (GridLayout) edit.findViewById(R.id.daysGrid);
        assertEquals(24, hours.getChildCount());
        for (int h : new int[]{9, 10, 14}) {
            ((CheckBox) hours.getChildAt(h)).setChecked(true);
        }
        ((CheckBox) days.getChildAt(3)).setChecked(true); // Wednesday too
        click(edit, R.id.saveButton);
        until(edit::isFinishing);
        JSONArray week = new JSONArray(Accounts.post("v1/get.providerSchedule", "token", Accounts.token("week@example.com")));
        assertEquals(7, week.length());
        for (int d = 0; d < 7; d++) {
            assertEquals(24, week.getJSONArray(d).length());
            for (int h = 0; h < 24; h++) {
                boolean on = (d == 1 || d == 3) && (h == 9 || h == 10 || h == 14);
                assertEquals(d + " " + h, on ? 1 : 0, week.getJSONArray(d).getInt(h));
            }
        }
        String id = new JSONObject(Accounts.post("v3/get.providerInfo", "token", Accounts.token("week@example.com"))).getString("id");
        assertEquals(week.toString(), new JSONArray(Accounts.post("v1/get.providerSchedule", "id", id,
                "token", Accounts.patient("sees@example.com"))).toString());
        UserVO.setMeNull();
        MainProviderActivity again = signIn2("week@example.com");
        LinearLayout grid = (LinearLayout) again.findViewById(R.id.scheduleFields);
        until(() -> grid.getChildCount() == 7 && !rowText(grid, 1).equals(empty));
        assertEquals(rowText(grid, 1), rowText(grid, 3));
        assertEquals(empty, rowText(grid, 2));
    }


    @Test
    public void theProviderAcceptsARequestAndReadsThePatientsHealthHistory() throws Exception {
        MainProviderActivity main = signIn("req@example.com");
        String patient = book("req@example.com", "asker@example.com", "10");
        Accounts.post("v1/save.healthHistory", "token", patient, "questionnaire[name]", "Pat Smith", "questionnaire[weight]", "70");
        RequestFullInfoActivity info = openRequest(main, 0);
        assertEquals("Cough", ((TextView) info.findViewById(R.id.appointmentReasonField)).getText().toString());
        click(info, R.id.acceptRequestButton);
        until(() -> "Confirmed".equals(((TextView) info.findViewById(R.id.statusField)).getText().toString()));
        assertEquals(View.GONE, info.findViewById(R.id.buttonsLayout).getVisibility());
        assertEquals(2, new JSONArray(Accounts.post("v1/get.patientRequests", "token", patient)).getJSONObject(0).getInt("status"));
        click(info, R.id.viewHealthHistoryButton);
        HealthHistoryActivity history = next(HealthHistoryActivity.class);
        until(() -> "Pat Smith".equals(((TextView) history.findViewById(R.id.fullNameField)).getText().toString()));
    }

    @Test
    public void aDeclinedRequestIsDeclinedForBothSidesAndTheListShowsItOnReturn() throws Exception {
        MainProviderActivity main = signIn("busy@example.com");
        String patient = book("busy@example.com", "late@example.com", "11");
        RequestFullInfoActivity info = openRequest(main, 0);
        click(info, R.id.declineRequestButton);
        until(() -> "Declined".equals(((TextView) info.findViewById(R.id.statusField)).getText().toString()));
        JSONObject mine = new JSONArray(Accounts.post("v1/get.patientRequests", "token", patient)).getJSONObject(0);
        assertEquals(1, mine.getInt("status"));
        assertTrue(Accounts.post("v1/confirm.request", "token", Accounts.token("busy@example.com"),
                "requestId", mine.getString("id")).contains("already answered"));
        info.finish();
        shadowOf(main).receiveResult(info.getIntent(), Activity.RESULT_OK, null);
        RecyclerView list = (RecyclerView) content(main).getView().findViewById(R.id.listView);
        until(() -> list.getChildCount() == 1
                && "Declined".equals(((TextView) list.getChildAt(0).findViewById(R.id.statusField)).getText().toString()));
    }


    @Test
    public void aCallsNotesAreTypedDictatedRecordedUploadedAndPlayedBack() throws Exception {
        Accounts.provider("notes@example.com", 3);
        String chat = call("notes@example.com", "talker@example.com");
        String token = Accounts.token("notes@example.com");
        MainProviderActivity main = signIn2("notes@example.com");
        tap((RecyclerView) main.findViewById(R.id.drawerList), 2);
        RecyclerView list = (RecyclerView) content(main).getView().findViewById(R.id.listView);
        until(() -> list.getChildCount() >= 1);
        sleep(1000);
        until(() -> true);
        assertEquals(1, list.getAdapter().getItemCount()); // also after the home screen's one-row fetch
        list.getChildAt(0).performClick();
        CallHistoryFullInfoActivity info = next(CallHistoryFullInfoActivity.class);
        until(() -> ((TextView) info.findViewById(R.id.fullNameField)).getText().toString().contains("Pat Smith"));

        EditText notes = (EditText) info.findViewById(R.id.textNoteField);
        notes.setText("Rest");
        until(() -> "Rest".equals(fullInfo(token, chat).optString("textNotes")));
        long t = SystemClock.uptimeMillis();
        notes.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, notes.getRight() - 1, 5, 0));
        notes.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, notes.getRight() - 1, 5, 0));
        Intent speech = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        shadowOf(info).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("and fluids", "and fluid"))));
        assertEquals("Rest and fluids", notes.getText().toString());
        until(() -> "Rest and fluids".equals(fullInfo(token, chat).optString("textNotes")));

        click(info, R.id.recordButton);
        byte[] recorded = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        Files.write(new File(info.getExternalFilesDir(null), "notes/temp_note_record.mp4").toPath(), recorded);
        click(info, R.id.recordButton);
        until(() -> fullInfo(token, chat).optInt("hasAudio") == 1);
        String url = "http://telehealth.example/speech/audio/" + fullInfo(token, chat).getString("recordedAudio");
        assertTrue(Arrays.equals(recorded, Accounts.get(url).getBytes(StandardCharsets.ISO_8859_1)));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        until(() -> info.findViewById(R.id.hasAudioFields).getLayoutParams().height != 0);
        click(info, R.id.playButton);
        until(() -> info.findViewById(R.id.pauseButton).getVisibility() == View.VISIBLE
                && info.findViewById(R.id.pauseButton).isEnabled());
    }


    @Test
    public void theSettingsShowTheRatingAndLeadToReviewsJingleProfilePasswordAndLogOut() throws Exception {
        Accounts.provider("set@example.com", 3);
        String chat = call("set@example.com", "rater@example.com");
        Accounts.post("v1/rateSession", "token", Accounts.token("rater@example.com"), "chatId", chat, "rating", "4");
        MainProviderActivity main = signIn2("set@example.com");
        tap((RecyclerView) main.findViewById(R.id.drawerList), 4);
        until(() -> ((TextView) main.findViewById(R.id.votesButton)).getText().toString().equals("1 review"));
        assertEquals(4f, ((RatingBar) main.findViewById(R.id.ratingBar)).getRating(), 0f);
        assertTrue(((TextView) main.findViewById(R.id.fullNameField)).getText().toString().endsWith("Ann Doe"));
        click(main, R.id.votesButton);
        next(ProviderRatesActivity.class);

        SwitchCompat jingle = (SwitchCompat) main.findViewById(R.id.jingleSwitch);
        assertTrue(jingle.isChecked());
        jingle.setChecked(false);
        assertEquals("1", main.getSharedPreferences(Preference.AUDIO, 0).getString(Preference.AUDIO_OFF, ""));

        click(main, R.id.profileFieldLayout);
        next(EditProviderProfileActivity.class);

        click(main, R.id.changePasswordLayout);
        android.app.DialogFragment dialog = (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("changePasswordDialog");
        type(dialog.getDialog(), R.id.currentPasswordField, Accounts.PASSWORD);
        type(dialog.getDialog(), R.id.newPasswordField, "Better-4567");
        type(dialog.getDialog(), R.id.confirmNewPasswordField, "Better-4567");
        dialog.getDialog().findViewById(R.id.saveButton).performClick();
        until(() -> dialog.getDialog() == null || !dialog.getDialog().isShowing());
        assertTrue(Accounts.post("v1/login", "email", "set@example.com", "password", "Better-4567").contains("token"));

        click(main, R.id.logoutLayout);
        next(LoginActivity.class);
        assertTrue(main.isFinishing());
        assertEquals(null, UserVO.getMe(main).getToken(main));
    }


    @Test
    public void theProfileIsSavedWithItsLanguagesSplitAndCertifiedStatesAreAddedEditedAndRemoved() throws Exception {
        String token = fullProvider("edit@example.com");
        MainProviderActivity main = signIn2("edit@example.com");
        tap((RecyclerView) main.findViewById(R.id.drawerList), 4);
        until(() -> UserVO.provider != null && UserVO.provider.timezone != null);
        click(main, R.id.profileFieldLayout);
        EditProviderProfileActivity edit = next(EditProviderProfileActivity.class);
        View languages = edit.findViewById(R.id.languagesForm);
        until(() -> ((TextView) languages.findViewById(R.id.autoCompleteText)).getText().toString().trim().equals("English Italian"));

        click(edit, R.id.addStateButton);
        stateDialog(edit, "California", "Board A");
        LinearLayout states = (LinearLayout) edit.findViewById(R.id.certifiedStatesField);
        until(() -> states.getChildCount() == 1);
        assertEquals("CA", certified(token).optString("state"));
        states.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        stateDialog(edit, "California", "Board B");
        until(() -> "Board B".equals(certified(token).optString("detail")));
        until(() -> "Board B".equals(((TextView) states.getChildAt(0).findViewById(R.id.certificateField)).getText().toString()));
        states.getChildAt(0).findViewById(R.id.removeButton).performClick();
        until(() -> info(token).optJSONArray("certifiedState").length() == 0);

        click(edit, R.id.changeAvatarButton);
        android.app.DialogFragment avatar = (android.app.DialogFragment) edit.getFragmentManager().findFragmentByTag("showChangeAvatar");
        avatar.getDialog().findViewById(R.id.cameraButton).performClick();
        Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)));
        until(() -> !avatar.isAdded());
        assertTrue(info(token).optString("photoURL").startsWith("uploads/avatars/"));

        ((EditTextForm) edit.findViewById(R.id.lastNameForm)).editText.setText("Moss");
        ((TextView) languages.findViewById(R.id.autoCompleteText)).setText("English Italian German Chinese ");
        shadowOf(edit).clickMenuItem(R.id.actionDoneEdit);
        until(edit::isFinishing);
        assertEquals("Moss", info(token).getString("lastName"));
        assertEquals(new java.util.TreeSet<>(Arrays.asList("Chinese", "English", "German", "Italian")),
                new java.util.TreeSet<>(Arrays.asList(info(token).getString("language").split(","))));
    }

    // ---- helpers ----

    /** A provider registered with every field the profile screen shows; returns its token after confirmation. */
    private static String fullProvider(String email) {
        String f = "doctor_registration_form_type";
        Accounts.post("v3/user/provider/create", f + "[email]", email, f + "[salutation]", "dr", f + "[firstName]", "Ann",
                f + "[lastName]", "Doe", f + "[mobilePhone]", "5551234567", f + "[licenseNumber]", "L-1",
                f + "[country]", "US", f + "[state]", "NY", f + "[city]", "1", f + "[zipCode]", "10001",
                f + "[streetLineOne]", "1 Main St", f + "[providerType]", "3", f + "[languages][0]", "1",
                f + "[languages_all][0]", "5", f + "[birthDate]", "01/02/1970", f + "[education]", "MD",
                f + "[profStatement]", "I listen.", f + "[specialities]", "Family Medicine",
                f + "[boardCertification]", "board_certified", f + "[affiliation]", "General Hospital",
                f + "[timezone]", "America/New_York", f + "[communication]", "video",
                f + "[plainPassword][first]", Accounts.PASSWORD, f + "[plainPassword][second]", Accounts.PASSWORD);
        Accounts.confirm(email);
        return Accounts.token(email);
    }

    /** Fills the open certified-state dialog and saves it. */
    private static void stateDialog(Activity a, String state, String certificate) {
        android.app.DialogFragment dialog = (android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("addEditCertifiedState");
        AdapterView<?> spinner = (AdapterView<?>) dialog.getDialog().findViewById(R.id.statesSpinner);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (state.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
            }
        }
        type(dialog.getDialog(), R.id.certificateField, certificate);
        dialog.getDialog().findViewById(R.id.saveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject certified(String token) {
        return info(token).optJSONArray("certifiedState").optJSONObject(0);
    }

    private static JSONObject info(String token) {
        try {
            return new JSONObject(Accounts.post("v3/get.providerInfo", "token", token));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void type(android.app.Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /** A booked call the provider confirmed, took and ended; returns its id (the history id). */
    private static String call(String providerEmail, String patientEmail) throws Exception {
        String patient = book(providerEmail, patientEmail, "10");
        String provider = Accounts.token(providerEmail);
        String id = new JSONArray(Accounts.post("v1/get.patientRequests", "token", patient)).getJSONObject(0).getString("id");
        Accounts.post("v1/confirm.request", "token", provider, "requestId", id);
        Accounts.post("v2/call", "token", patient, "id", id);
        Accounts.post("v2/call", "token", provider, "id", id);
        Accounts.post("v1/chargeCall", "token", provider, "id", id);
        Accounts.post("v2/endChat", "token", provider, "id", id);
        return id;
    }

    private static JSONObject fullInfo(String token, String id) {
        try {
            return new JSONObject(Accounts.post("v1/get.providerCallHistoryFullInfo", "token", token, "id", id));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the provider's requests from the drawer and the request at the given row. */
    private static RequestFullInfoActivity openRequest(MainProviderActivity main, int row) {
        tap((RecyclerView) main.findViewById(R.id.drawerList), 1);
        RecyclerView list = (RecyclerView) content(main).getView().findViewById(R.id.listView);
        until(() -> list.getChildCount() > row);
        list.getChildAt(row).performClick();
        return next(RequestFullInfoActivity.class);
    }

    /** Opens every hour of the provider's week, and a new patient with credits books the given hour the day after tomorrow. */
    private static String book(String providerEmail, String patientEmail, String hour) throws Exception {
        String provider = Accounts.token(providerEmail);
        StringBuilder allDay = new StringBuilder("[1");
        for (int h = 1; h < 24; h++) {
            allDay.append(",1");
        }
        Accounts.post("v1/save.provider.schedule", "token", provider, "schedule", allDay + "]", "days", "[1,1,1,1,1,1,1]");
        String id = new JSONObject(Accounts.post("v3/get.providerInfo", "token", provider)).getString("id");
        String patient = Accounts.patient(patientEmail);
        Accounts.post("v3/buy.product", "token", patient, "product", "credit", "amount", "10000", "stripeToken", "tok_test");
        String day = LocalDate.now().plusDays(2).format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        Accounts.post("v1/book.consultation", "token", patient, "id", id, "date", day, "time", hour,
                "communication", "video", "reason", "Cough");
        return patient;
    }

    private static MainProviderActivity signIn(String email) {
        Accounts.provider(email, 3);
        return signIn2(email);
    }

    /** From the launcher: splash, welcome screen, sign in. */
    private static MainProviderActivity signIn2(String email) {
        start(SplashScreenActivity.class);
        click(next(LoginActivity.class), R.id.loginButton);
        SignInActivity in = next(SignInActivity.class);
        type(in, R.id.emailField, email);
        type(in, R.id.passwordField, Accounts.PASSWORD);
        click(in, R.id.signinButton);
        return next(MainProviderActivity.class);
    }

    private static Fragment content(MainProviderActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.providerContentFrame);
    }

    private static String rowText(LinearLayout rows, int i) {
        return ((TextView) rows.getChildAt(i).findViewById(R.id.rightField)).getText().toString();
    }

    /** A finger tap on a row of a list, as its touch listener sees it. */
    private static void tap(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RegistrationProviderActivity openRegistration() {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.becomeProviderButton);
        GetStartedRegProviderActivity intro = next(GetStartedRegProviderActivity.class);
        click(intro, R.id.getStartedButton);
        return next(RegistrationProviderActivity.class);
    }

    /** Fills pages 1-5 and stops on page 5 with everything valid. */
    private static void fillPages(RegistrationProviderActivity reg, String email, String languages) {
        type(reg, R.id.firstNameField, "Ann");
        type(reg, R.id.lastNameField, "Zed");
        type(reg, R.id.emailField, email);
        type(reg, R.id.mobilePhoneField, "5551234567");
        nextPage(reg, R.id.countryField);
        pick(reg, R.id.countryField, "United States");
        pick(reg, R.id.statesSpinner, "New York");
        until(() -> ((AutoCompleteTextView) reg.findViewById(R.id.citySpinner)).getAdapter().getCount() > 0);
        type(reg, R.id.citySpinner, "New York");
        type(reg, R.id.addressLineOneField, "1 Main St");
        type(reg, R.id.zipCodeField, "10001");
        nextPage(reg, R.id.educationField);
        type(reg, R.id.autoCompleteText, languages);
        type(reg, R.id.educationField, "MD");
        type(reg, R.id.hospitalAffiliationsField, "General Hospital");
        nextPage(reg, R.id.licenseNumberField);
        type(reg, R.id.professionalStatementField, "I listen.");
        type(reg, R.id.licenseNumberField, "L-77");
        nextPage(reg, R.id.passwordField);
        until(() -> count(reg, R.id.providerTypesSpinner) > 0);
        pick(reg, R.id.providerTypesSpinner, "Psychologist");
        type(reg, R.id.passwordField, "Secret-12345");
        type(reg, R.id.confirmPasswordField, "Secret-12345");
        ((CheckBox) reg.findViewById(R.id.termsCheckBox)).setChecked(true);
    }

    /** Clicks Next until the next page (known by one of its views) shows; replies such as check-email may come late. */
    private static void nextPage(Activity a, int viewOfNextPage) {
        until(() -> {
            if (a.findViewById(viewOfNextPage) == null) {
                click(a, R.id.nextButton);
                sleep(100);
            }
            return a.findViewById(viewOfNextPage) != null;
        });
    }

    private static int count(Activity a, int id) {
        Adapter adapter = ((AdapterView<?>) a.findViewById(id)).getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    private static void pick(Activity a, int id, String label) {
        until(() -> {
            AdapterView<?> spinner = (AdapterView<?>) a.findViewById(id);
            for (int i = 0; i < count(a, id); i++) {
                if (label.equals(String.valueOf(spinner.getAdapter().getItem(i)))) {
                    spinner.setSelection(i);
                    return true;
                }
            }
            return false;
        });
        until(() -> label.equals(String.valueOf(((AdapterView<?>) a.findViewById(id)).getSelectedItem())));
    }
}
