// Stand-in for the Weibo SDK (a sign-in and share service): registers the app's AuthInfo; nothing is sent.
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {
    private static volatile AuthInfo authInfo;

    public static void install(Context context, AuthInfo info) {
        authInfo = info;
    }
}
