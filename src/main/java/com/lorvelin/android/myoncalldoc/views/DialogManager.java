/*
 * Static helpers that open the app's dialogs from an Activity's fragment manager. Most methods
 * follow the same steps: start a transaction, queue removal of any fragment already registered
 * under that dialog's tag, put the transaction on the back stack, then let DialogFragment.show add
 * the new fragment under the tag and commit. Because each kind of dialog keeps a fixed tag, a
 * repeated call replaces the dialog already showing. The two payment overloads share one tag so
 * closePaymentDialog can find either. showAlertWithOkButton instead builds a plain AlertDialog on
 * the UI thread, with no fragment.
 */
package com.lorvelin.android.myoncalldoc.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.fragments.patient.PaymentDialogFragment;
import com.lorvelin.android.myoncalldoc.fragments.provider.AddStateDialogFragment;
import com.lorvelin.android.myoncalldoc.fragments.provider.ChangePasswordDialogFragment;
import com.lorvelin.android.myoncalldoc.fragments.provider.NeedLoginDialogFragment;
import com.lorvelin.android.myoncalldoc.fragments.provider.ProviderRatesDialogFragment;
import com.lorvelin.android.myoncalldoc.fragments.utils.AlertDialogFragment;
import com.lorvelin.android.myoncalldoc.fragments.utils.ChangeAvatarDialogFragment;
import com.lorvelin.android.myoncalldoc.fragments.utils.RateAppFragment;
import com.lorvelin.android.myoncalldoc.fragments.utils.UpgradeDialog;
import com.lorvelin.android.myoncalldoc.model.vo.StateVO;

import java.util.List;

public class DialogManager {

    public static void showNeedLoginDialog(Activity activity) {
        String tagDialog = "needLoginDialog";
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        Fragment prev = activity.getFragmentManager().findFragmentByTag(tagDialog);
        // Removing the old instance in the same transaction that adds the new one keeps two
        // dialogs with the same tag from stacking when the method is called twice in a row.
        if (prev != null) {
            ft.remove(prev);
        }
        // With the transaction on the back stack, dismissing the dialog or pressing Back pops it,
        // which undoes the add and also the removal queued above.
        ft.addToBackStack(null);

        DialogFragment newFragment = NeedLoginDialogFragment.newInstance();
        // show adds the fragment to ft under tagDialog and commits ft itself, so ft must not be
        // committed beforehand.
        newFragment.show(ft, tagDialog);
    }

    /**
     * providerId is passed straight to the rates fragment, and a second call replaces an open
     * rates dialog.
     */
    public static void showProviderRatesDialog(Activity activity, String providerId) {
        String tagDialog = "providerRatesDialog";
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        Fragment prev = activity.getFragmentManager().findFragmentByTag(tagDialog);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment newFragment = ProviderRatesDialogFragment.newInstance(providerId);
        newFragment.show(ft, tagDialog);
    }

    /**
     * All four values are forwarded unchanged to AddStateDialogFragment.newInstance.
     */
    public static void showAddCertifiedStateDialog(Activity activity, String state, String certificate,
                                                   int providerStateId, List<StateVO> states) {
        String tagDialog = "addEditCertifiedState";
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        Fragment prev = activity.getFragmentManager().findFragmentByTag(tagDialog);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment newFragment = AddStateDialogFragment.newInstance(state, certificate, providerStateId, states);
        newFragment.show(ft, tagDialog);
    }

    public static void showChangePasswordDialog(Activity activity) {
        String tagDialog = "changePasswordDialog";
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        Fragment prev = activity.getFragmentManager().findFragmentByTag(tagDialog);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment newFragment = ChangePasswordDialogFragment.newInstance();
        newFragment.show(ft, tagDialog);
    }

    public static void showChangeAvatar(Activity activity) {
        String tagDialog = "showChangeAvatar";
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        Fragment prev = activity.getFragmentManager().findFragmentByTag(tagDialog);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment newFragment = ChangeAvatarDialogFragment.newInstance();
        newFragment.show(ft, tagDialog);
    }


    /**
     * This method neither writes nor applies the editor; it only hands it to RateAppFragment.
     */
    public static void showRateDialog(Activity activity, SharedPreferences.Editor editor) {
        String tagDialog = "showRateDialog";
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        Fragment prev = activity.getFragmentManager().findFragmentByTag(tagDialog);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment newFragment = RateAppFragment.newInstance(editor);
        newFragment.show(ft, tagDialog);
    }

    /**
     * editor, supported and message are forwarded unchanged to UpgradeDialog.newInstance.
     */
    public static void showUpgradeDialog(Activity activity, SharedPreferences.Editor editor,
                                         boolean supported, String message) {
        String tagDialog = "showUpgradeDialog";
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        Fragment prev = activity.getFragmentManager().findFragmentByTag(tagDialog);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment newFragment = UpgradeDialog.newInstance(editor, supported, message);
        newFragment.show(ft, tagDialog);
    }

    /**
     * Both payment overloads use the tag showPayment, so opening either one replaces an open
     * payment dialog, and closePaymentDialog can dismiss whichever is showing.
     */
    public static void showPaymentDialog(Activity activity, float credits, String couponCode,
                                         float discount, ProgressDialog progressDialog) {
        String tagDialog = "showPayment";
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        Fragment prev = activity.getFragmentManager().findFragmentByTag(tagDialog);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment newFragment = PaymentDialogFragment.newInstance(credits, couponCode, discount,
                progressDialog);
        newFragment.show(ft, tagDialog);
    }

    /**
     * Same steps as the overload above, except that providerPrice is also forwarded to
     * PaymentDialogFragment.
     */
    public static void showPaymentDialog(Activity activity, float credits, String couponCode,
                                         float discount, ProgressDialog progressDialog, int providerPrice) {
        String tagDialog = "showPayment";
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        Fragment prev = activity.getFragmentManager().findFragmentByTag(tagDialog);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment newFragment = PaymentDialogFragment.newInstance(credits, couponCode, discount,
                progressDialog, providerPrice);
        newFragment.show(ft, tagDialog);
    }

    /**
     * Closes the payment dialog's window directly instead of building a transaction; when no
     * fragment carries the tag, nothing happens.
     */
    public static void closePaymentDialog(Activity activity) {
        String tagDialog = "showPayment";
        Fragment prev = activity.getFragmentManager().findFragmentByTag(tagDialog);
        if (prev != null) {
            DialogFragment df = (DialogFragment) prev;
            df.getDialog().dismiss();
        }
    }

    /**
     * Every alert shares the tag alertDialog, so a new alert replaces one still on screen instead
     * of opening on top of it.
     */
    public static void showAlert(Activity activity, String title, String content) {
        String tagDialog = "alertDialog";
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        Fragment prev = activity.getFragmentManager().findFragmentByTag(tagDialog);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment newFragment = AlertDialogFragment.newInstance(title, content);
        newFragment.show(ft, tagDialog);
    }

    /**
     * Unlike the other methods, this one uses no fragment or tag, so repeated calls can stack
     * alerts. Posting to the UI thread lets callers invoke it from a background thread.
     */
    public static void showAlertWithOkButton(final Activity activity, final String title,
                                             final String content) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme).setTitle(title)
                        .setMessage(content)
                        .setNeutralButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    // The click handler is empty because an AlertDialog button
                                    // closes the dialog by itself after the click.
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create();
                dialog.show();
            }
        });
    }
}
