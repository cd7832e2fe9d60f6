/*
 * Application entry point. It stores itself in a static field for getAppContext, initializes the
 * Baidu map SDK, starts periodic location updates and registers the Getui push service. The public
 * platform fields are read by the QQ and WeChat helpers when they register. The WeChat login
 * callback builds its OAuth URLs from WX_API_URL, WX_APP_ID and WX_APP_SECRET. Each location fix
 * is kept in user_location and also broadcast as a LocationEvent.
 */
package com.evrera.uaandroid;

import android.app.Application;
import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.evrera.uaandroid.Getui.GTPushService;
import com.evrera.uaandroid.Map.LocationEvent;
import com.igexin.sdk.PushManager;

import org.greenrobot.eventbus.EventBus;

public class MApplication extends Application {
    /**
     * Assigned in onCreate, so getAppContext returns null until the application has been created.
     * The helpers cast its result to MApplication to read the platform fields.
     */
    private static MApplication instance;

    // 第三方平台设置
    public String WB_APP_ID = "";
    public String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    // 微博用户信息接口地址，运行时可指向本机
    public String WB_API_URL = "https://api.weibo.com";
    public String WX_APP_ID = "";
    public String WX_APP_SECRET = "";
    // 微信OAuth接口地址，运行时可指向本机
    public String WX_API_URL = "https://api.weixin.qq.com";
    public String QQ_APP_ID = "";

    // 最近一次定位结果
    public BDLocation user_location = null;
    public LocationClient mLocationClient = null;

    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the SDKs start, so code they trigger can already reach the application
        // through getAppContext.
        instance = this;
        SDKInitializer.initialize(this);
        startLocation();
        // 个推推送
        PushManager.getInstance().initialize(this);
        PushManager.getInstance().registerPushIntentService(this, GTPushService.class);
    }

    private void startLocation() {
        mLocationClient = new LocationClient(this);
        mLocationClient.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                // Runs on every fix. user_location always holds only the latest result, and
                // subscribers receive the same BDLocation object.
                user_location = bdLocation;
                EventBus.getDefault().post(new LocationEvent(bdLocation));
            }
        });
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // Coordinates come back in Baidu's bd09ll latitude and longitude system, which matches the
        // Baidu map.
        option.setCoorType("bd09ll");
        // 60000 ms asks for a new fix about once a minute, not a single fix.
        option.setScanSpan(60000);
        option.setOpenGps(true);
        option.setIsNeedAddress(true);
        mLocationClient.setLocOption(option);
        mLocationClient.start();
    }
}
