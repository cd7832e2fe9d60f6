// Stand-in for Tencent's QQ SDK (a sign-in and share service): answers the signed-in account's profile for a matching token.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        // Answers at once from the profile set through Tencent.signInAccount, not from QQ's server
        // as the real call does.
        JSONObject profile = token == null ? null
                : Tencent.profileFor(token.getOpenId(), token.getAccessToken());
        if (profile == null) {
            listener.onError(new UiError(100030, "token invalid", null));
            return;
        }
        JSONObject copy;
        try {
            copy = new JSONObject(profile.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        listener.onComplete(copy);
    }
}
