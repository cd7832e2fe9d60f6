/*
 * Boots MainActivity under Robolectric, takes the plugin registered as MapUtils from the
 * activity's web view and runs its BMPoiSearch action directly, with a CallbackContext that prints
 * each answer to standard output instead of passing it to a page.
 */
package com.evrera.uaandroid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaAccess;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app under Robolectric (the Android host here) and makes one call as the web page does:
 * cordova.exec(ok, err, "MapUtils", "BMPoiSearch", [{city, keyWord}]). Run: mvn -q test -Dtest=StartExample
 */
public class StartExample extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Passing null as the web view is possible only because sendPluginResult is overridden
        // here, so nothing ever tries to deliver the result to a page.
        CallbackContext page = new CallbackContext("example", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                System.out.println("MapUtils.BMPoiSearch answered: " + result.getMessage());
            }
        };
        CordovaAccess.appView(activity).getPluginManager().getPlugin("MapUtils")
                .execute("BMPoiSearch", new JSONArray("[{\"city\":\"北京\",\"keyWord\":\"停车场\"}]"), page);
        // Runs everything queued on the main looper, so work the plugin posted there finishes
        // before the test returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
