/*
 * newInstance stores the provider's salutation and last name in the arguments. onAttach takes the
 * host activity as the listener. onCreateDialog formats the message from the arguments and
 * connects each button to one listener callback. The fragment itself is passed to the callback, so
 * the host can tell which dialog answered.
 */
package com.lorvelin.android.myoncalldoc.fragments.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lorvelin.android.myoncalldoc.R;

/**
 * Offers to e-mail the photos taken during a call to the provider. The host activity must
 * implement EmailDialogListener and gets the answer. The dialog cannot be cancelled, so one of
 * the two answers always comes back.
 */
public class SendEmailDialogFragment extends DialogFragment {

    /**
     * Keys shared by newInstance and onCreateDialog.
     */
    private static final String PROVIDER_SALUTATION_ARG = "providerSalutation";
    private static final String PROVIDER_LAST_NAME_ARG = "providerLastName";

    public interface EmailDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * Set in onAttach, so it is always the activity this fragment is attached to.
     */
    private EmailDialogListener mListener;

    public static SendEmailDialogFragment newInstance(String providerSalutation, String providerLastName) {
        SendEmailDialogFragment f = new SendEmailDialogFragment();
        Bundle args = new Bundle();
        args.putString(PROVIDER_SALUTATION_ARG, providerSalutation);
        args.putString(PROVIDER_LAST_NAME_ARG, providerLastName);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement the listener, or this throws ClassCastException.
        mListener = (EmailDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set while the dialog is being built, so it applies to the dialog the DialogFragment
        // shows: the back key and outside touches do not close it.
        setCancelable(false);

        String salutation = getArguments().getString(PROVIDER_SALUTATION_ARG);
        String lastName = getArguments().getString(PROVIDER_LAST_NAME_ARG);
        // A null salutation or last name becomes an empty string, so String.format never prints
        // the word null. For example, a salutation of "Dr." with a null last name formats as "Dr."
        // followed by an empty name.
        String message = String.format(getString(R.string.send_email_message),
                salutation != null ? salutation : "", lastName != null ? lastName : "");

        return new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                .setTitle(R.string.send_email_title)
                .setMessage(message)
                .setPositiveButton(R.string.send_email_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The fragment is passed rather than the DialogInterface, so the host
                        // receives the DialogFragment it created.
                        mListener.onDialogPositiveClick(SendEmailDialogFragment.this);
                    }
                })
                .setNegativeButton(R.string.send_email_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative answer uses the same path as the positive one: the callback
                        // receives this fragment.
                        mListener.onDialogNegativeClick(SendEmailDialogFragment.this);
                    }
                }).create();
    }
}
