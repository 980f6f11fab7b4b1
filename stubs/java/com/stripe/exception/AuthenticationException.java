/*
 * Stand-in for the Stripe Android SDK (com.stripe), which cannot be had here: thrown when Stripe is
 * given an unusable publishable key. Only the members the app calls.
 */
package com.stripe.exception;

public class AuthenticationException extends Exception {

    public AuthenticationException(String message) {
        super(message);
    }
}
