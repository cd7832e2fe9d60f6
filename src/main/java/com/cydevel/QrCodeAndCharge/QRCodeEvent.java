/*
 * Carries one scan result string, possibly null, through EventBus.
 */
package com.cydevel.QrCodeAndCharge;

/**
 * 二维码扫描结果事件
 */
public class QRCodeEvent {
    String str = null;

    public QRCodeEvent(String str) {
        this.str = str;
    }
}
