/*
 * Handles card payments. The show methods open the payment dialog and record in static fields
 * whether the pending purchase is a plan. buy later turns the entered card into a Stripe token and
 * asks WebService for the matching charge. Because this state is static, a show call must come
 * before buy, and a later show call overwrites it. Each failure, whether an invalid card, a key
 * rejection or a token error, reaches WebService observers as a chargeNotCompleted event.
 */
package com.lorvelin.android.myoncalldoc.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import com.lorvelin.android.myoncalldoc.model.data.PlanData;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.PlanVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.views.DialogManager;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.AuthenticationException;

public class StripeService {
    private static final String TAG = "" + StripeService.class;

    /**
     * Shared between the show methods and the token callback in buy; sPlan is null for a
     * consultation.
     */
    private static boolean sIsPlan;
    private static PlanVO sPlan;

    public static void showPlanPayment(Activity activity, PlanVO plan, String coupon, float discount, ProgressDialog progressDialog) {
        sIsPlan = true;
        sPlan = plan;
        // Expects plan.price to hold an integer string such as "49"; anything else throws
        // NumberFormatException.
        DialogManager.showPaymentDialog(activity, Integer.valueOf(plan.price), coupon, discount, progressDialog);
    }

    public static void showPlanPayment(Activity activity, PlanVO plan, String coupon, float discount, ProgressDialog progressDialog, int providerPrice) {
        sIsPlan = true;
        sPlan = plan;
        DialogManager.showPaymentDialog(activity, Integer.valueOf(plan.price), coupon, discount, progressDialog, providerPrice);
    }

    public static void showConsultationPayment(Activity activity, float credits, String coupon, float discount, ProgressDialog progressDialog) {
        sIsPlan = false;
        sPlan = null;
        DialogManager.showPaymentDialog(activity, credits, coupon, discount, progressDialog);
    }

    public static void buy(final Activity activity, String cardNumber, int month, int year, String cvc, final float credits, final String couponCode, final int providerPrice) {
        Card card = new Card(cardNumber, month, year, cvc);

        final WebService webService = WebService.getInstance();

        // validateCard checks the card fields locally before any network call, so bad input never
        // reaches Stripe.
        if (!card.validateCard()) {
            webService.notifyObservers(new WebEvent("chargeNotCompleted"));
        } else {
            Stripe stripe;
            try {
                stripe = new Stripe("pk_live_YOUR_PUBLISHABLE_KEY");
            } catch (AuthenticationException e) {
                e.printStackTrace();
                webService.notifyObservers(new WebEvent("chargeNotCompleted"));
                return;
            }

            final Activity activityFinal = activity;
            // The token is created asynchronously, and the charge request is made only from
            // onSuccess.
            stripe.createToken(card, new TokenCallback() {
                @Override
                public void onSuccess(Token token) {
                    Log.d(TAG, "buy method onSuccess: sIsPlan is " + sIsPlan);
                    if (sIsPlan) {
                        Log.d(TAG, "providerPrice is: " + providerPrice);
                        // A zero providerPrice means a plain plan charge. Otherwise the provider
                        // price is added to the plan price, so a plan price of "49" with a
                        // providerPrice of 20 charges 69.
                        if (providerPrice == 0) {
                            webService.requestChargePlan(activityFinal, token.getId(), Integer.parseInt(sPlan.price), couponCode, UserVO.getMe(activityFinal).getToken(activityFinal));
                        } else {
                            // The charge type depends on the globally selected plan, not on sPlan:
                            // id 3 charges as credit, and any other id charges as plan.
                            final String chargeType = PlanData.selectedPlan.id == 3 ? "credit" : "plan";
                            webService.requestChargePlanAndCredits(activityFinal, token.getId(), (Integer.parseInt(sPlan.price) + providerPrice), couponCode, UserVO.getMe(activityFinal).getToken(activityFinal), chargeType);
                        }
                    } else {
                        // The cast truncates fractional credits, so 12.7 is charged as 12.
                        webService.requestCharge(activityFinal, token.getId(), (int) credits, couponCode, UserVO.getMe(activityFinal).getToken(activityFinal));
                    }
                }

                @Override
                public void onError(Exception error) {
                    webService.notifyObservers(new WebEvent("chargeNotCompleted"));
                }
            });
        }
    }
}
