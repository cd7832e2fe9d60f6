// Stand-in for Baidu's navigation SDK (a route-guidance renderer): opens BNGuideActivity for the route's two ends.
package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.content.Intent;

public class BaiduNaviManager {
    private static final BaiduNaviManager INSTANCE = new BaiduNaviManager();

    private BaiduNaviManager() {
    }

    public static BaiduNaviManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts BNGuideActivity at once; unlike Baidu's SDK, it plans no route first.
     */
    public void launchNavigator(Activity activity, BNRoutePlanNode start, BNRoutePlanNode end) {
        Intent intent = new Intent(activity, BNGuideActivity.class);
        intent.putExtra(BNGuideActivity.START_LATITUDE, start.getLatitude());
        intent.putExtra(BNGuideActivity.START_LONGITUDE, start.getLongitude());
        intent.putExtra(BNGuideActivity.END_LATITUDE, end.getLatitude());
        intent.putExtra(BNGuideActivity.END_LONGITUDE, end.getLongitude());
        activity.startActivity(intent);
    }
}
