/*
 * Keeps an activity and launches Baidu navigation between a start node and an end node through
 * BaiduNaviManager.
 */
package com.evrera.uaandroid.Map;

import android.app.Activity;

import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BaiduNaviManager;

/**
 * 百度导航：从起点到终点规划路线并开始导航
 */
public class NaviUtil {
    private Activity _activity_;

    public NaviUtil(Activity activity) {
        _activity_ = activity;
    }

    public void startRoutePlan(BNRoutePlanNode sNode, BNRoutePlanNode eNode) {
        BaiduNaviManager.getInstance().launchNavigator(_activity_, sNode, eNode);
    }
}
