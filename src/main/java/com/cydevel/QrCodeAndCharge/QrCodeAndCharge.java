/*
 * Runs a camera-permission check and QR scan for a Cordova "QrCode" call, and answers that call
 * with the scanned text. execute stores the callback, asks for CAMERA, and on grant opens
 * CaptureActivity; on denial it answers with an error. The text arrives later as a QRCodeEvent on
 * the default EventBus, which this plugin joins in initialize and leaves in onDestroy.
 */
package com.cydevel.QrCodeAndCharge;

import android.Manifest;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.evrera.uaandroid.zxing.android.CaptureActivity;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;

public class QrCodeAndCharge extends CordovaPlugin {
    private static String QRCODE = "QrCode";
    private CallbackContext qrCodeCallbackContext;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        try {
            // Registration errors, such as registering the same instance twice, are only printed
            // so plugin start-up still completes.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals(QRCODE)) {
            // Only one pending scan is tracked: a second QrCode call replaces this callback, so
            // the earlier caller gets no result.
            qrCodeCallbackContext = callbackContext;
            //打开二维码扫描activity
            AndPermission.with(this.cordova.getActivity())
                    .requestCode(100)
                    .permission(Manifest.permission.CAMERA)
                    .callback(new PermissionListener() {
                        @Override
                        public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
                            Log.i("console", "权限获取");
                            Intent intent = new Intent(cordova.getActivity(), CaptureActivity.class);
                            cordova.getActivity().startActivity(intent);
                        }

                        @Override
                        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                            // On denial the call is answered with an error.
                            Log.i("console", "权限获取失败");
                            callbackContext.error("您未给予相机权限，无法扫描二维码");
                        }
                    }).start();
            // Returns before the permission answer or scan arrives; the result is sent later
            // through the stored callback.
            return true;
        } else {
            return false;
        }
    }


    /**
     * 打开二维码扫描结果
     *
     * @param event 二维码code
     */
    @Subscribe
    public void onEventMainThread(QRCodeEvent event) {
        if (event.str != null) {
            // Sent without keepCallback, so Cordova closes the callback after this one result; a
            // null text sends nothing.
            PluginResult r = new PluginResult(PluginResult.Status.OK, event.str);
            qrCodeCallbackContext.sendPluginResult(r);
        }
    }
}
