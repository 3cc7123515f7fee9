/*
 * Builds one AppOpenManager in onCreate and hands it out statically; the getter returns null
 * before onCreate runs.
 */
package com.unity3d.player;

import android.app.Application;

public class MyApplication extends Application {

    private static AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();
        appOpenManager = new AppOpenManager(this);
    }

    public static AppOpenManager getAppOpenManager() {
        return appOpenManager;
    }
}
