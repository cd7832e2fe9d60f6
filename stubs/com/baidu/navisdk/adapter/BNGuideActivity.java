// Stand-in for Baidu's navigation SDK (a route-guidance renderer): a screen that only names the route's two ends.
package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class BNGuideActivity extends Activity {
    // Intent 中的 double 类型附加数据
    static final String START_LATITUDE = "start_latitude";
    static final String START_LONGITUDE = "start_longitude";
    static final String END_LATITUDE = "end_latitude";
    static final String END_LONGITUDE = "end_longitude";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        TextView textView = new TextView(this);
        textView.setText("导航\n"
                + "起点 " + intent.getDoubleExtra(START_LATITUDE, 0) + ", " + intent.getDoubleExtra(START_LONGITUDE, 0) + "\n"
                + "终点 " + intent.getDoubleExtra(END_LATITUDE, 0) + ", " + intent.getDoubleExtra(END_LONGITUDE, 0));
        setContentView(textView);
    }
}
