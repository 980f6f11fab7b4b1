/*
 * Holds shared constants: patient request time windows in milliseconds and in minutes,
 * communication type strings and two audio key strings.
 */
package com.lorvelin.android.myoncalldoc.model.constants;

public class Preference {

	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, the same 30 minutes as the minute constant below.
	 */
	public static final long PATIENT_REQUEST_MAX_TIME_AFTER_START = 30 * 60 * 1000;
	public static final long PATIENT_REQUEST_MAX_TIME_BEFORE_START = 15 * 60 * 1000;
	public static final int PATIENT_REQUEST_MAX_MINUTES_AFTER_REQUEST = 30;
	public static final int PATIENT_REQUEST_MAX_MINUTES_BEFORE_REQUEST = 15;

	public static final String COMMUNICATION_VIDEO = "video";
	public static final String COMMUNICATION_AUDIO = "audio";

	public static final String AUDIO = "com.lorvelin.android.myoncalldoc.model.constants.AUDIO";
	public static final String AUDIO_OFF = "com.lorvelin.android.myoncalldoc.model.constants.AUDIO_PARAMETER";
}
