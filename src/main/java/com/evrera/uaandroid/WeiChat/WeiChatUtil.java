/*
 * Singleton around the WeChat OpenSDK IWXAPI for login, payment and web sharing. register must run
 * before anything else, because it creates api and registers it with the application's WX_APP_ID;
 * every other method sends its request through that api. Results do not come back to this class.
 * WeChat delivers them to WXEntryActivity and WXPayEntryActivity, which get the same api through
 * getApi.
 */
package com.evrera.uaandroid.WeiChat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.evrera.uaandroid.MApplication;
import com.evrera.uaandroid.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登录、支付与分享
 */
public class WeiChatUtil {
    private static WeiChatUtil weiChatUtil = null;
    private IWXAPI api;

    private WeiChatUtil() {
    }

    public static WeiChatUtil getInstance() {
        if (weiChatUtil == null) {
            weiChatUtil = new WeiChatUtil();
        }
        return weiChatUtil;
    }

    public void register(Activity activity) {
        MApplication application = (MApplication) MApplication.getAppContext();
        // The third argument true asks the SDK to check app signatures.
        api = WXAPIFactory.createWXAPI(activity, application.WX_APP_ID, true);
        api.registerApp(application.WX_APP_ID);
    }

    public IWXAPI getApi() {
        return api;
    }

    public void weiChatLogin() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state value is echoed back to the app in SendAuth.Resp.
        req.state = "uaandroid_login";
        api.sendReq(req);
    }

    /**
     * @param signature 服务端签名后的支付参数JSON
     */
    public void pay(String signature) {
        try {
            JSONObject json = new JSONObject(signature);
            PayReq req = new PayReq();
            req.appId = json.getString("appid");
            req.partnerId = json.getString("partnerid");
            req.prepayId = json.getString("prepayid");
            req.packageValue = json.getString("package");
            req.nonceStr = json.getString("noncestr");
            req.timeStamp = json.getString("timestamp");
            req.sign = json.getString("sign");
            api.sendReq(req);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param type 0 分享给好友，其他 分享到朋友圈
     */
    public void weiChatShareWeb(String url, String base64logo, String title, String des, int type) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = des;

        Bitmap bitmap;
        if (base64logo == null) {
            // A null base64logo falls back to the app icon, loaded from the application's
            // resources rather than an activity's.
            bitmap = BitmapFactory.decodeResource(MApplication.getAppContext().getResources(), R.mipmap.icon);
        } else {
            byte[] bytes = Base64.decode(base64logo, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The bitmap is scaled to a fixed 120x120 whatever its aspect ratio, so a 240x120 logo is
        // squeezed to half its width.
        Bitmap.createScaledBitmap(bitmap, 120, 120, true).compress(Bitmap.CompressFormat.PNG, 100, os);
        msg.thumbData = os.toByteArray();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The millisecond timestamp gives each share request its own transaction id.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = type == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }
}
