package com.lorvelin.android.myoncalldoc.model.vo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import com.lorvelin.android.myoncalldoc.services.WebService;

/**
 * Keeps the current user as the static `me`, with static provider and patient profiles, and stores
 * the token, user type, remember-me flag, login and password in separate private SharedPreferences
 * files. getMe builds the user lazily through create, which loads the stored token and type and,
 * unless isInitialized is set, makes an empty profile of the matching kind and asks WebService to
 * fetch its data by token. setMe installs a user directly, and setMeNull clears all three statics.
 * Token and type setters write through to preferences so a later create can restore them.
 */
public class UserVO {

	private static final String REM_ME_PREF_NAME = "com.lorvelin.android.myoncalldoc.model.vo.REM_ME_PREF_NAME";
	private static final String REM_ME_PREF_PARAM = "com.lorvelin.android.myoncalldoc.model.vo.REM_ME_PREF_PARAM";
	private static final String ME_LOGIN_PREF_NAME = "com.lorvelin.android.myoncalldoc.model.vo.ME_LOGIN_PREF_NAME";
	private static final String ME_LOGIN_PREF_PARAM = "com.lorvelin.android.myoncalldoc.model.vo.ME_LOGIN_PREF_PARAM";
	private static final String ME_PASSWORD_PREF_NAME = "com.lorvelin.android.myoncalldoc.model.vo.ME_PASSWORD_PREF_NAME";
	private static final String ME_PASSWORD_PREF_PARAM = "com.lorvelin.android.myoncalldoc.model.vo.ME_PASSWORD_PREF_PARAM";
	private static UserVO me;
	/**
	 * When true, create skips building a profile and the web request.
	 */
	public static boolean isInitialized = false;

	public boolean isProvider;
	public static ProviderVO provider;
	public static PatientVO patient;
	private String mToken;
	private final String TOKEN_PREF_NAME = "com.lorvelin.android.myoncalldoc.model.vo.TOKEN_PREF_NAME";
	private final String TOKEN_PREF_PARAMETER = "com.lorvelin.android.myoncalldoc.model.vo.TOKEN_PREF_PARAMETER";
	private final String USER_TYPE_PREF_NAME = "com.lorvelin.android.myoncalldoc.model.vo.USER_TYPE_PREF_NAME";
	private final String USER_TYPE_PREF_PARAMETER = "com.lorvelin.android.myoncalldoc.model.vo.USER_TYPE_PREF_PARAMETER";
	private final int USER_TYPE_PROVIDER = 1;
	private final int USER_TYPE_PATIENT = 0;

	public String logoUrl;
	public Drawable logo;

	public static UserVO create(Context context){
		UserVO user = new UserVO();
		// getToken caches any stored token in mToken, and getUserType sets isProvider; both must
		// run before isProvider is checked below.
		user.getToken(context);
		user.getUserType(context);
		WebService service = WebService.getInstance();
		if (!isInitialized) {
			if (user.isProvider) UserVO.provider = new ProviderVO();
			else UserVO.patient = new PatientVO();

			// The token passed may be null if none was stored.
			if (user.isProvider) service.requestProviderInfoByToken(context, user.getToken(context));
			else service.requestPatientInfoByToken(context, user.getToken(context));
		}
		return user;
	}

	/**
	 * True once me is set through getMe or setMe, whatever the token state.
	 */
	public static boolean isLoggedIn() {
		return me != null;
	}

	public static UserVO getMe(Context context) {
		if (me == null)  me = UserVO.create(context);
		return me;
	}

    /**
     * Creates an empty provider profile only for provider users that lack one; the patient profile
     * is left as it is.
     */
    public static void setMe(UserVO user) {
		me = user;
		if (me.isProvider && provider == null){
			provider = new ProviderVO();
		}
    }

	public static void setMeNull() {
		provider = null;
		patient = null;
		me = null;
	}

	/**
	 * Without rememberMe, the token lives only in this object's memory and is gone after a
	 * restart.
	 */
	public void setToken(String token, boolean rememberMe, Context context) {
		if (rememberMe) {
			SharedPreferences settings = context.getSharedPreferences(TOKEN_PREF_NAME, Context.MODE_PRIVATE);
			settings.edit().putString(TOKEN_PREF_PARAMETER, token).apply();
		}
		mToken = token;
	}

	/**
	 * After clearToken, mToken is "" and the preference is removed, so the default "" is read and
	 * null is returned.
	 */
	public String getToken(Context context) {
		if (mToken != null && !mToken.equals("")) return mToken;
		SharedPreferences settings = context.getSharedPreferences(TOKEN_PREF_NAME, Context.MODE_PRIVATE);
		String token = settings.getString(TOKEN_PREF_PARAMETER, "");
		if (token != null && !token.equals("")) {
			mToken = token;
			return mToken;
		}
		return null;
	}

	public static boolean getRememberMe(Context context) {
		SharedPreferences settings = context.getSharedPreferences(REM_ME_PREF_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(REM_ME_PREF_PARAM, false);
	}

	public static void setRememberMe(Context context, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(REM_ME_PREF_NAME, Context.MODE_PRIVATE);
		settings.edit().putBoolean(REM_ME_PREF_PARAM, value).apply();
	}

	public static String getMeLogin(Context context) {
		SharedPreferences settings = context.getSharedPreferences(ME_LOGIN_PREF_NAME, Context.MODE_PRIVATE);
		return settings.getString(ME_LOGIN_PREF_PARAM, "");
	}

	public static void setMeLogin(Context context, String value) {
		SharedPreferences settings = context.getSharedPreferences(ME_LOGIN_PREF_NAME, Context.MODE_PRIVATE);
		settings.edit().putString(ME_LOGIN_PREF_PARAM, value).apply();
	}

	public static String getMePassword(Context context) {
		SharedPreferences settings = context.getSharedPreferences(ME_PASSWORD_PREF_NAME, Context.MODE_PRIVATE);
		return settings.getString(ME_PASSWORD_PREF_PARAM, "");
	}

	public static void setMePassword(Context context, String value) {
		SharedPreferences settings = context.getSharedPreferences(ME_PASSWORD_PREF_NAME, Context.MODE_PRIVATE);
		settings.edit().putString(ME_PASSWORD_PREF_PARAM, value).apply();
	}

	/**
	 * Sets "" rather than null; getToken treats both as having no token.
	 */
	public void clearToken(Context context) {
		mToken = "";
		SharedPreferences settings = context.getSharedPreferences(TOKEN_PREF_NAME, Context.MODE_PRIVATE);
		settings.edit().remove(TOKEN_PREF_PARAMETER).apply();
	}

	/**
	 * Updates isProvider and persists the raw value, which create later reads back through
	 * getUserType.
	 */
	public void setUserType(Context context, int userType) {
		setUserType(userType);
		SharedPreferences settings = context.getSharedPreferences(USER_TYPE_PREF_NAME, Context.MODE_PRIVATE);
		settings.edit().putInt(USER_TYPE_PREF_PARAMETER, userType).apply();
	}

	public void setUserType(int userType) {
		// Only 1 means provider; 0 or any other value means patient.
		isProvider = userType == USER_TYPE_PROVIDER;
	}

	public void getUserType(Context context) {
		SharedPreferences settings = context.getSharedPreferences(USER_TYPE_PREF_NAME, Context.MODE_PRIVATE);
		// Falls back to patient when no type was ever stored.
		int userType = settings.getInt(USER_TYPE_PREF_PARAMETER, USER_TYPE_PATIENT);
		setUserType(userType);
	}
}
