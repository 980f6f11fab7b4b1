package com.lorvelin.android.myoncalldoc.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.lorvelin.android.myoncalldoc.views.DialogManager;

/**
 * This class contains methods to allow developers to prompt their app users for ratings.
 * <p>
 * To incorporate this class into your app:
 * <p/>
 * In your main activity's onCreate method (or some other place that's always called upon opening your app), call AppRater.appLaunched(this).
 */
public class AppRater {
	private final static int DAYS_UNTIL_PROMPT = 3;
	private final static int LAUNCHES_UNTIL_PROMPT = 3;

	public static void appLaunched(Context mContext) {
		// Once "dontshowagain" is set, launches stop being counted and the prompt never returns.
		SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);

		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// Zero means no first launch was recorded yet, so the current time becomes the start of
		// the waiting period.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// check if app has not been launched enough times or a certain amount of time has not been passed
		if (launch_count < LAUNCHES_UNTIL_PROMPT
				|| System.currentTimeMillis() < date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {

		}
		else {
			// Reached from the third launch once 3 days have passed. The context must be an
			// Activity here, or the cast throws. The wait is 3*24*60*60*1000 = 259,200,000 ms,
			// which still fits in an int.
			DialogManager.showRateDialog((Activity) mContext, editor);
		}

		editor.commit();
	}
}
