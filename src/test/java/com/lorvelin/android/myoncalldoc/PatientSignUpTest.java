/*
 * Exercises the patient sign-up and payment screens under Robolectric against a backend reached
 * through Accounts and Backend. It covers picking a plan card, picking a provider type, the three
 * registration pages, the plan purchase dialog and consultation credit purchases. Tests either
 * walk the screens from LoginActivity, or seed the static registration state
 * (RegistrationPatientVO.last, PlanData.selectedPlan) and start a screen directly. They check
 * results both on screen and in the backend's patientInfo reply. Whether a card charge succeeds
 * follows the static Stripe.paid flag, which a test sets before paying and unpaid() clears
 * afterwards.
 */
package com.lorvelin.android.myoncalldoc;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.activities.buying.BuyConsultationCreditsActivity;
import com.lorvelin.android.myoncalldoc.activities.buying.BuySelectedPlanActivity;
import com.lorvelin.android.myoncalldoc.activities.info.TermsActivity;
import com.lorvelin.android.myoncalldoc.activities.main.MainPatientActivity;
import com.lorvelin.android.myoncalldoc.activities.registration.ChooseProviderActivity;
import com.lorvelin.android.myoncalldoc.activities.registration.RegistrationPatientActivity;
import com.lorvelin.android.myoncalldoc.activities.registration.SelectPlanActivity;
import com.lorvelin.android.myoncalldoc.fragments.registration.BaseRegFragmentPage;
import com.lorvelin.android.myoncalldoc.fragments.registration.ParentDialogFragment;
import com.lorvelin.android.myoncalldoc.model.data.PlanData;
import com.lorvelin.android.myoncalldoc.model.vo.PlanVO;
import com.lorvelin.android.myoncalldoc.model.vo.RegistrationPatientVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.stripe.android.Stripe;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Patient sign-up and buying: plans, provider type, registration, paying for a plan, consultation credits. */
public class PatientSignUpTest extends AppTest {

    /**
     * The card number every payment in this class types. cardValidation also checks that it is
     * displayed in groups of four.
     */
    private static final String CARD = "4242424242424242";

    /**
     * Stripe.paid is static, so without this reset, a test that sets it true would make later
     * tests' charges succeed.
     */
    @After
    public void unpaid() {
        Stripe.paid = false;
    }

    // ---- Jobs ----

    @Test
    public void pickPlan() {
        SelectPlanActivity plans = openPlans();
        // Three plan cards are in the pager, and the Individual card shows a monthly price. The
        // indicator under the pager has a measured width, so it has been laid out.
        assertEquals(3, ((ViewPager) plans.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals("$15.00 / month", text(card(plans, "Individual"), R.id.priceField));
        assertTrue(plans.findViewById(R.id.circleIndicator).getMeasuredWidth() > 0);

        assertEquals("$150.00 / year", text(card(plans, "Yearly"), R.id.priceField));
        // Choosing the yearly card records plan id 2 in both the registration state and PlanData
        // before the provider screen opens.
        card(plans, "Yearly").findViewById(R.id.choosePlanButton).performClick();
        next(ChooseProviderActivity.class);
        assertEquals(2, RegistrationPatientVO.last.selectedPlan);
        assertEquals(2, PlanData.selectedPlan.id);

        ActivityController<SelectPlanActivity> turned = Robolectric.buildActivity(SelectPlanActivity.class).setup();
        // The test recreates only after all three card fragments exist, so the check below is
        // about cards restored from a full pager.
        until(() -> turned.get().getSupportFragmentManager().getFragments().size() == 3);
        turned.recreate(); // the screen turned: the cards come back with their plans
        assertEquals("$150.00 / year", text(card(turned.get(), "Yearly"), R.id.priceField));
    }

    @Test
    public void pickProviderType() {
        ChooseProviderActivity choose = chooseProvider(1);
        AdapterView<?> spinner = (AdapterView<?>) choose.findViewById(R.id.providerTypesSpinner);
        // Four provider types, listed with Nurse Practitioner first.
        assertEquals(4, spinner.getCount());
        assertEquals("Nurse Practitioner", spinner.getItemAtPosition(0));

        // With nothing chosen, the next button only shows a toast, and peek shows that no activity
        // was queued.
        click(choose, R.id.nextButton); // nothing chosen yet
        assertEquals("Please choose a provider type", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // Pediatrician maps to provider type 2 with price "45". Skipping afterwards resets them to
        // 0 and the empty string.
        select(spinner, "Pediatrician");
        click(choose, R.id.nextButton);
        next(RegistrationPatientActivity.class);
        assertEquals(2, RegistrationPatientVO.last.provider);
        assertEquals("45", RegistrationPatientVO.last.providerPrice);

        click(choose, R.id.skipButton);
        next(RegistrationPatientActivity.class);
        assertEquals(0, RegistrationPatientVO.last.provider);
        assertEquals("", RegistrationPatientVO.last.providerPrice);
    }

    @Test
    public void registerAsPatient() throws Exception {
        // Plan 1 with provider type 2 at price 45, as the provider screen would leave it.
        RegistrationPatientActivity reg = registration(1, 2, "45");
        page1(reg, "Jane", "Roe", 30);
        page2(reg, "jane@example.com", Accounts.PASSWORD, "(555) 123-4567");
        AdapterView<?> countries = (AdapterView<?>) reg.findViewById(R.id.countryField);
        until(() -> countries.getCount() > 0 && allRepliesIn(reg)); // the first state's cities arrive before the user picks
        // California is picked while the country is still the default. Switching to Canada and
        // back then checks that the city list follows the country and returns to the state still
        // selected.
        select((AdapterView<?>) reg.findViewById(R.id.statesSpinner), "California");
        until(() -> hasCity(reg, "San Diego"));
        select(countries, "Canada");
        until(() -> hasCity(reg, "Toronto"));
        select(countries, "United States"); // California, still shown, is the state again
        until(() -> hasCity(reg, "San Diego"));
        page3(reg, "California", "San Diego");
        BuySelectedPlanActivity buy = next(BuySelectedPlanActivity.class);
        assertEquals("Amount: $60.0", text(buy, R.id.amountField)); // the plan's $15 and the provider's $45

        // check-email answers "true" once the address is registered. The form-validation test gets
        // "false" for an unregistered one.
        assertEquals("true", Accounts.post("v1/user/check-email", "email", "jane@example.com"));
        Accounts.confirm("jane@example.com");
        String token = Accounts.token("jane@example.com");
        // The plan is paid through the backend before patientInfo is read, since the unpaid tests
        // see a plan-expired message there. The state comes back as its code, and type as the
        // provider type 2 picked above.
        Accounts.post("v3/buy.product", "token", token, "product", "plan", "amount", "1500", "stripeToken", "tok_x");
        JSONObject info = new JSONObject(Accounts.post("v3/get.patientInfo", "token", token));
        assertEquals("(555) 123-4567", info.getString("phone"));
        assertEquals("San Diego", info.getJSONObject("city").getString("name"));
        assertEquals("CA", info.getString("state"));
        assertEquals("2", info.getString("type"));
    }

    @Test
    public void payForPlanUnpaid() throws Exception {
        // Plan 1 with provider price 45, with Stripe.paid left false.
        String token = registered("unpaid@example.com", 1);
        BuySelectedPlanActivity buy = buyPlan(1, "45");
        click(buy, R.id.buyButton);
        DialogFragment payment = payment(buy);
        // The pay button shows the plan's 15 plus the provider's 45, which is 60.
        assertEquals("Pay $60.0", text(payment, R.id.buyButton));
        pay(payment, CARD, "1230", "123");
        // The failed charge shows a toast, starts nothing and leaves the backend plan expired.
        until(() -> "Wrong card data".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertTrue(Accounts.post("v3/get.patientInfo", "token", token).contains("plan has expired"));
    }

    @Test
    public void buyConsultationCreditsUnpaid() throws Exception {
        // A patient account from Accounts, signed in directly in the app.
        String token = Accounts.patient("credits@example.com");
        signIn(token);
        BuyConsultationCreditsActivity buy = start(BuyConsultationCreditsActivity.class);
        AdapterView<?> spinner = (AdapterView<?>) buy.findViewById(R.id.providerTypesSpinner);
        // Provider types arrive asynchronously, so all four must be in before one is selected.
        until(() -> spinner.getCount() == 4);
        select(spinner, "Psychologist");
        // The Psychologist price shows as $60.0 before paying.
        assertEquals("Amount: $60.0", text(buy, R.id.amountField));
        click(buy, R.id.buyConsultationButton);
        pay(payment(buy), CARD, "1230", "123");
        until(() -> "Wrong card data".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure, the screen stays open and no credits reach the backend.
        assertFalse(buy.isFinishing());
        assertEquals(0.0, credits(token), 0.001);
    }

    @Test
    public void paidRunOfPlanAndCredits() throws Exception {
        // Every charge in this test succeeds.
        Stripe.paid = true;
        String token = registered("paid@example.com", 2);
        BuySelectedPlanActivity buyPlan = buyPlan(2, "45");
        click(buyPlan, R.id.buyButton);
        pay(payment(buyPlan), CARD, "1230", "123");
        next(MainPatientActivity.class);
        assertEquals("Payment completed", ShadowToast.getTextOfLatestToast());
        // Paying the yearly plan with provider price 45 leaves 45 credits on the account.
        assertEquals(45.0, credits(token), 0.001);
        JSONObject info = new JSONObject(Accounts.post("v3/get.patientInfo", "token", token));
        assertEquals(2, info.getInt("plan"));
        // the yearly plan runs a year (365 days) from today in the patient's timezone, New York when none is chosen
        assertEquals(LocalDate.now(ZoneId.of("America/New_York")).plusDays(365).format(DateTimeFormatter.ofPattern("MM/dd/yyyy")),
                info.getString("expirationDate"));

        BuyConsultationCreditsActivity buy = start(BuyConsultationCreditsActivity.class);
        AdapterView<?> spinner = (AdapterView<?>) buy.findViewById(R.id.providerTypesSpinner);
        until(() -> spinner.getCount() == 4);
        select(spinner, "Primary Care Physician");
        click(buy, R.id.buyConsultationButton);
        pay(payment(buy), CARD, "1230", "123");
        until(buy::isFinishing);
        // The credit purchase raises the balance from 45 to 94, so it adds 49. The in-app
        // UserVO.patient balance matches the backend.
        assertEquals(94.0, credits(token), 0.001);
        assertEquals(94.0, UserVO.patient.credits, 0.001);
    }

    // ---- Rules ----

    @Test
    public void organizationCodeForTheGroupPlan() {
        // Seeds the organization for the group plan card. Its provider types are what the provider
        // screen lists later, two of them.
        Backend.addOrganization("ACME-7", "Acme", true, null, 1, 4);
        SelectPlanActivity plans = openPlans();
        View group = card(plans, "Organization");
        View choose = group.findViewById(R.id.choosePlanButton);
        // The choose button stays disabled until a valid code is entered.
        assertFalse(choose.isEnabled());

        ((TextView) group.findViewById(R.id.organizationCodeField)).setText("WRONG");
        // An unknown code shows the status line asynchronously, keeps the button disabled and
        // opens nothing.
        until(() -> group.findViewById(R.id.organizationCodeStatusField).getVisibility() == View.VISIBLE);
        assertFalse(choose.isEnabled());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        ((TextView) group.findViewById(R.id.organizationCodeField)).setText("acme-7");
        // The matching code, typed in lower case, is accepted and opens the provider screen
        // without a tap on choose.
        ChooseProviderActivity provider = next(ChooseProviderActivity.class);
        ((TextView) group.findViewById(R.id.organizationCodeField)).setText(""); // back on the card
        // Clearing the code disables the button again, while the registration state keeps plan 3
        // and the organization.
        assertFalse(choose.isEnabled());
        assertEquals(3, RegistrationPatientVO.last.selectedPlan);
        assertEquals("Acme", RegistrationPatientVO.last.organization.name);
        AdapterView<?> spinner = (AdapterView<?>) provider.findViewById(R.id.providerTypesSpinner);
        until(() -> spinner.getCount() == 2); // only the organization's provider types

        click(provider, R.id.skipButton);
        RegistrationPatientActivity reg = next(RegistrationPatientActivity.class);
        // The registration page shows the code as it was typed, together with the organization
        // name.
        assertEquals("acme-7", text(reg, R.id.organizationCodeField));
        assertEquals("Acme", text(reg, R.id.organizationNameField));
        page1(reg, "Org", "Member", 40);
        page2(reg, "member@example.com", Accounts.PASSWORD, "5551234567");
        page3(reg, "Texas", "Austin");
        next(MainPatientActivity.class); // the organization pays: no payment screen
        Accounts.confirm("member@example.com");
        // After confirmation, the backend has the account on plan 3.
        assertTrue(Accounts.post("v3/get.patientInfo", "token", Accounts.token("member@example.com"))
                .contains("\"plan\":3"));
    }

    @Test
    public void underEighteenNeedsAParent() throws Exception {
        // No provider type and no price.
        RegistrationPatientActivity reg = registration(1, 0, "");
        type(reg, R.id.firstNameField, "Tim");
        type(reg, R.id.lastNameField, "Young");
        // A birth date 12 years back marks this as a child registration.
        pickBirthDate(reg, 12);
        assertTrue(RegistrationPatientVO.last.isChildRegistration);
        // An invalid parent e-mail is refused, so the dialog stays open.
        Dialog parent = parentDialog(reg, "Pam Young", "not-an-email");
        assertTrue(parent.isShowing()); // refused
        parent.dismiss();
        idle();

        click(reg, R.id.nextButton); // no parent yet: the dialog opens again, page 1 stays
        idle();
        assertEquals("1", pageNumber(reg));
        // A valid e-mail closes the dialog and stores the parent's address.
        assertFalse(parentDialog(reg, "Pam Young", "pam@example.com").isShowing());
        assertEquals("pam@example.com", RegistrationPatientVO.last.patientParentEmail);

        click(reg, R.id.nextButton);
        idle();
        page2(reg, "tim@example.com", Accounts.PASSWORD, "5551234567");
        page3(reg, null, "Toronto"); // outside the US: no state, cities by country
        // A child registration ends on the login screen with a success toast instead of a payment
        // screen, and the backend already knows the e-mail.
        next(LoginActivity.class);
        assertEquals("Registration successful", ShadowToast.getTextOfLatestToast());
        assertEquals("true", Accounts.post("v1/user/check-email", "email", "tim@example.com"));
    }

    @Test
    public void registrationFormRefusesMissingAndInvalidFields() {
        // Registers an account first, so its e-mail is taken.
        Accounts.patient("taken@example.com");
        RegistrationPatientActivity reg = registration(1, 0, "");
        // An empty page 1 does not advance and gives each empty field the red border.
        click(reg, R.id.nextButton);
        idle();
        assertEquals("1", pageNumber(reg));
        assertRed(reg, R.id.firstNameField, true);
        assertRed(reg, R.id.lastNameField, true);
        assertRed(reg, R.id.dateBirthField, true);

        type(reg, R.id.firstNameField, "Ann");
        type(reg, R.id.lastNameField, "Lee");
        pickBirthDate(reg, 25);
        click(reg, R.id.nextButton);
        idle();
        assertEquals("2", pageNumber(reg));

        // Four bad values: an address without an @, passwords that differ, and a five-digit phone
        // number.
        type(reg, R.id.emailField, "not-an-email");
        type(reg, R.id.passwordField, "ab");
        type(reg, R.id.confirmPasswordField, "abc");
        type(reg, R.id.mobilePhoneField, "12345");
        click(reg, R.id.nextButton);
        idle();
        assertEquals("2", pageNumber(reg));
        for (int id : new int[]{R.id.emailField, R.id.passwordField, R.id.confirmPasswordField, R.id.mobilePhoneField}) {
            assertRed(reg, id, true);
        }

        // Every field is now valid except that the e-mail is taken. The toast appears, only the
        // e-mail stays red and page 2 stays.
        type(reg, R.id.emailField, "taken@example.com");
        type(reg, R.id.passwordField, Accounts.PASSWORD);
        type(reg, R.id.confirmPasswordField, Accounts.PASSWORD);
        type(reg, R.id.mobilePhoneField, "5551234567");
        waitForEmailCheck(reg);
        click(reg, R.id.nextButton);
        idle();
        assertEquals("This email is already been used", ShadowToast.getTextOfLatestToast());
        assertEquals("2", pageNumber(reg));
        assertRed(reg, R.id.emailField, true);
        assertRed(reg, R.id.passwordField, false);

        // A free address lets page 2 go through to page 3.
        type(reg, R.id.emailField, "ann@example.com");
        waitForEmailCheck(reg);
        click(reg, R.id.nextButton);
        idle();
        assertEquals("3", pageNumber(reg));

        click(reg, R.id.nextButton); // terms not accepted
        idle();
        assertEquals("3", pageNumber(reg));
        // Without accepted terms, page 3 stays and the terms block gets the red border.
        assertEquals(R.drawable.rect_red_border,
                shadowOf(reg.findViewById(R.id.termsLayout).getBackground()).getCreatedFromResId());
        assertTrue(reg.findViewById(R.id.termsField).getWidth() > 0); // the screen is 320dp wide
        // Tapping the terms text opens TermsActivity. Nothing was registered, so check-email still
        // answers "false".
        click(reg, R.id.termsField);
        next(TermsActivity.class);
        assertEquals("false", Accounts.post("v1/user/check-email", "email", "ann@example.com"));
    }

    @Test
    public void couponOnThePlanPurchase() throws Exception {
        // Two coupons, one at 50% and one at 100%.
        Backend.addCoupon("HALF", 50, false);
        Backend.addCoupon("FREE", 100, false);
        String token = registered("coupon@example.com", 1);
        // Plan 1 with no provider price, so the base amount is $15.0.
        BuySelectedPlanActivity buy = buyPlan(1, "");
        assertEquals("Amount: $15.0", text(buy, R.id.amountField));

        // An unknown coupon leaves both the amount and the pay button at 15.
        type(buy, R.id.couponCodeField, "NOSUCH");
        until(() -> "This coupon is not valid".equals(text(buy, R.id.couponCodeStatusField)));
        assertEquals("Amount: $15.0", text(buy, R.id.amountField));
        click(buy, R.id.buyButton);
        assertEquals("Pay $15.0", text(payment(buy), R.id.buyButton)); // no discount
        // Dismissing the dialog and idling clears it, so the next tap's dialog is a new one.
        payment(buy).getDialog().dismiss();
        idle();

        // The lower-case code is accepted: 15 × 50% = 7.5, on both the amount and the pay button.
        type(buy, R.id.couponCodeField, "half");
        until(() -> "You are good to go!".equals(text(buy, R.id.couponCodeStatusField)));
        assertEquals("Amount: $7.5", text(buy, R.id.amountField));
        click(buy, R.id.buyButton);
        assertEquals("Pay $7.5", text(payment(buy), R.id.buyButton));
        payment(buy).getDialog().dismiss();
        idle();

        // Emptying the field clears the status line at once, with no wait.
        type(buy, R.id.couponCodeField, "");
        assertEquals("", text(buy, R.id.couponCodeStatusField));
        type(buy, R.id.couponCodeField, "FREE");
        until(() -> "You are good to go!".equals(text(buy, R.id.couponCodeStatusField)));
        click(buy, R.id.buyButton); // the coupon covers the plan: no card
        next(MainPatientActivity.class);
        assertEquals("Payment completed", ShadowToast.getTextOfLatestToast());
        // The backend now has the account on plan 1.
        assertEquals(1, new JSONObject(Accounts.post("v3/get.patientInfo", "token", token)).getInt("plan"));
    }

    @Test
    public void cardValidation() throws Exception {
        Stripe.paid = true; // only the app's own check can refuse this card
        String token = registered("card@example.com", 1);
        BuySelectedPlanActivity buy = buyPlan(1, "");
        click(buy, R.id.buyButton);
        DialogFragment payment = payment(buy);

        // The number field inserts spaces every four digits as it is typed. A lone month digit is
        // shown with the rest of the expiry mask.
        type(payment, R.id.cardNumberField, CARD);
        assertEquals("4242 4242 4242 4242", text(payment, R.id.cardNumberField));
        type(payment, R.id.expirationDateField, "1");
        assertEquals("1M/YY", text(payment, R.id.expirationDateField));
        // The pay button refuses the unfinished expiry even though charges would succeed, so the
        // plan stays expired.
        payment.getDialog().findViewById(R.id.buyButton).performClick();
        assertEquals("Wrong card data", ShadowToast.getTextOfLatestToast()); // unfinished expiry
        assertTrue(Accounts.post("v3/get.patientInfo", "token", token).contains("plan has expired"));
    }

    // ---- Helpers ----

    private static void idle() {
        // Runs the main looper's queued tasks, so dialogs and fragment transactions have taken
        // effect before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reaches the plan screen the way a user does, through the login screen's become-member
     * button. Waits until the pager has an adapter and all three card fragments.
     */
    private SelectPlanActivity openPlans() {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.becomeMemberButton);
        SelectPlanActivity plans = next(SelectPlanActivity.class);
        until(() -> ((ViewPager) plans.findViewById(R.id.viewPager)).getAdapter() != null
                && plans.getSupportFragmentManager().getFragments().size() == 3);
        return plans;
    }

    /**
     * Finds a card by its title text. Fragments without a view are skipped, and an unknown title
     * fails the test.
     */
    private static View card(SelectPlanActivity plans, String title) {
        for (Fragment f : plans.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && title.equals(text(f.getView(), R.id.titleField))) return f.getView();
        }
        throw new AssertionError("no card " + title);
    }

    /**
     * Resets the registration state and sets the plan before starting, as the plan screen would.
     * Waits until the provider types are loaded and next is enabled.
     */
    private ChooseProviderActivity chooseProvider(int plan) {
        RegistrationPatientVO.init();
        RegistrationPatientVO.last.selectedPlan = plan;
        ChooseProviderActivity choose = start(ChooseProviderActivity.class);
        AdapterView<?> spinner = (AdapterView<?>) choose.findViewById(R.id.providerTypesSpinner);
        until(() -> spinner.getCount() > 0 && choose.findViewById(R.id.nextButton).isEnabled());
        return choose;
    }

    /** The registration pages as ChooseProviderActivity leaves them: plan, provider type and its price chosen. */
    private RegistrationPatientActivity registration(int plan, int provider, String price) {
        // RegistrationPatientVO.last is reinitialised first, and then the three values the
        // activity reads are set on it.
        RegistrationPatientVO.init();
        RegistrationPatientVO.last.selectedPlan = plan;
        RegistrationPatientVO.last.provider = provider;
        RegistrationPatientVO.last.providerPrice = price;
        // PlanData.selectedPlan is pointed at the same plan, as tapping its card would do.
        selectPlan(plan);
        RegistrationPatientActivity reg = start(RegistrationPatientActivity.class);
        idle();
        return reg;
    }

    /**
     * Fills page 1 and asserts that the form moved to page 2. page2 and page3 follow the same
     * pattern for their own fields.
     */
    private void page1(RegistrationPatientActivity reg, String first, String last, int age) {
        type(reg, R.id.firstNameField, first);
        type(reg, R.id.lastNameField, last);
        pickBirthDate(reg, age);
        click(reg, R.id.nextButton);
        idle();
        assertEquals("2", pageNumber(reg));
    }

    private void page2(RegistrationPatientActivity reg, String email, String password, String phone) {
        type(reg, R.id.emailField, email);
        type(reg, R.id.passwordField, password);
        type(reg, R.id.confirmPasswordField, password);
        type(reg, R.id.mobilePhoneField, phone);
        // The e-mail check runs asynchronously after typing. Waiting for its reply before tapping
        // next keeps the result independent of timing.
        waitForEmailCheck(reg);
        click(reg, R.id.nextButton);
        idle();
        assertEquals("3", pageNumber(reg));
    }

    /**
     * A null state means an address outside the US, so Canada is picked and no state; otherwise
     * the state is picked from the states spinner. It then waits for the city in the list, types
     * the city, street and zip, ticks the certification box and taps next without checking the
     * result.
     */
    private void page3(RegistrationPatientActivity reg, String state, String city) {
        AdapterView<?> countries = (AdapterView<?>) reg.findViewById(R.id.countryField);
        until(() -> countries.getCount() > 0 && allRepliesIn(reg)); // the first state's cities arrive before the user picks
        if (state == null) {
            select(countries, "Canada");
        } else {
            select((AdapterView<?>) reg.findViewById(R.id.statesSpinner), state);
        }
        until(() -> hasCity(reg, city));
        type(reg, R.id.citySpinner, city);
        type(reg, R.id.addressLineOneField, "1 Main St");
        type(reg, R.id.zipCodeField, "90001");
        ((CheckBox) reg.findViewById(R.id.certifiedCheckBox)).setChecked(true);
        click(reg, R.id.nextButton);
    }

    /**
     * Scans the city field's adapter for an exact match.
     */
    private static boolean hasCity(Activity reg, String city) {
        Adapter a = ((AutoCompleteTextView) reg.findViewById(R.id.citySpinner)).getAdapter();
        for (int i = 0; i < a.getCount(); i++) if (city.equals(a.getItem(i))) return true;
        return false;
    }

    /** Opens the date picker from page 1 and sets a birth date the given number of years back. */
    private void pickBirthDate(RegistrationPatientActivity reg, int yearsAgo) {
        // The picker is a framework DialogFragment found by its tag. The date set is the first of
        // the current month, yearsAgo years back, and since the 1st is never after today, the age
        // is exactly yearsAgo. For example, with 12, this year's birthday has already passed on
        // any day of the month.
        click(reg, R.id.datePickerButton);
        idle();
        DialogFragment picker = (DialogFragment) reg.getFragmentManager().findFragmentByTag("Date Picker Tag");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        Calendar c = Calendar.getInstance();
        dialog.updateDate(c.get(Calendar.YEAR) - yearsAgo, c.get(Calendar.MONTH), 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Fills in the parent dialog that page 1 shows and taps "I agree". */
    private static Dialog parentDialog(Activity reg, String name, String email) {
        // Finds the dialog by tag "dialog" on the framework fragment manager. It is returned so
        // the caller can check whether it closed.
        Dialog dialog = ((ParentDialogFragment) reg.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((TextView) dialog.findViewById(R.id.parentNameField)).setText(name);
        ((TextView) dialog.findViewById(R.id.parentEmailField)).setText(email);
        dialog.findViewById(R.id.iAgreeButton).performClick();
        idle();
        return dialog;
    }

    /** Lets the check-email replies arrive: the latest one counts. */
    private static void waitForEmailCheck(Activity reg) {
        until(() -> allRepliesIn(reg));
    }

    /**
     * The page number comes from the registration page fragment in fragment_container.
     */
    private static String pageNumber(Activity reg) {
        android.app.Fragment page = reg.getFragmentManager().findFragmentById(R.id.fragment_container);
        return String.valueOf(((BaseRegFragmentPage) page).getPageNumber());
    }

    /**
     * A field counts as red only when its background was created from rect_red_border. A null
     * background counts as not red.
     */
    private static void assertRed(Activity activity, int id, boolean red) {
        Drawable bg = activity.findViewById(id).getBackground();
        assertEquals(red, bg != null && shadowOf(bg).getCreatedFromResId() == R.drawable.rect_red_border);
    }

    /** A patient registered through the backend, e-mail confirmed, plan not paid, signed in in the app. */
    private String registered(String email, int plan) {
        // Registers through the backend with a plan but no group code, then confirms the e-mail
        // and gets a token. The plan is left unpaid.
        String f = "patient_registration_form_type";
        Accounts.post("v3/users/patient/create", f + "[email]", email, f + "[firstName]", "Pat", f + "[lastName]", "Payne",
                f + "[plainPassword][first]", Accounts.PASSWORD, f + "[plainPassword][second]", Accounts.PASSWORD,
                f + "[selectedPlan]", String.valueOf(plan));
        Accounts.confirm(email);
        String token = Accounts.token(email);
        signIn(token);
        return token;
    }

    /**
     * Signs the user in without the UI: it stores the token, sets user type 0 and makes the user
     * current through UserVO.setMe.
     */
    private static void signIn(String token) {
        UserVO user = new UserVO();
        user.setToken(token, false, RuntimeEnvironment.getApplication());
        user.setUserType(RuntimeEnvironment.getApplication(), 0);
        UserVO.setMe(user);
    }

    /** BuySelectedPlanActivity as registration opens it, for the plan picked and the provider price chosen. */
    private BuySelectedPlanActivity buyPlan(int plan, String providerPrice) {
        // Builds the activity directly with the extras registration would pass, after
        // PlanData.selectedPlan points at the plan.
        selectPlan(plan);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BuySelectedPlanActivity.class)
                .putExtra(BuySelectedPlanActivity.EXTRA_FROM_REGISTRATION, true)
                .putExtra(BuySelectedPlanActivity.EXTRA_PROVIDER_PRICE, providerPrice);
        return Robolectric.buildActivity(BuySelectedPlanActivity.class, intent).setup().get();
    }

    /** The plan as its card on SelectPlanActivity leaves it. */
    private static void selectPlan(int plan) {
        // Plans are fetched from the API only when the list is null or empty. If no plan has the
        // given id, selectedPlan keeps its earlier value.
        if (PlanData.getList() == null || PlanData.getList().isEmpty()) {
            PlanData.addPlansFromJSON(Accounts.get("http://telemed-api.example/api/v3/get.plans"));
        }
        for (PlanVO p : PlanData.getList()) {
            if (p.id == plan) PlanData.selectedPlan = p;
        }
    }

    private static DialogFragment payment(Activity activity) {
        // Idles first, so the dialog fragment committed by the tap is attached before the tag
        // lookup, then asserts that it is there.
        idle();
        DialogFragment payment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("showPayment");
        assertNotNull(payment);
        return payment;
    }

    /**
     * Types the three card fields into the dialog, taps its pay button and idles, so the
     * main-looper work from the tap runs.
     */
    private static void pay(DialogFragment payment, String number, String expiry, String cvc) {
        type(payment, R.id.cardNumberField, number);
        type(payment, R.id.expirationDateField, expiry);
        type(payment, R.id.cvcField, cvc);
        payment.getDialog().findViewById(R.id.buyButton).performClick();
        idle();
    }

    /**
     * Credits as the backend reports them in patientInfo.
     */
    private static double credits(String token) throws Exception {
        return new JSONObject(Accounts.post("v3/get.patientInfo", "token", token)).getDouble("credits");
    }

    /**
     * Matches by equals on the adapter's items, so the label must equal an item exactly. A missing
     * label fails the test.
     */
    private static void select(AdapterView<?> spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                until(() -> true);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    private static void type(DialogFragment dialog, int id, String value) {
        ((TextView) dialog.getDialog().findViewById(id)).setText(value);
    }

    /**
     * These readers take the TextView from a dialog, an activity or a view. Each casts, so the id
     * must name a TextView.
     */
    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
