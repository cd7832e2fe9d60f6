/*
 * Shows a notification screen over the lock screen and keeps the display on. onCreate sets window
 * flags to show when locked, turn the screen on and go fullscreen, and creates a full wake lock
 * that is not reference counted. onResume and onNewIntent each acquire the lock and turn off the
 * keyguard, and onDestroy releases the lock once. Because acquires are not counted, that single
 * release is enough.
 */
package com.evrera.uaandroid.Getui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;

import com.evrera.uaandroid.R;

public class GTMessageNotificationActivity extends Activity{
    private PowerManager.WakeLock mWakelock;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gtmessage_notification);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
                WindowManager.LayoutParams.FLAG_FULLSCREEN|
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        PowerManager pm =  (PowerManager)getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP makes acquire switch the screen on instead of only keeping it on.
        mWakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP,"SimpleTimer");
        // 每次回到前台都会acquire，onDestroy只release一次
        mWakelock.setReferenceCounted(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This runs when an already existing instance receives a new launch Intent, so the screen
        // is woken here as well as in onResume.
        mWakelock.acquire();
        KeyguardManager  km= (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock  kl = km.newKeyguardLock("unLock");
        kl.reenableKeyguard();
        // disableKeyguard is called last, so the keyguard ends up off while this screen is shown.
        kl.disableKeyguard();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWakelock.acquire();
        KeyguardManager  km= (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock  kl = km.newKeyguardLock("unLock");
        kl.reenableKeyguard();
        kl.disableKeyguard();
    }

    private void ConverView(){

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWakelock.release();
    }
}
