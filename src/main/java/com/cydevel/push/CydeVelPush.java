/*
 * Bridges push messages from the default EventBus to a long-lived Cordova callback.
 * openMessageChannel stores its callback and answers OK with keepCallback so it stays open, and
 * each GTMessageEvent is then parsed as JSON and delivered under "result" on it. getClientID
 * instead posts a PushEvent carrying the caller's callback.
 */
package com.cydevel.push;

import com.evrera.uaandroid.Getui.GTMessageEvent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个推推送插件
 */
public class CydeVelPush extends CordovaPlugin {
    private static final String TAG = CydeVelPush.class.getSimpleName();
    private static final String CLIENTID = "getClientID";
    private static final String PUSH = "openMessageChannel";
    private CallbackContext messageCallbackContext = null;

    public CydeVelPush() {
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals(PUSH)) {
            // Both actions need an args[0] string; getString throws JSONException when it is
            // absent.
            String message = args.getString(0);
            this.readyToReceiveMessage(message, callbackContext);
        } else if (action.equals(CLIENTID)) {
            String message = args.getString(0);
            this.getClientId(message, callbackContext);
        } else {
            return false;
        }
        return true;
    }

    /**
     * 接收消息
     *
     * @param msg
     * @param callbackContext
     */
    private void readyToReceiveMessage(String msg, CallbackContext callbackContext) {
        // A later call replaces the stored callback, so only the newest channel receives messages.
        messageCallbackContext = callbackContext;
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * 获取clientId
     *
     * @param msg
     * @param callbackContext
     */
    private void getClientId(String msg, CallbackContext callbackContext) {
        PushEvent event = new PushEvent();
        event.callbackContext = callbackContext;
        event.key = CLIENTID;
        // This class has no PushEvent handler; the callback is answered only by whatever
        // subscriber receives this post.
        EventBus.getDefault().post(event);
    }

    /**
     * Thread Main event
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GTMessageEvent event) {
        JSONObject jsonObject = new JSONObject();
        try {
            // event.message must be a JSON object string; for example {"a":1} is sent as
            // {"result":{"a":1}}, while invalid text is only logged. Messages before
            // openMessageChannel are dropped.
            jsonObject.put("result", new JSONObject(event.message));
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
            pluginResult.setKeepCallback(true);
            if (messageCallbackContext != null) {
                messageCallbackContext.sendPluginResult(pluginResult);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
