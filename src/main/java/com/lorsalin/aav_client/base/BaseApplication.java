package com.lorsalin.aav_client.base;

import android.app.Application;
import android.content.Context;

/**
 * The manifest's application. It keeps the application context for code that runs without one of
 * its own, such as the NFC service's static AID lookup.
 */
public class BaseApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    /**
     * Null until onCreate has run. Android runs that before any activity or service of the app is
     * created.
     */
    public static Context getAppContext() {
        return appContext;
    }
}
