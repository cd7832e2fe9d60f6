/*
 * Checks the CydeVelPush plugin and the push service together. A test first opens the message
 * channel, then delivers a payload by starting GTPushService with the payload bytes in the push
 * SDK's payload extra. A JSON payload is forwarded on the channel's open callback and starts a
 * notification screen that holds a wake lock. Any other payload forwards nothing.
 */
package com.evrera.uaandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evrera.uaandroid.Getui.GTMessageNotificationActivity;
import com.evrera.uaandroid.Getui.GTPushService;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

public class PushTest extends AppTestBase {

    private static void push(String payload) {
        // The payload travels as UTF-8 bytes under EXTRA_PAYLOAD, the extra the service reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GTPushService.class)
                .putExtra(GTIntentService.EXTRA_PAYLOAD, payload.getBytes(StandardCharsets.UTF_8));
        // Each push builds a new service and sends it one start command. idle then delivers
        // whatever the service posted.
        Robolectric.buildService(GTPushService.class, intent).create().startCommand(0, 1);
        idle();
    }

    @Test
    public void jsonPushArrivesOnTheChannelAndWakesTheScreen() throws Exception {
        startApp();
        Call channel = exec("CydeVelPush", "openMessageChannel", "[\"\"]");
        // Opening the channel answers once straight away and keeps the callback open, and later
        // pushes reuse that callback.
        assertEquals(1, channel.results.size());
        assertTrue(channel.last().getKeepCallback());

        push("{\"title\":\"停车提醒\",\"orderId\":42}");

        assertEquals(2, channel.results.size());
        // The payload's own fields arrive nested under "result".
        JSONObject result = new JSONObject(channel.lastMessage()).getJSONObject("result");
        assertEquals(42, result.getInt("orderId"));
        assertTrue(channel.last().getKeepCallback());
        // The push also starts the notification screen, and its intent is reused below to build
        // that screen.
        Intent wake = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GTMessageNotificationActivity.class.getName(), wake.getComponent().getClassName());
        // 亮屏锁在界面销毁时放开，不论它回到前台几次
        Robolectric.buildActivity(GTMessageNotificationActivity.class, wake).setup().pause().resume().pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void payloadThatIsNotJsonSendsNothing() throws Exception {
        startApp();
        Call channel = exec("CydeVelPush", "openMessageChannel", "[\"\"]");
        push("not json");
        // Still only the opening answer: a payload that does not parse as JSON sends nothing on
        // the channel.
        assertEquals(1, channel.results.size());
    }

    @Test
    public void clientIdIsTheInstallsPushId() throws Exception {
        startApp();
        Call call = exec("CydeVelPush", "getClientID", "[\"\"]");
        // The plugin must answer the same non-empty id that the push SDK gives for this app.
        String id = PushManager.getInstance().getClientid(RuntimeEnvironment.getApplication());
        assertEquals(id, call.lastMessage());
        assertTrue(id.length() > 0);
    }
}
