package com.lorvelin.android.myoncalldoc.model.vo;

import java.io.Serializable;

/**
 * A booking the patient is about to send. time is the label shown, timeKey the value the server
 * expects for that slot; communication is "audio" or "video".
 */
public class BookConsultationVO implements Serializable {
    public String providerId;
    public String date;
    public String time;
    public String timeKey;
    public String communication;
    public String reason;


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("providerId: ").append(providerId).append("\n")
                .append("date: ").append(date).append("\n")
                .append("time: ").append(time).append("\n")
                .append("timeKey: ").append(timeKey).append("\n")
                .append("communication: ").append(communication).append("\n")
                .append("reason: ").append(reason).append("\n");
        return sb.toString();
    }
}
