/*
 * Stand-in for the Facebook Android SDK (com.facebook), used because the sign-in service behind the
 * SDK is not rebuilt here: the Graph API "me" request. It answers, on the main looper, with the
 * stand-in's one test person for an open session: id, name, first_name, last_name, and email when
 * the session has the "email" permission. The person comes from the system properties
 * facebook.user.id, facebook.user.first_name, facebook.user.last_name and facebook.user.email, with
 * fixed defaults. Only the members the app calls.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session mSession;
    private final GraphUserCallback mCallback;

    private Request(Session session, GraphUserCallback callback) {
        mSession = session;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mSession == null || !mSession.isOpened()) {
                    mCallback.onCompleted(null, new Response("The session is not open"));
                    return;
                }
                final JSONObject json;
                try {
                    json = me(mSession);
                } catch (JSONException e) {
                    mCallback.onCompleted(null, new Response(e.getMessage()));
                    return;
                }
                mCallback.onCompleted(new GraphUser() {
                    @Override
                    public JSONObject getInnerJSONObject() {
                        return json;
                    }
                }, new Response(null));
            }
        });
    }

    private static JSONObject me(Session session) throws JSONException {
        String firstName = System.getProperty("facebook.user.first_name", "Facebook");
        String lastName = System.getProperty("facebook.user.last_name", "User");
        JSONObject json = new JSONObject();
        json.put("id", System.getProperty("facebook.user.id", "100000000000001"));
        json.put("name", firstName + " " + lastName);
        json.put("first_name", firstName);
        json.put("last_name", lastName);
        if (session.getPermissions().contains("email")) {
            json.put("email", System.getProperty("facebook.user.email", "facebook.user@example.com"));
        }
        return json;
    }
}
