/*
 * Stand-in for the Stripe Android SDK (com.stripe), used because the billing service behind the SDK
 * is not rebuilt here. No payment can be made here, so createToken answers unpaid:
 * TokenCallback.onError. Only test code may set Stripe.paid to true, which makes createToken answer
 * onSuccess with a "tok_" token; the app never sets it. Only the members the app calls.
 */
package com.stripe.android;

import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.AuthenticationException;

import java.security.SecureRandom;

public class Stripe {

    /** For test code only: when true, createToken answers with a token instead of an error. */
    public static boolean paid;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String mPublishableKey;

    public Stripe(String publishableKey) throws AuthenticationException {
        if (publishableKey == null || publishableKey.trim().isEmpty()) {
            throw new AuthenticationException("Invalid publishable key: none was given");
        }
        if (publishableKey.startsWith("sk_")) {
            throw new AuthenticationException("Invalid publishable key: a secret key cannot be used to create a token");
        }
        mPublishableKey = publishableKey;
    }

    public void createToken(final Card card, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!card.validateCard()) {
                    callback.onError(new Exception("Your card's details are incorrect."));
                } else if (!paid) {
                    callback.onError(new Exception("Payments are not available: no payment service is reachable."));
                } else {
                    callback.onSuccess(new Token("tok_" + randomHex(12)));
                }
            }
        });
    }

    private static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
