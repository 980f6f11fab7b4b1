/*
 * Robolectric tests that drive the welcome, sign-in, password, e-mail confirmation, info and
 * version screens end to end against the local Backend stub. They check what the screens show or
 * start, and what the server then reports for the saved token. Each test starts screens through
 * AppTest helpers, acts on their views, and polls with until because replies arrive
 * asynchronously. Screens from earlier steps stay alive in the same process. screensLeft detaches
 * them from WebService and the Facebook session and resets the AppVersionManager statics.
 * freshStatics also empties the queue of started activities and the toast record before every
 * test.
 */
package com.lorvelin.android.myoncalldoc;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.activities.ConfirmEmailActivity;
import com.lorvelin.android.myoncalldoc.activities.InfoActivity;
import com.lorvelin.android.myoncalldoc.activities.SignInActivity;
import com.lorvelin.android.myoncalldoc.activities.info.ContactUsActivity;
import com.lorvelin.android.myoncalldoc.activities.info.DisclaimersActivity;
import com.lorvelin.android.myoncalldoc.activities.info.EditHealthHistoryActivity;
import com.lorvelin.android.myoncalldoc.activities.info.FAQActivity;
import com.lorvelin.android.myoncalldoc.activities.info.TelemedicineActivity;
import com.lorvelin.android.myoncalldoc.activities.info.TermsActivity;
import com.lorvelin.android.myoncalldoc.activities.main.MainPatientActivity;
import com.lorvelin.android.myoncalldoc.activities.main.MainProviderActivity;
import com.lorvelin.android.myoncalldoc.activities.patient.EmailIsNotConfirmedActivity;
import com.lorvelin.android.myoncalldoc.activities.registration.ForgotPasswordActivity;
import com.lorvelin.android.myoncalldoc.activities.registration.ResetPasswordActivity;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.AppVersionManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs from the welcome screen: sign in, Facebook, forgot/reset password, confirm e-mail, info, version. */
public class AccountJobsTest extends AppTest {

    @Before
    public void freshStatics() {
        // Each test must begin with no listeners left from the previous test's screens, since
        // those would react to this test's replies.
        screensLeft();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // With the started-activity queue drained and toasts cleared, each assertion sees only
        // what this test caused.
        ShadowToast.reset();
    }

    @Test
    public void signInWithEmailAndPasswordSavesTheTokenAndRemembersTheEmail() {
        Accounts.patient("pat@example.com");
        SignInActivity signIn = signIn("pat@example.com", Accounts.PASSWORD, true);
        assertEquals(MainPatientActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(signIn.isFinishing());
        // The token has been saved by the time the main screen is started, and it is checked
        // against the live server rather than only for presence.
        String token = savedToken();
        assertNotNull(token);
        assertTrue(Accounts.post("v3/get.patientInfo", "token", token).contains("pat@example.com"));
        // "remember me" keeps the e-mail for the next sign-in
        SignInActivity again = start(SignInActivity.class);
        assertEquals("pat@example.com", text(again, R.id.emailField));
        // Detaches the patient's screens before the provider signs in, so they do not answer the
        // provider's replies.
        screensLeft();

        Accounts.provider("doc@example.com", 1);
        signIn("doc@example.com", Accounts.PASSWORD, false);
        assertEquals(MainProviderActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(UserVO.getMe(RuntimeEnvironment.getApplication()).isProvider);
        // Without remember me, a fresh sign-in screen starts with an empty e-mail field.
        assertEquals("", text(start(SignInActivity.class), R.id.emailField));
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldSignsNobodyIn() {
        Accounts.patient("wrong@example.com");
        SignInActivity signIn = signIn("wrong@example.com", "not-the-password", false);
        // The server refuses the wrong password, so this toast arrives asynchronously and must be
        // polled for.
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(signIn.getString(R.string.incorrect_email_or_password), ShadowToast.getTextOfLatestToast());
        assertEquals(signIn.getString(R.string.login), text(signIn, R.id.signinButton));
        assertNull(savedToken());

        ShadowToast.reset();
        type(signIn, R.id.emailField, "");
        type(signIn, R.id.passwordField, Accounts.PASSWORD);
        click(signIn, R.id.signinButton);
        // These toasts are asserted right after the click, with no polling, so the empty-field
        // checks must run on the click itself.
        assertEquals(signIn.getString(R.string.email_field_is_empty), ShadowToast.getTextOfLatestToast());
        type(signIn, R.id.emailField, "wrong@example.com");
        type(signIn, R.id.passwordField, "");
        click(signIn, R.id.signinButton);
        assertEquals(signIn.getString(R.string.password_field_is_empty), ShadowToast.getTextOfLatestToast());
        // The pause and a main-looper idle give any late reply or posted start time to appear
        // before asserting that nothing started.
        sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(savedToken());
    }

    @Test
    public void facebookSignInCreatesTheAccountThenSignsItIn() {
        // Two rounds go through the same Facebook account: the first must create it, and the
        // second must sign in to the account that now exists.
        String[] tokens = new String[2];
        for (int i = 0; i < 2; i++) {
            screensLeft(); // the first round's screens are closed
            UserVO.setMeNull();
            click(welcome(), R.id.loginButton);
            nextActivity(SignInActivity.class); // the first round's 402 for the missing plan may open ChangePlanActivity late
            SignInActivity signIn = start(SignInActivity.class);
            click(signIn, R.id.authFacebookButton);
            nextActivity(MainPatientActivity.class); // the 402 may open ChangePlanActivity first
            tokens[i] = savedToken();
            assertNotNull(tokens[i]);
        }
        // the account exists, its address vouched for by Facebook: only the plan is missing (402, not 403)
        assertEquals("true", Accounts.post("v1/user/check-email", "email", "facebook.user@example.com"));
        for (String token : tokens) {
            assertTrue(Accounts.post("v3/get.patientInfo", "token", token).contains("plan has expired"));
        }
    }

    @Test
    public void forgotPasswordMailsAResetLinkAndRefusesAnUnknownAddress() {
        Accounts.patient("forgot@example.com");
        SignInActivity signIn = next(SignInActivity.class, welcome(), R.id.loginButton);
        type(signIn, R.id.emailField, "forgot@example.com");
        ForgotPasswordActivity forgot = next(ForgotPasswordActivity.class, signIn, R.id.forgotPasswordButton);
        // The address typed on the sign-in screen carries over to the forgot-password form.
        assertEquals("forgot@example.com", text(forgot, R.id.emailField));
        click(forgot, R.id.resetPasswordButton);
        String sent = forgot.getString(R.string.we_have_sent_an_email_to, "forgot@example.com");
        // Success shows as the description switching to the sent-mail text for that address.
        until(() -> sent.equals(text(forgot, R.id.forgotPasswordDesc)));
        assertTrue(Backend.lastMailedLink("forgot@example.com").contains("/resetting/reset/"));

        ForgotPasswordActivity unknown = start(ForgotPasswordActivity.class);
        type(unknown, R.id.emailField, "nobody@example.com");
        click(unknown, R.id.resetPasswordButton);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(unknown.getString(R.string.email_has_not_been_found), ShadowToast.getTextOfLatestToast());
        // No recorded link for the unknown address means nothing was mailed.
        assertNull(Backend.lastMailedLink("nobody@example.com"));
    }

    @Test
    public void theMailedResetLinkSetsANewPasswordAndSignsIn() {
        Accounts.patient("reset@example.com");
        // The reset mail is triggered directly through the API, since only the link it produces
        // matters here.
        Accounts.post("v1/forgot.password", "email", "reset@example.com");
        String link = Backend.lastMailedLink("reset@example.com");
        ResetPasswordActivity reset = openLink(link, ResetPasswordActivity.class);
        // The form is filled only once the change button is enabled.
        until(() -> reset.findViewById(R.id.changePasswordButton).isEnabled());
        type(reset, R.id.passwordField, "New-pass1");
        type(reset, R.id.confirmPasswordField, "New-pass1");
        click(reset, R.id.changePasswordButton);
        assertEquals(MainPatientActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Together the two logins prove the password really changed: the new one yields a token
        // and the old one no longer does.
        assertTrue(Accounts.post("v1/login", "email", "reset@example.com", "password", "New-pass1").contains("token"));
        assertFalse(Accounts.post("v1/login", "email", "reset@example.com", "password", Accounts.PASSWORD).contains("token"));

        // the link serves once: opened again it sends the user to the welcome screen
        UserVO.setMeNull();
        ResetPasswordActivity used = openLink(link, ResetPasswordActivity.class);
        next(LoginActivity.class);
        assertEquals(used.getString(R.string.incorrect_confirmation_token), ShadowToast.getTextOfLatestToast());
        assertFalse(used.findViewById(R.id.changePasswordButton).isEnabled());
    }

    @Test
    public void anUnconfirmedAccountWaitsOnItsScreenUntilTheMailedLinkConfirmsIt() {
        // Prefix of the registration form's field names. The account is created through the API,
        // so it has not been confirmed yet.
        String f = "patient_registration_form_type";
        Accounts.post("v3/users/patient/create", f + "[email]", "new@example.com", f + "[firstName]", "New",
                f + "[lastName]", "Patient", f + "[plainPassword][first]", Accounts.PASSWORD,
                f + "[plainPassword][second]", Accounts.PASSWORD, f + "[selectedPlan]", "1");
        signIn("new@example.com", Accounts.PASSWORD, false);
        next(MainPatientActivity.class);
        // the server answers 403 "email is not confirmed": the app opens its screen, signed in still
        EmailIsNotConfirmedActivity waiting = next(EmailIsNotConfirmedActivity.class);
        String token = savedToken();
        assertNotNull(token);

        String link = Backend.lastMailedLink("new@example.com");
        ConfirmEmailActivity confirm = openLink(link, ConfirmEmailActivity.class);
        until(() -> confirm.getString(R.string.confirm_email_message).equals(text(confirm, R.id.confirmEmailMessage)));
        // Polls the server, not the screen, so the next steps run only after the confirmation has
        // been stored.
        until(() -> !Accounts.post("v3/get.patientInfo", "token", token).contains("not confirmed"));
        // Buys a plan for the now confirmed account before the waiting screen is asked to move on.
        Accounts.post("v3/buy.product", "token", token, "product", "plan", "amount", "1500", "stripeToken", "tok_test");
        // each request the main screen made met the 403 and opened this screen once more
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // After confirmation, the waiting screen's button leads to the health-history form.
        click(waiting, R.id.confirmedEmailButton);
        assertEquals(EditHealthHistoryActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The confirmation screen has its own way back to the welcome screen.
        click(confirm, R.id.loginButton);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // the link serves once: opened again it says so
        ConfirmEmailActivity used = openLink(link, ConfirmEmailActivity.class);
        until(() -> used.getString(R.string.incorrect_confirmation_token).equals(text(used, R.id.confirmEmailMessage)));
    }

    @Test
    public void aTokenTheServerNoLongerKnowsIsClearedAndTheWelcomeScreenShows() {
        // A token the backend never issued is saved as if remembered, standing for a session the
        // server does not know.
        new UserVO().setToken("stale-token", true, RuntimeEnvironment.getApplication());
        start(SplashScreenActivity.class);
        // the saved token routes on, and the server's 403 for it logs out
        assertEquals(LoginActivity.class.getName(), nextActivity(LoginActivity.class));
        // The cleared preference and the session-expired toast together confirm that the 403
        // logged the user out, not just that the app navigated.
        assertNull(savedToken());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.session_expired),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyInfoActionLeadsToTheFiveInfoPages() {
        InfoActivity info = next(InfoActivity.class, welcome(), R.id.infoButton);
        // Each info page is a WebView and must have loaded its own bundled asset.
        assertPage(next(FAQActivity.class, info, R.id.faqButton), "faq.html");
        assertPage(next(TermsActivity.class, info, R.id.termsButton), "terms.html");
        assertPage(next(DisclaimersActivity.class, info, R.id.disclaimersButton), "disclaimers.html");
        assertPage(next(TelemedicineActivity.class, info, R.id.telemedicineButton), "telemedicine.html");
        // Contact us is checked only for opening its screen.
        next(ContactUsActivity.class, info, R.id.contactUsButton);
        SignInActivity signIn = start(SignInActivity.class);
        // The info action can also be reached from the sign-in screen's menu.
        assertTrue(shadowOf(signIn).clickMenuItem(R.id.actionInfo));
        next(InfoActivity.class);
    }

    @Test
    public void anUnsupportedVersionBlocksTheWelcomeScreen() throws Exception {
        LoginActivity ok = welcome();
        // Waits for the welcome screen's version check to finish against the normal data before
        // asserting that the version is supported.
        until(() -> field(AppVersionManager.class, "sNotificationShowed", null, null).equals(true));
        assertTrue(AppVersionManager.isVersionSupported());
        click(ok, R.id.loginButton);
        next(SignInActivity.class);

        File data = File.createTempFile("backend-data", ".txt");
        String text = new String(Files.readAllBytes(Paths.get("stubs/backend-data.txt")), StandardCharsets.UTF_8);
        // Writes a temp copy of the backend data with its version row replaced. The backend.data
        // property points the restarted Backend at this copy.
        Files.write(data.toPath(), text.replace("\nversion|10|10\n", "\nversion|11|12\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("backend.data", data.getPath());
        try {
            Backend.start();
            // Resets the version statics so the next welcome screen checks against the new data.
            screensLeft();
            // "Don't show again" chosen on an earlier upgrade offer hides that offer only.
            RuntimeEnvironment.getApplication().getSharedPreferences("appVersionManager10", 0).edit()
                    .putBoolean("upgradeNotShowAgain", true).commit();
            LoginActivity blocked = welcome();
            until(() -> !AppVersionManager.isVersionSupported());
            // The upgrade dialog opens by itself on the blocked welcome screen. It is removed so
            // each button can be tried.
            assertNotNull(blocked.getFragmentManager().findFragmentByTag("showUpgradeDialog"));
            blocked.getFragmentManager().beginTransaction()
                    .remove(blocked.getFragmentManager().findFragmentByTag("showUpgradeDialog")).commitNow();
            for (int id : new int[]{R.id.loginButton, R.id.becomeMemberButton, R.id.becomeProviderButton, R.id.ourProvidersButton}) {
                click(blocked, id);
                DialogFragment dialog = (DialogFragment) blocked.getFragmentManager().findFragmentByTag("showUpgradeDialog");
                // Each of the four entry buttons reopens the dialog instead of navigating, and the
                // dialog cannot be cancelled.
                assertFalse(dialog.isCancelable());
                blocked.getFragmentManager().beginTransaction().remove(dialog).commitNow();
            }
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

            // already signed in, the patient's and the provider's main screens ask as they start, and sign out
            String[] tokens = {Accounts.patient("old-app@example.com"), Accounts.provider("old-app-doc@example.com", 1)};
            // Type 0 is the patient and 1 the provider, matching the screen picked just below.
            for (int type = 0; type < 2; type++) {
                // Calling freshStatics between rounds keeps the first round's screens and started
                // activities out of the second.
                freshStatics();
                UserVO user = new UserVO();
                user.setToken(tokens[type], true, RuntimeEnvironment.getApplication());
                user.setUserType(RuntimeEnvironment.getApplication(), type);
                start(SplashScreenActivity.class);
                Class<? extends Activity> screen = type == 0 ? MainPatientActivity.class : MainProviderActivity.class;
                Activity main = next(screen);
                nextActivity(LoginActivity.class);
                // The main screen finishes itself and the token is gone, so the app signed out
                // rather than only showing the welcome screen.
                assertTrue(main.isFinishing());
                assertNull(savedToken());
            }
        } finally {
            // Restores the default data for later tests. The property must be cleared before
            // Backend.start so that the restart reads the normal file.
            screensLeft();
            System.clearProperty("backend.data");
            Backend.start();
            data.delete();
        }
    }

    // ---- helpers ----

    /** The screens a test started stay resumed here: the ones left behind stop hearing events, as when paused. */
    private static void screensLeft() {
        // Emptying WebService's observer list stops screens from earlier steps from receiving
        // replies.
        field(WebService.class, "observers", List.class, WebService.getInstance()).clear();
        // Static callback list of the Facebook session, read with a null target.
        field(com.facebook.Session.class, "sActiveSessionCallbacks", List.class, null).clear();
        // Resets both version flags to the values the version test expects before a check runs.
        setStatic(AppVersionManager.class, "sVersionSupported", true);
        setStatic(AppVersionManager.class, "sNotificationShowed", false);
    }

    private static LoginActivity welcome() {
        return start(LoginActivity.class);
    }

    /**
     * Clicks a button on one screen and returns the screen it started, through the inherited next.
     */
    private static <T extends Activity> T next(Class<T> type, Activity from, int button) {
        click(from, button);
        return next(type);
    }

    /**
     * Opens sign-in from a new welcome screen, fills both fields and sets remember me before
     * clicking. It returns the sign-in screen so callers can inspect it afterwards.
     */
    private static SignInActivity signIn(String email, String password, boolean rememberMe) {
        SignInActivity signIn = next(SignInActivity.class, welcome(), R.id.loginButton);
        type(signIn, R.id.emailField, email);
        type(signIn, R.id.passwordField, password);
        ((android.widget.CheckBox) signIn.findViewById(R.id.rememberMeField)).setChecked(rememberMe);
        click(signIn, R.id.signinButton);
        return signIn;
    }

    /** The next activity the app starts, not started here (the main screens arrive with later issues). */
    private static Intent nextStarted() {
        final Intent[] started = new Intent[1];
        // The one-element array carries the intent out of the lambda, which cannot assign a local.
        // until keeps polling while the app starts screens from asynchronous replies.
        until(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Skips started activities until one of the given class; returns its name. */
    private static String nextActivity(Class<? extends Activity> type) {
        final Intent[] started = new Intent[1];
        // While waiting, intents with no component or for another class are consumed and dropped.
        until(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && started[0].getComponent() != null && started[0].getComponent().getClassName().equals(type.getName()));
        return started[0].getComponent().getClassName();
    }

    /** Opens a mailed link as the system does: a VIEW intent to the launcher, which hands it on. */
    private static <T extends Activity> T openLink(String link, Class<T> type) {
        // An explicit VIEW intent to SplashScreenActivity carries the link as its data, and the
        // splash screen routes it from there.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link), RuntimeEnvironment.getApplication(),
                SplashScreenActivity.class);
        // setup runs the splash screen through create, start and resume, so it acts on the link.
        Robolectric.buildActivity(SplashScreenActivity.class, view).setup();
        return next(type);
    }

    private static String savedToken() {
        String token = RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.lorvelin.android.myoncalldoc.model.vo.TOKEN_PREF_NAME", Context.MODE_PRIVATE)
                .getString("com.lorvelin.android.myoncalldoc.model.vo.TOKEN_PREF_PARAMETER", "");
        // A missing preference reads as the empty default and is reported as null.
        return token.isEmpty() ? null : token;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertPage(Activity page, String asset) {
        WebView webView = (WebView) page.findViewById(R.id.webView);
        // Robolectric's WebView shadow records the last URL the view was asked to load.
        assertEquals("file:///android_asset/" + asset, shadowOf(webView).getLastLoadedUrl());
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Class<?> owner, String name, Class<T> type, Object target) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            // A null target reads a static field. The cast is unchecked, so type only guides the
            // caller's result type.
            return (T) f.get(target);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become AssertionError, so the test fails plainly.
            throw new AssertionError(e);
        }
    }

    private static void setStatic(Class<?> owner, String name, Object value) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            // Writes with a null target, so only static fields can be set.
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
