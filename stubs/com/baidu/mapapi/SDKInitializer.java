// Stand-in for Baidu's map SDK (a renderer): keeps the application context that the map classes load resources with.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static volatile Context appContext;

    public static void initialize(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    /** The context kept by initialize (used by BitmapDescriptorFactory.fromResource). */
    public static Context getContext() {
        Context context = appContext;
        if (context == null) {
            throw new IllegalStateException("SDKInitializer.initialize(Context) has not been called");
        }
        return context;
    }
}
