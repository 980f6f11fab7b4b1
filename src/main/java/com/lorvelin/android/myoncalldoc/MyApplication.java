package com.lorvelin.android.myoncalldoc;

import android.app.Application;
import android.content.Context;

import com.lorvelin.android.myoncalldoc.services.SocketService;

/**
 * The app's Application: keeps the application context for code that has no other, and lets
 * SocketService follow the activity lifecycle (current activity, socket connection, screen on).
 */
public class MyApplication extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        registerActivityLifecycleCallbacks(SocketService.getInstance().getLifecycleCallbacks());
    }

    public static Context getAppContext() {
        return sContext;
    }
}
