/*
 * Handles the callback link from a password-free signing flow. It reads the is_success,
 * agreement_no and alipay_user_id query parameters from the launching Intent's URI, posts them as
 * an AvoidResultEvent on the default EventBus, and finishes straight away without showing any
 * view.
 */
package com.evrera.uaandroid.AliPay;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

/**
 * Function 接收支付宝回调
 */

public class AliAvoidResultActivity extends Activity{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String isSuccess = getIntent().getData().getQueryParameter("is_success");
        int isSucc = 0;
        // Only the exact value "T" counts as success. A missing parameter (null) or any other
        // value gives 0.
        if("T".equals(isSuccess)){
            isSucc = 1;
        }else{
            isSucc = 0;
        }
        // agreement_no becomes signNo and alipay_user_id becomes bankId; each is null when absent
        // from the URI.
        EventBus.getDefault().post(new AvoidResultEvent(isSucc,getIntent().getData().getQueryParameter("agreement_no"),getIntent().getData().getQueryParameter("alipay_user_id")));
        finish();
    }
}
