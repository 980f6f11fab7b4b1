/*
 * Stand-in for the Stripe Android SDK (com.stripe), used because the billing service behind the SDK
 * is not rebuilt here: a card token for the server to charge. Only the members the app calls.
 */
package com.stripe.android.model;

public class Token {

    private final String mId;

    public Token(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
