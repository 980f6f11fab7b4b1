/*
 * newInstance stores the title and message in the arguments bundle, and onCreateDialog reads them
 * back. Because the text lives in the arguments, it survives when the system recreates the
 * fragment.
 */
package com.lorvelin.android.myoncalldoc.fragments.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lorvelin.android.myoncalldoc.R;

/**
 * Alert with a title, a message and an OK button that dismisses it. The same dialog as
 * DialogManager.showAlertWithOkButton, kept by the fragment manager under its tag.
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Keys shared by newInstance and onCreateDialog; both must use the same names.
     */
    private static final String TITLE_ARG = "title";
    private static final String CONTENT_ARG = "content";

    public static AlertDialogFragment newInstance(String title, String content) {
        AlertDialogFragment f = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE_ARG, title);
        args.putString(CONTENT_ARG, content);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                .setTitle(getArguments().getString(TITLE_ARG))
                .setMessage(getArguments().getString(CONTENT_ARG))
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing through the fragment also removes it from the fragment
                        // manager under its tag.
                        dismiss();
                    }
                }).create();
    }
}
