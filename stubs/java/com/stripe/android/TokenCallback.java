/*
 * Stand-in for the Stripe Android SDK (com.stripe), used because the billing service behind the SDK
 * is not rebuilt here: the answer to Stripe.createToken, given on the main looper. Only the members
 * the app calls.
 */
package com.stripe.android;

import com.stripe.android.model.Token;

public abstract class TokenCallback {

    public abstract void onError(Exception error);

    public abstract void onSuccess(Token token);
}
