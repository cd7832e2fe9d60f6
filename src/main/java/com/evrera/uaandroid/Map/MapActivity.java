/*
 * Shows a Baidu map that follows the device's location, with a bottom panel listing parking lots
 * near it. Each location fix, about once a minute, moves the location marker and posts the
 * coordinates to the web layer over EventBus. A type 0 reply carries a parking list, which becomes
 * the full list; a Baidu nearby search for parking then appends its results. The first two entries
 * form the short list, and the panel height and map markers are then rebuilt from these lists. The
 * panel can expand to full screen (full list) or collapse (short list), and a list row or marker
 * opens a detail card. A four-slot slider in the panel moves between tabs and records the chosen
 * slot.
 */
package com.evrera.uaandroid.Map;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.poi.PoiSortType;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.evrera.uaandroid.MainActivity;
import com.evrera.uaandroid.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends Activity implements View.OnTouchListener {

    /**
     * Tag for every Log.e call in this class.
     */
    private static String TAG = MapActivity.class.getSimpleName();

    private MapView mMapView = null;
    private BaiduMap mBaiduMap = null;
    /**
     * Created and started in startLocationUser and stopped in onDestroy.
     */
    public LocationClient mLocationClient = null;

    /**
     * Latest fix from the location listener; it stays null until the first callback. The event
     * handler checks it before starting the Baidu search, and setMapCenter, startNav and
     * showSelectedItem read it.
     */
    private BDLocation userLocation = null;
    /**
     * Set to the same fix as userLocation on every callback; it is the point sent to the web layer
     * and passed to the Baidu search.
     */
    private BDLocation searchPoint;

    /**
     * Collapsed panel height in dp, multiplied by density to get pixels.
     * changeContainerHeightByData sets it to 133, 155, 206, 228 or 250 depending on the short
     * list, and the expand and collapse animations start or end at it.
     */
    private float base_height = 250;
    private int container_height = 500;
    /**
     * Slot index 0 to 3 of the tab slider, set by dragToNextOrPrev and changeScreenType. While it
     * is 3, the expand and collapse animations re-pin the slider to the right edge on every frame.
     */
    private int _pakings_screen_status = 0;
    /**
     * Direction of the last fling on the list: 0 before any fling, 1 for upward (negative
     * velocityY), 2 for downward. The list's scroll listener reads it when scrolling stops.
     */
    private int list_scroll_direction = 0;

    private LinearLayout _layout_;
    private ParkingListView _listView_;
    private GestureDetector detector;

    /**
     * True while the panel is expanded to full screen; the back button, back key, item selection
     * and data refresh all collapse the panel first when it is set.
     */
    private boolean up_status = false;
    /**
     * 2 while the detail card is shown, and set to 1 when the card is closed with back; it starts
     * at 0. Only the value 2 changes behaviour, in the back handling and in the panel visibility
     * after a refresh.
     */
    private int select_status = 0;
    /**
     * Pixels per dp, read once in onCreate. Every dp size in this class is multiplied by it, for
     * example 250 dp * 3.0 = 750 px.
     */
    private float density;
    /**
     * Search radius sent as RADIUS to the web layer. For the Baidu search it is cast to int and
     * multiplied by 1000, so 5 becomes 5000 metres.
     */
    private float searchRadius = 5;

    /**
     * Markers returned by the last addOverlays call; reSetMarkers uses its size as the number of
     * markers to redraw.
     */
    private List<Overlay> overlays = null;

    /**
     * Full list: entries from the web layer followed by the appended Baidu results. Marker "index"
     * extras and detail-card positions index into it.
     */
    private JSONArray _data_array_big_;
    /**
     * Short list: the first two entries of the full list, or fewer. The collapsed panel shows it.
     */
    private JSONArray _data_array_small_;

    /**
     * Set when the search box opens MainActivity; after that, the back key starts MainActivity and
     * finishes this activity instead of only closing it.
     */
    private boolean translate_flag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From Lollipop on, content is drawn under a transparent status bar; on KitKat the status
        // bar is made translucent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //Android4.4
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // setSystemUiVisibility replaces the whole flag set, so on M and later this swaps
        // LAYOUT_STABLE for LIGHT_STATUS_BAR, which gives dark status-bar icons over the light
        // layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }


        // Registered before startLocationUser, so the subscriber exists before the first fix posts
        // its request to the web layer.
        EventBus.getDefault().register(this);

        setContentView(R.layout.activity_map);

        // density has to be set before any dp-to-pixel conversion runs.
        getScreenParams();

        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap =mMapView.getMap();

        mMapView.getMap().setMyLocationEnabled(true);
        mMapView.showZoomControls(false);

        // Start at street-level zoom; the FOLLOWING location mode keeps the map centred on new
        // fixes.
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(18));

        startLocationUser();
    }

    /**
     * Builds the location client and registers a listener. Each fix stores the location, redraws
     * the location marker and posts a new parking request, so the list refreshes with every fix.
     * The scan span of 60 000 ms repeats this about once a minute. bd09ll coordinates are used so
     * fixes line up with the Baidu map without conversion.
     */
    private void startLocationUser(){
        mLocationClient = new LocationClient(getApplicationContext()); //声明LocationClient类
        mLocationClient.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                userLocation = bdLocation;
                searchPoint = userLocation;
                showUserLocation();
                searchParkingByPosition(searchPoint);
            }
        });

        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        option.setScanSpan(60 * 1000);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        option.setWifiCacheTimeOut(5 * 60 * 1000);
        option.setEnableSimulateGps(false);
        mLocationClient.setLocOption(option);
        mLocationClient.start();
    }

    /**
     * Feeds the last fix into the map's my-location layer, with accuracy taken from the fix radius
     * and a fixed direction of 100.
     */
    private void showUserLocation(){
        mBaiduMap.setMyLocationEnabled(true);
        MyLocationData locData = new MyLocationData.Builder()
                .accuracy(userLocation.getRadius())
                .direction(100).latitude(userLocation.getLatitude())
                .longitude(userLocation.getLongitude()).build();

        mBaiduMap.setMyLocationData(locData);

        // 将定位图标缩放到固定尺寸
        BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory
                .fromResource(R.drawable.map_icon_location2x);
        // The scale factors map the icon to 28 x 46.67 pixels whatever its source size. For
        // example, an 84 x 140 bitmap gets 1/3 in both directions. These sizes are pixels, not dp,
        // because density is not applied.
        float scaleWidth = (float)28 / mCurrentMarker.getBitmap().getWidth();
        float scaleHeight = 46.6666666667f / mCurrentMarker.getBitmap().getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newBm = Bitmap.createBitmap(mCurrentMarker.getBitmap(),
                0, 0, mCurrentMarker.getBitmap().getWidth(), mCurrentMarker.getBitmap().getHeight(),
                matrix, true);
        mCurrentMarker = BitmapDescriptorFactory.fromBitmap(newBm);

        // FOLLOWING keeps the map centred on each new fix. Direction display is off, the scaled
        // bitmap is the marker, and the two 0 colour values make the accuracy circle's fill and
        // stroke fully transparent.
        MyLocationConfiguration config = new MyLocationConfiguration(
                MyLocationConfiguration.LocationMode.FOLLOWING, false,
                mCurrentMarker, 0, 0);

        mBaiduMap.setMyLocationConfiguration(config);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the client first means no further fixes post events or touch the destroyed map;
        // unregistering releases the bus's reference to this activity.
        mLocationClient.stop();
        mMapView.onDestroy();
        EventBus.getDefault().unregister(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // MapView must receive the activity's resume and pause calls to manage its own rendering.
        mMapView.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    /**
     * Runs on every focus gain and loss, so initViews runs each time and re-sets every listener.
     * Widths read in initViews, such as the first tab's width, are non-zero only after layout,
     * which has happened by the time the window gains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        initViews();
    }

    /**
     * Looks up the panel, tab and map-control views and attaches their listeners. It also sizes
     * the slider to one tab, because views are measured by the time focus arrives.
     */
    @SuppressLint("ResourceAsColor")
    private void initViews(){
        Button backBtn = (Button)findViewById(R.id._map_back_btn_);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as onBackPressed, except that it has no MainActivity branch: an
                // expanded panel collapses, an open detail card closes, and otherwise the activity
                // finishes.
                if(up_status == true){
                    downToShrink();
                }else if(select_status == 2){
                    // Closing the card reverses showSelectedItem: the card is hidden, the panel is
                    // shown again, the three map buttons are hidden, and select_status drops to 1.
                    CardView cardView = (CardView)findViewById(R.id._map_parking_item_container_);
                    cardView.setVisibility(View.INVISIBLE);

                    findViewById(R.id.parkings).setVisibility(View.VISIBLE);

                    Button btn = (Button)findViewById(R.id._map_road_condition_btn_);
                    Button btn1 = (Button)findViewById(R.id._map_layer_btn_);
                    Button btn2 = (Button)findViewById(R.id._map_location_user_btn_);

                    btn.setVisibility(View.INVISIBLE);
                    btn1.setVisibility(View.INVISIBLE);
                    btn2.setVisibility(View.INVISIBLE);

                    select_status = 1;
                }else {
                    finish();
                }
            }
        });

        LinearLayout change_city_btn = (LinearLayout)findViewById(R.id._map_city_name_);
        change_city_btn.setClickable(true);
        change_city_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "切换城市");
                // Event type 2 with no payload asks the web layer to change city; the search box
                // uses type 3.
                EventBus.getDefault().post(new CordovaMapNativeToWebEvent(2, null));
            }
        });

        TextView search_btn = (TextView)findViewById(R.id._map_search_);
        search_btn.setClickable(true);
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "POI 搜索");
                EventBus.getDefault().post(new CordovaMapNativeToWebEvent(3, null));
                // Set before leaving so that back from this activity later goes through the
                // MainActivity branch of onBackPressed.
                translate_flag = true;
                Intent intent = new Intent(MapActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });

        RelativeLayout up_btn = (RelativeLayout)findViewById(R.id._map_up_btn_);
        up_btn.setClickable(true);
        up_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            MapActivity.this.upToExpand();
            }
        });

        // Vertical flings on the panel expand or collapse it. The touch listener returns false, so
        // the panel and its children still handle the same events.
        View container = findViewById(R.id.parkings);
        container.setClickable(true);
        detector = new GestureDetector(this, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {


                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                Log.e(TAG, velocityX + "-------" + velocityY);


                // Acts only when vertical speed is greater than horizontal speed. For example,
                // velocityX 200 and velocityY -1500 is an upward fling and expands the panel;
                // velocityY 1500 collapses it.
                if(Math.abs(velocityY) > Math.abs(velocityX)){
                    if(velocityY < 0){
                        upToExpand();
                    }else {
                        downToShrink();
                    }
                }

                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {

                return false;
            }
        });
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                return false;
            }
        });

        // Gives the slider the same width as the first tab so it covers exactly one tab.
        final CardView _drag_btn_ = (CardView) findViewById(R.id._map_list_drag_btn_);
        final TextView _btn = (TextView) findViewById(R.id._map_list_btn_);
        Integer width = _btn.getWidth();
        _drag_btn_.getLayoutParams().width = width;
        _drag_btn_.requestLayout();

        final GestureDetector drag_btn_gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A horizontal fling moves the slider one slot: rightward (positive velocityX)
                // moves to the next slot, leftward to the previous one. Equal speeds count as
                // horizontal.
                if(Math.abs(velocityX) >= Math.abs(velocityY)){
                    if(velocityX > 0){
                        dragToNextOrPrev(true);
                    }else {
                        dragToNextOrPrev(false);
                    }
                }
                return true;
            }
        });

        _drag_btn_.setClickable(true);
        _drag_btn_.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops ancestors from intercepting the gesture, so the horizontal fling reaches
                // this detector instead of the panel's vertical handling.
                v.getParent().requestDisallowInterceptTouchEvent(true);

                drag_btn_gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        _btn.setClickable(true);
        _btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a tab moves the slider straight to that slot; the four tab listeners
                // pass 0 to 3.
                changeScreenType(0);
            }
        });
        // The activity's onTouch blocks parent interception for the tab, as it does for the
        // slider.
        _btn.setOnTouchListener(this);

        TextView _btn_1 = (TextView) findViewById(R.id._map_list_btn_1);
        _btn_1.setClickable(true);
        _btn_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeScreenType(1);
            }
        });
        _btn_1.setOnTouchListener(this);

        TextView _btn_2 = (TextView) findViewById(R.id._map_list_btn_2);
        _btn_2.setClickable(true);
        _btn_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeScreenType(2);
            }
        });
        _btn_2.setOnTouchListener(this);

        TextView _btn_3 = (TextView) findViewById(R.id._map_list_btn_3);
        _btn_3.setClickable(true);
        _btn_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeScreenType(3);
            }
        });
        _btn_3.setOnTouchListener(this);

        _listView_ = (ParkingListView)findViewById(R.id._map_parking_list_view_);
        _listView_.setDivider(null);
        // Scrolling is off while collapsed; upToExpand turns it on and downToShrink turns it off.
        _listView_.scrollEnable = false;
        // When the list stops scrolling, it acts on the last fling direction. After an upward
        // fling, reaching the last row expands the panel, and status records whether the top row
        // was still visible (1) or not (2). After a downward fling that ends at the top, the panel
        // collapses only if status was 1; otherwise status is set to 1. A list scrolled away from
        // the top therefore needs a second downward fling at the top to collapse.
        _listView_.setOnScrollListener(new AbsListView.OnScrollListener() {
            int status = 1;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

                        if (list_scroll_direction == 1) {
                            if (_listView_.getLastVisiblePosition() == _listView_.getCount() - 1) {
                                upToExpand();
                            }
                            if (_listView_.getFirstVisiblePosition() == 0) {
                                status = 1;
                            } else {
                                status = 2;
                            }
                        } else {
                            if (_listView_.getFirstVisiblePosition() == 0) {
                                if (status == 1) {
                                    downToShrink();
                                } else {
                                    status = 1;
                                }
                            }
                        }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        GestureDetector _list_view_gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            // Only the sign of velocityY is stored; a negative value means the finger moved
            // upward.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (velocityY < 0){
                    list_scroll_direction = 1;
                }else {
                    list_scroll_direction = 2;
                }
                return true;
            }
        });

        // Returns false so the list keeps its own scrolling and row clicks while the detector
        // watches the fling.
        _listView_.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                _list_view_gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        _listView_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position is used as an index into the full list. In the collapsed state the
                // short list holds the first two entries of the full list, so positions 0 and 1
                // point to the same entries in both.
                MapActivity.this.showSelectedItem(position);
            }
        });

        Button road_condition_btn = (Button) findViewById(R.id._map_road_condition_btn_);
        road_condition_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the live traffic layer.
                if (mBaiduMap.isTrafficEnabled()) {
                    mBaiduMap.setTrafficEnabled(false);
                } else {
                    mBaiduMap.setTrafficEnabled(true);
                }
            }
        });

        Button layer_btn = (Button) findViewById(R.id._map_layer_btn_);
        layer_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //显示图层样式
                if (mBaiduMap.getMapType() == BaiduMap.MAP_TYPE_SATELLITE) {
                    mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                } else {
                    mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                }

            }
        });

        Button location_user_btn = (Button) findViewById(R.id._map_location_user_btn_);
        location_user_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Animates the map centre back to the last fix.
                setMapCenter(userLocation);
            }
        });
    }

    /**
     * Used for the four tabs and each row's navigation button. It stops the parent from
     * intercepting, so a touch on these views is not taken over by the panel or list scrolling.
     * The list view itself is excluded. Returning false lets the click listeners still fire.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        if (v != findViewById(R.id._map_parking_list_view_)) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
        }

        return false;
    }

    private void getScreenParams() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        //logical density
        density = dm.density;
    }

    /**
     * Switches the adapter to the full list before animating, so the rows are in place as the
     * panel grows. A height above 250 dp, the largest collapsed height, counts as already
     * expanded, and nothing is animated. Otherwise, over 300 ms, the height goes from base_height
     * dp to the screen height minus 3.5 dp, and the side and bottom margins go from 24 and 40
     * pixels to 0. The nav bar also fades to opaque white and the search card darkens from 255 to
     * 240 grey. With density 3 and base 250, the height runs from 750 to the screen height minus
     * 10.
     */
    private void upToExpand() {
        ParkingAdapter parkingAdapter = (ParkingAdapter)_listView_.getAdapter();
        parkingAdapter._data_array_ = _data_array_big_;
        parkingAdapter.notifyDataSetChanged();

        up_status = true;
        _listView_.scrollEnable = true;
        final View view = findViewById(R.id.parkings);
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        if(layoutParams.height > density * 250){

        }else {

            final View _nav_ = findViewById(R.id._my_nav);
            final CardView search_container = (CardView) findViewById(R.id._map_search_container_);


            DisplayMetrics dm = getResources().getDisplayMetrics();
            int screenHeight = dm.heightPixels;

            PropertyValuesHolder margin_h = PropertyValuesHolder.ofInt("margin_h", 24, 0);
            PropertyValuesHolder margin_b = PropertyValuesHolder.ofInt("margin_b", 40, 0);
            PropertyValuesHolder height = PropertyValuesHolder.ofInt("height", (int)(base_height * density), screenHeight - (int)(3.5 * density));
            PropertyValuesHolder alpha = PropertyValuesHolder.ofInt("alpha", 0, 0xFF);
            PropertyValuesHolder search_color = PropertyValuesHolder.ofInt("search_color", 255, 240);

            final CardView _drag_btn_ = (CardView) findViewById(R.id._map_list_drag_btn_);
            final LinearLayout _drag_btn_bg_ = (LinearLayout) findViewById(R.id._map_btn_container_);

            ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(height, margin_h, margin_b, alpha, search_color);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer height_value = (Integer) animation.getAnimatedValue("height");
                    Integer margin_h_value = (Integer) animation.getAnimatedValue("margin_h");
                    Integer margin_b_value = (Integer) animation.getAnimatedValue("margin_b");
                    Integer alpha_value = (Integer) animation.getAnimatedValue("alpha");
                    Integer search_color_value = (Integer) animation.getAnimatedValue("search_color");
                    layoutParams.height = height_value;
                    layoutParams.leftMargin = margin_h_value;
                    layoutParams.rightMargin = margin_h_value;
                    layoutParams.bottomMargin = margin_b_value;
                    // The corner-less background is set on every frame because the expanded panel
                    // fills the screen edge to edge.
                    view.setBackground(MapActivity.this.getResources().getDrawable(R.drawable.map_no_corner));
                    view.requestLayout();
                    _nav_.setBackgroundColor(Color.argb(alpha_value, 255, 255, 255));
                    search_container.setCardBackgroundColor(Color.argb(255, search_color_value, search_color_value, search_color_value));
                    search_container.setCardElevation(0);

                    // While the last slot is selected, the slider is resized to a quarter of the
                    // row and pinned 0.3 dp from its right edge. For example, a 1000 px row at
                    // density 3 gives width 250 and x = 1000 - 250 - 0.9 = 749.1.
                    if(_pakings_screen_status == 3){
                        int width = (int)(_drag_btn_bg_.getWidth() * 0.25);
                        _drag_btn_.getLayoutParams().width = width;
                        _drag_btn_.setX((float)(_drag_btn_bg_.getWidth() - width - 0.3 * density));
                        _drag_btn_.requestLayout();
                        Log.e(TAG, "----" + width);
                    }
                }
            });

            valueAnimator.setDuration(300);
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            valueAnimator.start();
        }
    }

    /**
     * Clears the flags first, even when no animation follows. A height of at most 250 dp counts as
     * already collapsed, and in that case the adapter keeps its current list. Otherwise it runs
     * the reverse of upToExpand over 300 ms, from the full screen height down to base_height dp,
     * restoring the margins, the rounded background and a 1 dp card elevation. The switch to the
     * short list happens only when the animation ends, so the full rows stay visible while the
     * panel shrinks.
     */
    private void downToShrink() {
        up_status = false;
        _listView_.scrollEnable = false;
        final View view = findViewById(R.id.parkings);
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        if(layoutParams.height <= density * 250){

        }else {

            final View _nav_ = findViewById(R.id._my_nav);
            final CardView search_container = (CardView) findViewById(R.id._map_search_container_);

            DisplayMetrics dm = getResources().getDisplayMetrics();
            int screenHeight = dm.heightPixels;

            PropertyValuesHolder margin_h = PropertyValuesHolder.ofInt("margin_h", 0, 24);
            PropertyValuesHolder margin_b = PropertyValuesHolder.ofInt("margin_b", 0, 40);
            PropertyValuesHolder height = PropertyValuesHolder.ofInt("height", screenHeight, (int)(base_height * density));
            PropertyValuesHolder alpha = PropertyValuesHolder.ofInt("alpha", 0xFF, 0);
            PropertyValuesHolder search_color = PropertyValuesHolder.ofInt("search_color", 240, 255);

            final CardView _drag_btn_ = (CardView) findViewById(R.id._map_list_drag_btn_);
            final LinearLayout _drag_btn_bg_ = (LinearLayout) findViewById(R.id._map_btn_container_);

            ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(height, margin_h, margin_b, alpha, search_color);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer height_value = (Integer) animation.getAnimatedValue("height");
                    Integer margin_h_value = (Integer) animation.getAnimatedValue("margin_h");
                    Integer margin_b_value = (Integer) animation.getAnimatedValue("margin_b");
                    Integer alpha_value = (Integer) animation.getAnimatedValue("alpha");
                    Integer search_color_value = (Integer) animation.getAnimatedValue("search_color");
                    layoutParams.height = height_value;
                    layoutParams.leftMargin = margin_h_value;
                    layoutParams.rightMargin = margin_h_value;
                    layoutParams.bottomMargin = margin_b_value;
                    view.setBackground(MapActivity.this.getResources().getDrawable(R.drawable.shape_all_corner));
                    view.requestLayout();
                    _nav_.setBackgroundColor(Color.argb(alpha_value, 255, 255, 255));
                    search_container.setCardBackgroundColor(Color.argb(255, search_color_value, search_color_value, search_color_value));
                    search_container.setCardElevation(density);

                    if(_pakings_screen_status == 3){
                        int width = (int)(_drag_btn_bg_.getWidth() * 0.25);
                        _drag_btn_.getLayoutParams().width = width;
                        _drag_btn_.setX((float)(_drag_btn_bg_.getWidth() - width - 0.3 * density));
                        _drag_btn_.requestLayout();
                        Log.e(TAG, "----" + width);
                    }
                }
            });

            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    ParkingAdapter parkingAdapter = (ParkingAdapter)_listView_.getAdapter();
                    parkingAdapter._data_array_ = _data_array_small_;
                    parkingAdapter.notifyDataSetChanged();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            valueAnimator.setDuration(300);
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            valueAnimator.start();
        }
    }

    /**
     * Works out the current slot from the slider's right edge, taken as x plus a quarter of the
     * row width, and compares it with the 25, 50 and 75 percent marks. It then animates one slot
     * right (true) or left (false). With a 1000 px row, a slider at x 250 has its right edge at
     * 500, which falls in (250, 500]; moving right animates from 500 toward 750, so it runs from
     * 500 to the right-aligned position. The animations start from the fixed slot positions, not
     * from the current x.
     */
    private void dragToNextOrPrev(boolean direction) {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id._map_btn_container_);
        Integer totalWidth = linearLayout.getWidth();
        final CardView _drag_btn_ = (CardView) findViewById(R.id._map_list_drag_btn_);

        float right_position = (float)(totalWidth * 0.25 + _drag_btn_.getX());

        float f_status = (float)(totalWidth * 0.25);
        float s_status = (float)(totalWidth * 0.5);
        float t_status = (float)(totalWidth * 0.75);

        PropertyValuesHolder _point_;
        String _text_;
        if(direction){
            if(right_position <= f_status){
                _point_ = PropertyValuesHolder.ofFloat("point", 0, f_status);
                _text_ = "停车";
                _pakings_screen_status = 1;
            }else if(right_position > f_status && right_position <= s_status){
                _point_ = PropertyValuesHolder.ofFloat("point", f_status, s_status);
                _text_ = "充电";
                _pakings_screen_status = 2;
            }else if(right_position > s_status && right_position <= t_status){
                _point_ = PropertyValuesHolder.ofFloat("point", s_status, totalWidth - _drag_btn_.getWidth());
                _text_ = "共享";
                _pakings_screen_status = 3;
            }else {
                // Already in the rightmost slot, so a rightward fling does nothing.
                return;
            }
        }else {
            if(right_position <= f_status){
                // Already in the leftmost slot, so a leftward fling does nothing.
                return;
            }else if(right_position > f_status && right_position <= s_status){
                _point_ = PropertyValuesHolder.ofFloat("point", f_status, 0);
                _text_ = "全部";
                _pakings_screen_status = 0;
            }else if(right_position > s_status && right_position <= t_status){
                _point_ = PropertyValuesHolder.ofFloat("point", s_status, f_status);
                _text_ = "停车";
                _pakings_screen_status = 1;
            }else {
                // The right-aligned last slot has its right edge past the 75 percent mark, so it
                // falls into this branch and moves back to the 50 percent slot.
                _point_ = PropertyValuesHolder.ofFloat("point", t_status, s_status);
                _text_ = "充电";
                _pakings_screen_status = 2;
            }
        }

        final TextView textView = (TextView) findViewById(R.id._map_drag_btn_text_);

        ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(_point_);
        final String final_text_ = _text_;
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float point_value = (Float) animation.getAnimatedValue("point");
                _drag_btn_.setX(point_value);
                _drag_btn_.requestLayout();

                // The label is set on every frame, so it changes at the first frame rather than
                // when the slide ends.
                textView.setText(final_text_);
            }
        });

        valueAnimator.setDuration(300);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.start();

    }

    /**
     * Animates the slider from its current x to the slot for the tapped tab, and updates the label
     * and _pakings_screen_status. Unlike dragToNextOrPrev, it starts from the actual position, so
     * it can jump across several slots. It is called only with 0 to 3 from the four tab listeners.
     */
    private void changeScreenType(int index){
        final CardView _drag_btn_ = (CardView) findViewById(R.id._map_list_drag_btn_);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id._map_btn_container_);
        Integer totalWidth = linearLayout.getWidth();
        float f_status = (float)(totalWidth * 0.25);
        float s_status = (float)(totalWidth * 0.5);
        float t_status = (float)(totalWidth * 0.75);

        PropertyValuesHolder _point_ = null;
        String _text_ = null;
        switch (index) {
            case 0:
                _point_ = PropertyValuesHolder.ofFloat("point", _drag_btn_.getX(), 0);
                _text_ = "全部";
                _pakings_screen_status = 0;
                break;
            case 1:
                _point_ = PropertyValuesHolder.ofFloat("point", _drag_btn_.getX(), f_status);
                _text_ = "停车";
                _pakings_screen_status = 1;
                break;
            case 2:
                _point_ = PropertyValuesHolder.ofFloat("point", _drag_btn_.getX(), s_status);
                _text_ = "充电";
                _pakings_screen_status = 2;
                break;
            case 3:
                // The last slot is right-aligned using the slider's actual width rather than the
                // 75 percent mark.
                _point_ = PropertyValuesHolder.ofFloat("point", _drag_btn_.getX(), totalWidth - _drag_btn_.getWidth());
                _text_ = "共享";
                _pakings_screen_status = 3;
                break;
        }
        final TextView textView = (TextView) findViewById(R.id._map_drag_btn_text_);

        ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(_point_);
        final String final_text_ = _text_;
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float point_value = (Float) animation.getAnimatedValue("point");
                _drag_btn_.setX(point_value);
                _drag_btn_.requestLayout();

                textView.setText(final_text_);
            }
        });

        valueAnimator.setDuration(300);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.start();
    }

    /**
     * Checks in order: an expanded panel collapses; an open detail card closes and restores the
     * panel; after a search the activity returns to MainActivity and finishes; otherwise default
     * back handling applies.
     */
    @Override
    public void onBackPressed() {
        if(up_status){
            downToShrink();
        }else if(select_status == 2){
            CardView cardView = (CardView)findViewById(R.id._map_parking_item_container_);
            cardView.setVisibility(View.INVISIBLE);

            findViewById(R.id.parkings).setVisibility(View.VISIBLE);

            Button btn = (Button)findViewById(R.id._map_road_condition_btn_);
            Button btn1 = (Button)findViewById(R.id._map_layer_btn_);
            Button btn2 = (Button)findViewById(R.id._map_location_user_btn_);

            btn.setVisibility(View.INVISIBLE);
            btn1.setVisibility(View.INVISIBLE);
            btn2.setVisibility(View.INVISIBLE);

            select_status = 1;
        }else if(translate_flag){
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Clears the map and adds one small-icon marker per full-list entry. Each marker carries its
     * array index and select=false in its extras. An entry without numeric latitude and longitude
     * is skipped, so the overlays list can be shorter than the array, but each marker still
     * carries its own array index. The click listener replaces any earlier one on every call.
     */
    private void addOverlaysToMapView(){
        mBaiduMap.clear();

        JSONObject jsonObject;

        List<OverlayOptions> list = new LinkedList<OverlayOptions>();

        for(int i = 0; i < _data_array_big_.length(); i++){
            try {
                jsonObject= _data_array_big_.getJSONObject(i);

                LatLng point = new LatLng(jsonObject.getDouble("latitude"), jsonObject.getDouble("longitude"));

                BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory
                        .fromResource(R.drawable.map_icon_park_small3x);

                Bundle bundle = new Bundle();
                bundle.putInt("index", i);
                bundle.putBoolean("select", false);

                OverlayOptions option = new MarkerOptions()
                        .position(point)
                        .icon(mCurrentMarker)
                        .extraInfo(bundle);

                list.add(option);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        overlays = mBaiduMap.addOverlays(list);

        // A marker tap reads the array index from the extras, redraws all markers with that one
        // enlarged, and opens its detail card. Returning false leaves the map's default
        // marker-click handling in place.
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                //获得marker中的数据
                final Bundle bundle = marker.getExtraInfo();
                marker.setExtraInfo(bundle);

                int index = bundle.getInt("index");


                MapActivity.this.reSetMarkers(index);
                MapActivity.this.showSelectedItem(index);
                return false;
            }
        });
    }

    /**
     * Rebuilds every marker so that only the one at index uses the big icon and select=true. The
     * loop runs over overlays.size(), so the marker count stays as it was. The map is cleared only
     * after the new options are built, and the result replaces overlays.
     */
    private void reSetMarkers(int index) {
       List<OverlayOptions> list = new LinkedList<OverlayOptions>();
        for(int i = 0; i < overlays.size(); i++){
            JSONObject jsonObject = null;
            try {
                jsonObject= _data_array_big_.getJSONObject(i);
                LatLng point = new LatLng(jsonObject.getDouble("latitude"), jsonObject.getDouble("longitude"));
                BitmapDescriptor mCurrentMarker;

                Bundle bundle = new Bundle();
                bundle.putInt("index", i);


                if(i == index){
                    bundle.putBoolean("select", true);
                    mCurrentMarker = BitmapDescriptorFactory
                            .fromResource(R.drawable.map_icon_park_big3x);
                }else {
                    bundle.putBoolean("select", false);
                    mCurrentMarker = BitmapDescriptorFactory
                            .fromResource(R.drawable.map_icon_park_small3x);
                }

                OverlayOptions option = new MarkerOptions()
                        .position(point)
                        .icon(mCurrentMarker)
                        .extraInfo(bundle);

                list.add(option);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        mBaiduMap.clear();

        overlays = mBaiduMap.addOverlays(list);

    }

    /**
     * Runs a nearby search and appends each result to the full list with baidu=true, address, name
     * and coordinates, and no price fields. The short list and panel are rebuilt even when the
     * result is null or has an error, in which case the full list holds only the web-layer
     * entries.
     */
    private void searchParkingOfBaidu(BDLocation location) {
        PoiSearch poiSearch = PoiSearch.newInstance();
        OnGetPoiSearchResultListener poiListener = new OnGetPoiSearchResultListener() {
            public void onGetPoiResult(PoiResult result) {

                if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {

                } else {
                    List<PoiInfo> list = result.getAllPoi();
                    for (int i = 0 ; i < list.size(); i++){
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("baidu", true);
                            jsonObject.put("address", list.get(i).address);
                            jsonObject.put("name", list.get(i).name);
                            jsonObject.put("latitude", list.get(i).location.latitude);
                            jsonObject.put("longitude", list.get(i).location.longitude);

                            MapActivity.this._data_array_big_.put(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }


                MapActivity.this._data_array_small_ = new JSONArray();
                // n is the last index copied into the short list: 1 normally, 0 for a single
                // entry, and -1 for an empty list, in which case the loop copies nothing and the
                // short list stays empty.
                int n = 1;
                if (MapActivity.this._data_array_big_.length() < 2){
                    n = MapActivity.this._data_array_big_.length() - 1;
                }

                for (int i = 0; i <= n; i++){
                    try {
                        MapActivity.this._data_array_small_.put(MapActivity.this._data_array_big_.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                changeContainerHeightByData();
                // Each call creates its own PoiSearch instance, which is released once its result
                // has been handled.
                poiSearch.destroy();

            }

            public void onGetPoiDetailResult(PoiDetailResult result) {
                Log.e(TAG, "");
            }

            @Override
            public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

            }
        };
        poiSearch.setOnGetPoiSearchResultListener(poiListener);

        // The search is centred on the last fix, sorted nearest first, and returns the first page
        // of at most 20 results within (int)5 * 1000 = 5000 metres.
        poiSearch.searchNearby(new PoiNearbySearchOption().keyword("停车场")
                .sortType(PoiSortType.distance_from_near_to_far).location(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()))
                .radius((int)searchRadius * 1000).pageNum(0).pageCapacity(20));
    }

    private void setMapCenter(BDLocation location) {
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
        mBaiduMap.animateMapStatus(mMapStatusUpdate);
    }

    /**
     * Posts a type 1 event carrying LAT, LNG, TYPE 1 and RADIUS. A parking list sent back later as
     * a type 0 event is handled by onEventMainThread.
     */
    private void searchParkingByPosition(BDLocation location) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LAT", location.getLatitude());
            jsonObject.put("LNG", location.getLongitude());
            jsonObject.put("TYPE", 1);
            jsonObject.put("RADIUS", searchRadius);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EventBus.getDefault().post(new CordovaMapNativeToWebEvent(1, jsonObject));
    }

    /**
     * Delivered on the main thread (ThreadMode.MAIN). Only type 0 is handled, and a missing
     * "list" leaves the old data in place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CordovaMapWebToNativeEvent event) {
        if(event.type == 0){
            try {
                _data_array_big_ = event.data.getJSONArray("list");
                // The Baidu search is centred on userLocation, so it runs only after a fix has
                // arrived.
                if(this.userLocation != null){
                    searchParkingOfBaidu(searchPoint);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the collapsed panel height from what the short list holds. Server entries have no
     * "baidu" key, so getBoolean throws and the catch path picks the taller height. With two
     * entries: 206 dp if the first is from Baidu, 228 if only the second is, 250 if neither is.
     * With one entry: 133 for Baidu, 155 for a server entry. An empty list keeps the previous
     * base_height. A refresh while the list is expanded collapses it first, and the panel stays
     * hidden while the detail card is open.
     */
    private void changeContainerHeightByData() {
        // Collapsing first lets the panel animate back before the new short-list adapter and
        // height are applied.
        if(up_status){
            downToShrink();
        }
        // Markers are redrawn from the new full list, which drops any enlarged selection.
        addOverlaysToMapView();

        if (_data_array_small_.length() == 2){
            try {
                JSONObject jsonObject = (JSONObject)_data_array_small_.get(0);
                if(jsonObject.getBoolean("baidu")){
                    base_height = 206;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    JSONObject jsonObject = (JSONObject)_data_array_small_.get(1);
                    if(jsonObject.getBoolean("baidu")){
                        base_height = 228;
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    base_height = 250;
                }
            }
        }else if(_data_array_small_.length() == 1){
            try {
                JSONObject jsonObject = (JSONObject)_data_array_small_.get(0);
                if(jsonObject.getBoolean("baidu")){
                    base_height = 133;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                base_height = 155;
            }
        }

        // A new adapter on the short list replaces the old one on every refresh, matching the
        // collapsed state.
        ParkingAdapter adapter  = new ParkingAdapter(_data_array_small_);
        _listView_.setAdapter(adapter);

        MapSlideContainerRelativeLayout layout = (MapSlideContainerRelativeLayout)findViewById(R.id.parkings);
        // For example, base_height 228 at density 3 gives 684 px.
        layout.getLayoutParams().height = (int)(base_height * density);
        layout.requestLayout();

        layout.setVisibility(select_status == 2 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Plans a route from the last device fix to the entry's coordinates. BNRoutePlanNode takes
     * longitude before latitude, and the names are left empty. An entry without coordinates only
     * prints the exception, and no route is planned.
     */
    private void startNav(JSONObject data) {
        NaviUtil naviUtil = new NaviUtil(this);
        BNRoutePlanNode sNode = new BNRoutePlanNode(userLocation.getLongitude(), userLocation.getLatitude(), "", "");
        try {
            BNRoutePlanNode eNode = new BNRoutePlanNode(data.getDouble("longitude"), data.getDouble("latitude"), "", "");
            naviUtil.startRoutePlan(sNode, eNode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The position indexes the full list, whether it comes from a marker's extras or a list row.
     * The panel is collapsed first if expanded; then the detail layout is filled, the card is
     * shown, the panel is hidden and the three map buttons appear. select_status 2 makes back and
     * data refresh keep the card in front.
     */
    private void showSelectedItem(int position){
        if(up_status){
            MapActivity.this.downToShrink();
        }

        View container = findViewById(R.id.parkings);

        ParkingAdapter adapter = (ParkingAdapter) _listView_.getAdapter();
        CardView cardView = (CardView) findViewById(R.id._map_parking_item_container_);
        SelectItemLayout selectItemLayout = (SelectItemLayout) findViewById(R.id._map_parking_item_);

        try {
            JSONObject data = (JSONObject)_data_array_big_.get(position);
            selectItemLayout.setData(data, position, (int) density, userLocation, MapActivity.this);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        cardView.setVisibility(View.VISIBLE);

        container.setVisibility(View.INVISIBLE);

        Button btn = (Button)findViewById(R.id._map_road_condition_btn_);
        Button btn1 = (Button)findViewById(R.id._map_layer_btn_);
        Button btn2 = (Button)findViewById(R.id._map_location_user_btn_);

        btn.setVisibility(View.VISIBLE);
        btn1.setVisibility(View.VISIBLE);
        btn2.setVisibility(View.VISIBLE);

        select_status = 2;
    }

    /**
     * Backs the parking list. upToExpand and downToShrink swap the public array in place and call
     * notifyDataSetChanged. getItem and getItemId return fixed values; rows look up their data by
     * position directly.
     */
    public class ParkingAdapter extends BaseAdapter{

        public JSONArray _data_array_ = null;

        ParkingAdapter(JSONArray array){
            this._data_array_ = array;
        }

        @Override
        public int getCount() {
            return _data_array_.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses convertView when given. The four fields are read in order, and the first missing
         * key throws and stops the reads. A Baidu entry has name and address but no price, so
         * price stays null and the price text is emptied.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = getLayoutInflater();
            View view;
            if(convertView  == null){
                view = inflater.inflate(R.layout.map_parkings_list_item, null);
            }else {
                view = convertView;
            }

            JSONObject data = null;
            String price = null;
            String unitPrice = null;
            String name = "";
            String address = "";
            try {
                data = (JSONObject) _data_array_.get(position);
                name = data.getString("name");
                address = data.getString("address");
                price = data.getString("price");
                unitPrice = data.getString("unitPrice");

            } catch (JSONException e) {
                e.printStackTrace();
            }


            TextView price_textView = (TextView)view.findViewById(R.id._map_list_item_price_);
            if(price != null && unitPrice != null){
                // The first span covers the currency sign plus the price; for example, price "12"
                // and unitPrice "h" give "￥12 /h", where "￥12" (length 3) is large red and " /h"
                // is small grey. Sizes are dp scaled to pixels.
                String s = "￥" + price + " /" + unitPrice;
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(s);

                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#fa5a6d"));
                AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan((int)(18 * density));

                spannableStringBuilder.setSpan(foregroundColorSpan, 0, price.length() + 1, 0);
                spannableStringBuilder.setSpan(absoluteSizeSpan, 0, price.length() + 1, 0);

                ForegroundColorSpan foregroundColorSpan_end = new ForegroundColorSpan(Color.parseColor("#9399a5"));
                AbsoluteSizeSpan absoluteSizeSpan_end = new AbsoluteSizeSpan((int)(12 * density));
                spannableStringBuilder.setSpan(foregroundColorSpan_end, price.length() + 1, s.length(), 1);
                spannableStringBuilder.setSpan(absoluteSizeSpan_end, price.length() + 1, s.length(), 1);

                price_textView.setText(spannableStringBuilder);
            }else {
                price_textView.setText("");
            }

            TextView _name_textView = (TextView)view.findViewById(R.id._map_item_park_name_);
            _name_textView.setText(name);

            TextView _address_view = (TextView)view.findViewById(R.id._map_item_park_address_);

            _address_view.setText(address);

            LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id._map_list_item_number_container_);
            CardView cardView = (CardView)view.findViewById(R.id._map_list_item_share_btn_);

            RelativeLayout _map_list_item_container_ = (RelativeLayout) view.findViewById(R.id._map_list_item_container_);
            RelativeLayout _map_list_item_nav_share_container_ = (RelativeLayout) view.findViewById(R.id._map_list_item_nav_share_container_);

            // 只有百度检索结果带有 "baidu" 字段，取值失败说明是自有停车场
            try {
                // Only the presence of the key matters. Baidu rows are 73 dp tall, hide the space
                // count, share card and price, and give the navigation container a 16 dp top
                // margin. Server rows are 95 dp with a 40 dp margin.
                data.getBoolean("baidu");

                linearLayout.setVisibility(View.INVISIBLE);
                cardView.setVisibility(View.INVISIBLE);

                _map_list_item_container_.getLayoutParams().height = (int)(73 * density);
                price_textView.setVisibility(View.INVISIBLE);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(_map_list_item_nav_share_container_.getLayoutParams());
                lp.topMargin = (int) (16*density);

                _map_list_item_nav_share_container_.setLayoutParams(lp);

            } catch (JSONException e) {
                _map_list_item_container_.getLayoutParams().height = (int)(95 * density);

                linearLayout.setVisibility(View.VISIBLE);
                price_textView.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(_map_list_item_nav_share_container_.getLayoutParams());
                lp.topMargin = (int) (40*density);

                _map_list_item_nav_share_container_.setLayoutParams(lp);


                try {
                    // Shows free/total spaces. The share card is visible only when
                    // isShareParkingLot is 1. A missing key stops the rest of this block, but the
                    // row's height and visibility set above still apply.
                    int freeSpaceNum = data.getInt("freeSpaceNum");
                    int totalSpaceNum = data.getInt("parkingSpaceNumber");

                    TextView textView = (TextView)view.findViewById(R.id._map_park_count_container_);
                    textView.setText("泊位 " + freeSpaceNum + "/" + totalSpaceNum);

                    int isChargeParkingLot = data.getInt("isChargeParkingLot");
                    int isShareParkingLot = data.getInt("isShareParkingLot");
                    if(isShareParkingLot == 1){
                        cardView.setVisibility(View.VISIBLE);
                    }else {
                        cardView.setVisibility(View.INVISIBLE);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            TextView btn = (TextView)view.findViewById(R.id._map_list_item_nav_btn_);

            btn.setOnTouchListener(MapActivity.this);

            btn.setClickable(true);
            // The click reads the entry at this position from the adapter's current array when it
            // fires, then plans navigation to it.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject data;
                    try {
                        data = (JSONObject) _data_array_.get(position);
                        startNav(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });

            View _line_ = view.findViewById(R.id._map_list_item_shadow_line_);

            // The divider line is hidden under the last row only.
            if(position == _data_array_.length() - 1){
                _line_.setVisibility(View.GONE);
            }else {
                _line_.setVisibility(View.VISIBLE);
            }

            return view;
        }
    }

}
