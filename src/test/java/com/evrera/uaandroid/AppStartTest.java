/*
 * Checks under Robolectric that launching MainActivity brings up Cordova with its plugins and that
 * the plugins answer calls as the web page would make them. Each test starts the app with
 * startApp, sends an action through exec and then inspects the returned Call: the results it
 * recorded and the boolean that the plugin's execute returned.
 */
package com.evrera.uaandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;

import org.apache.cordova.CordovaAccess;
import org.apache.cordova.PluginResult;
import org.junit.Test;

public class AppStartTest extends AppTestBase {

    @Test
    public void launcherStartsCordovaWithSixPlugins() {
        startApp();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        WebView webView = (WebView) CordovaAccess.appView(activity).getView();
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        for (String service : new String[]{"AppUpdate", "FingerprintVerification", "QrCodeAndCharge",
                "CydeVelPush", "ShareAndPayByThirdParty", "MapUtils"}) {
            // The service name is also the assertion message, so a failure names the plugin that
            // is missing.
            assertNotNull(service, plugin(service));
        }
    }

    @Test
    public void echoActionsAnswerTheTextOrAnError() throws Exception {
        startApp();
        for (String service : new String[]{"AppUpdate", "ShareAndPayByThirdParty"}) {
            Call call = exec(service, "coolMethod", "[\"你好\"]");
            assertEquals(PluginResult.Status.OK.ordinal(), call.last().getStatus());
            assertEquals("你好", call.lastMessage());
            // An empty text is not echoed back. It answers with an error status instead.
            call = exec(service, "coolMethod", "[\"\"]");
            assertEquals(PluginResult.Status.ERROR.ordinal(), call.last().getStatus());
        }
    }

    @Test
    public void fingerprintActionsAnswerByReturnValueAlone() throws Exception {
        startApp();
        Call call = exec("FingerprintVerification", "canUseFingerprintVerification", "[]");
        // handled holds execute's return value, and these actions are judged by it alone.
        // coolMethod here returns false and sends no result at all.
        assertFalse(call.handled);
        call = exec("FingerprintVerification", "witForcanUseFingerprintVerification", "[]");
        assertTrue(call.handled);
        call = exec("FingerprintVerification", "coolMethod", "[\"x\"]");
        assertFalse(call.handled);
        assertTrue(call.results.isEmpty());
    }
}
