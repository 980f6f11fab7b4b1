/*
 * Plain holder pairing a provider id with an appointment reason and a communication value.
 */
package com.lorvelin.android.myoncalldoc.model.vo;

public class CallAppointmentVO {
    public String providerId;
    public String reason;
    public String communication;
}
