// Stand-in for the Weibo SDK (a sign-in and share service): takes the shared message and keeps it; nothing is sent.
package com.sina.weibo.sdk.share;

import android.app.Activity;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    private static volatile WeiboMultiMessage lastShared;

    private final Activity activity;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public void registerApp() {
        // Nothing to register.
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        // Only keeps the message; the real handler opens the Weibo client to share it.
        lastShared = message;
    }

    /** Test hook: the last message shared, or null. */
    public static WeiboMultiMessage lastShared() {
        return lastShared;
    }
}
