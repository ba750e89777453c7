/*
 * Initializes PrefsManager from the application context in Application.onCreate, which runs before
 * MainActivity's onCreate calls PrefsManager.getInstance().
 */
package com.dallavan.weatherapp;

import android.app.Application;

import com.dallavan.weatherapp.core.PrefsManager;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PrefsManager.init(getApplicationContext(), true);
    }

}
