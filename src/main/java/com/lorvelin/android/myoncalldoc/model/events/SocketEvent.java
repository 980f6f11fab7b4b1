/*
 * Carries a string code and an optional string payload for socket messages, with the known codes
 * kept as constants.
 */
package com.lorvelin.android.myoncalldoc.model.events;

import com.lorvelin.android.myoncalldoc.interfaces.Event;

public class SocketEvent extends Event {

    public String code;
    public String data;

    /**
     * Each code is compared by string value, so the constant's value, not its name, must match
     * what is received.
     */
    public static final String
            CALL = "call",
            INCOMING_CALLS_UPDATE = "incomingCallsUpdate",
            INIT = "init",
            CLOSE_CALL = "closeCall",
            PARTNER_LEFT = "partnerLeft",
            END_CALL = "endCall",
            DOCTOR_GO_OFFLINE = "doctorGoOffline",
            ENTER_CHAT = "enterChat",
            REJECT_CALL = "rejectCall";

    public SocketEvent(String code, String data) {
        this.code = code;
        this.data = data;
    }
}
