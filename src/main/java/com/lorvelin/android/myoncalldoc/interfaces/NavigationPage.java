package com.lorvelin.android.myoncalldoc.interfaces;

import android.view.View;

/**
 * Moves a registration flow to its next or previous page. view may be null.
 */
public interface NavigationPage {

    void clickNext(View view);

    void clickBack(View view);
}
