/*
 * Cordova host activity that loads the web app, lays a native map view over it and binds the QQ,
 * WeChat and Weibo helpers to itself. It answers PushEvent requests for the Getui client ID, sends
 * back presses to the map while the map is showing, forwards activity results to the QQ and Weibo
 * SDKs, and passes lifecycle calls to the map view. The EventBus registration in onCreate is
 * matched by unregister in onDestroy.
 */
package com.evrera.uaandroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.cydevel.push.PushEvent;
import com.evrera.uaandroid.Map.MapActivityView;
import com.evrera.uaandroid.QQ.QQUtil;
import com.evrera.uaandroid.Sina.SinaUtil;
import com.evrera.uaandroid.WeiChat.WeiChatUtil;
import com.igexin.sdk.PushManager;
import com.tencent.tauth.Tencent;

import org.apache.cordova.CordovaActivity;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity {
    private MapActivityView _map_view_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);

        // 原生地图覆盖在网页之上，showMapView之前隐藏
        _map_view_ = new MapActivityView(this);
        _map_view_.setActivity(this);
        _map_view_.setVisibility(View.INVISIBLE);
        addContentView(_map_view_, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 第三方登录、分享
        SinaUtil.getInstance().register(this);
        WeiChatUtil.getInstance().register(this);
        QQUtil.getInstance().register(this);

        EventBus.getDefault().register(this);
    }

    /**
     * The visibility change goes through runOnUiThread, so this can be called from any thread.
     */
    public void showMapView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _map_view_.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hiddenMapView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _map_view_.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Unlike showMapView and hiddenMapView, this calls the map view directly on the caller's
     * thread.
     */
    public void changeCity(JSONObject jsonObject) {
        _map_view_.setCityData(jsonObject);
    }

    /**
     * 回复CydeVelPush的getClientID
     */
    @Subscribe
    public void onEvent(PushEvent event) {
        // Only the getClientID key is answered, through the event's Cordova callback. Other keys
        // are ignored here.
        if ("getClientID".equals(event.key)) {
            event.callbackContext.success(PushManager.getInstance().getClientid(this));
        }
    }

    @Override
    public void onBackPressed() {
        // While the map is visible the press never reaches Cordova. The map is hidden only when
        // its own onBackPressed returns true; either way the press stops here.
        if (_map_view_.getVisibility() == View.VISIBLE) {
            if (_map_view_.onBackPressed()) {
                hiddenMapView();
            }
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // QQ login results arrive only through onActivityResult and are passed to the shared
        // loginListener. Weibo SSO results are forwarded only once its handler exists.
        Tencent.onActivityResultData(requestCode, resultCode, intent, QQUtil.getInstance().loginListener);
        if (SinaUtil.getInstance().mSsoHandler != null) {
            SinaUtil.getInstance().mSsoHandler.authorizeCallBack(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        _map_view_.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        _map_view_.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregistering first means no event reaches this activity while the map view is being
        // torn down.
        EventBus.getDefault().unregister(this);
        _map_view_.onDestroy();
        super.onDestroy();
    }
}
