/*
 * Robolectric tests that drive the patient's account screens in the JVM: credits, settings,
 * password change, logout, profile and avatar editing, health history, plan change and the
 * expired-plan path. Each checks the views the app shows and also what the backend returns
 * afterwards. Most tests call signedIn, which stores a fresh patient's token through UserVO, then
 * open MainPatientActivity and tap drawer rows; others build the screen directly with Robolectric
 * controllers. The text, rows and rowText helpers read results back from views, and Accounts.post
 * reads them from the backend.
 */
package com.lorvelin.android.myoncalldoc;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.activities.buying.BuyConsultationCreditsActivity;
import com.lorvelin.android.myoncalldoc.activities.buying.BuySelectedPlanActivity;
import com.lorvelin.android.myoncalldoc.activities.info.EditHealthHistoryActivity;
import com.lorvelin.android.myoncalldoc.activities.info.EditProfileActivity;
import com.lorvelin.android.myoncalldoc.activities.info.FamilyHealthHistoryActivity;
import com.lorvelin.android.myoncalldoc.activities.info.HealthHistoryActivity;
import com.lorvelin.android.myoncalldoc.activities.info.ProfileActivity;
import com.lorvelin.android.myoncalldoc.activities.main.MainPatientActivity;
import com.lorvelin.android.myoncalldoc.activities.patient.ChangePlanActivity;
import com.lorvelin.android.myoncalldoc.fragments.provider.PlanSelectFragment;
import com.lorvelin.android.myoncalldoc.fragments.utils.ChangeAvatarDialogFragment;
import com.lorvelin.android.myoncalldoc.model.constants.Preference;
import com.lorvelin.android.myoncalldoc.model.data.PlanData;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.WebService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The patient's account screens, reached from MainPatientActivity's drawer (Credits 3, Settings 4). */
public class PatientAccountTest extends AppTest {

    /**
     * Static, so it keeps counting across the per-test instances JUnit creates; each signedIn()
     * call gets the next email (patient1@, patient2@, ...) and accounts never collide within a
     * run.
     */
    private static int count;

    /**
     * PlanData.selectedPlan and ChangeAvatarDialogFragment.savedAvatarPath are statics that
     * outlive a test. Without this reset, a value left by an earlier test could satisfy the
     * plan-id or avatar-path assertions below.
     */
    @Before
    public void freshState() {
        PlanData.selectedPlan = null;
        ChangeAvatarDialogFragment.savedAvatarPath = null;
    }

    @Test
    public void creditsShowTheBalanceAndBuyOpensTheCreditPurchase() {
        String token = signedIn();
        // The credit purchase is posted before the screen opens, so the balance is already on the
        // backend. The amount is in cents: 1250 / 100 gives the "$12.50" the balance check
        // expects.
        Accounts.post("v3/buy.product", "token", token, "product", "credit", "amount", "1250", "stripeToken", "tok_test");
        MainPatientActivity main = main();
        View credits = drawer(main, 3);
        TextView balance = credits.findViewById(R.id.balanceField);
        // The balance arrives after the fragment is shown, so the check is re-run through until
        // rather than asserted once.
        until(() -> "$12.50".equals(balance.getText().toString()));
        credits.findViewById(R.id.buyButton).performClick();
        next(BuyConsultationCreditsActivity.class);
    }

    @Test
    public void settingsShowPlanExpiryTimezoneBuildAndTheJingleSwitchSilencesTheSplash() throws Exception {
        String token = signedIn();
        // Read straight from the backend, so the expected expiry date and timezone name come from
        // the same record the settings screen loads.
        JSONObject info = new JSONObject(Accounts.post("v3/get.patientInfo", "token", token));
        View settings = drawer(main(), 4);
        TextView expiry = settings.findViewById(R.id.remainingDaysField);
        until(() -> info.optString("expirationDate").equals(expiry.getText().toString()));
        assertEquals(text(R.string.monthly), text(settings, R.id.currentPlanTypeField));
        assertEquals("Timezone: " + info.getJSONObject("timezone").getString("name"), text(settings, R.id.timezoneField));
        // Hard-coded build string; it has to follow the app's version name and code.
        assertEquals("Build 3.0.10 (10)", text(settings, R.id.buildVersionField));

        View jingle = settings.findViewById(R.id.jingleSwitch);
        // The first tap writes "1" under Preference.AUDIO_OFF in the AUDIO preferences.
        jingle.performClick();
        assertEquals("1", audioPreference());
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
        // Services started earlier were drained just above, so the null check that follows sees
        // only what the splash itself started. With the preference at "1", that is nothing.
        start(SplashScreenActivity.class);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // A second tap writes "0", so the switch toggles the value rather than only setting it.
        jingle.performClick();
        assertEquals("0", audioPreference());
    }

    @Test
    public void changePasswordRefusesAWrongOldPasswordAndTheNewOneSignsIn() throws Exception {
        String email = "pass@example.com";
        signedIn(email);
        MainPatientActivity main = main();
        View settings = drawer(main, 4);
        // View.performClick returns true only when a click listener is attached. The lambda
        // therefore retries until the settings fragment has wired the row, and the click happens
        // exactly once.
        until(() -> settings.findViewById(R.id.changePasswordLayout).performClick());
        // Idling the main looper lets the dialog fragment's transaction run, so findFragmentByTag
        // can find it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("changePasswordDialog");
        View form = dialog.getView();
        ((TextView) form.findViewById(R.id.currentPasswordField)).setText("not-my-password");
        ((TextView) form.findViewById(R.id.newPasswordField)).setText("Better-pass-2");
        ((TextView) form.findViewById(R.id.confirmNewPasswordField)).setText("Better-pass-2");
        form.findViewById(R.id.saveButton).performClick();
        // A wrong current password must produce the wrong_password toast and leave the dialog open
        // for another try.
        until(() -> text(R.string.wrong_password).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isAdded());

        ((TextView) form.findViewById(R.id.currentPasswordField)).setText(Accounts.PASSWORD);
        // The same form is saved again, now with the real current password, which should close the
        // dialog.
        form.findViewById(R.id.saveButton).performClick();
        until(() -> !dialog.isAdded());
        // Logging in with the new password yields a token and the old one does not, so the change
        // reached the backend and not just the UI.
        assertTrue(new JSONObject(Accounts.post("v1/login", "email", email, "password", "Better-pass-2")).has("token"));
        assertFalse(new JSONObject(Accounts.post("v1/login", "email", email, "password", Accounts.PASSWORD)).has("token"));
    }

    @Test
    public void logoutShowsTheWelcomeScreenAndTheSplashThenShowsItToo() {
        signedIn();
        MainPatientActivity main = main();
        View settings = drawer(main, 4);
        until(() -> settings.findViewById(R.id.logoutLayout).performClick());
        next(LoginActivity.class);
        // Logout finishes the main screen as well as opening the login screen, so back cannot
        // return to it.
        assertTrue(main.isFinishing());
        assertNull(UserVO.getMe(main).getToken(main));
        // Restarting from the splash also lands on LoginActivity, so the cleared token stays
        // cleared.
        start(SplashScreenActivity.class);
        next(LoginActivity.class);
    }

    @Test
    public void profileEditIsSavedAndTheProfileShowsIt() {
        signedIn();
        View settings = drawer(main(), 4);
        until(() -> settings.findViewById(R.id.profileLayout).performClick());
        // follow is used instead of next so the profile controller can be paused and resumed
        // around the edit screen.
        ActivityController<ProfileActivity> profile = follow(ProfileActivity.class);
        shadowOf(profile.get()).clickMenuItem(R.id.actionEditProfile);
        // Paused as if the edit screen covered it; it is resumed only after the editor is
        // destroyed, the lifecycle order a real return would follow.
        profile.pause();
        ActivityController<EditProfileActivity> editing = follow(EditProfileActivity.class);
        EditProfileActivity edit = editing.get();
        // Typing waits until the timezone spinner has entries, so the save is not made with an
        // empty timezone list.
        until(() -> ((android.widget.Spinner) edit.findViewById(R.id.timezoneForm)).getCount() > 0);
        type(edit, R.id.firstNameForm, "Patricia");
        type(edit, R.id.mobilePhoneForm, "5559876543");
        type(edit, R.id.zipCodeForm, "10001");
        shadowOf(edit).clickMenuItem(R.id.actionDoneEdit);
        until(edit::isFinishing);
        editing.pause().stop().destroy();
        profile.resume();
        // The profile only shows the new name after it resumes and reloads, so this waits for it.
        until(() -> text(profile.get().findViewById(android.R.id.content), R.id.fullNameField).contains("Patricia"));
        assertTrue(rows(profile.get().findViewById(R.id.fullInfoFields)).contains("5559876543"));
        assertTrue(rows(profile.get().findViewById(R.id.fullInfoFields)).contains("10001"));
    }

    @Test
    public void theProfileEditorOpenedWithNoPatientLoadedLoadsIt() {
        signedIn(); // the token kept, nothing loaded yet, as when the system opens the screen in a new process
        EditProfileActivity edit = start(EditProfileActivity.class);
        // "Pat" is the first name the signed-in account carries; seeing it proves the editor
        // fetched the patient itself.
        until(() -> "Pat".equals(text(edit.findViewById(android.R.id.content), R.id.firstNameForm)));
    }

    @Test
    public void doneBeforeTheTimezonesArriveSavesWithThePatientsTimezone() {
        String token = signedIn();
        String f = "patient_profile_form_type";
        // The profile is seeded with country, state and phone, giving the save real values to
        // carry besides the edited name.
        Accounts.post("v3/user/profile/edit", "token", token, f + "[country]", "US", f + "[state]", "CA",
                f + "[mobilePhone]", "5551234567");
        main();
        // Only created, not started or resumed, so the Done tap below happens while its loading
        // requests are still outstanding.
        ActivityController<EditProfileActivity> editing = Robolectric.buildActivity(EditProfileActivity.class).create();
        type(editing.get(), R.id.firstNameForm, "Patsy");
        shadowOf(editing.get()).clickMenuItem(R.id.actionDoneEdit); // its requests not answered yet
        // The rest of the lifecycle runs only after Done, and the save must still finish and close
        // the screen.
        editing.start().resume().visible();
        until(editing.get()::isFinishing);
        // Passing means the save went through even though it was pressed before the timezones
        // arrived.
        assertTrue(Accounts.post("v3/get.patientInfo", "token", token).contains("Patsy"));
    }

    @Test
    public void aPictureFromTheGalleryBecomesTheAvatarTheProfileShows() throws Exception {
        String token = signedIn();
        ActivityController<ProfileActivity> profile = controller(ProfileActivity.class);
        // The editor reached from the profile reads the loaded patient, so this waits for UserVO
        // to finish loading.
        until(() -> UserVO.isInitialized);
        shadowOf(profile.get()).clickMenuItem(R.id.actionEditProfile);
        profile.pause();
        EditProfileActivity edit = next(EditProfileActivity.class);
        click(edit, R.id.changeAvatarButton);
        DialogFragment dialog = (DialogFragment) edit.getFragmentManager().findFragmentByTag("showChangeAvatar");
        dialog.getView().findViewById(R.id.galleryButton).performClick();
        // The gallery button launches for a result; the intent it sent is kept so the result can
        // be delivered back against it.
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        // A real 40x30 PNG is written to the cache so the Uri handed back points at a decodable
        // image.
        File picture = new File(edit.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        until(() -> !dialog.isAdded());
        // The dialog closes only after the picked image has been processed, and the saved path is
        // set by then.
        assertNotNull(ChangeAvatarDialogFragment.savedAvatarPath);

        String photo = new JSONObject(Accounts.post("v3/get.patientInfo", "token", token)).getString("photoURL");
        // The backend stores a relative path under uploads/avatars/, and fetching it from the host
        // returns content, so the file was uploaded.
        assertTrue(photo.startsWith("uploads/avatars/"));
        assertTrue(Accounts.get("http://telehealth.example/" + photo).length() > 0);
        edit.finish();
        profile.resume();
        // UserVO keeps the photo URL with the host prefixed to the backend's relative path.
        until(() -> ("http://telehealth.example/" + photo).equals(UserVO.patient.photoURL));
        ImageView avatar = profile.get().findViewById(R.id.avatarView);
        // The avatar view holds a BitmapDrawable only once the image has been loaded.
        until(() -> avatar.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void healthHistoryShowsTheSavedAnswersAndTheFamily() {
        String token = signedIn();
        // The answers are seeded with the bracketed form keys the history endpoint takes: one drug
        // and one family member at index 0.
        Accounts.post("v1/save.healthHistory", "token", token, "questionnaire[name]", "Pat Smith",
                "questionnaire[drugs][0][name]", "Aspirin", "questionnaire[drugs][0][strength]", "100 mg",
                "questionnaire[drugs][0][frequency]", "daily", "questionnaire[pharmacyName]", "Corner Pharmacy",
                "questionnaire[family_members][0][member]", "father", "questionnaire[family_members][0][gender]", "m",
                "questionnaire[family_members][0][age]", "70", "questionnaire[family_members][0][problem]", "Diabetes");
        View settings = drawer(main(), 4);
        until(() -> settings.findViewById(R.id.healthHistoryLayout).performClick());
        HealthHistoryActivity history = next(HealthHistoryActivity.class);
        // The history arrives asynchronously; the name field filling in marks the load as done.
        until(() -> "Pat Smith".equals(text(history.findViewById(android.R.id.content), R.id.fullNameField)));
        assertTrue(rows(history.findViewById(R.id.drugsList)).contains("Aspirin"));
        assertTrue(text(history.findViewById(android.R.id.content), R.id.preferredPharmacyContentField).contains("Corner Pharmacy"));
        click(history, R.id.familyHistoryButton);
        FamilyHealthHistoryActivity family = next(FamilyHealthHistoryActivity.class);
        String rows = rows(family.findViewById(R.id.familyMembersContent));
        // rows is passed as the message so a failure prints the family rows that were actually
        // shown.
        assertTrue(rows, rows.contains("father") && rows.contains("70") && rows.contains("Diabetes"));
    }

    @Test
    public void theHealthHistoryIsAskedForOnceAfterTheFirstSignInAndSaved() throws Exception {
        String token = signedIn();
        // A newly signed-in patient with no saved history is taken from the splash to main and
        // then straight into the history editor.
        start(SplashScreenActivity.class);
        next(MainPatientActivity.class);
        EditHealthHistoryActivity edit = next(EditHealthHistoryActivity.class);
        type(edit, R.id.nameContentField, "Pat Smith");
        ((CheckBox) edit.findViewById(R.id.illnessMeaslesField)).setChecked(true);
        typeRow(edit, R.id.drugsList, 0, R.id.drugNameField, "Aspirin");
        shadowOf(edit).clickMenuItem(R.id.actionDoneEdit);
        next(MainPatientActivity.class);
        assertTrue(edit.isFinishing());
        JSONObject saved = new JSONObject(Accounts.post("v3/get.healthHistory", "token", token, "id",
                String.valueOf(UserVO.patient.id)));
        assertEquals("Pat Smith", saved.getString("name"));
        // The ticked measles box is saved as "measles" in the childhoodIllness array.
        assertEquals("measles", saved.getJSONArray("childhoodIllness").getString(0));
        assertEquals("Aspirin", saved.getJSONArray("drugs").getJSONObject(0).getString("name"));
        // The backend flags the patient as having a history, so the editor is not forced on the
        // next sign-in.
        assertTrue(new JSONObject(Accounts.post("v3/get.patientInfo", "token", token)).getBoolean("hasHealthHistory"));
    }

    @Test
    public void theHealthHistoryListsAreSavedAndReadBackAsTheReplacementReturnsThem() throws Exception {
        int id = new JSONObject(Accounts.post("v3/get.patientInfo", "token", signedIn())).getInt("id");
        // hasHistory false and the patient's id are the extras the history screen is opened with
        // here.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), HealthHistoryActivity.class)
                .putExtra("patientID", id).putExtra("hasHistory", false);
        ActivityController<HealthHistoryActivity> history = Robolectric.buildActivity(HealthHistoryActivity.class, open).setup();
        shadowOf(history.get()).clickMenuItem(R.id.actionEditHistory);
        // The editor is launched for a result; its intent is kept so that result can be delivered
        // back and trigger the reload.
        ShadowActivity.IntentForResult editing = shadowOf(history.get()).getNextStartedActivityForResult();
        history.pause();
        EditHealthHistoryActivity edit = Robolectric.buildActivity(EditHealthHistoryActivity.class, editing.intent).setup().get();
        // The year is taken from the current year minus one, so it stays a past year whenever the
        // test runs.
        typeRow(edit, R.id.surgeriesList, 0, R.id.yearField, String.valueOf(java.time.Year.now().getValue() - 1));
        typeRow(edit, R.id.surgeriesList, 0, R.id.hospitalizationReasonField, "Appendectomy");
        // Rows 1, 2 and 9 are filled while earlier rows stay blank, to test that positions survive
        // the round trip.
        typeRow(edit, R.id.hospitalizationsList, 1, R.id.hospitalNameField, "General");
        typeRow(edit, R.id.drugsList, 2, R.id.drugNameField, "Ibuprofen");
        typeRow(edit, R.id.allergiesList, 0, R.id.drugReactionField, "Rash");
        ((CheckBox) edit.findViewById(R.id.energyLevelSymptomField)).setChecked(true);
        ((CheckBox) edit.findViewById(R.id.illnessMeaslesField)).setChecked(true);
        typeRow(edit, R.id.familyMembersContent, 9, R.id.healthProblemsField, "Asthma");
        shadowOf(edit).clickMenuItem(R.id.actionDoneEdit);
        until(edit::isFinishing);
        history.resume();
        // The OK result with no data is what makes the history screen read the saved record again.
        shadowOf(history.get()).receiveResult(editing.intent, Activity.RESULT_OK, null);
        until(() -> rows(history.get().findViewById(R.id.surgeriesList)).contains("Appendectomy"));
        // Blank rows are saved too: the three surgery rows come back as three rows, in order.
        assertEquals(3, ((ViewGroup) history.get().findViewById(R.id.surgeriesList)).getChildCount());
        assertTrue(rows(((ViewGroup) history.get().findViewById(R.id.hospitalizationsList)).getChildAt(1)).contains("General"));
        assertTrue(rows(((ViewGroup) history.get().findViewById(R.id.drugsList)).getChildAt(2)).contains("Ibuprofen"));
        assertTrue(rows(history.get().findViewById(R.id.allergiesList)).contains("Rash"));
        // Doubled newlines are collapsed so the check holds whatever blank lines separate the
        // symptom entries.
        assertEquals("Energy level\n", text(history.get().findViewById(android.R.id.content), R.id.symptomsListField)
                .replace("\n\n", "\n"));

        // This reference is kept and checked again after the second reload, so that update must
        // land on this same CheckBox.
        CheckBox measles = history.get().findViewById(R.id.illnessMeaslesField);
        assertTrue(measles.isChecked());

        // Opened again, the edit screen shows the lists as they came back, the child's row in its place.
        shadowOf(history.get()).clickMenuItem(R.id.actionEditHistory);
        editing = shadowOf(history.get()).getNextStartedActivityForResult();
        history.pause();
        EditHealthHistoryActivity again = Robolectric.buildActivity(EditHealthHistoryActivity.class, editing.intent).setup().get();
        // The edit screen must put each saved row back at its old index, row 9 of the family table
        // included.
        assertEquals("Asthma", rowText(again, R.id.familyMembersContent, 9, R.id.healthProblemsField));
        assertEquals("Ibuprofen", rowText(again, R.id.drugsList, 2, R.id.drugNameField));
        assertTrue(((CheckBox) again.findViewById(R.id.energyLevelSymptomField)).isChecked());
        // An illness removed there shows unticked once the history is read back.
        ((CheckBox) again.findViewById(R.id.illnessMeaslesField)).setChecked(false);
        shadowOf(again).clickMenuItem(R.id.actionDoneEdit);
        until(again::isFinishing);
        history.resume();
        shadowOf(history.get()).receiveResult(editing.intent, Activity.RESULT_OK, null);
        // Unticking in the editor and reloading must clear this same box.
        until(() -> !measles.isChecked());
    }

    @Test
    public void changePlanRefusesTheUnexpiredCurrentPlanAndBuysAnother() {
        signedIn();
        View settings = drawer(main(), 4);
        until(() -> settings.findViewById(R.id.planChangeLayout).performClick());
        ChangePlanActivity change = next(ChangePlanActivity.class);
        until(() -> plan(change, 2) != null);
        // Plan 1 is the patient's current, unexpired plan. Choosing it only toasts
        // plan_already_selected and starts no activity.
        plan(change, 1).getView().findViewById(R.id.choosePlanButton).performClick();
        assertEquals(text(R.string.plan_already_selected), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        plan(change, 2).getView().findViewById(R.id.choosePlanButton).performClick();
        next(BuySelectedPlanActivity.class);
        // Choosing plan 2 records it as PlanData.selectedPlan before the purchase screen opens.
        assertEquals(2, PlanData.selectedPlan.id);
    }

    @Test
    public void aValidOrganizationCodeBuysTheGroupPlan() throws Exception {
        String token = signedIn();
        Backend.addOrganization("ACME-7", "Acme", true, null);
        ActivityController<ChangePlanActivity> change = controller(ChangePlanActivity.class);
        // The group plan is the third card; it cannot be used until it is drawn.
        until(() -> plan(change.get(), 3) != null);
        View card = plan(change.get(), 3).getView();
        ((TextView) card.findViewById(R.id.organizationCodeField)).setText("NOT-A-CODE");
        // An unknown code shows the status field and keeps the choose button disabled.
        until(() -> card.findViewById(R.id.organizationCodeStatusField).getVisibility() == View.VISIBLE);
        assertFalse(card.findViewById(R.id.choosePlanButton).isEnabled());
        ((TextView) card.findViewById(R.id.organizationCodeField)).setText("ACME-7");
        until(change.get()::isFinishing);
        JSONObject info = new JSONObject(Accounts.post("v3/get.patientInfo", "token", token));
        assertEquals(3, info.getInt("plan"));
        assertEquals("Acme", info.getJSONArray("organizations").getJSONObject(0).getString("name"));
    }

    @Test
    public void anExpiredPlanOpensChangePlanWhoseBackLogsOut() {
        String email = "unpaid@example.com";
        String f = "patient_registration_form_type";
        // Registered with plan 1 and confirmed, but no purchase is posted, unlike the paid patient
        // signedIn creates.
        Accounts.post("v3/users/patient/create", f + "[email]", email, f + "[firstName]", "Una", f + "[lastName]", "Paid",
                f + "[plainPassword][first]", Accounts.PASSWORD, f + "[plainPassword][second]", Accounts.PASSWORD,
                f + "[selectedPlan]", "1");
        Accounts.confirm(email);
        new UserVO().setToken(Accounts.token(email), true, RuntimeEnvironment.getApplication());
        WebService.getInstance().initImageLoader(RuntimeEnvironment.getApplication()); // as the splash screen does
        start(MainPatientActivity.class);
        ChangePlanActivity change = next(ChangePlanActivity.class);
        // The plan-change screen is opened with PLAN_EXPIRED set when the patient's plan has run
        // out.
        assertTrue(change.getIntent().getBooleanExtra(ChangePlanActivity.PLAN_EXPIRED, false));
        // Each request answered 402 opens it; the expired plan itself may be renewed.
        long settled = System.currentTimeMillis() + 1500;
        // Waits a second and a half of wall time so the other requests main started can be
        // answered.
        until(() -> System.currentTimeMillis() > settled);
        // Each further launch is drained and must be the plan-change screen again; repeats are
        // allowed, other screens are not.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertEquals(ChangePlanActivity.class.getName(), i.getComponent().getClassName());
        }
        until(() -> plan(change, 1) != null);
        // Unlike the unexpired case, choosing the expired plan goes on to the purchase screen.
        plan(change, 1).getView().findViewById(R.id.choosePlanButton).performClick();
        next(BuySelectedPlanActivity.class);
        // Back from the expired-plan screen logs out: login opens and the stored token is gone.
        change.onBackPressed();
        next(LoginActivity.class);
        assertNull(UserVO.getMe(change).getToken(change));
    }

    // ---- helpers ----

    private String signedIn() {
        return signedIn("patient" + (++count) + "@example.com");
    }

    /** A paid patient whose token the app keeps, as after "remember me". */
    private String signedIn(String email) {
        // Accounts.patient returns the token; storing it through setToken makes the app start as
        // if already signed in.
        String token = Accounts.patient(email);
        new UserVO().setToken(token, true, RuntimeEnvironment.getApplication());
        return token;
    }

    /**
     * Callers get the main screen only after UserVO reports the patient loaded.
     */
    private MainPatientActivity main() {
        MainPatientActivity main = start(MainPatientActivity.class);
        until(() -> UserVO.isInitialized);
        return main;
    }

    /** Taps a drawer row as a finger would and returns the view of the fragment it shows. */
    private static View drawer(MainPatientActivity main, int position) {
        // The fragment's view is returned right after the tap, before its data arrives, so callers
        // wait on its fields.
        tap(main.findViewById(R.id.drawerList), position);
        return main.getSupportFragmentManager().findFragmentById(R.id.contentFrame).getView();
    }

    /**
     * setup takes the activity through create, start, resume and visible in one call.
     */
    private static <T extends Activity> ActivityController<T> controller(Class<T> type) {
        return Robolectric.buildActivity(type).setup();
    }

    /** As next(type), but keeps the controller so the test can pause and resume the screen. */
    private static <T extends Activity> ActivityController<T> follow(Class<T> type) {
        // A one-element array lets the lambda hand back the intent it found.
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so successive follow calls take
        // launches in order and none is seen twice.
        until(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        // The activity is built from the started intent, so it gets the extras the app passed.
        return Robolectric.buildActivity(type, started[0]).setup();
    }

    /**
     * A fragment is matched to a plan by comparing its title field with PlanData.getList().get(id
     * - 1), so ids are 1-based: id 2 reads list index 1. Fragments without a view are skipped, and
     * the null returned until the card is drawn is what the until(plan != null) waits rely on.
     */
    private static PlanSelectFragment plan(ChangePlanActivity change, int id) {
        for (android.support.v4.app.Fragment f : change.getSupportFragmentManager().getFragments()) {
            if (f instanceof PlanSelectFragment && f.getView() != null
                    && PlanData.getList().get(id - 1).title.equals(text(f.getView(), R.id.titleField))) {
                return (PlanSelectFragment) f;
            }
        }
        return null;
    }

    /**
     * row is the child index inside the list's ViewGroup, and the field is looked up only within
     * that row.
     */
    private static void typeRow(Activity activity, int list, int row, int field, String text) {
        ((TextView) ((ViewGroup) activity.findViewById(list)).getChildAt(row).findViewById(field)).setText(text);
    }

    /**
     * Reads the same row field typeRow writes, so values can be compared after the screen is
     * rebuilt.
     */
    private static String rowText(Activity activity, int list, int row, int field) {
        return text(((ViewGroup) activity.findViewById(list)).getChildAt(row), field);
    }

    private static String text(View root, int id) {
        // The cast fails with a ClassCastException if the id is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(int stringId) {
        return RuntimeEnvironment.getApplication().getString(stringId);
    }

    /** Every text under a view, one per line. */
    private static String rows(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(rows(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    private static String audioPreference() {
        // Returns null if the switch has never written the preference.
        return RuntimeEnvironment.getApplication().getSharedPreferences(Preference.AUDIO, Context.MODE_PRIVATE)
                .getString(Preference.AUDIO_OFF, null);
    }
}
