package com.lorvelin.android.myoncalldoc.interfaces;

/**
 * An activity that refreshes its data when a dialog it opened reports a change.
 */
public interface IDialogInfoObserver {

    void handleDialogInfo();
}
