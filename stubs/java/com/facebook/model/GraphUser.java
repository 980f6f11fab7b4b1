/*
 * Stand-in for the Facebook Android SDK (com.facebook), used because the sign-in service behind the
 * SDK is not rebuilt here: the signed-in person as the Graph API gives it. Only the members the app
 * calls.
 */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphUser {

    JSONObject getInnerJSONObject();
}
