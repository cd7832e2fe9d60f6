/*
 * Shows a Baidu map with the user's position and a bottom panel of nearby parking that can grow
 * into a full-screen list or give way to a single-item card. A location fix, a city change or a
 * type 2 web event sets searchLatLng and posts a type 1 request over EventBus. The type 0 reply
 * fills _data_array_all_, a Baidu nearby search appends its results, and screenTypeOfPaking then
 * filters them into _data_array_big_, copies the first two into _data_array_small_, resizes the
 * panel and redraws the markers. up_status, select_status and the three arrays are shared by every
 * handler, and marker i always refers to entry i of _data_array_big_. Only the single-argument
 * constructor sets anything up, and setActivity must be called before the city, list or back-press
 * paths run.
 */
package com.evrera.uaandroid.Map;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.evrera.uaandroid.MainActivity;
import com.evrera.uaandroid.R;

import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnTouchListener so the same instance can be attached to the filter labels and to each
 * row's navigation button, keeping their ancestors from stealing the touch stream.
 */
public class MapActivityView extends LinearLayout implements View.OnTouchListener
{
    private static String TAG = MapActivityView.class.getSimpleName();
    private boolean initialize = false;
    private MapView mMapView = null;
    private BaiduMap mBaiduMap = null;
    public LocationClient mLocationClient = null;
    private BDLocation userLocation = null;
    private Activity _activity_;
    private ParkingListView _listView_;
    /**
     * Collapsed panel height in dp; changeContainerHeightByData picks 133, 155, 206, 228 or 250
     * from the shown rows, and downToShrink and the height setter multiply it by density.
     */
    private float base_height = 250.0f;
    /**
     * Current filter, 0 to 3, written by the drag selector and the four labels and read by
     * screenTypeOfPaking after a Baidu search.
     */
    private int _pakings_screen_status = 0;
    /**
     * Direction of the last list fling: 1 for an upward fling (negative velocityY), 2 otherwise;
     * it is never reset, so an idle event reads whatever the latest fling set.
     */
    private int list_scroll_direction = 0;
    /**
     * True while the panel is expanded to full screen; back handling, showSelectedItem and
     * screenTypeOfPaking collapse the panel first when it is set.
     */
    private boolean up_status = false;
    /**
     * Screen density read once in the constructor; every dp value in the animations, heights and
     * text sizes is multiplied by it.
     */
    private float density;
    private GestureDetector detector;
    /**
     * 2 while the single-item card replaces the panel, 1 after that card has been closed, 0 before
     * any selection.
     */
    private int select_status = 0;
    /**
     * Search radius in kilometres: sent as-is as RADIUS to the web side and multiplied by 1000 for
     * the Baidu search, so 5.0 becomes 5000 m.
     */
    private float searchRadius = 5.0f;
    /**
     * At most the first two entries of _data_array_big_, shown while the panel is collapsed.
     */
    private JSONArray _data_array_small_;
    /**
     * Filtered entries shown when expanded and drawn as markers; with filter 0 it is the same
     * JSONArray object as _data_array_all_, not a copy.
     */
    private JSONArray _data_array_big_;
    /**
     * Server entries from the type 0 event followed by Baidu nearby results, each of the latter
     * carrying a "baidu" key.
     */
    private JSONArray _data_array_all_;
    private Context _context_;
    /**
     * Markers currently on the map, in the order of _data_array_big_; reSetMarkers uses its size
     * as the count of entries to rebuild.
     */
    private List<Overlay> overlays = null;
    /**
     * Lot id from a type 2 event; the next screenTypeOfPaking highlights that lot and then clears
     * the field, so it applies once.
     */
    private String poiSearchParkLotId = null;
    public JSONObject cityData = null;
    public String cityName = null;
    /**
     * Centre of the next Baidu nearby search, set by the first location fix, by changeCity and by
     * type 2 events.
     */
    private LatLng searchLatLng = null;

    /**
     * Must be called before setCityData, onBackPressed, row rendering, item clicks or navigation,
     * since each of them uses this activity.
     */
    public void setActivity(Activity activity) {
        _activity_ = activity;
    }

    @Override
    public void setVisibility(int visibility) {

        super.setVisibility(visibility);
    }

    /**
     * Stores the city object at once but reads its "name" and updates the label on the UI thread;
     * a missing name only prints a trace, leaves cityName at its previous value and still runs
     * changeCity.
     */
    public void setCityData(final JSONObject jsonObject)
    {
        final TextView textView = (TextView) findViewById(R.id._map_city_name_label_);
        cityData = jsonObject;
        _activity_.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    cityName = jsonObject.getString("name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (cityName != null) {
                    textView.setText(cityName);
                    textView.requestLayout();
                }
                changeCity(jsonObject);
            }
        });
    }

    /**
     * Full setup path: inflates the layout into this view, registers for EventBus so
     * onEventMainThread is called, reads density before any view code needs it, sets zoom 18 and
     * starts locating the user.
     */
    public MapActivityView(Context context)
    {
        super(context);
        inflate(context, R.layout.activity_map, this);
        _context_ = context;

        // Registration has to happen here, before any type 0 or type 2 reply can arrive; onDestroy
        // is the matching unregister.
        EventBus.getDefault().register(this);
        getScreenParams();

        mMapView = (MapView)findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        mMapView.getMap().setMyLocationEnabled(true);
        mMapView.showZoomControls(false);
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(18));

        startLocationUser();
    }

    /**
     * This and the two constructors below only call super, so none of the map, EventBus or
     * location setup happens through them.
     */
    public MapActivityView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MapActivityView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MapActivityView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Requests location updates every 60000 ms in high-accuracy mode with bd09ll coordinates,
     * which is the coordinate type the Baidu map uses, but the listener stops the client after the
     * first fix, so only that fix is ever used.
     */
    private void startLocationUser()
    {
        mLocationClient = new LocationClient(_context_);
        mLocationClient.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                // The fix does not start a search itself; it only sets searchLatLng, which the
                // next type 0 reply uses for the Baidu search.
                userLocation = bdLocation;
                searchLatLng = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
                showUserLocation();
                mLocationClient.stop();
            }
        });

        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        option.setScanSpan(60000);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        option.setWifiCacheTimeOut(5 * 60 * 1000);
        option.setEnableSimulateGps(false);
        // Address data is requested so that getCity on the fix has a value when changeCity
        // compares city names.
        option.setIsNeedAddress(true);
        mLocationClient.setLocOption(option);
        mLocationClient.start();
    }

    /**
     * Feeds the stored fix to the map's location layer and replaces the default marker with a
     * resized icon, in FOLLOWING mode so the map tracks the position.
     */
    private void showUserLocation()
    {
        mBaiduMap.setMyLocationEnabled(true);
        MyLocationData locData = new MyLocationData.Builder()
                .accuracy(userLocation.getRadius())
                .direction(100).latitude(userLocation.getLatitude())
                .longitude(userLocation.getLongitude()).build();
        mBaiduMap.setMyLocationData(locData);

        BitmapDescriptor bitmap = BitmapDescriptorFactory
                .fromResource(R.drawable.map_icon_location2x);

        // Scales the icon to 28 by 46.666668 pixels; for a 56 by 93 source this gives factors of
        // 0.5 and about 0.502.
        float scaleWidth = 28.0f / bitmap.getBitmap().getWidth();
        float scaleHeight = 46.666668f / bitmap.getBitmap().getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth,scaleHeight);
        Bitmap newBm = Bitmap.createBitmap(bitmap.getBitmap(), 0, 0, bitmap.getBitmap().getWidth(), bitmap.getBitmap().getHeight(), matrix, true);

        bitmap = BitmapDescriptorFactory.fromBitmap(newBm);
        MyLocationConfiguration config = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.FOLLOWING, false, bitmap, 0, 0);
        mBaiduMap.setMyLocationConfiguration(config);
    }

    /**
     * The host must forward its lifecycle here: unregistering stops event delivery to a finished
     * view, and the map view is destroyed last.
     */
    public void onDestroy()
    {
        EventBus.getDefault().unregister(this);
        mLocationClient.stop();
        mMapView.onDestroy();
    }

    public void onResume()
    {
        mMapView.onResume();
    }

    public void onPause()
    {
        mMapView.onPause();
    }

    /**
     * Runs on every focus change, gained or lost, so all listeners below are created and attached
     * again each time.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        initViews();
    }

    /**
     * Attaches every click, touch, gesture and scroll handler; it looks views up by id and needs
     * the layout inflated by the main constructor.
     */
    @SuppressLint("ResourceAsColor")
    private void initViews()
    {
        final View view1 = this;
        Button backBtn = (Button) findViewById(R.id._map_back_btn_);
        backBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Back closes one level at a time: collapse the expanded list, else close the item
                // card and restore the panel, else hide the whole map view; onBackPressed applies
                // the same order.
                if(up_status)
                {
                    downToShrink();
                }
                else if (select_status == 2)
                {
                    CardView cardView = (CardView) view1.findViewById(R.id._map_parking_item_container_);
                    cardView.setVisibility(INVISIBLE);

                    View cardView2 = view1.findViewById(R.id.parkings);
                    cardView2.setVisibility(VISIBLE);

                    Button btn = (Button) view1.findViewById(R.id._map_road_condition_btn_);
                    Button btn1 = (Button) view1.findViewById(R.id._map_layer_btn_);
                    Button btn2 = (Button) view1.findViewById(R.id._map_location_user_btn_);

                    btn.setVisibility(VISIBLE);
                    btn1.setVisibility(VISIBLE);
                    btn2.setVisibility(VISIBLE);

                    // Passing -1 matches no entry, so every marker is redrawn small and
                    // unselected.
                    reSetMarkers(-1);

                    select_status = 1;
                }
                else
                {
                    view1.setVisibility(INVISIBLE);
                }
            }
        });

        LinearLayout change_city_btn = (LinearLayout) findViewById(R.id._map_city_name_);
        change_city_btn.setClickable(true);
        change_city_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "切换城市");
                // Posts a type 2 native-to-web event and hides the map view 300 ms later through a
                // Handler on the main looper.
                EventBus.getDefault().post(new CordovaMapNativeToWebEvent(2, null));
                Handler handler = new Handler();
                Runnable runnable=new Runnable() {
                    @Override
                    public void run() {
                        view1.setVisibility(INVISIBLE);
                    }
                };
                handler.postDelayed(runnable, 300);
            }
        });

        TextView search_btn = (TextView) findViewById(R.id._map_search_);
        search_btn.setClickable(true);
        search_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern with a type 3 event and the same 300 ms delay before hiding the
                // view.
                EventBus.getDefault().post(new CordovaMapNativeToWebEvent(3, null));
                Handler handler = new Handler();
                Runnable runnable=new Runnable() {
                    @Override
                    public void run() {
                        view1.setVisibility(INVISIBLE);
                    }
                };
                handler.postDelayed(runnable, 300);
            }
        });

        RelativeLayout up_btn = (RelativeLayout) findViewById(R.id._map_up_btn_);
        up_btn.setClickable(true);
        up_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                upToExpand();
            }
        });

        // Making the panel clickable makes it consume ACTION_DOWN, so it keeps receiving the rest
        // of the gesture and the detector below can see a complete fling.
        final View container = findViewById(R.id.parkings);
        container.setClickable(true);

        detector = new GestureDetector(_context_, new GestureDetector.OnGestureListener() {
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

            // Only vertical flings count: with velocityX 200 and velocityY -1500 the panel
            // expands, with velocityY +1500 it collapses, and a mostly horizontal fling does
            // nothing.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                Log.e(TAG, velocityX+"-------"+velocityY);
                if (Math.abs(velocityY) > Math.abs(velocityX))
                {
                    if (velocityY < 0) {
                        upToExpand();
                    }
                    else {
                        downToShrink();
                    }
                }

                return false;
            }
        });

        // Returns false so the panel's normal touch handling still runs after the detector has
        // looked at the event.
        container.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                return false;
            }
        });

        final CardView _drag_btn_ = (CardView) findViewById(R.id._map_list_drag_btn_);
        final TextView _btn = (TextView) findViewById(R.id._map_list_btn_);

        final GestureDetector drag_btn_gestureDetector = new GestureDetector(_context_, new GestureDetector.OnGestureListener() {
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

            // A horizontal fling on the drag button steps the filter: rightward (positive
            // velocityX) to the next stop, leftward to the previous; equal speeds on both axes
            // count as horizontal.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) >= Math.abs(velocityY))
                {
                    if (velocityX>0) {
                        dragToNextOrPrev(true);
                    }
                    else {
                        dragToNextOrPrev(false);
                    }
                }
                return true;
            }
        });

        _drag_btn_.setClickable(true);
        _drag_btn_.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops ancestors from intercepting, so a sideways swipe on the button is not
                // taken over by the panel or list around it.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                drag_btn_gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        _btn.setClickable(true);
        _btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeScreenType(0);
            }
        });
        // The shared onTouch keeps parents from intercepting and returns false, so the click
        // listener above still fires.
        _btn.setOnTouchListener(this);
        TextView _btn_1 = (TextView) findViewById(R.id._map_list_btn_1);
        _btn_1.setClickable(true);
        _btn_1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeScreenType(1);
            }
        });
        _btn_1.setOnTouchListener(this);
        TextView _btn_2 = (TextView) findViewById(R.id._map_list_btn_2);
        _btn_2.setClickable(true);
        _btn_2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeScreenType(2);
            }
        });
        _btn_2.setOnTouchListener(this);
        TextView _btn_3 = (TextView) findViewById(R.id._map_list_btn_3);
        _btn_3.setClickable(true);
        _btn_3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeScreenType(3);
            }
        });
        _btn_3.setOnTouchListener(this);


        _listView_ = (ParkingListView) findViewById(R.id._map_parking_list_view_);
        _listView_.setDivider(null);
        // Scrolling of the list is enabled only while expanded; upToExpand and downToShrink switch
        // this flag along with up_status.
        _listView_.scrollEnable = false;
        // Turns a settled scroll into expand or collapse, using list_scroll_direction from the
        // fling detector below and a local status that remembers whether the list was already at
        // the top.
        _listView_.setOnScrollListener(new AbsListView.OnScrollListener() {

            // 1 when the last idle state after an upward fling had the first row visible, 2
            // otherwise; it decides whether reaching the top should collapse.
            int status = 1;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // 当不滚动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // 是当屏幕停止滚动时为滚动状态 SCROLL_STATE_IDLE
                        if (list_scroll_direction == 1) { // 上拉

                            // An upward fling that settles with the last row visible expands the
                            // panel, so pulling up past the end of the short list opens the full
                            // one.
                            if (_listView_.getLastVisiblePosition() == _listView_.getCount() -1) {
                                upToExpand();
                            }
                            if (_listView_.getFirstVisiblePosition() == 0) {
                                status = 1;
                            }
                            else {
                                status = 2;
                            }
                            return;
                        }

                        // A downward settle at the top collapses only if the list was already at
                        // the top before; after scrolling back from status 2 the first idle at the
                        // top just sets status to 1, and the next downward fling collapses.
                        if (_listView_.getFirstVisiblePosition() == 0) {
                            if(status == 1) {
                                downToShrink();
                                return;
                            }
                            status = 1;
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        final GestureDetector _list_view_gestureDetector = new GestureDetector(_context_, new GestureDetector.OnGestureListener() {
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

            // Any fling sets the direction from the sign of velocityY alone, horizontal ones
            // included, and the scroll listener reads it when the list goes idle.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                if (velocityY < 0) {
                    list_scroll_direction = 1;
                }
                else {
                    list_scroll_direction = 2;
                }

                return true;
            }
        });

        // Returning false leaves scrolling and item clicks to the list itself; the detector only
        // observes.
        _listView_.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                _list_view_gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        _listView_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                // Uses the adapter's current array, small or big, so position matches the rows on
                // screen; getItem is not used because it returns null.
                ParkingAdapter p = (ParkingAdapter) _listView_.getAdapter();

                try {
                    JSONObject jsonObject = p._data_array_.getJSONObject(position);

                    // Only server entries, which have no "baidu" key, react: a type 4 event
                    // carries the entry and the map is hidden 400 ms later through MainActivity,
                    // so setActivity must have received a MainActivity.
                    if (!jsonObject.has("baidu")) {
                        EventBus.getDefault().post(new CordovaMapNativeToWebEvent(4, jsonObject));
                        final Handler handler = new Handler();
                        Runnable runnable=new Runnable() {
                            @Override
                            public void run() {
                                MainActivity mainActivity = (MainActivity) _activity_;
                                mainActivity.hiddenMapView();
                            }
                        };
                        handler.postDelayed(runnable, 400);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        final Button road_condition_btn = (Button) findViewById(R.id._map_road_condition_btn_);
        road_condition_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the live traffic layer on and off.
                if(mBaiduMap.isTrafficEnabled()){
                    mBaiduMap.setTrafficEnabled(false);
                }
                else{
                    mBaiduMap.setTrafficEnabled(true);
                }
            }
        });

        Button layer_btn = (Button) findViewById(R.id._map_layer_btn_);
        layer_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches between satellite and normal; any other map type also becomes
                // satellite.
                if (mBaiduMap.getMapType() == BaiduMap.MAP_TYPE_SATELLITE) {
                    mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                }
                else {
                    mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                }
            }
        });

        Button location_user_btn = (Button) findViewById(R.id._map_location_user_btn_);
        location_user_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the first location fix there is nothing to centre on, so the tap is
                // ignored.
                if (userLocation != null) {
                    setMapCenter(userLocation);
                }
            }
        });
    }

    /**
     * Used by the filter labels and the row navigation buttons: for any view except the parking
     * list it stops ancestors from intercepting; returning false lets the view handle the event
     * normally.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event)
    {
        if (v != findViewById(R.id._map_parking_list_view_)) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
        }
        return false;
    }

    /**
     * Caches density for dp-to-pixel conversion and logs it with densityDpi; the constructor calls
     * it before any animation or row needs density.
     */
    private void getScreenParams()
    {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        density = dm.density;
        int densityDpi = dm.densityDpi;

        Log.e(TAG, "" + density + "-" + densityDpi);
    }

    /**
     * Shows the full filtered list at once, then animates the panel to nearly full screen;
     * requires screenTypeOfPaking to have set _data_array_big_, and does nothing when that array
     * is empty.
     */
    private void upToExpand()
    {
        if (_data_array_big_.length() <= 0) {
            return;
        }

        ParkingAdapter parkingAdapter = (ParkingAdapter) _listView_.getAdapter();
        // The adapter's array is swapped directly and refreshed, so all rows appear before the
        // animation starts.
        parkingAdapter._data_array_ = _data_array_big_;
        parkingAdapter.notifyDataSetChanged();

        up_status = true;
        _listView_.scrollEnable = true;

        final View view = findViewById(R.id.parkings);
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

        // Heights above 250 dp mean the panel is already expanded; with density 3 the limit is 750
        // px, and every collapsed height is at most 250 dp, so only a collapsed panel animates.
        if (layoutParams.height > 250 * density) {
            return;
        }

        final View _nav_ = findViewById(R.id._my_nav);
        final CardView search_container = (CardView) findViewById(R.id._map_search_container_);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenHeight = dm.heightPixels;

        PropertyValuesHolder margin_h = PropertyValuesHolder.ofInt("margin_h", 24, 0);
        PropertyValuesHolder margin_b = PropertyValuesHolder.ofInt("margin_b", 40, 0);
        // Grows from the current height to the screen height minus 3.5 dp; the margins are
        // animated in raw pixels from 24 and 40 down to 0, and the search card greys from 255 to
        // 240.
        PropertyValuesHolder height = PropertyValuesHolder.ofInt("height", layoutParams.height, screenHeight - (int)(3.5*density));
        PropertyValuesHolder alpha = PropertyValuesHolder.ofInt("alpha", 0, 255);
        PropertyValuesHolder search_color = PropertyValuesHolder.ofInt("search_color", 255, 240);

        ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(height, margin_h, margin_b, alpha,
                search_color);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer height_value = (Integer) animation.getAnimatedValue("height");
                Integer margin_h_value = (Integer) animation.getAnimatedValue("margin_h");
                Integer margin_b_value = (Integer) animation.getAnimatedValue("margin_b");
                Integer search_color_value = (Integer) animation.getAnimatedValue("search_color");
                layoutParams.height = height_value;
                layoutParams.leftMargin = margin_h_value;
                layoutParams.rightMargin = margin_h_value;
                layoutParams.bottomMargin = margin_b_value;
                // Each frame flattens the panel and the search card and puts the shadow drawable
                // under the navigation bar.
                view.setElevation(0);
                view.requestLayout();

                _nav_.setBackground(getResources().getDrawable(R.drawable.shadow));

                search_container.setCardBackgroundColor(Color.argb(255, search_color_value, search_color_value, search_color_value));
                search_container.setCardElevation(0);
            }
        });

        final View view1 = this;
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Once at full height the panel gets square corners and the map buttons are hidden
                // so they do not sit over the list.
                view.setBackground(getResources().getDrawable(R.drawable.map_no_corner));

                Button btn = (Button) view1.findViewById(R.id._map_road_condition_btn_);
                Button btn1 = (Button) view1.findViewById(R.id._map_layer_btn_);
                Button btn2 = (Button) view1.findViewById(R.id._map_location_user_btn_);

                btn.setVisibility(INVISIBLE);
                btn1.setVisibility(INVISIBLE);
                btn2.setVisibility(INVISIBLE);

            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Expanding takes 100 ms, collapsing 300 ms, both decelerating.
        valueAnimator.setDuration(100);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.start();
    }

    /**
     * Clears up_status and list scrolling even when no animation follows; the panel animates only
     * when it is taller than 250 dp.
     */
    private void downToShrink()
    {
        up_status = false;
        _listView_.scrollEnable = false;

        final View view = findViewById(R.id.parkings);
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

        if (layoutParams.height <= 250 * density) {
            return;
        }

        final View _nav_ = findViewById(R.id._my_nav);
        final CardView search_container = (CardView) findViewById(R.id._map_search_container_);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenHeight = dm.heightPixels;

        PropertyValuesHolder margin_h = PropertyValuesHolder.ofInt("margin_h", 0, 24);
        PropertyValuesHolder margin_b = PropertyValuesHolder.ofInt("margin_b", 0, 40);
        // Starts from the full screen height rather than the current height and ends at
        // base_height in pixels, for example 206 dp at density 2.75 gives 566 px.
        PropertyValuesHolder height = PropertyValuesHolder.ofInt("height", screenHeight, (int)(base_height * density));
        PropertyValuesHolder alpha = PropertyValuesHolder.ofInt("alpha", 255, 0);
        PropertyValuesHolder search_color = PropertyValuesHolder.ofInt("search_color", 240, 255);

        ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(height, margin_h, margin_b, alpha,
                search_color);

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
                // Each frame restores rounded corners, fades the navigation bar's white background
                // from alpha 255 to 0 and gives the search card a 1 dp elevation.
                view.setBackground(getResources().getDrawable(R.drawable.shape_all_corner));
                view.requestLayout();

                _nav_.setBackgroundColor(Color.argb(alpha_value, 255, 255, 255));

                search_container.setCardBackgroundColor(Color.argb(255, search_color_value, search_color_value, search_color_value));
                search_container.setCardElevation(density);
            }
        });

        final View view2 = this;
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // The short list is put back only when the animation ends, so the full list stays
                // visible while the panel shrinks.
                ParkingAdapter parkingAdapter = (ParkingAdapter) _listView_.getAdapter();
                parkingAdapter._data_array_ = _data_array_small_;
                parkingAdapter.notifyDataSetChanged();

                Button btn = (Button) view2.findViewById(R.id._map_road_condition_btn_);
                Button btn1 = (Button) view2.findViewById(R.id._map_layer_btn_);
                Button btn2 = (Button) view2.findViewById(R.id._map_location_user_btn_);
                btn.setVisibility(VISIBLE);
                btn1.setVisibility(VISIBLE);
                btn2.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.setDuration(300);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.start();
    }

    /**
     * Moves the selector one stop right (true) or left (false) among four stops at 0, 25%, 50% and
     * the right edge minus the button width, then refilters at once without waiting for the
     * animation.
     */
    private void dragToNextOrPrev(boolean direction)
    {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id._map_btn_container_);
        final CardView _drag_btn_ = (CardView) findViewById(R.id._map_list_drag_btn_);
        Integer totalWidth = linearLayout.getWidth();
        // The current stop is found from the button's x plus a quarter width: with a 400 px
        // container the thresholds are 100, 200 and 300, and a button at x 0 gives 100, at the
        // first stop.
        float right_position = (float) (_drag_btn_.getX() + totalWidth*0.25);

        float f_status = (float) (totalWidth*0.25);
        float s_status = (float) (totalWidth*0.5);
        float t_status = (float) (totalWidth*0.75);

        final PropertyValuesHolder _point_;

        final String _text_;

        // Forward: at x 0 it moves to 100 with filter 1, at 100 to 200 with filter 2, at 200 to
        // the right edge with filter 3; past 300 (already at the end) it returns without any
        // change.
        if (direction) {
            if(right_position <= f_status) {
                _point_ = PropertyValuesHolder.ofFloat("point", 0, f_status);
                _text_ = "停车";
                _pakings_screen_status = 1;
            }
            else if (right_position > f_status && right_position <= s_status) {
                _point_ = PropertyValuesHolder.ofFloat("point", f_status, s_status);
                _text_ = "充电";
                _pakings_screen_status = 2;
            }
            else if (right_position > s_status && right_position <= t_status) {
                _point_ = PropertyValuesHolder.ofFloat("point", s_status, totalWidth - _drag_btn_.getWidth());
                _text_ = "共享";
                _pakings_screen_status = 3;
            }
            else {
                return;
            }
        }
        else {
            if(right_position <= f_status) {
                return;
            }
            else if (right_position > f_status && right_position <= s_status) {
                _point_ = PropertyValuesHolder.ofFloat("point", f_status, 0);
                _text_ = "全部";
                _pakings_screen_status = 0;
            }
            else if (right_position > s_status && right_position <= t_status) {
                _point_ = PropertyValuesHolder.ofFloat("point", s_status, f_status);
                _text_ = "停车";
                _pakings_screen_status = 1;
            }
            else {
                _point_ = PropertyValuesHolder.ofFloat("point", t_status, s_status);
                _text_ = "充电";
                _pakings_screen_status = 2;
            }
        }

        final TextView textView = (TextView) findViewById(R.id._map_drag_btn_text_);

        ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(_point_);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float point_value = (Float) animation.getAnimatedValue("point");
                _drag_btn_.setX(point_value);
                _drag_btn_.requestLayout();

                // The label text is set on every frame, so it shows the new name from the first
                // frame.
                textView.setText(_text_);
            }
        });
        valueAnimator.setDuration(300);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.start();

        // Filtering runs right away against the new status, while the button is still moving.
        screenTypeOfPaking(_pakings_screen_status);
    }

    /**
     * Tap on one of the four labels, which pass only 0 to 3: animates from the current x straight
     * to that stop, sets the label text and filter, then refilters.
     */
    private void changeScreenType(int index)
    {
        final CardView _drag_btn_ = (CardView) findViewById(R.id._map_list_drag_btn_);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id._map_btn_container_);
        Integer totalWidth = linearLayout.getWidth();
        float f_status = (float) (totalWidth*0.25);
        float s_status = (float) (totalWidth*0.5);
        float t_status = (float) (totalWidth*0.75);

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
                // The last stop is aligned to the right edge by subtracting the button width
                // instead of using the 75% point.
                _point_ = PropertyValuesHolder.ofFloat("point", _drag_btn_.getX(), totalWidth - _drag_btn_.getWidth());
                _text_ = "共享";
                _pakings_screen_status = 3;
                break;
            default:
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

        screenTypeOfPaking(_pakings_screen_status);
    }

    /**
     * Returns true only when neither the expanded list nor the item card was open; otherwise it
     * schedules the matching close on the UI thread and returns false.
     */
    public boolean onBackPressed()
    {
        boolean ret = false;

                if(up_status)
                {
                    _activity_.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downToShrink();
                        }
                    });
                }
                else if (select_status == 2)
                {
                    final View view1 = this;
                    _activity_.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CardView cardView = (CardView) view1.findViewById(R.id._map_parking_item_container_);
                            cardView.setVisibility(INVISIBLE);

                            View cardView2 = view1.findViewById(R.id.parkings);
                            cardView2.setVisibility(VISIBLE);

                            Button btn = (Button) view1.findViewById(R.id._map_road_condition_btn_);
                            Button btn1 = (Button) view1.findViewById(R.id._map_layer_btn_);
                            Button btn2 = (Button) view1.findViewById(R.id._map_location_user_btn_);

                            btn.setVisibility(VISIBLE);
                            btn1.setVisibility(VISIBLE);
                            btn2.setVisibility(VISIBLE);

                            reSetMarkers(-1);
                        }
                    });

                    // select_status changes at once on the calling thread, before the posted
                    // runnable closes the card.
                    select_status = 1;
                }
                else
                {
                    ret = true;
                }

                return ret;
    }

    /**
     * Inner class so rows can read density, userLocation and _activity_; its array is replaced
     * directly by upToExpand, downToShrink and changeContainerHeightByData.
     */
    public class ParkingAdapter extends BaseAdapter
    {
        private JSONArray _data_array_ = null;

        ParkingAdapter(JSONArray array){
            _data_array_ = array;
        }

        @Override
        public int getCount()
        {
            return _data_array_.length();
        }

        @Override
        public Object getItem(int position)
        {
            // Callers read _data_array_ directly, since items and ids are not exposed here.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Reuses convertView when given; every field below is set again so a recycled row does
            // not keep an earlier entry's values, except where a missing key stops the setting
            // early.
            LayoutInflater inflater = _activity_.getLayoutInflater();
            View view;
            if (convertView == null) {
                view = inflater.inflate(R.layout.map_parkings_list_item , null);

            } else {
                view = convertView;
            }

            JSONObject data = null;

            // name and address default to empty; getString throws at the first missing key, so
            // later keys keep these defaults, and a Baidu entry without price leaves price null.
            String name = "";
            String address = "";
            String price = null;
            String unitPrice = null;

            try {
                data = (JSONObject) _data_array_.get(position);

                name = data.getString("name");
                address = data.getString("address");
                price = data.getString("price");
                unitPrice = data.getString("unitPrice");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            TextView price_textView = (TextView) view.findViewById(R.id._map_list_item_price_);

            if (price != null && unitPrice != null) {
                // With price "5" and unitPrice "hour" the text is "￥5 /hour": the first span
                // covers "￥5" (price length plus one for the sign) in 18 dp, the rest " /hour" in
                // 12 dp with the second colour.
                String s = "￥" + price + " /" + unitPrice;
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(s);
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#fa5a6d"));
                AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan((int) (18*density));
                spannableStringBuilder.setSpan(foregroundColorSpan, 0, price.length()+1, 0);
                spannableStringBuilder.setSpan(absoluteSizeSpan, 0, price.length()+1, 0);

                ForegroundColorSpan foregroundColorSpan_end = new ForegroundColorSpan(Color.parseColor("#9399a5"));
                AbsoluteSizeSpan absoluteSizeSpan_end = new AbsoluteSizeSpan((int) (12*density));
                spannableStringBuilder.setSpan(foregroundColorSpan_end, price.length()+1, s.length(), 1);
                spannableStringBuilder.setSpan(absoluteSizeSpan_end, price.length()+1, s.length(), 1);
                price_textView.setText(spannableStringBuilder);
            }

            // When price equals this literal, the combined text is replaced by the price alone in
            // the large style.
            if (price != null && price.equals("当前免费")) {
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(price);
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#fa5a6d"));
                AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan((int) (18*density));
                spannableStringBuilder.setSpan(foregroundColorSpan, 0, price.length(), 0);
                spannableStringBuilder.setSpan(absoluteSizeSpan, 0, price.length(), 0);
                price_textView.setText(spannableStringBuilder);
            }

            TextView _name_textView = (TextView) view.findViewById(R.id._map_item_park_name_);
            _name_textView.setText(name);
            TextView address_textView = (TextView) view.findViewById(R.id._map_item_park_address_);
            address_textView.setText(address);

            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id._map_list_item_number_container_);
            CardView cardView = (CardView) view.findViewById(R.id._map_list_item_share_btn_);

            RelativeLayout _map_list_item_container_ = (RelativeLayout) view.findViewById(R.id._map_list_item_container_);
            RelativeLayout _map_list_item_nav_share_container_ = (RelativeLayout) view.findViewById(R.id._map_list_item_nav_share_container_);
            // getBoolean("baidu") serves as a type test: Baidu entries get a 73 dp row with
            // counts, price and share hidden and the action block 16 dp from the top; server
            // entries throw and get the 95 dp layout below.
            try{
                data.getBoolean("baidu");
                linearLayout.setVisibility(INVISIBLE);
                cardView.setVisibility(INVISIBLE);

                _map_list_item_container_.getLayoutParams().height = (int) (73*density);

                price_textView.setVisibility(INVISIBLE);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(_map_list_item_nav_share_container_.getLayoutParams());
                lp.topMargin = (int) (16*density);
                _map_list_item_nav_share_container_.setLayoutParams(lp);

            }
            catch(JSONException e) {

                // Server entry layout: 95 dp row, counts and price shown, action block 40 dp from
                // the top.
                _map_list_item_container_.getLayoutParams().height = (int) (95*density);
                linearLayout.setVisibility(VISIBLE);
                price_textView.setVisibility(VISIBLE);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(_map_list_item_nav_share_container_.getLayoutParams());
                lp.topMargin = (int) (40*density);
                _map_list_item_nav_share_container_.setLayoutParams(lp);

                try {
                    // Shows free/total bays; the charging counter appears only when
                    // isChargeParkingLot is 1 and freeCountNum is above 0, and the share button
                    // only when isShareParkingLot is 1; a missing key skips everything after it.
                    int freeSpaceNum = data.getInt("freeSpaceNum");
                    int totalSpaceNum = data.getInt("parkingSpaceNumber");

                    TextView textView = (TextView) view.findViewById(R.id._map_park_count_container_);
                    textView.setText("泊位 " + freeSpaceNum + "/" + totalSpaceNum);

                    TextView textView_charge = (TextView) view.findViewById(R.id._map_charge_count_container_);

                    int isChargeParkingLot = data.getInt("isChargeParkingLot");

                    if (isChargeParkingLot == 1) {
                        int freeChargeSpaceNum = data.getInt("freeChargeSpaceNum");
                        int freeCountNum = data.getInt("freeCountNum");

                        if (freeCountNum > 0) {
                            textView_charge.setText("充电桩 " + freeChargeSpaceNum + "/" + freeCountNum);
                            textView_charge.setVisibility(VISIBLE);
                        }
                        else {
                            textView_charge.setVisibility(INVISIBLE);
                        }
                    }
                    else {
                        textView_charge.setVisibility(INVISIBLE);
                    }


                    int isShareParkingLot = data.getInt("isShareParkingLot");

                    if (isShareParkingLot != 1) {
                        cardView.setVisibility(INVISIBLE);
                    }
                    else {
                        cardView.setVisibility(VISIBLE);
                    }
                }
                catch(JSONException e2) {
                    e2.printStackTrace();
                }
            }

            // The touch listener keeps parents from intercepting; the click reads the entry again
            // at this position and starts turn-by-turn routing to it.
            final TextView btn = (TextView) view.findViewById(R.id._map_list_item_nav_btn_);
            btn.setOnTouchListener(MapActivityView.this);
            btn.setClickable(true);
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    try {
                        JSONObject data = (JSONObject) _data_array_.get(position);

                        startNav(data);
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            View _line_ = view.findViewById(R.id._map_list_item_shadow_line_);
            // The separator line is hidden on the last row only.
            if (position == _data_array_.length() - 1) {
                _line_.setVisibility(GONE);
            }
            else {
                _line_.setVisibility(VISIBLE);
            }

            // Distance from the user's fix, so rows need a location first: 1234.5 m shows "1.23km"
            // with the "#.00" pattern, while 456.7 m is truncated to "456m".
            try {
                double dis = DistanceUtil.getDistance(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()),
                        new LatLng(data.getDouble("latitude"), data.getDouble("longitude")));

                if (dis >= 1000) {
                    DecimalFormat df = new DecimalFormat("#.00");
                    String str_dis = df.format(dis/1000);
                    TextView dis_textView = (TextView) view.findViewById(R.id._map_list_item_dis_);
                    dis_textView.setText(str_dis + "km");
                }
                else
                {
                    TextView dis_textView = (TextView) view.findViewById(R.id._map_list_item_dis_);
                    dis_textView.setText((int) dis + "m");
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return view;
        }

    }

    /**
     * Redraws all markers from _data_array_big_, enlarging the server entry whose id equals
     * parkLotId and opening its card; each marker carries its array index in extra info.
     */
    private void addOverlaysToMapView(String parkLotId)
    {
        mBaiduMap.clear();

        List<OverlayOptions> list = new LinkedList<>();

        for (int i = 0; i < _data_array_big_.length(); i++) {
            try {
                JSONObject jsonObject = _data_array_big_.getJSONObject(i);
                LatLng point = new LatLng(jsonObject.getDouble("latitude"),jsonObject.getDouble("longitude"));

                BitmapDescriptor bitmap = null;

                int index = i;

                try {
                    // getString succeeds for any value under "baidu", so any entry with that key
                    // gets the Baidu icon and can never be the highlighted lot.
                    jsonObject.getString("baidu");
                    bitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_icon_baidupark_small3x);
                }
                catch (Exception e){
                    e.printStackTrace();

                    if (jsonObject.has("id") && jsonObject.getString("id").equals(parkLotId)) {
                        bitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_icon_park_big3x);
                        // The matching lot is drawn above all others: z-index length + 1, while
                        // the rest use their own index.
                        index = _data_array_big_.length()+ 1;
                        showSelectedItem(i);
                    }
                    else {
                        bitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_icon_park_small3x);
                    }
                }

                Bundle bundle = new Bundle();
                bundle.putInt("index", i);
                bundle.putBoolean("select", false);
                OverlayOptions option = new MarkerOptions()
                        .position(point)
                        .icon(bitmap)
                        .extraInfo(bundle)
                        .zIndex(index);
                list.add(option);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Kept so reSetMarkers knows how many entries to rebuild.
        overlays = mBaiduMap.addOverlays(list);

        // Replaces any earlier marker listener: a tap enlarges and centres that marker, then opens
        // its card using the index from extra info.
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                int index = marker.getExtraInfo().getInt("index");
                reSetMarkers(index);
                showSelectedItem(index);
                return false;
            }
        });
    }

    /**
     * Same marker build without a preselected lot; every marker is small and no z-index is set.
     */
    private void addOverlaysToMapView()
    {
        mBaiduMap.clear();

        List<OverlayOptions> list = new LinkedList<>();

        for (int i = 0; i < _data_array_big_.length(); i++) {
            try {
                JSONObject jsonObject = _data_array_big_.getJSONObject(i);
                LatLng point = new LatLng(jsonObject.getDouble("latitude"),jsonObject.getDouble("longitude"));

                BitmapDescriptor bitmap = null;
                try {
                    jsonObject.getString("baidu");
                    bitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_icon_baidupark_small3x);
                }
                catch (Exception e){
                    e.printStackTrace();
                    bitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_icon_park_small3x);
                }

                Bundle bundle = new Bundle();
                bundle.putInt("index", i);
                bundle.putBoolean("select", false);
                OverlayOptions option = new MarkerOptions()
                        .position(point)
                        .icon(bitmap)
                        .extraInfo(bundle);

                list.add(option);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        overlays = mBaiduMap.addOverlays(list);

        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                int index = marker.getExtraInfo().getInt("index");
                reSetMarkers(index);
                showSelectedItem(index);
                return false;
            }
        });
    }

    /**
     * Rebuilds every marker, drawing the entry at index large, selected, on top (z-index length +
     * 1) and panning the map to it; -1 selects none, so all are drawn small.
     */
    private void reSetMarkers(int index)
    {
        List<OverlayOptions> list = new LinkedList<>();

        // Counts by overlays.size() but reads _data_array_big_, so both must describe the same
        // entries in the same order.
        for (int i = 0; i < overlays.size(); i++)
        {
            try {
                JSONObject jsonObject = _data_array_big_.getJSONObject(i);
                LatLng point = new LatLng(jsonObject.getDouble("latitude"),jsonObject.getDouble("longitude"));

                BitmapDescriptor bitmap = null;
                Bundle bundle = new Bundle();
                bundle.putInt("index", i);

                try {
                    jsonObject.getString("baidu");
                    if (i == index) {
                        bundle.putBoolean("select", true);
                        bitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_icon_baidupark_big3x);
                    }
                    else {
                        bundle.putBoolean("select", false);
                        bitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_icon_baidupark_small3x);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    if (i == index) {
                        bundle.putBoolean("select", true);
                        bitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_icon_park_big3x);
                    }
                    else {
                        bundle.putBoolean("select", false);
                        bitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_icon_park_small3x);
                    }
                }

                OverlayOptions option = new MarkerOptions()
                        .position(point)
                        .icon(bitmap)
                        .extraInfo(bundle)
                        .zIndex(i);

                if (i == index) {
                    option = new MarkerOptions()
                            .position(point)
                            .icon(bitmap)
                            .extraInfo(bundle)
                            .zIndex(_data_array_big_.length() + 1);

                    MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newLatLng(point);
                    mBaiduMap.animateMapStatus(mMapStatusUpdate);
                }

                list.add(option);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The new list is built before the map is cleared, so the old markers stay until their
        // replacements are added.
        mBaiduMap.clear();
        overlays = mBaiduMap.addOverlays(list);
    }

    /**
     * Appends up to 30 nearby parking POIs, sorted near to far within searchRadius km, to
     * _data_array_all_ and then refilters; needs _data_array_all_ from a type 0 event.
     */
    private void searchParkingOfBaidu(LatLng latLng)
    {
        PoiSearch poiSearch = PoiSearch.newInstance();

        OnGetPoiSearchResultListener poiListener = new OnGetPoiSearchResultListener() {
            @Override
            public void onGetPoiResult(PoiResult result) {

                if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {

                    List<PoiInfo> list = result.getAllPoi();

                    for(int i = 0; i < list.size(); i++) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // Every POI gets "baidu" set to true plus name, address and
                            // coordinates; that key is what every filter, marker and row uses to
                            // tell Baidu results from server entries.
                            jsonObject.put("baidu", true);
                            jsonObject.put("address", list.get(i).address);
                            jsonObject.put("name", list.get(i).name);
                            jsonObject.put("latitude", list.get(i).location.latitude);
                            jsonObject.put("longitude", list.get(i).location.longitude);

                            _data_array_all_.put(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Runs on success, on an error and on a null result alike, so the server entries
                // are always shown once the search answers.
                screenTypeOfPaking(_pakings_screen_status);
                poiSearch.destroy();
            }

            @Override
            public void onGetPoiDetailResult(PoiDetailResult result) {
                Log.e(TAG, "");
            }

            @Override
            public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

            }
        };
        poiSearch.setOnGetPoiSearchResultListener(poiListener);

        poiSearch.searchNearby(new PoiNearbySearchOption().keyword("停车场")
                .sortType(PoiSortType.distance_from_near_to_far)
                .location(new LatLng(latLng.latitude, latLng.longitude))
                .radius((int)(searchRadius * 1000))
                .pageNum(0)
                .pageCapacity(30));
    }

    private void setMapCenter(BDLocation location)
    {
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
        mBaiduMap.animateMapStatus(mMapStatusUpdate);
    }

    /**
     * Asks the web side for parking at this point: LAT, LNG, TYPE 0 and RADIUS in km (5.0) go out
     * in a type 1 event, and the answer comes back as a type 0 event in onEventMainThread.
     */
    private void searchParkingByPosition(LatLng location)
    {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LAT", location.latitude);
            jsonObject.put("LNG", location.longitude);
            jsonObject.put("TYPE", 0);
            jsonObject.put("RADIUS", searchRadius);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        EventBus.getDefault().post(new CordovaMapNativeToWebEvent(1, jsonObject));
    }

    /**
     * Handled on the main thread. Type 0 stores the server list and starts the Baidu search, but
     * only when a centre is known; type 2 focuses a location; other types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final CordovaMapWebToNativeEvent event)
    {
        if (event.type == 0) {
            try {
                _data_array_all_ = event.data.getJSONArray("list");
                // Without a centre yet, the list is stored but this event does not display it.
                if (searchLatLng != null) {
                    searchParkingOfBaidu(searchLatLng);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        else if (event.type == 2) {
            try {

                // The optional lot id is remembered until the next refilter, which draws that lot
                // enlarged and opens its card.
                if (event.data.has("parkLotId")) {
                    poiSearchParkLotId = event.data.getString("parkLotId");
                }

                LatLng latLng = new LatLng(event.data.getDouble("latitude"), event.data.getDouble("longitude"));
                searchLatLng = latLng;
                searchParkingByPosition(latLng);

                MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newLatLng(latLng);
                mBaiduMap.animateMapStatus(mMapStatusUpdate);
            }
            catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes an open item card, chooses base_height from what _data_array_small_ holds, then
     * installs the short list and sizes the panel.
     */
    private void changeContainerHeightByData()
    {

        if (select_status == 2) {
            final View view1 = this;
            _activity_.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CardView cardView = (CardView) view1.findViewById(R.id._map_parking_item_container_);
                    cardView.setVisibility(INVISIBLE);

                    View cardView2 = view1.findViewById(R.id.parkings);
                    cardView2.setVisibility(VISIBLE);

                    Button btn = (Button) view1.findViewById(R.id._map_road_condition_btn_);
                    Button btn1 = (Button) view1.findViewById(R.id._map_layer_btn_);
                    Button btn2 = (Button) view1.findViewById(R.id._map_location_user_btn_);

                    // Unlike the back path, this close leaves the map buttons hidden.
                    btn.setVisibility(INVISIBLE);
                    btn1.setVisibility(INVISIBLE);
                    btn2.setVisibility(INVISIBLE);

                    reSetMarkers(-1);
                }
            });

            select_status = 1;
        }

        // Two rows: a Baidu first row gives 206 dp; a server first row throws and the second row
        // decides, 228 dp for Baidu and 250 dp for server. Baidu entries follow server ones, so a
        // Baidu first row means both are Baidu.
        if (_data_array_small_.length() == 2) {

            try {
                JSONObject jsonObject = (JSONObject) _data_array_small_.get(0);
                if (jsonObject.getBoolean("baidu")) {
                    base_height = 206.0f;
                }
            }
            catch (JSONException e) {
                e.printStackTrace();

                try {
                    JSONObject jsonObject = (JSONObject) _data_array_small_.get(1);
                    if (jsonObject.getBoolean("baidu")) {
                        base_height = 228.0f;
                    }
                }
                catch (JSONException e1) {
                    e1.printStackTrace();
                    base_height = 250.0f;
                }
            }
        }
        else {
            // One row: Baidu gives 133 dp, server gives 155 dp; with no rows base_height keeps its
            // previous value.
            if (_data_array_small_.length() == 1) {
                try {
                    JSONObject jsonObject = (JSONObject) _data_array_small_.get(0);
                    if (jsonObject.getBoolean("baidu")) {
                        base_height = 133.0f;
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    base_height = 155.0f;
                }
            }
        }

        ParkingAdapter adapter = new ParkingAdapter(_data_array_small_);
        _listView_.setAdapter(adapter);

        MapSlideContainerRelativeLayout layout = (MapSlideContainerRelativeLayout) findViewById(R.id.parkings);
        // For example 228 dp at density 3 sets the panel to 684 px.
        layout.getLayoutParams().height = (int)(base_height * density);
        layout.requestLayout();

        layout.setVisibility(VISIBLE);
    }

    /**
     * Plans a route from the user's fix to the entry through NaviUtil; BNRoutePlanNode takes
     * longitude first, then latitude.
     */
    private void startNav(JSONObject data)
    {
        NaviUtil naviUtil  = new NaviUtil(_activity_);
        BNRoutePlanNode sNode = new BNRoutePlanNode(userLocation.getLongitude(), userLocation.getLatitude(), "", "");

        try {
            BNRoutePlanNode eNode = new BNRoutePlanNode(data.getDouble("longitude"), data.getDouble("latitude"), "", "");

            naviUtil.startRoutePlan(sNode, eNode);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the panel with the card for entry position of _data_array_big_, collapsing first if
     * expanded, and sets select_status to 2 so back closes the card.
     */
    private void showSelectedItem(final int position)
    {

        if (up_status) {
            downToShrink();
        }

        View container = findViewById(R.id.parkings);
        CardView cardView = (CardView) findViewById(R.id._map_parking_item_container_);
        SelectItemLayout selectItemLayout = (SelectItemLayout) findViewById(R.id._map_parking_item_);

        try {
            JSONObject data = (JSONObject) _data_array_big_.get(position);
            selectItemLayout.setData(data, position, density, userLocation, _activity_);
        }catch(JSONException e){
            e.printStackTrace();
        }

        cardView.setVisibility(VISIBLE);
        container.setVisibility(INVISIBLE);

        Button btn = (Button) findViewById(R.id._map_road_condition_btn_);
        Button btn1 = (Button) findViewById(R.id._map_layer_btn_);
        Button btn2 = (Button) findViewById(R.id._map_location_user_btn_);

        btn.setVisibility(VISIBLE);
        btn1.setVisibility(VISIBLE);
        btn2.setVisibility(VISIBLE);

        select_status = 2;
    }

    /**
     * Filters _data_array_all_ into _data_array_big_, takes its first rows into
     * _data_array_small_, collapses and resizes the panel, and redraws the markers.
     */
    private void screenTypeOfPaking(int type)
    {
        switch (type) {
            case 0:
                // Filter 0 shares the array object itself, so later appends to _data_array_all_
                // also show up here.
                _data_array_big_ = _data_array_all_;
                break;

            case 1:
                _data_array_big_ = new JSONArray();
                for (int i = 0; i < _data_array_all_.length(); i++) {

                    try {
                        JSONObject data = _data_array_all_.getJSONObject(i);
                        if (!data.has("baidu")) {
                            _data_array_big_.put(data);
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 2:
                _data_array_big_ = new JSONArray();
                for (int i = 0; i < _data_array_all_.length(); i++) {

                    try {
                        JSONObject data = _data_array_all_.getJSONObject(i);
                        // Charging filter: server entries with isChargeParkingLot 1; entries
                        // lacking that key throw and are skipped.
                        if (!data.has("baidu") && data.getInt("isChargeParkingLot") == 1) {
                            _data_array_big_.put(data);
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 3:
                // Filter 3 always yields an empty list, which shows the no-data view; any value
                // other than 0 to 3 leaves the previous list in place.
                _data_array_big_ = new JSONArray();
                break;
            default:
                break;
        }

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id._map_no_data_temp_view_);
        if (_data_array_big_.length() <= 0) {
            relativeLayout.setVisibility(VISIBLE);
        }
        else {
            relativeLayout.setVisibility(GONE);
        }

        _data_array_small_ = new JSONArray();
        // n is the last index to copy: 1 for two or more entries, 0 for one, -1 for none, in which
        // case the loop copies nothing.
        int n = 1;
        if (_data_array_big_.length()<2) {
            n = _data_array_big_.length() - 1;
        }

        for (int i = 0; i <= n; i++) {
            try {
                _data_array_small_.put(_data_array_big_.get(i));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (up_status) {
            downToShrink();
        }

        changeContainerHeightByData();

        // The pending lot id is consumed here, so only the refresh right after a type 2 event
        // highlights it.
        if (poiSearchParkLotId != null) {
            addOverlaysToMapView(poiSearchParkLotId);
            poiSearchParkLotId = null;
        }
        else {
            addOverlaysToMapView();
        }
    }

    /**
     * Centres the map on the chosen city and requests parking there; a missing latitude, longitude
     * or name aborts the whole change, leaving only a printed trace.
     */
    private void changeCity(JSONObject data)
    {
       try {
           LatLng latLng = new LatLng(data.getDouble("latitude"), data.getDouble("longitude"));

           String cityName = data.getString("name");
           String locationCityName = userLocation == null ? null : userLocation.getCity();

           // When the chosen city is the one the user is located in, the search centres on the
           // user's own position rather than the city's reference point. Before the first location
           // fix the city's point is used.
           if (cityName.equals(locationCityName)) {
               latLng = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
           }

           // The new centre is kept for the Baidu search that follows the type 0 reply to the
           // request below.
           searchLatLng = latLng;

           MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newLatLng(latLng);
           mBaiduMap.animateMapStatus(mMapStatusUpdate);
           searchParkingByPosition(latLng);
       }
       catch(JSONException e) {
           e.printStackTrace();
       }
    }
}
