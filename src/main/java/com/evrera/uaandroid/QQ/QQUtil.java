/*
 * Singleton wrapper around the Tencent QQ SDK for login and sharing. register must run first: it
 * stores the activity and creates the Tencent instance from the application's QQ_APP_ID, and every
 * other method uses both. Login reports through loginListener, which MainActivity also feeds with
 * activity results. The listener then fetches the user profile and posts a ThirdLoginEvent on
 * EventBus. Sharing first writes the logo to a cache file, because the share parameters take a
 * local path.
 */
package com.evrera.uaandroid.QQ;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;

import com.cydevel.ShareAndPayByThirdParty.ThirdLoginEvent;
import com.evrera.uaandroid.MApplication;
import com.evrera.uaandroid.R;
import com.tencent.connect.UserInfo;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * QQ登录与分享
 */
public class QQUtil {
    private static QQUtil qqUtil = null;
    private Activity _activity_;
    private Tencent mTencent;

    private QQUtil() {
    }

    public static QQUtil getInstance() {
        if (qqUtil == null) {
            qqUtil = new QQUtil();
        }
        return qqUtil;
    }

    /**
     * The SDK instance is built with the application context. The activity is kept for UI calls,
     * resources and the cache directory.
     */
    public void register(Activity activity) {
        MApplication application = (MApplication) MApplication.getAppContext();
        _activity_ = activity;
        mTencent = Tencent.createInstance(application.QQ_APP_ID, application);
    }

    public void QQLogin() {
        // The SDK login call is posted to the UI thread, so QQLogin can be called from any thread.
        _activity_.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The result reaches loginListener only when MainActivity forwards it through
                // Tencent.onActivityResultData.
                mTencent.login(_activity_, "all", loginListener);
            }
        });
    }

    //QQ登录的回调：保存令牌，再获取用户信息
    public IUiListener loginListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            // If openid, access_token or expires_in is missing, getString throws. The catch below
            // swallows the exception, so the login ends without any event.
            try {
                JSONObject json = (JSONObject) response;
                final String openId = json.getString("openid");
                final String accessToken = json.getString("access_token");
                // openid and token are stored on mTencent before UserInfo is created, because
                // getQQToken carries them into the profile request.
                mTencent.setOpenId(openId);
                mTencent.setAccessToken(accessToken, json.getString("expires_in"));
                new UserInfo(_activity_, mTencent.getQQToken()).getUserInfo(new IUiListener() {
                    @Override
                    public void onComplete(Object response) {
                        JSONObject user = (JSONObject) response;
                        ThirdLoginEvent thirdLoginEvent = new ThirdLoginEvent();
                        thirdLoginEvent.accountTypeId = "qqKey";
                        // The event uses the token from the login step, not from the profile
                        // response, and uses openid as both identification and openId.
                        thirdLoginEvent.accessToken = accessToken;
                        thirdLoginEvent.identification = openId;
                        thirdLoginEvent.openId = openId;
                        // optString gives an empty string for a missing profile field, so the
                        // event is still posted with those fields blank.
                        thirdLoginEvent.displayName = user.optString("nickname");
                        thirdLoginEvent.sex = user.optString("gender");
                        thirdLoginEvent.avator = user.optString("figureurl_qq_2");
                        EventBus.getDefault().post(thirdLoginEvent);
                    }

                    // A failed or cancelled profile request posts nothing, so subscribers receive
                    // no result at all.
                    @Override
                    public void onError(UiError uiError) {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Login errors and cancellation are also silent; no event is posted.
        @Override
        public void onError(UiError uiError) {
        }

        @Override
        public void onCancel() {
        }
    };

    /**
     * @param type 0 分享给QQ好友，其他 分享到QQ空间
     */
    public void shareWeb(String url, String base64logo, String title, String des, int type) {
        final Bundle params = new Bundle();
        // The logo file is written synchronously before the bundle is built. The path is returned
        // even when saving failed.
        String logoPath = saveLogo(base64logo);
        if (type == 0) {
            params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
            params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
            params.putString(QQShare.SHARE_TO_QQ_SUMMARY, des);
            params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
            params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, logoPath);
            params.putString(QQShare.SHARE_TO_QQ_APP_NAME, _activity_.getApplicationInfo().loadLabel(_activity_.getPackageManager()).toString());
        } else {
            ArrayList<String> images = new ArrayList<>();
            images.add(logoPath);
            params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
            params.putString(QzoneShare.SHARE_TO_QQ_TITLE, title);
            params.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, des);
            params.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, url);
            params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, images);
        }
        final int shareType = type;
        _activity_.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (shareType == 0) {
                    mTencent.shareToQQ(_activity_, params, shareListener);
                } else {
                    mTencent.shareToQzone(_activity_, params, shareListener);
                }
            }
        });
    }

    /**
     * All share outcomes are ignored. The listener exists only because the share calls require
     * one.
     */
    private IUiListener shareListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
        }

        @Override
        public void onError(UiError uiError) {
        }

        @Override
        public void onCancel() {
        }
    };

    // QQ分享的缩略图取本地文件
    private String saveLogo(String base64logo) {
        // A null base64logo falls back to the app icon. Otherwise the text is Base64-decoded and
        // then decoded as an image. If the bytes are not an image, decodeByteArray returns null
        // and compress throws inside the try, where the exception is caught.
        Bitmap bitmap;
        if (base64logo == null) {
            bitmap = BitmapFactory.decodeResource(_activity_.getResources(), R.mipmap.icon);
        } else {
            byte[] bytes = Base64.decode(base64logo, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        // Every share writes to the same share_logo.png in the cache directory, overwriting the
        // previous logo.
        File file = new File(_activity_.getCacheDir(), "share_logo.png");
        try {
            FileOutputStream os = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }
}
