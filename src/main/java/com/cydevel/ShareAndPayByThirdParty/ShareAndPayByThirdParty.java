/*
 * Dispatches Cordova actions for third-party login, payment and sharing to singleton utility
 * classes and carries their later results back to JavaScript. Login and payment actions save the
 * caller's callback in a per-action field and return at once. The answer arrives as an event on
 * the default EventBus (ThirdLoginEvent, WXPayEvent, AliPayUtil.PayResultEvent or
 * AvoidResultEvent), and the matching handler answers the saved callback. The plugin subscribes in
 * initialize and unsubscribes in onDestroy. A repeat of the same action overwrites its saved
 * callback, and share actions save none.
 */
package com.cydevel.ShareAndPayByThirdParty;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.evrera.uaandroid.AliPay.AliPayUtil;
import com.evrera.uaandroid.AliPay.AvoidResultEvent;
import com.evrera.uaandroid.QQ.QQUtil;
import com.evrera.uaandroid.Sina.SinaUtil;
import com.evrera.uaandroid.WeiChat.WeiChatUtil;
import com.evrera.uaandroid.wxapi.WXPayEvent;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方登录、分享与支付插件
 */
public class ShareAndPayByThirdParty extends CordovaPlugin {

    //微信登录 回调
    private CallbackContext _WX_LoginCallbackContext;
    //微博登录 回调
    private CallbackContext _WB_LoginCallbackContext;
    //QQ登录 回调
    private CallbackContext _QQ_LoginCallbackContext;
    //微信支付 回调
    private CallbackContext _WXPay_CallbackContext;
    //支付宝支付 回调
    private CallbackContext _AliPay_CallbackContext;
    //支付宝免密支付 回调
    private CallbackContext _Ali_SecretPaymentCallbackContext;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        try {
            // Registration exceptions are printed instead of thrown; without registration none of
            // the result handlers below would run.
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
        // Test action: echoes the first argument back, or errors when it is null or empty.
        if (action.equals("coolMethod")) {
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
            return true;
        } else if (action.equals("weiChatLogin")) {
            // Login actions store the caller's callback per provider and return at once; the
            // result comes later as a ThirdLoginEvent, routed back by onEventMainThread.
            this._WX_LoginCallbackContext = callbackContext;
            WeiChatUtil weiChatUtil = WeiChatUtil.getInstance();
            weiChatUtil.weiChatLogin();
            return true;
        } else if (action.equals("QQChatLogin")) {
            this._QQ_LoginCallbackContext = callbackContext;
            QQUtil qqUtil = QQUtil.getInstance();
            qqUtil.QQLogin();
            return true;
        } else if (action.equals("sinaLogin")) {
            this._WB_LoginCallbackContext = callbackContext;
            SinaUtil sinaUtil = SinaUtil.getInstance();
            sinaUtil.login();
            return true;
        } else if (action.equals("weiChatPay")) {
            //微信支付
            this._WXPay_CallbackContext = callbackContext;
            //判断是否安装微信客服端
            boolean isInstall = isAppInstalled(this.cordova.getActivity(), "com.tencent.mm");
            // The signed order is read only when the WeChat client package is present; otherwise
            // the call fails at once and args are never parsed.
            if (isInstall) {
                // Expects args[0] as an object with a "signature" string, which is handed
                // unchanged to WeiChatUtil.pay.
                JSONObject value = args.getJSONObject(0);
                WeiChatUtil weiChatUtil = WeiChatUtil.getInstance();
                weiChatUtil.pay(value.getString("signature"));
            } else {
                this._WXPay_CallbackContext.error("未安装微信客户端");
            }
            return true;
        } else if (action.equals("aliPay")) {
            //支付宝支付
            this._AliPay_CallbackContext = callbackContext;
            // No install check happens here, unlike WeChat pay; the signature string and the
            // activity go to AliPayUtil, and the answer arrives as a PayResultEvent.
            JSONObject value = args.getJSONObject(0);
            AliPayUtil aliPayUtil = AliPayUtil.getInstance();
            aliPayUtil.pay(value.getString("signature"), this.cordova.getActivity());
            return true;
        } else if (action.equals("weiChatShare")) {
            //微信分享
            JSONObject obj = args.getJSONObject(0);
            // Share actions expect args[0] shaped as {type: int, data: {webUrl, title, des}}, and
            // a missing key throws JSONException out of execute. No result is ever sent on the
            // callback, and null fills the second argument.
            JSONObject dataObj = obj.getJSONObject("data");
            WeiChatUtil weiChatUtil = WeiChatUtil.getInstance();
            weiChatUtil.weiChatShareWeb(dataObj.getString("webUrl"), null, dataObj.getString("title"), dataObj.getString("des"), obj.getInt("type"));
            return true;
        } else if (action.equals("QQChatShare")) {
            JSONObject obj = args.getJSONObject(0);
            JSONObject dataObj = obj.getJSONObject("data");
            QQUtil qqUtil = QQUtil.getInstance();
            qqUtil.shareWeb(dataObj.getString("webUrl"), null, dataObj.getString("title"), dataObj.getString("des"), obj.getInt("type"));
            return true;
        } else if (action.equals("sinaShare")) {
            JSONObject obj = args.getJSONObject(0);
            JSONObject dataObj = obj.getJSONObject("data");
            SinaUtil sinaUtil = SinaUtil.getInstance();
            sinaUtil.shareWeb(dataObj.getString("webUrl"), null, dataObj.getString("title"), dataObj.getString("des"), obj.getInt("type"));
            return true;
        } else if (action.equals("avoidCloseToPay")) {
            // The callback is kept so the AvoidResultEvent handler can answer after Alipay
            // returns; openAliSecretPayment also errors on it directly when Alipay is absent.
            this._Ali_SecretPaymentCallbackContext = callbackContext;
            String url = args.getString(0);
            this.openAliSecretPayment(url, callbackContext);
            return true;
        }
        // Returning false tells Cordova the action is unknown.
        return false;
    }

    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /***
     * 检查第三方应用是否安装
     *
     * @param context
     * @param packagename 每款应用都有唯一包名
     * @return true 安装或false 为未安装
     */
    private boolean isAppInstalled(Context context, String packagename) {

        PackageInfo packageInfo;

        try {
            // getPackageInfo throws NameNotFoundException for an uninstalled package, which
            // becomes a null result and so false.
            packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    /*******************************************
     * 微信支付
     ********************************************/
    @Subscribe
    public void onEventMainThread(WXPayEvent event) {
        // Only success or failure reaches JavaScript; both payloads are empty strings.
        if (event.success) {
            //微信支付成功
            _WXPay_CallbackContext.success("");
        } else {
            //微信支付失败
            _WXPay_CallbackContext.error("");
        }
    }

    /*******************************************
     * 支付宝支付
     ********************************************/
    @Subscribe
    public void onEventMainThread(AliPayUtil.PayResultEvent event) {
        if (event.success) {
            _AliPay_CallbackContext.success("");
        } else {
            _AliPay_CallbackContext.error("");
        }
    }

    /*******************************************
     * 支付宝免密支付
     ********************************************/
    //唤醒支付宝
    private void openAliSecretPayment(String url, CallbackContext callbackContext) {
        boolean isAliInstalled = isAppInstalled(cordova.getActivity(), "com.eg.android.AlipayGphone");
        if (isAliInstalled) {
            // The caller's url is appended unchanged as the url query parameter of a fixed alipays
            // scheme URI, opened with request code 1000.
            Uri uri = Uri.parse("alipays://platformapi/startapp?appId=20000067&url=" + url);
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            cordova.getActivity().startActivityForResult(intent, 1000);
        } else {
            callbackContext.error("NO_ALI_APP");
        }
    }


    @Subscribe
    public void onEventMainThread(AvoidResultEvent event) {
        // Events with no stored callback are dropped. The status is always OK, so the caller must
        // read isSucc in the object to tell success from failure.
        if (_Ali_SecretPaymentCallbackContext != null) {
            Map<String, Object> tem = new HashMap<>();
            tem.put("isSucc", event.isSucc);
            tem.put("signNo", event.signNo);
            tem.put("bankId", event.bankId);
            JSONObject jsonObject = new JSONObject(tem);
            PluginResult r = new PluginResult(PluginResult.Status.OK, jsonObject);
            _Ali_SecretPaymentCallbackContext.sendPluginResult(r);
        }
    }

    /*******************************************
     * 第三方登录MAIN THREAD
     ********************************************/
    @Subscribe
    public void onEventMainThread(ThirdLoginEvent event) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("accountTypeId", event.accountTypeId);
            jsonObject.put("identification", event.identification);
            jsonObject.put("accessToken", event.accessToken);
            jsonObject.put("endDate", event.endDate);
            jsonObject.put("displayName", event.displayName);
            jsonObject.put("avator", event.avator);
            jsonObject.put("sex", event.sex);
            jsonObject.put("address", event.address);
            jsonObject.put("loginSource", event.loginSource);
            jsonObject.put("openId", event.openId);
            // Routing: "weixinKey" goes to the WeChat login callback, "qqKey" to QQ, and any other
            // value to the Weibo callback. For example, accountTypeId "qqKey" sends the ten-field
            // object to the callback stored by QQChatLogin.
            if (event.accountTypeId.equals("weixinKey")) {
                _WX_LoginCallbackContext.success(jsonObject);
            } else if (event.accountTypeId.equals("qqKey")) {
                _QQ_LoginCallbackContext.success(jsonObject);
            } else {
                _WB_LoginCallbackContext.success(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Error routing matches "1" and "2"; any other value, such as "weixinKey", reaches the
            // Weibo callback.
            if (event.accountTypeId.equals("1")) {
                _WX_LoginCallbackContext.error("native 异常");
            } else if (event.accountTypeId.equals("2")) {
                _QQ_LoginCallbackContext.error("native 异常");
            } else {
                _WB_LoginCallbackContext.error("native 异常");
            }
        }
    }

}
