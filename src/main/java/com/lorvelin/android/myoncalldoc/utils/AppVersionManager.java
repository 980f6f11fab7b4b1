/*
 * Decides whether the running build, read from BuildConfig.VERSION_CODE, is still supported and
 * whether a newer one should be offered, and shows at most one upgrade dialog through
 * DialogManager. The first checkVersion call does this and later calls do nothing, because the
 * result is kept in static fields for the life of the process. isVersionSupported reads the stored
 * result. It reports true until a check has found the build too old.
 */
package com.lorvelin.android.myoncalldoc.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lorvelin.android.myoncalldoc.BuildConfig;
import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.views.DialogManager;

public class AppVersionManager {
    private static final String TAG = "" + AppVersionManager.class;

    /**
     * Starts true, so callers that ask before any check treat the app as supported.
     */
    private static boolean sVersionSupported = true;
    /**
     * Set after the first check whether or not a dialog appeared. This stops later checkVersion
     * calls from repeating the check or showing a second dialog.
     */
    private static boolean sNotificationShowed;

    public static void checkVersion(Activity activity, int minSupportedVersion, int lastVersion) {
        // To avoid showing multiple dialogs.
        if (!sNotificationShowed) {
            SharedPreferences prefs = activity.getSharedPreferences("appVersionManager10", Context.MODE_PRIVATE);

            // Get current version code.
            int versionCode = BuildConfig.VERSION_CODE;
            Log.d(TAG, "Current version code: " + versionCode);
            // Check if such version is supported.
            sVersionSupported = versionCode >= minSupportedVersion;

            // An unsupported version takes priority. The upgrade offer shows only for a supported
            // version below lastVersion, unless the user chose not to see it again.
            if (!sVersionSupported) {
                showNotSupportedDialog(activity, prefs.edit());
            } else if (versionCode < lastVersion && !prefs.getBoolean("upgradeNotShowAgain", false)) {
                showUpgradeAvailable(activity, prefs.edit());
            }
            sNotificationShowed = true;
        }
    }

    public static boolean isVersionSupported() {
        return sVersionSupported;
    }

    /**
     * Differs from showUpgradeAvailable only in the boolean passed to DialogManager and the
     * message text.
     */
    public static void showNotSupportedDialog(Activity activity, SharedPreferences.Editor editor) {
        DialogManager.showUpgradeDialog(activity, editor, false,
                activity.getResources().getString(R.string.app_not_supported));
    }

    public static void showUpgradeAvailable(Activity activity, SharedPreferences.Editor editor) {
        DialogManager.showUpgradeDialog(activity, editor, true,
                activity.getResources().getString(R.string.upgrade_available));
    }
}
