/*
 * Stand-in for the Facebook Android SDK (com.facebook), which cannot be had here: the signed-in
 * person as the Graph API gives it. Only the members the app calls.
 */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphUser {

    JSONObject getInnerJSONObject();
}
