/*
 * Renders one parking-lot row of the map list and handles taps on it. setData must run before any
 * tap: it stores the JSON record, the user location and the activity, fills in the name, address
 * and a two-style price, and switches between a compact layout for records with a "baidu" key and
 * a taller layout with space, charging and share indicators. It also shows the straight-line
 * distance. Tapping the row posts the record as a type 4 CordovaMapNativeToWebEvent and hides the
 * map view 400 ms later. The navigation button plans a route from the user to the lot through
 * NaviUtil.
 */
package com.evrera.uaandroid.Map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.CardView;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.evrera.uaandroid.MainActivity;
import com.evrera.uaandroid.R;

import java.text.DecimalFormat;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectItemLayout extends LinearLayout {
    /**
     * Record from the last setData call. The row click reads it, so taps before setData (null) do
     * nothing.
     */
    private JSONObject parkingData;
    /**
     * User position from setData, used as the route start in startNav.
     */
    private BDLocation user_location;
    /**
     * Activity from setData; the delayed row tap casts it to MainActivity.
     */
    private Activity _activity_;
    private boolean isBaiDuParking = false;
    public SelectItemLayout(Context context) {
        super(context);
    }

    /**
     * Used when inflating from XML. Only this constructor inflates select_item_layout into the row
     * and installs the row click, so the views that setData looks up exist only when built this
     * way.
     */
    public SelectItemLayout(final Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.select_item_layout,this);
        this.setClickable(true);
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Records with a "baidu" key are never sent to the web side.
                if (parkingData != null && !parkingData.has("baidu")){
                    EventBus.getDefault().post(new CordovaMapNativeToWebEvent(4,SelectItemLayout.this.parkingData));

                    // The Handler is created on the main thread, where onClick runs, so hiding the
                    // map view happens on that thread 400 ms after the event is posted.
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        public void run() {
                            MainActivity mainActivity = (MainActivity)_activity_;
                            mainActivity.hiddenMapView();
                        }
                    }, 400);
                }
            }
        });

    }

    public SelectItemLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SelectItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }




    /**
     * density scales the dp-style numbers below into pixels. For example, with density 2.0 the
     * 18-unit price span becomes 36 px and the compact row 146 px high.
     */
    @SuppressLint("SetTextI18n")
    public void setData(final JSONObject data, final int position, final float density, BDLocation location, Activity activity){
        this.user_location = location;

        this._activity_ = activity;
        String name = "";
        String address = "";
        String price = null;
        String unitPrice = null;
        this.parkingData = data;
        // The first missing key aborts the rest. Later values keep their defaults ("" for name and
        // address, null for price and unitPrice), and a null price or unitPrice skips the price
        // text.
        try {
            name = data.getString("name");
            address = data.getString("address");
            price = data.getString("price");
            unitPrice = data.getString("unitPrice");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        TextView price_textView = (TextView)findViewById(R.id._map_list_item_price_);
        if (price != null && unitPrice != null){
            // Example: price "12" and unitPrice "h" give "￥12 /h". The first span covers 0..3,
            // "￥12", because the +1 counts the ￥ sign; the rest, " /h", gets the smaller grey
            // style.
            String s = "￥"+price+" /"+unitPrice;

            SpannableStringBuilder p_span = new SpannableStringBuilder(s);            //部分文字样式
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#fa5a6d"));
            AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan((int)(18 * density));
            p_span.setSpan(foregroundColorSpan,0,price.length()+1, 0);
            p_span.setSpan(absoluteSizeSpan,0,price.length()+1, 0);

            ForegroundColorSpan foregroundColorSpan_end = new ForegroundColorSpan(Color.parseColor("#9399a5"));
            AbsoluteSizeSpan absoluteSizeSpan_end = new AbsoluteSizeSpan((int)(12 * density));
            p_span.setSpan(foregroundColorSpan_end,price.length()+1,s.length(), 1);
            p_span.setSpan(absoluteSizeSpan_end,price.length()+1,s.length(), 1);

            price_textView.setText(p_span);
        }

        // A price of "当前免费" replaces any text set above with just that word in the large red
        // style, even when unitPrice is missing.
        if(price != null && price.equals("当前免费")){
            SpannableStringBuilder p_span = new SpannableStringBuilder(price);            //部分文字样式
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#fa5a6d"));
            AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan((int)(18 * density));
            p_span.setSpan(foregroundColorSpan,0,price.length(), 0);
            p_span.setSpan(absoluteSizeSpan,0,price.length(), 0);
            price_textView.setText(p_span);
        }


        TextView _name_textView = (TextView)findViewById(R.id._map_item_park_name_);
        _name_textView.setText(name);

        TextView _address_textView = (TextView)findViewById(R.id._map_item_park_address_);
        _address_textView.setText(address);

        LinearLayout linearLayout = (LinearLayout)findViewById(R.id._map_list_item_number_container_);
        final CardView cardView = (CardView)findViewById(R.id._map_list_item_share_btn_);
        final RelativeLayout _map_list_item_nav_share_container_ = (RelativeLayout)findViewById(R.id._map_list_item_nav_share_container_);


        // getBoolean serves only as a presence test. When "baidu" holds a boolean, the compact
        // 73-unit layout hides the counts, the share card and the price. Otherwise the
        // JSONException selects the full 95-unit layout.
        try{

            data.getBoolean("baidu");
            linearLayout.setVisibility(View.INVISIBLE);
            cardView.setVisibility(View.INVISIBLE);
            // Precondition: the row already has layout params, which it does once it is inflated
            // into a parent.
            this.getLayoutParams().height = (int) (73 * density);
            price_textView.setVisibility(INVISIBLE);

            // New params built from the current ones carry the new top margin: 16 units here
            // against 40 in the full layout.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(_map_list_item_nav_share_container_.getLayoutParams());
            lp.topMargin = (int) (16 * density);
            _map_list_item_nav_share_container_.setLayoutParams(lp);
        }catch (JSONException e){
            this.getLayoutParams().height = (int) (95 * density);
            linearLayout.setVisibility(View.VISIBLE);
            price_textView.setVisibility(VISIBLE);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(_map_list_item_nav_share_container_.getLayoutParams());
            lp.topMargin = (int) (40 * density);
            _map_list_item_nav_share_container_.setLayoutParams(lp);

            // A missing count key stops this block where it occurs, leaving the later indicators
            // unchanged.
            try{
                int freeSpaceNum = data.getInt("freeSpaceNum");
                int totalSpaceNum = data.getInt("parkingSpaceNumber");

                TextView textView = (TextView)findViewById(R.id._map_park_count_container_);
                // Example: freeSpaceNum 3 and parkingSpaceNumber 20 show "泊位 3/20".
                textView.setText("泊位 "+freeSpaceNum+"/"+totalSpaceNum);


                TextView textView_charge = (TextView)findViewById(R.id._map_charge_count_container_);
                int isChargeParkingLot = data.getInt("isChargeParkingLot");
                // The charging count shows only for charging lots (flag 1) with freeCountNum above
                // 0. For example, 2 and 5 show "充电桩 2/5"; otherwise INVISIBLE hides the count but
                // keeps its space.
                if (isChargeParkingLot == 1){
                    int freeChargeSpaceNum = data.getInt("freeChargeSpaceNum");
                    int freeCountNum =  data.getInt("freeCountNum");
                    if (freeCountNum > 0){
                        textView_charge.setText("充电桩 "+freeChargeSpaceNum+"/"+freeCountNum);
                        textView_charge.setVisibility(View.VISIBLE);
                    }else {
                        textView_charge.setVisibility(INVISIBLE);
                    }
                }else {
                    textView_charge.setVisibility(INVISIBLE);
                }

                int isShareParking = data.getInt("isShareParkingLot");
                // The share card is visible only when isShareParkingLot is exactly 1.
                if (isShareParking != 1){
                    cardView.setVisibility(INVISIBLE);
                }else {
                    cardView.setVisibility(VISIBLE);
                }


            } catch (JSONException e1){
                e1.printStackTrace();
            }

        }




        final TextView btn = (TextView)findViewById(R.id._map_list_item_nav_btn_);
        btn.setClickable(true);
        btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so the click listener below still
                // fires.
                return false;
            }
        });
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigates to the record passed to this setData call, using the user location
                // stored with it.
                startNav(data);
            }
        });


        final View _line_ = findViewById(R.id._map_list_item_shadow_line_);
        // GONE also removes the line from layout, not just from view.
        _line_.setVisibility(GONE);


        try{
            // Straight-line distance in metres from the user fix to the lot. A missing coordinate
            // key skips the distance text.
            double dis = DistanceUtil.getDistance(new LatLng(location.getLatitude(),location.getLongitude()),
                    new LatLng(data.getDouble("latitude"),
                            data.getDouble("longitude")));

            // Example: 1534.7 m shows "1.53km" through the pattern "#.00", while 812.9 m is
            // truncated by the int cast to "812m".
            if (dis >= 1000){
                DecimalFormat df=new DecimalFormat("#.00");
                String str_dis = df.format(dis/1000);
                TextView dis_textView = (TextView)findViewById(R.id._map_list_item_dis_);
                dis_textView.setText(str_dis+"km");
            }else {
                TextView dis_textView = (TextView)findViewById(R.id._map_list_item_dis_);
                dis_textView.setText((int)dis+"m");
            }

        }catch (JSONException e){
            e.printStackTrace();
        }



    }




    private void startNav(JSONObject data){

        // Needs setData to have run first, so that user_location and _activity_ are set.
        // BNRoutePlanNode takes longitude before latitude, the reverse of the LatLng order above.
        NaviUtil naviUtil = new NaviUtil(_activity_);
        BNRoutePlanNode sNode = new BNRoutePlanNode(user_location.getLongitude(),user_location.getLatitude(),"","");

        try {
            BNRoutePlanNode eNode = new BNRoutePlanNode(data.getDouble("longitude"),data.getDouble("latitude"),"","");
            naviUtil.startRoutePlan(sNode,eNode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
