package com.lorvelin.android.myoncalldoc.interfaces;

/**
 * One page of a registration flow.
 */
public interface IRegistrationPage {

    boolean isValid();

    void saveUserInput();

    int getPageNumber();
}
