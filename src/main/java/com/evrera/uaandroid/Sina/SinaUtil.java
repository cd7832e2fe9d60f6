/*
 * Handles Weibo sign-in and web-page sharing through the Sina SDK, using one lazily created shared
 * instance. register must run first because login and shareWeb rely on the Activity and AuthInfo
 * it stores. login starts SSO authorization, and wbAuthListener takes the result. For a valid
 * token it starts a background thread that fetches the user's profile and posts a ThirdLoginEvent
 * on EventBus. shareWeb builds a web-page message with a thumbnail and hands it to the SDK share
 * handler.
 */
package com.evrera.uaandroid.Sina;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.evrera.uaandroid.MApplication;
import com.evrera.uaandroid.R;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.sina.weibo.sdk.utils.Utility;
import com.cydevel.ShareAndPayByThirdParty.ThirdLoginEvent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class SinaUtil {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    public static SinaUtil sinaUtil = null;

    private SinaUtil() {
    }

    public static SinaUtil getInstance() {
        if (sinaUtil == null) {
            sinaUtil = new SinaUtil();
        }
        return sinaUtil;
    }

    /**
     * Null until register is called.
     */
    private Activity _activity_;
    private AuthInfo authInfo;
    public SsoHandler mSsoHandler;

    public void register(Activity activity) {
        MApplication application = (MApplication) MApplication.getAppContext();
        _activity_ = activity;
        // Built from application-level app id and redirect URL, with scope "all".
        authInfo = new AuthInfo(_activity_, application.WB_APP_ID, application.REDIRECT_URL, "all");
        WbSdk.install(_activity_, authInfo);
    }

    public void login() {
        // A new handler is created on each login, replacing any earlier one.
        mSsoHandler = new SsoHandler(_activity_);
        mSsoHandler.authorize( wbAuthListener);
    }

    //新浪登陆的回掉方法
    public WbAuthListener wbAuthListener = new WbAuthListener() {

        @Override
        public void onSuccess(final Oauth2AccessToken oauth2AccessToken) {
            // An invalid session is ignored and posts no event.
            if (oauth2AccessToken.isSessionValid()) {
                // The profile request blocks, and Android forbids network calls on the main
                // thread, so it runs on a new thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getUserInfo(oauth2AccessToken.getToken(), oauth2AccessToken.getUid());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }

        // Cancel and failure post nothing, so subscribers receive no login event in those cases.
        @Override
        public void cancel() {
        }

        @Override
        public void onFailure(WbConnectErrorMessage wbConnectErrorMessage) {
        }
    };

    /*访问网络获取用户昵称*/
    //获取个人信息
    private void getUserInfo(String access_token, String open_id) {

        try {

            // Token and uid are appended to the users/show endpoint exactly as given.
            String urlstr = ((MApplication) MApplication.getAppContext()).WB_API_URL + "/2/users/show.json?access_token=" + access_token + "&uid=" + open_id;

            URL url = new URL(urlstr);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // Five-second connect and read limits; a timeout lands in the catch below and is only
            // printed.
            urlConnection.setReadTimeout(5000);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
            // Only status 200 is parsed; any other code logs a line and posts nothing.
            if (urlConnection.getResponseCode() == 200) {
                InputStream is = urlConnection.getInputStream();
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = -1;
                // Copies the body in 1024-byte chunks until read returns -1.
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
                is.close();
                os.close();
                // Decoded with the platform default charset, which is UTF-8 on Android.
                String result =new String(os.toByteArray());
                JSONObject jsonObject = new JSONObject( result);
                ThirdLoginEvent thirdLoginEvent = new ThirdLoginEvent();
                // Fixed provider key tells subscribers which account type this is; endDate and
                // address stay empty.
                thirdLoginEvent.accountTypeId = "weiboKey";
                thirdLoginEvent.accessToken = access_token;
                thirdLoginEvent.endDate = "";
                // optString returns "" for a missing key, so absent profile fields become empty
                // strings rather than exceptions.
                thirdLoginEvent.identification = jsonObject.optString("id");
                thirdLoginEvent.openId = open_id;
                thirdLoginEvent.displayName = jsonObject.optString("name");
                thirdLoginEvent.sex = jsonObject.optString("gender");
                thirdLoginEvent.avator = jsonObject.optString("avatar_large");
                thirdLoginEvent.address = "";
                // Posted from the background thread, so subscribers without a thread mode run
                // there.
                EventBus.getDefault().post(thirdLoginEvent);

                System.out.println("***************" + result + "******************");
            } else {
                System.out.println("------------------链接失败-----------------");
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    public void shareWeb(String url, String base64logo, String title, String des, int wechatType) {
        WbShareHandler wbShareHandler = new WbShareHandler(_activity_);
        // The app is registered with the share handler before any message is sent.
        wbShareHandler.registerApp();

        WebpageObject webpageObject = new WebpageObject();
        // A fresh GUID is made for each share.
        webpageObject.identify = Utility.generateGUID();
        webpageObject.title = title;
        webpageObject.description = des;
        webpageObject.actionUrl = url;
        webpageObject.defaultText = des;

        WeiboMultiMessage message = new WeiboMultiMessage();

        Bitmap bitmap;
        MApplication application = (MApplication) MApplication.getAppContext();
        // A null logo falls back to the bundled icon; otherwise the Base64 text is decoded into
        // bytes and then into a bitmap.
        if (base64logo == null) {
            bitmap = BitmapFactory.decodeResource(application.getResources(), R.mipmap.icon);
        } else {
            byte[] bytes = Base64.decode(base64logo, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        webpageObject.setThumbImage(bitmap);
        message.mediaObject = webpageObject;

        wbShareHandler.shareMessage(message, false);
    }

}
