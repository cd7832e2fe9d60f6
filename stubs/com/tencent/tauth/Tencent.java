// Stand-in for Tencent's QQ SDK (a sign-in and share service): answers sign-in from a test-provided account and takes shared messages; nothing is sent.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private static final long EXPIRES_IN = 7776000L;

    private static volatile String signedOpenId;
    private static volatile String signedAccessToken;
    private static volatile JSONObject signedProfile;

    private static volatile Bundle lastShare;
    private static volatile String lastShareTarget;

    private final String appId;
    private String openId;
    private String accessToken;
    private String expiresIn;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context ctx) {
        return new Tencent(appId);
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        // Answers at once from the account set by signInAccount, with no QQ app or web page
        // opened; the real login answers after QQ's authorization.
        String openId = signedOpenId;
        String accessToken = signedAccessToken;
        if (openId == null) {
            if (listener != null) {
                listener.onCancel();
            }
            return;
        }
        JSONObject response = new JSONObject();
        try {
            response.put("openid", openId);
            response.put("access_token", accessToken);
            response.put("expires_in", EXPIRES_IN);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (listener != null) {
            listener.onComplete(response);
        }
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setAccessToken(String token, String expiresIn) {
        this.accessToken = token;
        this.expiresIn = expiresIn;
    }

    public QQToken getQQToken() {
        return new QQToken(openId, accessToken);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share("qq", params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share("qzone", params, listener);
    }

    /**
     * Keeps a copy of the Bundle and reports success at once, where the real SDK opens QQ or
     * Qzone.
     */
    private static void share(String target, Bundle params, IUiListener listener) {
        synchronized (Tencent.class) {
            lastShare = params == null ? new Bundle() : new Bundle(params);
            lastShareTarget = target;
        }
        if (listener != null) {
            listener.onComplete(new JSONObject());
        }
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        // Always false here, because no answer waits on an activity result; the real SDK hands
        // QQ's result to the listener.
        return false;
    }

    /** Test hook: the QQ account that sign-in answers with, and the profile UserInfo answers. */
    public static synchronized void signInAccount(String openId, String accessToken, JSONObject profile) {
        signedOpenId = openId;
        signedAccessToken = accessToken;
        signedProfile = profile;
    }

    /** Test hook: no QQ account is signed in; sign-in answers onCancel. */
    public static synchronized void signOut() {
        signedOpenId = null;
        signedAccessToken = null;
        signedProfile = null;
    }

    /** Test hook: a copy of the last Bundle shared, or null. */
    public static Bundle lastShare() {
        return lastShare;
    }

    /** Test hook: where the last share went, "qq" or "qzone", or null. */
    public static String lastShareTarget() {
        return lastShareTarget;
    }

    /** The signed-in account's profile when openId and accessToken match it, else null (used by UserInfo). */
    public static synchronized JSONObject profileFor(String openId, String accessToken) {
        if (signedOpenId == null || !signedOpenId.equals(openId)
                || signedAccessToken == null || !signedAccessToken.equals(accessToken)) {
            return null;
        }
        return signedProfile;
    }
}
