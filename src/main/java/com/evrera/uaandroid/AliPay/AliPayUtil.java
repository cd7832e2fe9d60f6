/*
 * Runs an Alipay payment on a background thread and reports the outcome through EventBus as a
 * PayResultEvent, so callers subscribe to that event instead of waiting for a return value. The
 * lazily created singleton keeps no state of its own, and each pay call starts its own thread.
 */
package com.evrera.uaandroid.AliPay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 支付宝支付
 */
public class AliPayUtil {
    private static AliPayUtil aliPayUtil = null;

    private AliPayUtil() {
    }

    public static AliPayUtil getInstance() {
        if (aliPayUtil == null) {
            aliPayUtil = new AliPayUtil();
        }
        return aliPayUtil;
    }

    /**
     * @param orderInfo 服务端签名后的订单信息
     */
    public void pay(final String orderInfo, final Activity activity) {
        // 支付请求不能在主线程执行
        new Thread(new Runnable() {
            @Override
            public void run() {
                // payV2 blocks until the payment flow ends. If the map has no resultStatus key,
                // get returns null, "9000".equals(null) is false, and the event reports failure.
                Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
                // resultStatus 9000 表示支付成功
                EventBus.getDefault().post(new PayResultEvent("9000".equals(result.get("resultStatus"))));
            }
        }).start();
    }

    /**
     * 支付宝支付结果事件
     */
    public static class PayResultEvent {
        public boolean success;

        public PayResultEvent(boolean success) {
            this.success = success;
        }
    }
}
