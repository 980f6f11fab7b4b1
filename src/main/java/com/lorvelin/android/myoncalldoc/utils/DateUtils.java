/*
 * Date and time helpers used for display. They convert a calendar date to Unix seconds and to an
 * age, render per-hour availability arrays as readable hour ranges, and build M/D/Y strings. They
 * also replace a date string with Today, Yesterday or Tomorrow, judged in the time zone of the
 * user from UserVO.getMe. getSchedule and getDayIntervals share generateTimeInterval and
 * getStringTime, which turn hour numbers from 0 to 24 into 12-hour labels.
 */
package com.lorvelin.android.myoncalldoc.utils;

import android.content.Context;
import android.util.Log;

import com.lorvelin.android.myoncalldoc.fragments.utils.DateConverter;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.Chronology;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.chrono.GJChronology;

public class DateUtils {
    private static final String TAG = "" + DateUtils.class;

    private static final int SEC_IN_DAY = 60 * 60 * 24;
    private static final int MILLISEC_IN_DAY = SEC_IN_DAY * 1000;

    public static String[] daysInWeek = new String[] {
            "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"
    };

    /**
     * Month is zero-based as Calendar expects, so 0 means January. The hour, minute and second
     * stay those of the current moment in the device zone.
     */
    public static float convertDateToTimestamp(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);

        return calendar.getTimeInMillis() / 1000;
    }

    public static int getAge(float dateBirthTimestamp) {
        Calendar dob = Calendar.getInstance();
        // Input is in seconds, the unit convertDateToTimestamp returns.
        long mSeconds = ((long) dateBirthTimestamp) * 1000;
        dob.setTime(new Date(mSeconds));
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        // Subtracts a year while this year's birthday is still ahead. For someone born 15 June
        // 2000, on 10 June 2024 the result is 24 - 1 = 23.
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)) {
            age--;
        } else if (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }

        return age;
    }

    /**
     * Transforms list of int arrays to list of timeIntervals as Strings
     * <p/>
     * Value 1 in array means the provider is available in the hour interval this position corresponds to.
     *
     * @param scheduleList
     *            list of days, in every day there are integer values that denote availability of provider on each
     *            hour
     * @return one string per day: the joined available intervals, "At any time" or a dash if none
     */
    public static String[] getSchedule(List<int[]> scheduleList) {
        if (scheduleList == null) {
            return new String[0];
        }
        int len = scheduleList.size(); // days
        String[] scheduleResult = new String[len];
        for (int day = 0; day < len; day++) {
            int[] daySchedule = scheduleList.get(day);
            int hoursInDay = daySchedule.length; // maybe should be changed to constant, to avoid generating interval
                                                 // when hour is 1, but minute 27

            int startTime = -1;
            // Counts the extra available hours after startTime, so a run covers startTime through
            // startTime + compositeTime.
            int compositeTime = 0;
            List<String> dayScheduleResultList = new ArrayList<String>();
            boolean isAvailable;
            boolean isAnyTime = true;
            for (int hour = 0; hour < hoursInDay; hour++) {
                isAvailable = daySchedule[hour] == 1;
                if (isAvailable) {
                    if (startTime == -1) {
                        startTime = hour;
                    } else {
                        compositeTime++;
                    }
                    // A run that reaches the last hour has no later 0 to close it, so it is
                    // emitted here.
                    if (hour == hoursInDay - 1) {
                        dayScheduleResultList.add(DateUtils.generateTimeInterval(startTime, compositeTime));
                    }
                } else if (startTime != -1) {
                    // A 0 closes the open run. For 0,1,1,1,0 the run starts at 1 with
                    // compositeTime 2 and is shown as "1 AM - 4 AM".
                    dayScheduleResultList.add(DateUtils.generateTimeInterval(startTime, compositeTime));
                    startTime = -1;
                    compositeTime = 0;
                }
                // Stays true only if every hour is 1. An empty day array also leaves it true and
                // gives "At any time".
                isAnyTime = isAnyTime && isAvailable;
            }
            String dayStringInfo;
            if (!isAnyTime) {
                // List.toString gives "[a, b]". Stripping the brackets leaves a comma-separated
                // list, and an empty list becomes an empty string, which is handled below.
                dayStringInfo = dayScheduleResultList.toString().replaceAll("\\[|\\]", "");
            } else {
                dayStringInfo = "At any time";
            }
            // Reached by a day with no 1s at all.
            if (dayStringInfo.length() == 0) {
                dayStringInfo = "—";
            }
            scheduleResult[day] = dayStringInfo;
        }

        return scheduleResult;
    }

    /**
     * Month is written as passed, not shifted from Calendar's zero-based form.
     */
    public static String getString(int year, int month, int day) {
        return DateConverter.addLeadingZero(String.valueOf(month)) + "/"
                + DateConverter.addLeadingZero(String.valueOf(day)) + "/" + String.valueOf(year);
    }

    /**
     * One label per hour of the day. Index 13 gives "1 PM - 2 PM" and index 23 gives "11 PM - 12
     * AM".
     */
    public static String[] getDayIntervals() {
        String[] dayIntervals = new String[24];
        for (int i = 0; i < dayIntervals.length; i++) {
            dayIntervals[i] = generateTimeInterval(i, 0);
        }

        return dayIntervals;
    }

    private static String generateTimeInterval(int startTime, int compositeTime) {
        // Adds one so the label ends when the last hour ends. A start of 9 with two extra hours
        // gives "9 AM - 12 PM".
        int lastTime = startTime + compositeTime + 1;
        String firstPart = getStringTime(startTime);
        String secondPart = getStringTime(lastTime);

        return firstPart + " - " + secondPart;
    }

    /**
     * Maps both 0 and 24 to 12 AM, so a range ending at midnight reads as 12 AM.
     */
    private static String getStringTime(int time) {
        String result;
        if (time == 0) {
            result = "12 AM";
        } else if (time < 12) {
            result = time + " AM";
        } else if (time == 12) {
            result = "12 PM";
        } else if (time == 24) {
            result = "12 AM";
        } else {
            result = String.valueOf(time - 12) + " PM";
        }

        return result;
    }

    /**
     * 
     * @param unformattedString
     *            date in format m/d/u
     * @return "Today", "Yesterday", "Tomorrow" if date is today tomorrow or yesterday or date itself
     */
    public static String maybeTomorrowString(String unformattedString, Context context) {
        String result = null;
        if (unformattedString == null) {
            return result;
        }

        // in format m/d/u
        SimpleDateFormat inputDateFormat = new SimpleDateFormat("M/d/yyyy", Locale.US);
        Date date = null;
        DateTimeZone timezone;
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing. Only text that cannot be parsed returns the input unchanged.
            date = inputDateFormat.parse(unformattedString);
            Log.d(TAG, "Parsed date: " + date);
            // Set before the zone lookup so that any failure below still returns the original
            // string.
            result = unformattedString;
        } catch (ParseException e) {
            e.printStackTrace();

            return unformattedString;
        }
        try {
            // The zone comes from the provider or patient record of UserVO.getMe. If that lookup
            // throws, the catch keeps the original string.
            if (UserVO.getMe(context).isProvider) {
                timezone = DateTimeZone.forID(UserVO.getMe(context).provider.timezone.key);
            } else {
                timezone = DateTimeZone.forID(UserVO.getMe(context).patient.timezone.key);
            }
            Chronology dateTimeZoneChronology = GJChronology.getInstance(timezone);
            DateTime currentDateTz = new DateTime(dateTimeZoneChronology);
            // withZoneRetainFields keeps the parsed wall-clock date and places it in the user's
            // zone. The typed calendar day is compared as written, without a shift from the device
            // zone.
            DateTime requestDateTz = new DateTime(date).withZoneRetainFields(timezone);
            Log.d(TAG, "tz: " + Calendar.getInstance().getTimeZone());

            Log.d(TAG, "Parsed date: " + requestDateTz);
            Log.d(TAG, "Current date time: " + currentDateTz.withTimeAtStartOfDay() + " request date to format time: "
                    + requestDateTz.withTimeAtStartOfDay());
            // The count runs from the requested day to the current day, so a past date counts
            // as positive. 1 means yesterday and -1 means tomorrow. Any other count keeps the
            // input string. Calendar days, so that a day of 23 or 25 hours (a clock change) counts
            // as one.
            long differenceDays = Days.daysBetween(requestDateTz.withTimeAtStartOfDay(), currentDateTz.withTimeAtStartOfDay()).getDays();
            Log.d(TAG, "Difference in days: " + differenceDays);
            if (differenceDays == 0) {
                // today
                result = "Today";
            } else if (differenceDays == 1) {
                result = "Yesterday";
            } else if (differenceDays == -1) {
                result = "Tomorrow";
            }
        } catch (Exception e) {
            // Errors here are only logged, and the method returns the input string.
            Log.e(TAG, "Exception while checking date: " + unformattedString);
            e.printStackTrace();
        }

        return result;
    }
    
    /**
     * Removes at most one trailing space. Null and empty strings are returned unchanged.
     */
    public static String getRidOfLastSpaceIfAny(String parsedString) {
        if (parsedString != null && parsedString.length() != 0) {
            if (parsedString.charAt(parsedString.length() - 1) == ' ') {
                return parsedString.substring(0, parsedString.length() - 1);
            }
        }
        return parsedString;
    }
}
