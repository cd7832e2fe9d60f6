// Stand-in for the Getui push SDK (a push service): hands out a per-install client id; no push connection is made.
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    private static final String PREFS = "getui_stub";
    private static final String KEY_CLIENT_ID = "client_id";

    private static final PushManager INSTANCE = new PushManager();

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        // Nothing to keep: the client id lives in the app's SharedPreferences.
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> serviceClass) {
        // Messages reach the service through its own start intent; nothing to keep here.
    }

    public synchronized String getClientid(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_CLIENT_ID, null);
        if (id == null || id.isEmpty()) {
            // A random id made locally and kept, where the real SDK gets the client id from
            // Getui's server.
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_CLIENT_ID, id).commit();
        }
        return id;
    }
}
