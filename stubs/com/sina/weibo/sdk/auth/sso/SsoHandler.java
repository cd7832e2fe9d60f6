// Stand-in for the Weibo SDK (a sign-in and share service): answers sign-in from a test-provided account, at once.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;

public class SsoHandler {
    private static volatile String signedUid;
    private static volatile String signedToken;
    private static volatile boolean signedIn;

    private final Activity activity;

    public SsoHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Answers at once on the calling thread from the account set by signInAccount, or with cancel
     * when there is none; the real handler opens Weibo and answers later.
     */
    public void authorize(WbAuthListener listener) {
        String uid;
        String token;
        boolean in;
        synchronized (SsoHandler.class) {
            uid = signedUid;
            token = signedToken;
            in = signedIn;
        }
        if (listener == null) {
            return;
        }
        if (in) {
            listener.onSuccess(new Oauth2AccessToken(uid, token));
        } else {
            listener.cancel();
        }
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        // Nothing to deliver: authorize answers at once.
    }

    /** Test hook: the Weibo account that sign-in answers with. */
    public static synchronized void signInAccount(String uid, String token) {
        signedUid = uid;
        signedToken = token;
        signedIn = true;
    }

    /** Test hook: no Weibo account is signed in; sign-in answers cancel. */
    public static synchronized void signOut() {
        signedUid = null;
        signedToken = null;
        signedIn = false;
    }
}
