/*
 * Builds a three-button AlertDialog in onCreateDialog, so the DialogFragment can rebuild it when
 * the host is recreated. The positive and neutral buttons start SignInActivity or
 * SelectPlanActivity from the host activity, and the negative button only dismisses.
 */
package com.lorvelin.android.myoncalldoc.fragments.provider;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.SignInActivity;
import com.lorvelin.android.myoncalldoc.activities.registration.SelectPlanActivity;

/**
 * Shown when a user who is not logged in tries to call or book a provider. It offers to log in,
 * to become a member (plan selection), or to cancel.
 */
public class NeedLoginDialogFragment extends DialogFragment {

    /**
     * Takes no arguments because the dialog's text and actions are fixed.
     */
    public static NeedLoginDialogFragment newInstance() {
        return new NeedLoginDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the host activity as the context and the app's AlertDialogTheme for styling.
        return new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                .setTitle(R.string.need_login_title)
                .setMessage(R.string.need_login_message)
                .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The host is not finished, so when the user returns from sign-in they are
                        // back on the screen that showed this dialog.
                        startActivity(new Intent(getActivity(), SignInActivity.class));
                    }
                })
                .setNeutralButton(R.string.need_login_become_member, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(getActivity(), SelectPlanActivity.class));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing through the fragment removes the fragment from the fragment
                        // manager, not just the dialog window.
                        dismiss();
                    }
                }).create();
    }
}
