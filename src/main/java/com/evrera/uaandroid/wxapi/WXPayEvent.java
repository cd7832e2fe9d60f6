/*
 * Event holding one success flag, fixed in the constructor.
 */
package com.evrera.uaandroid.wxapi;

/**
 * 微信支付成功后通知原生是否支付成功
 */
public class WXPayEvent {
    public boolean success;
    public WXPayEvent(boolean s){
        success = s;
    }
}
