/*
 * Application subclass whose onCreate only defers to the base class.
 */
package com.zalberia.utils;

import android.app.Application;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
