/*
 * Receives Getui pass-through messages and posts each payload as text in a GTMessageEvent on
 * EventBus, then opens GTMessageNotificationActivity. A message with no payload is dropped before
 * either step.
 */
package com.evrera.uaandroid.Getui;

import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTTransmitMessage;

import org.greenrobot.eventbus.EventBus;

/**
 * 个推消息接收服务：透传消息交给CydeVelPush，并唤醒屏幕
 */
public class GTPushService extends GTIntentService {

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        byte[] payload = msg.getPayload();
        if (payload == null) {
            return;
        }
        // new String(payload) decodes the bytes with the platform default charset.
        EventBus.getDefault().post(new GTMessageEvent(new String(payload)));

        Intent intent = new Intent(context, GTMessageNotificationActivity.class);
        // The flag is needed because the activity is started from a service context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
