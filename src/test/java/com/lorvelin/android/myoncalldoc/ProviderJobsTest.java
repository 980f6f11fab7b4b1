/*
 * Drives the provider side of the app end to end under Robolectric and checks both the screens and
 * what the backend stored. Each test seeds users and calls through Accounts and Backend, then
 * walks activities with the inherited start, next, click, tap and until helpers. It reads results
 * back as JSON through the private helpers at the bottom: info, history, certified, obj and json.
 * Tests depend on shared static state such as UserVO.provider and the saved token, so steps must
 * run in order. An account must exist before signIn2, and book must open the provider's week
 * before the patient books.
 */
package com.lorvelin.android.myoncalldoc;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.activities.SignInActivity;
import com.lorvelin.android.myoncalldoc.activities.info.EditProviderProfileActivity;
import com.lorvelin.android.myoncalldoc.activities.info.HealthHistoryActivity;
import com.lorvelin.android.myoncalldoc.activities.main.MainProviderActivity;
import com.lorvelin.android.myoncalldoc.activities.patient.ProviderRatesActivity;
import com.lorvelin.android.myoncalldoc.activities.provider.CallHistoryFullInfoActivity;
import com.lorvelin.android.myoncalldoc.activities.provider.EditScheduleActivity;
import com.lorvelin.android.myoncalldoc.activities.provider.RequestFullInfoActivity;
import com.lorvelin.android.myoncalldoc.activities.registration.GetStartedRegProviderActivity;
import com.lorvelin.android.myoncalldoc.activities.registration.RegistrationProviderActivity;
import com.lorvelin.android.myoncalldoc.fragments.provider.CallsHistoryFragment;
import com.lorvelin.android.myoncalldoc.fragments.provider.IncomingCallsFragment;
import com.lorvelin.android.myoncalldoc.fragments.provider.MyRequestsProviderFragment;
import com.lorvelin.android.myoncalldoc.fragments.provider.MyScheduleFragment;
import com.lorvelin.android.myoncalldoc.fragments.provider.SettingsFragment;
import com.lorvelin.android.myoncalldoc.model.constants.Preference;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.SplashService;
import com.lorvelin.android.myoncalldoc.views.LanguageCompletionView;
import com.lorvelin.android.myoncalldoc.views.RecordedNotesView;
import com.lorvelin.android.myoncalldoc.views.WithoutSelectionSpinner;
import com.lorvelin.android.myoncalldoc.views.forms.AutoCompleteForm;
import com.lorvelin.android.myoncalldoc.views.forms.EditTextForm;
import com.lorvelin.android.myoncalldoc.views.forms.SimpleSpinnerForm;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The provider's jobs: registration, home, schedule, requests, call notes, settings, profile and certified states. */
public class ProviderJobsTest extends AppTest {

    @Test
    public void aProviderRegistersThroughTheFivePagesAndLandsOnTheWelcomeScreen() {
        // openRegistration goes from the welcome screen through the get-started screen, so reg is
        // the live five-page form.
        RegistrationProviderActivity reg = openRegistration();
        // fillPages leaves the form on its last page with every field valid; the languages are
        // typed space-separated.
        fillPages(reg, "reg@example.com", "English Italian");
        // On the last page Next submits the whole form rather than turning a page.
        click(reg, R.id.nextButton);
        // String.valueOf turns a missing toast into "null", so the check simply fails until the
        // success toast shows.
        until(() -> "Registration successful".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        next(LoginActivity.class);
        // Confirming the address directly lets the API login below succeed.
        Accounts.confirm("reg@example.com");
        // The token from an API login is used to read back what the server stored from the form.
        String token = obj("v1/login", "email", "reg@example.com", "password", "Secret-12345").optString("token");
        JSONObject info = info(token);
        assertEquals("Zed", info.optString("lastName"));
        // The space-separated input comes back joined with commas, in typed order.
        assertEquals("English,Italian", info.optString("language")); // 1 in languages, 5 in languages_all
        // The city picked on page 2 comes back as an object with a name, not as plain text.
        assertEquals("New York", info.optJSONObject("city").optString("name"));
        assertEquals("General Hospital", info.optString("hospitalAffiliation"));
        // The type holds the label that was picked from the provider-types spinner.
        assertEquals("Psychologist", info.optString("type"));
    }

    @Test
    public void aServerRefusalShowsTheMessagesOfItsFieldsAndTheFormCanBeSentAgain() {
        RegistrationProviderActivity reg = openRegistration();
        fillPages(reg, "race@example.com", "Russian Chinese");
        // The address is taken only after the pages were filled, so any earlier email check passed
        // and only the final submit is refused.
        Accounts.provider("race@example.com", 1); // the address is taken while the form is filled in
        click(reg, R.id.nextButton);
        // The toast shows the field's server message followed by a newline.
        until(() -> "This email is already used\n".equals(ShadowToast.getTextOfLatestToast()));
        // The submit button keeps its Done label after the refusal, so the form can be sent again.
        assertEquals("Done", text(reg, R.id.nextButton));
        // Back from the last page returns to page 4, which is known by its license field.
        click(reg, R.id.backButton);
        until(() -> reg.findViewById(R.id.licenseNumberField) != null);
    }

    @Test
    public void theProviderHomeLoadsTheProfileAndEachDrawerEntryOpensItsScreen() {
        // The provider below is created with this organization's code as its group plan, which
        // links the two.
        Backend.addOrganization("CLINIC-7", "Clinic Seven", true, "logos/seven.png");
        // Extra form pairs given to fullProvider are appended after its base fields.
        fullProvider("home@example.com", "doctor_registration_form_type[groupPlanCode]", "CLINIC-7");
        MainProviderActivity main = signIn2("home@example.com");
        // The home screen loads the profile into the static UserVO.provider; the poll waits for
        // that fetch.
        until(() -> UserVO.provider != null && "Ann".equals(UserVO.provider.firstName));
        // The stored logo path comes back from SplashService as an absolute URL, which shows the
        // plan code reached the organization.
        until(() -> "http://clinic.example/logos/seven.png".equals(SplashService.getOrganizationLogoUri(main)));
        // The schedule is the screen shown on arrival.
        assertEquals("My schedule", String.valueOf(main.getSupportActionBar().getTitle()));
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.drawerList);
        // There are five entries, matched by index to screens and to the titles array.
        assertEquals(5, drawer.getAdapter().getItemCount());
        Class<?>[] screens = {MyScheduleFragment.class, MyRequestsProviderFragment.class, CallsHistoryFragment.class,
                IncomingCallsFragment.class, SettingsFragment.class};
        String[] titles = main.getResources().getStringArray(R.array.provider_menu_items);
        // Walking backwards starts on settings while the schedule is shown, so every tap swaps the
        // fragment and the last one returns to the schedule.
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
        // There is one row per weekday; index 1 is Monday, as the edit screen's title confirms.
        until(() -> rows.getChildCount() == 7);
        // This keeps the text a day shows with no hours, for the comparisons after the restart.
        String empty = text(rows.getChildAt(1), R.id.rightField);
        rows.getChildAt(1).performClick();
        EditScheduleActivity edit = next(EditScheduleActivity.class);
        assertEquals("Monday", String.valueOf(edit.getTitle()));
        GridLayout hours = (GridLayout) edit.findViewById(R.id.scheduleGrid);
        // There is one checkbox per hour, and a checkbox's index is its hour.
        assertEquals(24, hours.getChildCount());
        for (int h : new int[]{9, 10, 14}) {
            ((CheckBox) hours.getChildAt(h)).setChecked(true);
        }
        ((CheckBox) ((GridLayout) edit.findViewById(R.id.daysGrid)).getChildAt(3)).setChecked(true); // Wednesday too
        // Saving applies the checked hours to the opened day and to each day ticked in the days
        // grid.
        click(edit, R.id.saveButton);
        // The edit screen finishes only once the save is done.
        until(edit::isFinishing);
        String token = Accounts.token("week@example.com");
        // The week comes back as seven arrays of 24 flags, day 0 first.
        JSONArray week = (JSONArray) json("v1/get.providerSchedule", "token", token);
        assertEquals(7, week.length());
        for (int d = 0; d < 7; d++) {
            assertEquals(24, week.getJSONArray(d).length());
            for (int h = 0; h < 24; h++) {
                // Only days 1 and 3 at hours 9, 10 and 14 are on. For example d=3, h=14 expects 1
                // and d=2, h=9 expects 0. The message d + " " + h names the failing cell.
                boolean on = (d == 1 || d == 3) && (h == 9 || h == 10 || h == 14);
                assertEquals(d + " " + h, on ? 1 : 0, week.getJSONArray(d).getInt(h));
            }
        }
        // A patient asking by the provider's id gets the same week, so patients see exactly what
        // the provider saved.
        assertEquals(week.toString(), json("v1/get.providerSchedule", "id", info(token).optString("id"),
                "token", Accounts.patient("sees@example.com")).toString());
        UserVO.setMeNull(); // the app started again: the saved token leads home, which reads the week back
        start(SplashScreenActivity.class);
        LinearLayout grid = (LinearLayout) next(MainProviderActivity.class).findViewById(R.id.scheduleFields);
        // Monday's text differing from the empty text shows the fetched week has been drawn, not
        // just the seven blank rows.
        until(() -> grid.getChildCount() == 7 && !text(grid.getChildAt(1), R.id.rightField).equals(empty));
        // Wednesday got the same hours through the days grid, so it reads the same as Monday.
        assertEquals(text(grid.getChildAt(1), R.id.rightField), text(grid.getChildAt(3), R.id.rightField));
        // Tuesday had nothing checked and still shows the empty text.
        assertEquals(empty, text(grid.getChildAt(2), R.id.rightField));
    }

    @Test
    public void theProviderAcceptsARequestAndReadsThePatientsHealthHistory() throws Exception {
        MainProviderActivity main = signIn("req@example.com");
        // book opens every hour of the week and has a new patient book 10:00 two days ahead; it
        // returns the patient's token.
        String patient = book("req@example.com", "asker@example.com", "10");
        // This gives the patient a health history, so the provider's history screen has a name to
        // show.
        Accounts.post("v1/save.healthHistory", "token", patient, "questionnaire[name]", "Pat Smith");
        // openRequest opens the first row of the requests list, which is the only request here.
        RequestFullInfoActivity info = openRequest(main);
        assertEquals("Cough", text(info, R.id.appointmentReasonField));
        click(info, R.id.acceptRequestButton);
        until(() -> "Confirmed".equals(text(info, R.id.statusField)));
        // Once a request is answered, the accept and decline buttons are hidden.
        assertEquals(View.GONE, info.findViewById(R.id.buttonsLayout).getVisibility());
        // Acceptance shows as status 2 on the patient's side; a decline shows as 1 in the next
        // test.
        assertEquals(2, ((JSONArray) json("v1/get.patientRequests", "token", patient)).getJSONObject(0).getInt("status"));
        click(info, R.id.viewHealthHistoryButton);
        HealthHistoryActivity history = next(HealthHistoryActivity.class);
        until(() -> "Pat Smith".equals(text(history, R.id.fullNameField)));
    }

    @Test
    public void aDeclinedRequestIsDeclinedForBothSidesAndTheListShowsItOnReturn() throws Exception {
        MainProviderActivity main = signIn("busy@example.com");
        String patient = book("busy@example.com", "late@example.com", "11");
        RequestFullInfoActivity info = openRequest(main);
        click(info, R.id.declineRequestButton);
        until(() -> "Declined".equals(text(info, R.id.statusField)));
        JSONObject mine = ((JSONArray) json("v1/get.patientRequests", "token", patient)).getJSONObject(0);
        // A declined request reads status 1 for the patient.
        assertEquals(1, mine.getInt("status"));
        // Confirming after the decline is refused with an already-answered message, so the decline
        // stands on the server.
        assertTrue(Accounts.post("v1/confirm.request", "token", Accounts.token("busy@example.com"),
                "requestId", mine.getString("id")).contains("already answered"));
        // Finishing the screen and feeding RESULT_OK back to main mirrors a real return from it,
        // which makes the list reload.
        info.finish();
        shadowOf(main).receiveResult(info.getIntent(), Activity.RESULT_OK, null);
        RecyclerView list = (RecyclerView) content(main).getView().findViewById(R.id.listView);
        // The reloaded row shows the decline.
        until(() -> list.getChildCount() == 1 && "Declined".equals(text(list.getChildAt(0), R.id.statusField)));
    }

    @Test
    public void aCallsNotesAreTypedDictatedRecordedUploadedAndPlayedBack() throws Exception {
        Accounts.provider("notes@example.com", 3);
        // call books, confirms, joins from both sides, charges and ends a call at 10:00, and
        // returns the request id that also serves as the history id.
        String chat = call("notes@example.com", "talker@example.com");
        String token = Accounts.token("notes@example.com");
        MainProviderActivity main = signIn2("notes@example.com");
        // Drawer index 2 is the calls history.
        tap((RecyclerView) main.findViewById(R.id.drawerList), 2);
        RecyclerView list = (RecyclerView) content(main).getView().findViewById(R.id.listView);
        until(() -> list.getChildCount() >= 1);
        // The second's wait, followed by one more pass of until, gives a later fetch the chance to
        // replace the list before the rows are counted.
        sleep(1000);
        until(() -> true);
        assertEquals(1, list.getAdapter().getItemCount()); // also after the home screen's one-row fetch
        list.getChildAt(0).performClick();
        CallHistoryFullInfoActivity info = next(CallHistoryFullInfoActivity.class);
        until(() -> text(info, R.id.fullNameField).contains("Pat Smith"));
        until(() -> allRepliesIn(info)); // the full info refills the notes, which saves them again

        TextView notes = (TextView) info.findViewById(R.id.textNoteField);
        // Changing the text saves the notes to the server; the poll reads them back from the
        // history.
        notes.setText("Rest");
        until(() -> "Rest".equals(history(token, chat).optString("textNotes")));
        // A down and an up one pixel inside the field's right edge tap its trailing icon, which
        // starts speech recognition.
        long t = SystemClock.uptimeMillis();
        notes.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, notes.getRight() - 1, 5, 0));
        notes.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, notes.getRight() - 1, 5, 0));
        // Robolectric records the started activity instead of running it, so the test supplies the
        // recognizer's answer itself.
        Intent speech = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        // Of the two candidates only the first is used; it is appended after a space, giving "Rest
        // and fluids".
        shadowOf(info).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("and fluids", "and fluid"))));
        assertEquals("Rest and fluids", notes.getText().toString());
        until(() -> "Rest and fluids".equals(history(token, chat).optString("textNotes")));

        // The first click starts recording; the file written before the second click is what the
        // app uploads when recording stops.
        click(info, R.id.recordButton);
        byte[] recorded = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'}; // what the microphone gave
        // The bytes go where the recorder keeps its temporary note, under the app's external files
        // directory.
        Files.write(new File(info.getExternalFilesDir(null), "notes/temp_note_record.mp4").toPath(), recorded);
        click(info, R.id.recordButton);
        // hasAudio turns 1 once the server holds the upload.
        until(() -> history(token, chat).optInt("hasAudio") == 1);
        // The playback URL joins the audio base path with the stored recordedAudio name.
        String url = "http://telehealth.example/speech/audio/" + history(token, chat).optString("recordedAudio");
        // ISO-8859-1 maps each char to one byte, so the fetched body is compared byte for byte
        // with what was written.
        assertTrue(Arrays.equals(recorded, Accounts.get(url).getBytes(StandardCharsets.ISO_8859_1)));
        // This registers the URL with the shadow player as 3000 ms long with no preparation delay,
        // so playback can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Field audioUrl = RecordedNotesView.class.getDeclaredField("mAudioURL"); // set once the app has the upload back
        audioUrl.setAccessible(true);
        RecordedNotesView player = (RecordedNotesView) info.findViewById(R.id.recordedNotesFields);
        // Polls the private field until the view holds the upload URL; a reflection failure fails
        // the test.
        until(() -> {
            try {
                return url.equals(audioUrl.get(player));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        click(info, R.id.playButton);
        // Playback has started once pause is both shown and enabled.
        until(() -> info.findViewById(R.id.pauseButton).getVisibility() == View.VISIBLE
                && info.findViewById(R.id.pauseButton).isEnabled());
        Field mediaPlayer = RecordedNotesView.class.getDeclaredField("mMediaPlayer");
        mediaPlayer.setAccessible(true);
        // The player in use is kept so its release can be checked after the URL changes.
        MediaPlayer paused = (MediaPlayer) mediaPlayer.get(player);
        click(info, R.id.pauseButton);
        player.setAudioURL(url); // the full info comes again while paused
        // After a new URL, play builds a new player instead of resuming the paused one.
        click(info, R.id.playButton);
        until(() -> info.findViewById(R.id.pauseButton).isEnabled());
        // The paused player was released, which is its END state, when playback restarted.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());
        MediaPlayer playing = (MediaPlayer) mediaPlayer.get(player);
        // Re-recording releases the player that was playing as well.
        click(info, R.id.rerecordButton);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
    }

    @Test
    public void aCallHistoryRowBoundAgainToAPatientWithoutAPhotoShowsTheDefaultAvatar() throws Exception {
        Accounts.provider("album@example.com", 3);
        call("album@example.com", "framed@example.com");
        // photo gives only the first patient an avatar.
        photo(Accounts.token("framed@example.com"));
        call("album@example.com", "plain@example.com", "11"); // the newer call, first in the list
        MainProviderActivity main = signIn2("album@example.com");
        tap((RecyclerView) main.findViewById(R.id.drawerList), 2);
        RecyclerView list = (RecyclerView) content(main).getView().findViewById(R.id.listView);
        // Row 1 holds the older call; -1 means its avatar is a loaded photo, not a resource.
        until(() -> list.getChildCount() == 2 && avatar(list.getChildAt(1)) == -1); // the framed patient's photo
        RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(1));
        list.getAdapter().bindViewHolder(row, 0); // as the list does when it reuses that row
        // Binding the photo-less patient into that row must reset it to the default avatar instead
        // of leaving the previous photo.
        assertEquals(R.drawable.default_user_avatar, avatar(row.itemView));
    }

    @Test
    public void theFormViewsTakeTextReadAnEmptySpinnerAndKeepWhatIsPickedOrTyped() {
        Activity screen = start(LoginActivity.class);
        // This builds the XML attribute the form views read their input type from.
        AttributeSet capSentences = Robolectric.buildAttributeSet().addAttribute(R.attr.inputType, "16384").build();
        int text = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        // Each form has to end up with the text class together with the cap-sentences flag.
        assertEquals(text, new EditTextForm(screen, capSentences).editText.getInputType());
        assertEquals(text, ((TextView) new AutoCompleteForm(screen, capSentences).findViewById(R.id.autoCompleteTextView)).getInputType());
        assertNull(new SimpleSpinnerForm(screen, null).getValue()); // before its list arrives

        ViewGroup parent = (ViewGroup) screen.findViewById(android.R.id.content);
        WithoutSelectionSpinner spinner = new WithoutSelectionSpinner(screen);
        spinner.setAdapter(new ArrayAdapter<>(screen, android.R.layout.simple_spinner_item, Arrays.asList("a", "b", "c")));
        // A listener is set, though it does nothing, so selection runs the same listener path as
        // on a real screen.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> view, View item, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {
            }
        });
        parent.addView(spinner);
        spinner.setSelection(1);
        // Runs the main looper's pending tasks so the selection settles before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("b", spinner.getSelectedItem());

        LanguageCompletionView languages = new LanguageCompletionView(screen, null);
        parent.addView(languages);
        languages.append("Klingon"); // typed
        // This puts the cursor at the end, as after typing.
        languages.setSelection(languages.length());
        languages.onEditorAction(languages, EditorInfo.IME_ACTION_DONE, null);
        // Text with no completion picked still becomes a token when Done is pressed.
        assertEquals(Collections.singletonList("Klingon"), languages.getObjects());
    }

    @Test
    public void theSettingsShowTheRatingAndLeadToReviewsJingleProfilePasswordAndLogOut() throws Exception {
        Accounts.provider("set@example.com", 3);
        String chat = call("set@example.com", "rater@example.com");
        // The patient rates the finished call 4, so settings have one review to show.
        Accounts.post("v1/rateSession", "token", Accounts.token("rater@example.com"), "chatId", chat, "rating", "4");
        MainProviderActivity main = signIn2("set@example.com");
        // Drawer index 4 is settings.
        tap((RecyclerView) main.findViewById(R.id.drawerList), 4);
        until(() -> text(main, R.id.votesButton).equals("1 review"));
        // The average of the single rating is exactly 4.
        assertEquals(4f, ((RatingBar) main.findViewById(R.id.ratingBar)).getRating(), 0f);
        assertTrue(text(main, R.id.fullNameField).endsWith("Ann Doe"));
        click(main, R.id.votesButton);
        next(ProviderRatesActivity.class);

        SwitchCompat jingle = (SwitchCompat) main.findViewById(R.id.jingleSwitch);
        // The jingle is on when no preference has been stored.
        assertTrue(jingle.isChecked());
        jingle.setChecked(false);
        // Turning it off stores "1" under the audio-off key.
        assertEquals("1", main.getSharedPreferences(Preference.AUDIO, 0).getString(Preference.AUDIO_OFF, ""));

        click(main, R.id.profileFieldLayout);
        next(EditProviderProfileActivity.class);

        click(main, R.id.changePasswordLayout);
        // dialog finds the DialogFragment by its tag and returns its Dialog.
        Dialog password = dialog(main, "changePasswordDialog");
        type(password, R.id.currentPasswordField, Accounts.PASSWORD);
        type(password, R.id.newPasswordField, "Better-4567");
        type(password, R.id.confirmNewPasswordField, "Better-4567");
        password.findViewById(R.id.saveButton).performClick();
        // The dialog closes only after the change succeeds.
        until(() -> !password.isShowing());
        // The new password works for an API login.
        assertTrue(obj("v1/login", "email", "set@example.com", "password", "Better-4567").has("token"));

        click(main, R.id.logoutLayout);
        next(LoginActivity.class);
        assertTrue(main.isFinishing());
        // Logging out clears the stored token.
        assertNull(UserVO.getMe(main).getToken(main));
    }

    @Test
    public void theProfileIsSavedWithItsLanguagesSplitAndCertifiedStatesAreAddedEditedAndRemoved() throws Exception {
        String token = fullProvider("edit@example.com");
        MainProviderActivity main = signIn2("edit@example.com");
        tap((RecyclerView) main.findViewById(R.id.drawerList), 4);
        // A timezone present in UserVO.provider means the full profile has loaded before the edit
        // screen opens.
        until(() -> UserVO.provider != null && UserVO.provider.timezone != null);
        click(main, R.id.profileFieldLayout);
        EditProviderProfileActivity edit = next(EditProviderProfileActivity.class);
        View languages = edit.findViewById(R.id.languagesForm);
        // Stored languages are shown space-separated; trim drops the trailing separator.
        until(() -> text(languages, R.id.autoCompleteText).trim().equals("English Italian"));

        click(edit, R.id.addStateButton);
        // stateDialog picks the state by label, types the certificate and saves.
        stateDialog(edit, "California", "Board A");
        LinearLayout states = (LinearLayout) edit.findViewById(R.id.certifiedStatesField);
        until(() -> states.getChildCount() == 1);
        // The server keeps the state's code, not its label.
        assertEquals("CA", certified(token).optString("state"));
        // Tapping the row reopens the dialog for editing; idling lets it show before it is filled.
        states.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        stateDialog(edit, "California", "Board B");
        until(() -> "Board B".equals(certified(token).optString("detail")));
        // The row is redrawn with the edited certificate.
        until(() -> "Board B".equals(text(states.getChildAt(0), R.id.certificateField)));
        states.getChildAt(0).findViewById(R.id.removeButton).performClick();
        // Removing the row deletes the state on the server, leaving an empty array.
        until(() -> info(token).optJSONArray("certifiedState").length() == 0);

        click(edit, R.id.changeAvatarButton);
        DialogFragment avatar = (DialogFragment) edit.getFragmentManager().findFragmentByTag("showChangeAvatar");
        avatar.getDialog().findViewById(R.id.cameraButton).performClick();
        Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera answers with a 4x3 bitmap in the data extra, as a thumbnail capture does.
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)));
        // The avatar dialog is gone or hidden once the upload ends.
        until(() -> avatar.getDialog() == null || !avatar.getDialog().isShowing());
        // The uploaded avatar is stored under the avatars upload path.
        assertTrue(info(token).optString("photoURL").startsWith("uploads/avatars/"));

        ((EditTextForm) edit.findViewById(R.id.lastNameForm)).editText.setText("Moss");
        ((TextView) languages.findViewById(R.id.autoCompleteText)).setText("English Italian German Chinese ");
        until(() -> allRepliesIn(edit, main)); // each provider info refills the form, which asks the state's cities again
        // The Done menu item saves the profile and finishes the screen.
        shadowOf(edit).clickMenuItem(R.id.actionDoneEdit);
        until(edit::isFinishing);
        assertEquals("Moss", info(token).optString("lastName"));
        // The languages are compared as sorted sets, so order does not matter; an empty entry from
        // the trailing space would make them differ.
        assertEquals(new TreeSet<>(Arrays.asList("Chinese", "English", "German", "Italian")),
                new TreeSet<>(Arrays.asList(info(token).optString("language").split(","))));
    }

    // ---- helpers ----

    private static RegistrationProviderActivity openRegistration() {
        // The welcome screen's provider button leads to the get-started screen, whose button opens
        // the form.
        click(start(LoginActivity.class), R.id.becomeProviderButton);
        click(next(GetStartedRegProviderActivity.class), R.id.getStartedButton);
        return next(RegistrationProviderActivity.class);
    }

    /** Fills pages 1-5 and stops on page 5 with everything valid. */
    private static void fillPages(RegistrationProviderActivity reg, String email, String languages) {
        // Page 1 holds the name, email and phone.
        type(reg, R.id.firstNameField, "Ann");
        type(reg, R.id.lastNameField, "Zed");
        type(reg, R.id.emailField, email);
        type(reg, R.id.mobilePhoneField, "5551234567");
        // The country field shows that page 2 is open.
        nextPage(reg, R.id.countryField);
        pick(reg, R.id.countryField, "United States");
        until(() -> allRepliesIn(reg)); // the first state's cities arrive before the user picks
        pick(reg, R.id.statesSpinner, "New York");
        // Waits for the chosen state's cities before typing one, since the city list is filled per
        // state.
        until(() -> ((AutoCompleteTextView) reg.findViewById(R.id.citySpinner)).getAdapter().getCount() > 0);
        type(reg, R.id.citySpinner, "New York");
        type(reg, R.id.addressLineOneField, "1 Main St");
        type(reg, R.id.zipCodeField, "10001");
        // Page 3 holds the languages, education and affiliation.
        nextPage(reg, R.id.educationField);
        type(reg, R.id.autoCompleteText, languages);
        type(reg, R.id.educationField, "MD");
        type(reg, R.id.hospitalAffiliationsField, "General Hospital");
        // Page 4 holds the statement and the license.
        nextPage(reg, R.id.licenseNumberField);
        type(reg, R.id.professionalStatementField, "I listen.");
        type(reg, R.id.licenseNumberField, "L-77");
        // Page 5 holds the type, the password and the terms, which are ticked last.
        nextPage(reg, R.id.passwordField);
        pick(reg, R.id.providerTypesSpinner, "Psychologist");
        type(reg, R.id.passwordField, "Secret-12345");
        type(reg, R.id.confirmPasswordField, "Secret-12345");
        ((CheckBox) reg.findViewById(R.id.termsCheckBox)).setChecked(true);
    }

    /** Clicks Next until the next page (known by one of its views) shows; replies such as check-email may come late. */
    private static void nextPage(Activity a, int viewOfNextPage) {
        // Each pass clicks only while the page is missing, then waits 100 ms for a late reply to
        // turn it; until repeats the pass.
        until(() -> {
            if (a.findViewById(viewOfNextPage) == null) {
                click(a, R.id.nextButton);
                sleep(100);
            }
            return a.findViewById(viewOfNextPage) != null;
        });
    }

    /** Selects the item with this label once the list holds it. */
    private static void pick(Activity a, int id, String label) {
        // Returns false while the adapter is null or lacks the label, so until keeps polling until
        // the list arrives.
        until(() -> {
            AdapterView<?> spinner = (AdapterView<?>) a.findViewById(id);
            for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
                if (label.equals(String.valueOf(spinner.getAdapter().getItem(i)))) {
                    spinner.setSelection(i);
                    return true;
                }
            }
            return false;
        });
        // A second poll waits until the selection has taken effect.
        until(() -> label.equals(String.valueOf(((AdapterView<?>) a.findViewById(id)).getSelectedItem())));
    }

    private static MainProviderActivity signIn(String email) {
        // Accounts.provider creates the account before the sign-in walk.
        Accounts.provider(email, 3);
        return signIn2(email);
    }

    /** From the launcher: splash, welcome screen, sign in. */
    private static MainProviderActivity signIn2(String email) {
        // Starting at the splash follows the same launch path a user takes.
        start(SplashScreenActivity.class);
        click(next(LoginActivity.class), R.id.loginButton);
        SignInActivity in = next(SignInActivity.class);
        type(in, R.id.emailField, email);
        type(in, R.id.passwordField, Accounts.PASSWORD);
        click(in, R.id.signinButton);
        return next(MainProviderActivity.class);
    }

    /** A provider registered with every field the profile screen shows (and any more fields); returns its token. */
    private static String fullProvider(String email, String... more) {
        // Each key is wrapped as f[name], the form's field naming.
        String f = "doctor_registration_form_type";
        List<String> form = new ArrayList<>(Arrays.asList(f + "[email]", email, f + "[salutation]", "dr", f + "[firstName]", "Ann",
                f + "[lastName]", "Doe", f + "[mobilePhone]", "5551234567", f + "[licenseNumber]", "L-1",
                f + "[country]", "US", f + "[state]", "NY", f + "[city]", "1", f + "[zipCode]", "10001",
                f + "[streetLineOne]", "1 Main St", f + "[providerType]", "3", f + "[languages][0]", "1",
                f + "[languages_all][0]", "5", f + "[birthDate]", "01/02/1970", f + "[education]", "MD",
                f + "[profStatement]", "I listen.", f + "[specialities]", "Family Medicine",
                f + "[boardCertification]", "board_certified", f + "[affiliation]", "General Hospital",
                f + "[timezone]", "America/New_York", f + "[communication]", "video",
                f + "[plainPassword][first]", Accounts.PASSWORD, f + "[plainPassword][second]", Accounts.PASSWORD));
        // Extra pairs are added after the base ones.
        form.addAll(Arrays.asList(more));
        Accounts.post("v3/user/provider/create", form.toArray(new String[0]));
        // Confirmation lets the account log in and get a token.
        Accounts.confirm(email);
        return Accounts.token(email);
    }

    /** Opens every hour of the provider's week; a new patient with credits books the hour the day after tomorrow. */
    private static String book(String providerEmail, String patientEmail, String hour) {
        String provider = Accounts.token(providerEmail);
        // allDay is a JSON array of 24 ones, and days has seven ones, so every hour of every
        // weekday is open.
        String allDay = "[" + String.join(",", java.util.Collections.nCopies(24, "1")) + "]";
        Accounts.post("v1/save.provider.schedule", "token", provider, "schedule", allDay, "days", "[1,1,1,1,1,1,1]");
        String patient = Accounts.patient(patientEmail);
        // Buys credit so the booking can be paid.
        Accounts.post("v3/buy.product", "token", patient, "product", "credit", "amount", "10000", "stripeToken", "tok_test");
        // The date is two days ahead, formatted MM/dd/yyyy.
        String day = LocalDate.now().plusDays(2).format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        // The booking targets the provider by the id from its profile, with hour as the time.
        Accounts.post("v1/book.consultation", "token", patient, "id", info(provider).optString("id"), "date", day,
                "time", hour, "communication", "video", "reason", "Cough");
        return patient;
    }

    /** A booked call the provider confirmed, took and ended; returns its id (the history id). */
    private static String call(String providerEmail, String patientEmail) throws Exception {
        // A call defaults to 10:00.
        return call(providerEmail, patientEmail, "10");
    }

    private static String call(String providerEmail, String patientEmail, String hour) throws Exception {
        String patient = book(providerEmail, patientEmail, hour);
        String provider = Accounts.token(providerEmail);
        // Each call uses a new patient, so the patient's first request is the one just booked.
        String id = ((JSONArray) json("v1/get.patientRequests", "token", patient)).getJSONObject(0).getString("id");
        // The steps run in order: confirm, the patient joins, the provider joins, charge, end.
        Accounts.post("v1/confirm.request", "token", provider, "requestId", id);
        Accounts.post("v2/call", "token", patient, "id", id);
        Accounts.post("v2/call", "token", provider, "id", id);
        Accounts.post("v1/chargeCall", "token", provider, "id", id);
        Accounts.post("v2/endChat", "token", provider, "id", id);
        return id;
    }

    /** Opens the provider's requests from the drawer and the first request. */
    private static RequestFullInfoActivity openRequest(MainProviderActivity main) {
        // Drawer index 1 is the provider's requests.
        tap((RecyclerView) main.findViewById(R.id.drawerList), 1);
        RecyclerView list = (RecyclerView) content(main).getView().findViewById(R.id.listView);
        until(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        return next(RequestFullInfoActivity.class);
    }

    /** Fills the open certified-state dialog and saves it. */
    private static void stateDialog(Activity a, String state, String certificate) {
        Dialog dialog = dialog(a, "addEditCertifiedState");
        AdapterView<?> spinner = (AdapterView<?>) dialog.findViewById(R.id.statesSpinner);
        // There is no break, so the last matching label is selected; with no match the spinner
        // keeps its current item.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (state.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
            }
        }
        type(dialog, R.id.certificateField, certificate);
        dialog.findViewById(R.id.saveButton).performClick();
        // Runs the tasks posted by save so its effects land before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog dialog(Activity a, String tag) {
        return ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The user's photo, uploaded as the avatar dialog does. */
    private static void photo(String token) throws Exception {
        // Uploads directly with a hand-built multipart body instead of going through the app.
        HttpURLConnection c = (HttpURLConnection) new URL("http://telemed-api.example/api/v1/uploadImage?token=" + token).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        try (OutputStream out = c.getOutputStream()) {
            // The body is a single part named image, delimited by boundary b.
            out.write("--b\r\nContent-Disposition: form-data; name=\"image\"; filename=\"me.png\"\r\n\r\npng\r\n--b--\r\n"
                    .getBytes(StandardCharsets.ISO_8859_1));
        }
        assertEquals(200, c.getResponseCode());
    }

    /** The resource a row's avatar shows, or -1 for a loaded photo. */
    private static int avatar(View row) {
        Drawable shown = ((ImageView) row.findViewById(R.id.avatarView)).getDrawable();
        // getCreatedFromResId gives the drawable's resource id, or -1 when it was not made from a
        // resource.
        return shadowOf(shown).getCreatedFromResId();
    }

    private static Fragment content(MainProviderActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.providerContentFrame);
    }

    private static String text(Activity a, int id) {
        // Searching from the decor view finds views anywhere in the window.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private static JSONObject certified(String token) {
        // Returns the first certified state, or null when the array is empty.
        return info(token).optJSONArray("certifiedState").optJSONObject(0);
    }

    private static JSONObject history(String token, String id) {
        return obj("v1/get.providerCallHistoryFullInfo", "token", token, "id", id);
    }

    private static JSONObject info(String token) {
        return obj("v3/get.providerInfo", "token", token);
    }

    private static JSONObject obj(String path, String... form) {
        // The cast fails when the answer is a JSON array.
        return (JSONObject) json(path, form);
    }

    /** The backend's JSON answer to a POST. */
    private static Object json(String path, String... form) {
        try {
            // nextValue returns a JSONObject or a JSONArray depending on the answer's first token.
            return new JSONTokener(Accounts.post(path, form)).nextValue();
        } catch (Exception e) {
            // Any request or parse error becomes an AssertionError, so callers need not declare
            // it.
            throw new AssertionError(e);
        }
    }
}
