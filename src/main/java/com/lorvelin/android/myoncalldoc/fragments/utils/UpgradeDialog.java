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
 * Offers the store page of a newer version (AppVersionManager). For a supported version the user
 * may also choose "Later" or "Don't show again" ("upgradeNotShowAgain" in the
 * "appVersionManager10" preferences). For an unsupported version upgrading is the only choice and
 * the dialog cannot be cancelled.
 */
public class UpgradeDialog extends DialogFragment {

    private static final String SUPPORTED_ARG = "supported";
    private static final String MESSAGE_ARG = "message";

    /**
     * An Editor is not parcelable, so it is kept in a field rather than in the arguments.
     */
    private SharedPreferences.Editor mEditor;

    public static UpgradeDialog newInstance(SharedPreferences.Editor editor, boolean supported, String message) {
        UpgradeDialog f = new UpgradeDialog();
        f.mEditor = editor;
        Bundle args = new Bundle();
        args.putBoolean(SUPPORTED_ARG, supported);
        args.putString(MESSAGE_ARG, message);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean supported = getArguments().getBoolean(SUPPORTED_ARG);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                .setTitle(R.string.upgrade_dialog_title)
                .setMessage(getArguments().getString(MESSAGE_ARG))
                .setPositiveButton(R.string.upgrade_dialog_upgrade, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage();
                    }
                });

        if (supported) {
            builder.setNeutralButton(R.string.upgrade_dialog_later, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });
            builder.setNegativeButton(R.string.upgrade_dialog_dont_show_again, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (mEditor != null) {
                        mEditor.putBoolean("upgradeNotShowAgain", true);
                        mEditor.commit();
                    }
                    dismiss();
                }
            });
        }
        setCancelable(supported);

        return builder.create();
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
