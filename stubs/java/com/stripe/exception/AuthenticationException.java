/*
 * Stand-in for the Stripe Android SDK (com.stripe), used because the billing service behind the SDK
 * is not rebuilt here: thrown when Stripe is given an unusable publishable key. Only the members
 * the app calls.
 */
package com.stripe.exception;

public class AuthenticationException extends Exception {

    public AuthenticationException(String message) {
        super(message);
    }
}
