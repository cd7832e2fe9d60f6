/*
 * Carries a Cordova callback and a request key through EventBus.
 */
package com.cydevel.push;

import org.apache.cordova.CallbackContext;

/**
 * 推送Event
 */
public class PushEvent {
    public CallbackContext callbackContext;
    public String key;
}
