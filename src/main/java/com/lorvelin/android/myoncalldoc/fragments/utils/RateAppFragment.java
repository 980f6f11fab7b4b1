package com.lorvelin.android.myoncalldoc.fragments.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.lorvelin.android.myoncalldoc.R;

/**
 * Asks the user to rate the app (AppRater). "Rate now" opens the store page and, like "No thanks",
 * stops the prompt for good through the "dontshowagain" flag of the "apprater" preferences.
 * "Later" only closes the dialog.
 */
public class RateAppFragment extends DialogFragment {

    /**
     * An Editor is not parcelable, so it is kept in a field rather than in the arguments.
     */
    private SharedPreferences.Editor mEditor;

    public static RateAppFragment newInstance(SharedPreferences.Editor editor) {
        RateAppFragment f = new RateAppFragment();
        f.mEditor = editor;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                .setTitle(R.string.rate_app_title)
                .setMessage(R.string.rate_app_message)
                .setPositiveButton(R.string.rate_app_rate_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage();
                        dontShowAgain();
                    }
                })
                .setNeutralButton(R.string.rate_app_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.rate_app_no_thanks, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dontShowAgain();
                        dismiss();
                    }
                }).create();
    }

    private void dontShowAgain() {
        if (mEditor != null) {
            mEditor.putBoolean("dontshowagain", true);
            mEditor.commit();
        }
    }

    /**
     * The market link needs a store app. Without one the web page of the store opens instead.
     */
    private void openStorePage() {
        String packageName = getActivity().getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
