/*
 * Drives the patient home screen end to end under Robolectric. A seeded patient signs in, the
 * splash screen leads to MainPatientActivity, and the tests check which fragment sits in the
 * content frame, the action-bar title, the drawer rows and the organization logo URI. Before each
 * test, freshProcess sets the static RUN_ONCE flag back to true and forgets activities started by
 * earlier tests, so next() only sees this test's launches. The rating test seeds the "apprater"
 * shared preferences and starts the home several times, resetting RUN_ONCE before each later start
 * just as freshProcess does before the first.
 */
package com.lorvelin.android.myoncalldoc;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lorvelin.android.myoncalldoc.activities.info.EditHealthHistoryActivity;
import com.lorvelin.android.myoncalldoc.activities.main.MainPatientActivity;
import com.lorvelin.android.myoncalldoc.fragments.patient.CallsHistoryPatientFragment;
import com.lorvelin.android.myoncalldoc.fragments.patient.CreditsFragment;
import com.lorvelin.android.myoncalldoc.fragments.patient.MyRequestsFragment;
import com.lorvelin.android.myoncalldoc.fragments.patient.SettingsFragment;
import com.lorvelin.android.myoncalldoc.fragments.provider.SearchProviderFragment;
import com.lorvelin.android.myoncalldoc.fragments.utils.RateAppFragment;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.SplashService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 9 of issue 5: the patient home with its drawer, and the rate-the-app prompt. */
public class PatientHomeTest extends AppTest {

    /**
     * The Robolectric application, used to read and write shared preferences, as the context for
     * intents and as the argument to shadowOf.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() throws Exception {
        // RUN_ONCE is a static field of MainPatientActivity, so it outlives a single test.
        // Reflection with setAccessible reaches it, and set(null, …) writes the static value.
        Field runOnce = MainPatientActivity.class.getDeclaredField("RUN_ONCE");
        runOnce.setAccessible(true);
        runOnce.set(null, true);
        // Without this, activities started in an earlier test would still be queued and next()
        // could return them.
        shadowOf(app).clearNextStartedActivities();
        ProviderSearchJobsTest.forgetEarlierScreens();
    }

    @Test
    public void homeShowsTheDrawerEntriesTheLogoAndOnceTheHealthHistory() {
        // This organization code is the one patient() sends as the group plan code, which is how
        // the home comes to look up this logo.
        Backend.addOrganization("ACME-5", "Acme", true, "logos/acme5.png");
        String token = patient("home@x.example", "ACME-5");
        new UserVO().setToken(token, true, app);
        start(SplashScreenActivity.class);
        // The health history editor is expected right after the home opens, for this new patient.
        MainPatientActivity home = next(MainPatientActivity.class);
        next(EditHealthHistoryActivity.class);
        // The logo URI is filled in asynchronously, so the test waits until it is non-null. The
        // expected value is the relative logo path registered above, joined to the portal base
        // URL.
        until(() -> SplashService.getOrganizationLogoUri(app) != null);
        assertEquals("http://clinic-portal.example/logos/acme5.png", SplashService.getOrganizationLogoUri(app));
        assertTrue(shown(home) instanceof SearchProviderFragment);
        assertEquals("Search providers", home.getSupportActionBar().getTitle());

        RecyclerView drawer = (RecyclerView) home.findViewById(R.id.drawerList);
        // Five rows: search providers at position 0 and the four patient screens after it.
        assertEquals(5, drawer.getAdapter().getItemCount());
        Class<?>[] screens = {CallsHistoryPatientFragment.class, MyRequestsFragment.class, CreditsFragment.class,
                SettingsFragment.class, SearchProviderFragment.class};
        // Position (i + 1) % 5 walks rows 1 to 4 and then wraps to 0. For example, i = 0 taps row
        // 1 and expects CallsHistoryPatientFragment, while i = 4 taps row 0 and expects
        // SearchProviderFragment again. The title must match the same index of patient_menu_items.
        for (int i = 0; i < screens.length; i++) {
            tapDrawer(drawer, (i + 1) % 5);
            assertTrue(i + " " + shown(home), screens[i].isInstance(shown(home)));
            assertEquals(app.getResources().getStringArray(R.array.patient_menu_items)[(i + 1) % 5],
                    home.getSupportActionBar().getTitle());
        }
        // Back from the last tapped screen returns to the one tapped before it, Settings at row 4.
        home.onBackPressed();
        until(() -> shown(home) instanceof SettingsFragment);

        // The health history screen came only once, though patientInfo arrived twice and a second home opened.
        MainPatientActivity again = Robolectric.buildActivity(MainPatientActivity.class,
                new Intent(app, MainPatientActivity.class).putExtra(MainPatientActivity.OPEN_REQUESTS_FRAGMENT_EXTRA, true))
                .setup().get();
        // Waits until patient info for this account has been loaded into UserVO.patient.
        until(() -> UserVO.patient != null && "home@x.example".equals(UserVO.patient.email));
        // The pause and the always-true until give a second health history launch time to happen,
        // so the null check below has meaning.
        sleep(300);
        until(() -> true);
        assertTrue(shown(again) instanceof MyRequestsFragment);
        // Nothing else was started. The second home showed My Requests from its extra and did not
        // reopen the health history screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        MainPatientActivity settings = Robolectric.buildActivity(MainPatientActivity.class,
                new Intent(app, MainPatientActivity.class).putExtra(MainPatientActivity.OPEN_SETTINGS_FRAGMENT_EXTRA, true))
                .setup().get();
        assertTrue(shown(settings) instanceof SettingsFragment);
    }

    @Test
    public void theThirdLaunchAfterThreeDaysAsksToRateTheAppUntilNoThanks() {
        String token = Accounts.patient("rater@x.example");
        new UserVO().setToken(token, true, app);
        // One launch is recorded, and the first launch is dated 4 days back (4 × 24 × 3600 × 1000
        // = 345,600,000 ms). So the start below is the second launch, and the third comes after
        // the three-day mark.
        app.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().putLong("launch_count", 1)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 4L * 24 * 3600 * 1000).commit();
        MainPatientActivity second = start(MainPatientActivity.class);
        assertNull(rateDialog(second));

        // Setting RUN_ONCE back makes the next start take the same first-run path the earlier
        // start took.
        resetRunOnce();
        MainPatientActivity third = start(MainPatientActivity.class);
        RateAppFragment prompt = rateDialog(third);
        assertNotNull(prompt);
        ((AlertDialog) prompt.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        until(() -> true);
        // The negative button is the refusal, and afterwards the dontshowagain preference must be
        // stored as true.
        assertTrue(app.getSharedPreferences("apprater", Context.MODE_PRIVATE).getBoolean("dontshowagain", false));

        resetRunOnce();
        // A fourth launch shows no prompt because of that stored flag.
        assertNull(rateDialog(start(MainPatientActivity.class)));
    }

    /**
     * The prompt is a framework android.app.Fragment, so it is searched for in getFragmentManager
     * rather than the support manager. Returns null when no such fragment is attached.
     */
    private static RateAppFragment rateDialog(MainPatientActivity activity) {
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof RateAppFragment) return (RateAppFragment) f;
        }
        return null;
    }

    /**
     * Uses the same reflection as freshProcess, but turns the checked exception into an
     * AssertionError, so test bodies can call it without declaring throws.
     */
    private static void resetRunOnce() {
        try {
            Field runOnce = MainPatientActivity.class.getDeclaredField("RUN_ONCE");
            runOnce.setAccessible(true);
            runOnce.set(null, true);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The screen chosen from the drawer is whichever support fragment currently sits in
     * R.id.contentFrame, or null if there is none.
     */
    private static Fragment shown(MainPatientActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
    }

    /** A finger tap on a drawer row, as the drawer's touch listener sees it. */
    private static void tapDrawer(RecyclerView list, int position) {
        // Measuring and laying out at 600 × 1200 gives the rows real bounds, so the tap lands on
        // the requested row.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 1200);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // no double tap
        tap(list, position);
        until(() -> true);
    }

    /** A patient on plan 1 whose organization (by code) gives the home its logo. */
    private static String patient(String email, String code) {
        // The prefix of the registration form's field names, each sent as prefix[field].
        String f = "patient_registration_form_type";
        // Creates the patient on plan 1 with the organization's group plan code. It then confirms
        // the e-mail, gets a token and buys the plan for amount 1500 with a test card token.
        Accounts.post("v3/users/patient/create", f + "[email]", email, f + "[firstName]", "Pat", f + "[lastName]", "Home",
                f + "[plainPassword][first]", Accounts.PASSWORD, f + "[plainPassword][second]", Accounts.PASSWORD,
                f + "[selectedPlan]", "1", f + "[groupPlanCode]", code);
        Accounts.confirm(email);
        String token = Accounts.token(email);
        Accounts.post("v3/buy.product", "token", token, "product", "plan", "amount", "1500", "stripeToken", "tok_test");
        return token;
    }
}
