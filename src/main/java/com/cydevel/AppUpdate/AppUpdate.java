/*
 * Bridges JavaScript calls to a native APK download. execute dispatches two actions: "coolMethod"
 * echoes its argument, and updateApp saves the caller's callback, asks for storage permissions,
 * and then starts an AppUpdateUtils download. Download status comes back as AppUpdateEvent objects
 * over EventBus, and onEventMain passes each one to the saved callback. Subscribing in initialize
 * and unsubscribing in onDestroy limits event delivery to the plugin's lifetime.
 */
package com.cydevel.AppUpdate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.utils.AppUpdateEvent;
import com.utils.AppUpdateUtils;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.util.Date;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdate extends CordovaPlugin {
    /**
     * Action name JavaScript passes to start a download.
     */
    private static String UPDATEAPP = "updateApp";
    /**
     * Shared by updateApp and onEventMain and holds only the latest caller, so a second updateApp
     * call sends all later download events to the new caller.
     */
    private CallbackContext appUpdateCallbackContext;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Returning false tells Cordova the action is not recognised.
        boolean handled = true;

        if (action.equals("coolMethod")) {
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
        } else if (action.equals(UPDATEAPP)) {
            // getString throws JSONException when no first argument exists, and that exception
            // passes straight back to Cordova.
            String url = args.getString(0);
            if (!TextUtils.isEmpty(url)) {
                updateApp(url, callbackContext);
            } else {
                callbackContext.error("Expected one non-empty string argument.");
            }
        } else {
            handled = false;
        }
        return handled;
    }

    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void updateApp(final String url, final CallbackContext callbackContext) {
        // Saved before the permission request because results arrive later, through onEventMain
        // rather than through this call.
        appUpdateCallbackContext = callbackContext;
        AndPermission.with(this.cordova.getActivity())
                .requestCode(100)
                .permission("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                        // Shows the library's explanation dialog when the system says a rationale
                        // is needed before asking again.
                        AndPermission.rationaleDialog(AppUpdate.this.cordova.getActivity(), rationale).show();
                    }
                }).callback(new PermissionListener() {
            @Override
            public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
                AppUpdateUtils appUpdateUtils = new AppUpdateUtils(AppUpdate.this.cordova.getActivity());
                // A fixed prefix plus the current epoch milliseconds plus ".apk", e.g. prefix +
                // "1500000000000.apk", so each download gets a distinct name.
                String fileName = "慧停车" + (new Date().getTime()) + ".apk";
                appUpdateUtils.downloadAppWithUrl(url, fileName);
            }

            @Override
            public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                // On denial nothing is downloaded and the request ends with an error.
                callbackContext.error("您未给予慧停车文件读写权限，无法完成更新操作");
            }
        }).start();
    }

    /**
     * No threadMode is given, so EventBus calls this on whichever thread posted the event,
     * whatever its name says.
     */
    @Subscribe
    public void onEventMain(AppUpdateEvent event) {
        // An empty error string marks a progress or completion update; any other value is treated
        // as failure.
        if (event.error.equals("")) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("schedule", event.progress);
                jsonObject.put("carryOut", event.complete);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
            // Keeping the callback lets later events reach the same JavaScript callback; the error
            // branch sends a final result that closes it.
            pluginResult.setKeepCallback(true);
            appUpdateCallbackContext.sendPluginResult(pluginResult);
        } else {
            appUpdateCallbackContext.error(event.error);
        }
    }
}
