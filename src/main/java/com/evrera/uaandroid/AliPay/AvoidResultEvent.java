/*
 * Carries the signing outcome to EventBus subscribers: isSucc is 1 on success and 0 otherwise,
 * with the two returned ids.
 */
package com.evrera.uaandroid.AliPay;

/**
 * Function 支付宝免密支付结果回传事件
 */

public class AvoidResultEvent {
    public int isSucc;      //是否成功
    public String signNo;   //签约号
    public String bankId;   //第三方Id

    public AvoidResultEvent(int isSucc,String signNo,String bankId){
        this.isSucc = isSucc;
        this.signNo = signNo;
        this.bankId = bankId;
    }
}
