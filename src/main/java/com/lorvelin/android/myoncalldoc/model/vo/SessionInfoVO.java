/*
 * Plain holder of four text fields for a session: provider name, date, duration and time.
 */
package com.lorvelin.android.myoncalldoc.model.vo;

public class SessionInfoVO {
    public String providerName;
    public String date;
    public String duration;
    public String time;
}
