/*
 * Shared base that runs MainActivity under Robolectric and calls Cordova plugins directly with a
 * recording callback in place of the web page. startApp must run before plugin or exec, because
 * both reach the plugins through the activity's web view. exec hands a fresh Call to the plugin
 * and then drains the main looper, so replies the plugin posted are in Call.results before the
 * test looks. await covers work on other threads by polling, and stopApp tears down whatever
 * controller a test left behind.
 */
package com.evrera.uaandroid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaAccess;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the launcher does and calls plugins the way the web page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected MainActivity startApp() {
        // the window gains focus as on a device, once the activity shows
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
        // Runs the tasks that start-up posted to the main looper, so the test sees the finished
        // state.
        idle();
        return activity;
    }

    @After
    public void stopApp() {
        if (controller != null) {
            // Runs after every test, including tests that assign controller themselves, so any
            // activity a test built gets destroyed.
            controller.pause().stop().destroy();
        }
    }

    protected CordovaPlugin plugin(String service) {
        return CordovaAccess.appView(activity).getPluginManager().getPlugin(service);
    }

    protected Call exec(String service, String action, String argsJson) throws JSONException {
        Call call = new Call();
        // The Call serves both as the callback and as the record of the exchange, and execute's
        // return value is kept in handled.
        call.handled = plugin(service).execute(action, new JSONArray(argsJson), call);
        // Replies posted to the main thread are only delivered once the looper runs.
        idle();
        return call;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (other threads may be working), at most 10 s. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Waits about 10 s at most and does not fail on timeout, so the test's own assertions
        // report what never happened.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        // A last idle delivers anything that was posted after the condition became true.
        idle();
    }

    /** A CallbackContext that records what the plugin sends back. */
    public static class Call extends CallbackContext {
        /**
         * A copy-on-write list lets other threads add results while the test reads or iterates it,
         * without a ConcurrentModificationException.
         */
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();
        public boolean handled;

        public Call() {
            // Uses the callback id "test" and no web view, so results only reach the overridden
            // sendPluginResult.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        public PluginResult last() {
            // Null when nothing has been sent yet.
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }

        /** The last text sent: a string as it is, JSON as its text. */
        public String lastMessage() {
            if (results.isEmpty()) {
                return null;
            }
            PluginResult r = last();
            // A string result gives its raw text, and every other type gives its JSON encoding, so
            // an object result comes back as JSON text ready to parse.
            return r.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? r.getStrMessage() : r.getMessage();
        }
    }
}
