/*
 * Drives the MapUtils plugin and the map screens it shows, with the user's last GPS fix pinned by
 * the @Before method. Most tests open the map with showBMMap, whose Call stays open and collects
 * the map's requests to the page as JSON {type, data}. The tests then feed parking lots back with
 * placePin and inspect the list, the markers and the lot card. As the tests show, type 1 asks for
 * lots around a point, types 2 and 3 come from the city and search buttons, and type 4 opens a lot
 * by id.
 */
package com.evrera.uaandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.navisdk.adapter.BNGuideActivity;
import com.evrera.uaandroid.Map.MapActivity;
import com.evrera.uaandroid.Map.MapActivityView;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

public class MapTest extends AppTestBase {
    // 用户在天安门，城市中心取王府井
    private static final double USER_LAT = 39.9087, USER_LNG = 116.3975;
    /**
     * The argument to showBMMap: a city name and its centre, which the map falls back to when no
     * user fix applies.
     */
    private static final String CITY = "{\"name\":\"北京市\",\"latitude\":39.915,\"longitude\":116.404}";

    private LocationManager locationManager;

    @Before
    public void userIsAtTiananmen() {
        Context app = RuntimeEnvironment.getApplication();
        // Grants both location permissions, so the plugin's location reads are allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(USER_LAT);
        fix.setLongitude(USER_LNG);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        // The shadow returns this fix as the GPS provider's last known location until a test
        // replaces it.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /**
     * Builds one lot in the shape placePin reads. Only id, position and isChargeParkingLot vary
     * between calls.
     */
    private static JSONObject lot(String id, double lat, double lng, int charge) throws Exception {
        return new JSONObject().put("id", id).put("name", "停车场" + id).put("address", "东长安街" + id)
                .put("price", "5").put("unitPrice", "小时").put("latitude", lat).put("longitude", lng)
                .put("freeSpaceNum", 3).put("parkingSpaceNumber", 20).put("isChargeParkingLot", charge)
                .put("freeChargeSpaceNum", 1).put("freeCountNum", 2).put("isShareParkingLot", 0);
    }

    /**
     * placePin takes a one-element array holding {list: [...]}. Here the list is A1 then B2, which
     * fixes their order both in the list and among the markers. A1, with charge 1, is the only lot
     * the charging filter keeps.
     */
    private static String twoLots() throws Exception {
        JSONArray list = new JSONArray().put(lot("A1", 39.914, 116.405, 1)).put(lot("B2", 39.913, 116.402, 0));
        return "[" + new JSONObject().put("list", list) + "]";
    }

    private MapActivityView mapView() {
        // Reads the activity's private field by name, so renaming that field breaks every test
        // here.
        return ReflectionHelpers.getField(activity, "_map_view_");
    }

    private static BaiduMap baiduMap(View root) {
        return ((MapView) root.findViewById(R.id.bmapView)).getMap();
    }

    /** The page's requests on showBMMap's callback, as {type, data}. */
    private static JSONObject request(Call map, int index) throws Exception {
        // Parses the index-th result sent on the showBMMap callback. Index 0 is the first request
        // after the map opens.
        return new JSONObject(map.results.get(index).getMessage());
    }

    /**
     * Opens the map and answers it with twoLots. It returns the showBMMap Call, which keeps
     * collecting the requests that follow.
     */
    private Call showMapWithLots() throws Exception {
        startApp();
        Call map = exec("MapUtils", "showBMMap", "[" + CITY + "]");
        exec("MapUtils", "placePin", twoLots());
        return map;
    }

    /** A geocoder that places every point in 北京市. */
    @Implements(Geocoder.class)
    public static class InBeijing {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setLocality("北京市");
            return List.of(address);
        }
    }

    @Test
    @Config(shadows = InBeijing.class)
    public void showBMMapCentresOnTheUserInTheirCityAndAsksThePageForLots() throws Exception {
        startApp();
        Call map = exec("MapUtils", "showBMMap", "[" + CITY + "]");

        assertEquals(View.VISIBLE, mapView().getVisibility());
        assertEquals("北京市", ((TextView) mapView().findViewById(R.id._map_city_name_label_)).getText().toString());
        // With a fix at hand, the map centres on the user and not on the city's point at 39.915.
        assertEquals(USER_LAT, baiduMap(mapView()).getMapStatus().target.latitude, 1e-9);
        JSONObject ask = request(map, 0);
        assertEquals(1, ask.getInt("type"));
        assertEquals(USER_LAT, ask.getJSONObject("data").getDouble("LAT"), 1e-9);
        // The first request carries the user's position together with a RADIUS of 5.0.
        assertEquals(5.0, ask.getJSONObject("data").getDouble("RADIUS"), 1e-9);
        // The request keeps the callback open, so later requests can arrive on the same Call.
        assertTrue(map.results.get(0).getKeepCallback());
    }

    @Test
    public void showBMMapBeforeAnyFixShowsTheCitysPoint() throws Exception {
        // Clearing the last known fix makes the map fall back to the point of the city passed to
        // showBMMap.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        startApp();
        Call map = exec("MapUtils", "showBMMap", "[{\"name\":\"上海市\",\"latitude\":31.2397,\"longitude\":121.4998}]");

        assertEquals(View.VISIBLE, mapView().getVisibility());
        assertEquals("上海市", ((TextView) mapView().findViewById(R.id._map_city_name_label_)).getText().toString());
        assertEquals(31.2397, baiduMap(mapView()).getMapStatus().target.latitude, 1e-9);
        JSONObject ask = request(map, 0);
        assertEquals(1, ask.getInt("type"));
        assertEquals(31.2397, ask.getJSONObject("data").getDouble("LAT"), 1e-9);
        assertTrue(map.results.get(0).getKeepCallback());
    }

    @Test
    public void cityChosenBeforeTheFirstFixCentresOnTheCity() throws Exception {
        // 页面已经加载，定位还没有回来
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        exec("MapUtils", "showBMMap", "[" + CITY + "]");
        assertEquals("北京市", ((TextView) mapView().findViewById(R.id._map_city_name_label_)).getText().toString());
        assertEquals(39.915, baiduMap(mapView()).getMapStatus().target.latitude, 1e-9);
    }

    @Test
    public void placePinListsAndMarksTheLotsWithBaiduCarParks() throws Exception {
        Call map = showMapWithLots();
        MapActivityView view = mapView();
        ListView list = view.findViewById(R.id._map_parking_list_view_);
        // Collapsed, the list shows only the page's own two lots.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, view.findViewById(R.id.parkings).getVisibility());
        // 价格整段（￥和全部数字）用强调的字号
        Spanned price = (Spanned) ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id._map_list_item_price_)).getText();
        // The first span that starts in the first character ends at "￥5".length(), which is 2, so
        // it covers the sign and every digit.
        assertEquals("￥5".length(), price.getSpanEnd(price.getSpans(0, 1, AbsoluteSizeSpan.class)[0]));

        List<Marker> markers = baiduMap(view).getMarkers();
        // There are more than two markers: the page's two lots first, in twoLots order, followed
        // by the car parks the map found itself.
        assertTrue(markers.size() > 2);
        assertEquals(39.914, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(39.913, markers.get(1).getPosition().latitude, 1e-9);

        // 展开后列出全部：自己的两个停车场在前，百度的停车场在后
        view.findViewById(R.id._map_up_btn_).performClick();
        // Once expanded, the list holds one row per marker, and row 2 is the first car park the
        // map found.
        assertEquals(markers.size(), list.getAdapter().getCount());
        View baiduRow = list.getAdapter().getView(2, null, list);
        assertTrue(((TextView) baiduRow.findViewById(R.id._map_item_park_name_)).getText().toString().contains("停车场"));

        // 充电 只留下有充电桩的自家停车场
        view.findViewById(R.id._map_list_btn_2).performClick();
        // B2 has isChargeParkingLot set to 0, so only A1 remains.
        assertEquals(1, list.getAdapter().getCount());

        // 点击自家停车场：网页收到 type 4 和它的 id，地图随后隐藏
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        JSONObject open = new JSONObject(map.lastMessage());
        assertEquals(4, open.getInt("type"));
        assertEquals("A1", open.getString("data"));
        // The map hides after a delay, so the looper is moved on by 400 ms before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.INVISIBLE, view.getVisibility());
    }

    @Test
    public void cityAndSearchButtonsAskThePage() throws Exception {
        Call map = showMapWithLots();
        mapView().findViewById(R.id._map_city_name_).performClick();
        // Each button sends one request on the still open callback: type 2 for the city button and
        // type 3 for search.
        assertEquals(2, new JSONObject(map.lastMessage()).getInt("type"));
        mapView().findViewById(R.id._map_search_).performClick();
        assertEquals(3, new JSONObject(map.lastMessage()).getInt("type"));
    }

    @Test
    public void reShowMapViewOpensTheLotsCardAndBackStepsOut() throws Exception {
        Call map = showMapWithLots();
        // Requests already sent are skipped, so the first new one is the one reShowMapView causes.
        int before = map.results.size();
        exec("MapUtils", "reShowMapView",
                "[{\"type\":3,\"param\":{\"latitude\":39.913,\"longitude\":116.402,\"parkLotId\":\"B2\"}}]");
        // type 3 centres the map on the given point and asks the page for lots there with type 1.
        // The lot id is kept for the next placePin.
        JSONObject ask = request(map, before);
        assertEquals(1, ask.getInt("type"));
        assertEquals(39.913, baiduMap(mapView()).getMapStatus().target.latitude, 1e-9);

        // With a lot id pending, this answer opens the card for B2.
        exec("MapUtils", "placePin", twoLots());
        View card = mapView().findViewById(R.id._map_parking_item_container_);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("停车场B2", ((TextView) card.findViewById(R.id._map_item_park_name_)).getText().toString());

        // The first back press closes the card but keeps the map. The second one hides the map.
        // idle runs whatever each press posted.
        activity.onBackPressed();
        idle();
        assertEquals(View.INVISIBLE, card.getVisibility());
        assertEquals(View.VISIBLE, mapView().getVisibility());
        activity.onBackPressed();
        idle();
        assertEquals(View.INVISIBLE, mapView().getVisibility());

        // 不带参数只显示地图；type 1 换城市
        exec("MapUtils", "reShowMapView", "[]");
        // With no argument, reShowMapView only shows the map again.
        assertEquals(View.VISIBLE, mapView().getVisibility());
        exec("MapUtils", "reShowMapView", "[{\"type\":1,\"param\":{\"name\":\"上海市\",\"latitude\":31.23,\"longitude\":121.47}}]");
        assertEquals("上海市", ((TextView) mapView().findViewById(R.id._map_city_name_label_)).getText().toString());
        assertEquals(31.23, baiduMap(mapView()).getMapStatus().target.latitude, 1e-9);
    }

    @Test
    public void shareButtonShowsForEachSharedLotOnRecycledRowsAndTheCard() throws Exception {
        startApp();
        exec("MapUtils", "showBMMap", "[" + CITY + "]");
        JSONArray lots = new JSONArray().put(lot("A1", 39.914, 116.405, 1))
                .put(lot("B2", 39.913, 116.402, 0).put("isShareParkingLot", 1));
        String pins = "[" + new JSONObject().put("list", lots) + "]";
        exec("MapUtils", "placePin", pins);

        // 列表复用 A1 的行来画共享的 B2
        ListView list = mapView().findViewById(R.id._map_parking_list_view_);
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 draws A1, which is not shared, so its share button stays invisible.
        assertEquals(View.INVISIBLE, row.findViewById(R.id._map_list_item_share_btn_).getVisibility());
        // A1's row is passed back as convertView for B2. The share button must therefore be set on
        // every bind, not carried over from the earlier lot.
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, row, list).findViewById(R.id._map_list_item_share_btn_).getVisibility());

        // 卡片先显示 A1，再显示 B2
        for (String id : new String[] {"A1", "B2"}) {
            exec("MapUtils", "reShowMapView", "[{\"type\":3,\"param\":{\"latitude\":39.913,\"longitude\":116.402,\"parkLotId\":\"" + id + "\"}}]");
            exec("MapUtils", "placePin", pins);
        }
        View card = mapView().findViewById(R.id._map_parking_item_container_);
        assertEquals("停车场B2", ((TextView) card.findViewById(R.id._map_item_park_name_)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id._map_list_item_share_btn_).getVisibility());
    }

    @Test
    public void onScreenBackFromTheCardShowsTheListWithTheMapButtons() throws Exception {
        showMapWithLots();
        exec("MapUtils", "reShowMapView",
                "[{\"type\":3,\"param\":{\"latitude\":39.913,\"longitude\":116.402,\"parkLotId\":\"B2\"}}]");
        exec("MapUtils", "placePin", twoLots());
        // The card's own back button hides the card and brings back the list together with the
        // locate-me button.
        mapView().findViewById(R.id._map_back_btn_).performClick();
        idle();
        assertEquals(View.INVISIBLE, mapView().findViewById(R.id._map_parking_item_container_).getVisibility());
        assertEquals(View.VISIBLE, mapView().findViewById(R.id.parkings).getVisibility());
        assertEquals(View.VISIBLE, mapView().findViewById(R.id._map_location_user_btn_).getVisibility());
    }

    @Test
    public void reShowMapViewListsTheBaiduCarParksAroundTheGivenPoint() throws Exception {
        startApp();
        exec("MapUtils", "showBMMap", "[" + CITY + "]");
        // 首都机场附近
        exec("MapUtils", "reShowMapView",
                "[{\"type\":3,\"param\":{\"latitude\":40.0500,\"longitude\":116.6000,\"parkLotId\":\"L9\"}}]");
        JSONArray list = new JSONArray().put(lot("L9", 40.049, 116.601, 0));
        exec("MapUtils", "placePin", "[" + new JSONObject().put("list", list) + "]");

        List<Marker> markers = baiduMap(mapView()).getMarkers();
        // There is one marker for L9 and one for the single car park found near the point. The
        // second marker's latitude is the expected position of that car park.
        assertEquals(2, markers.size());
        assertEquals(40.0523, markers.get(1).getPosition().latitude, 1e-9);
    }

    @Test
    public void witForlocationReportsFixesOrWhyNot() throws Exception {
        startApp();
        Call call = exec("MapUtils", "witForlocation", "[]");
        // Sixty seconds of main-looper time let the location request deliver a fix. The answer is
        // a JSON object with the position and keeps the callback open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        JSONObject fix = new JSONObject(call.lastMessage());
        assertEquals(USER_LAT, fix.getDouble("latitude"), 1e-9);
        assertTrue(call.last().getKeepCallback());

        // With GPS off, the same action answers an error with the message "0" and still keeps the
        // callback open.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        call = exec("MapUtils", "witForlocation", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), call.last().getStatus());
        assertEquals("0", call.lastMessage());
        assertTrue(call.last().getKeepCallback());
    }

    @Test
    public void isOpenGPSZeroOpensLocationSettings() throws Exception {
        startApp();
        exec("MapUtils", "isOpenGPS", "[\"0\"]");
        // The argument "0" makes the plugin open the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void poiSearchAnswersUpToTwentyMatchingPlaces() throws Exception {
        startApp();
        Call call = exec("MapUtils", "BMPoiSearch", "[{\"city\":\"北京\",\"keyWord\":\"停车场\"}]");
        JSONArray places = new JSONArray(call.lastMessage());
        // The search returns at most 20 places, and each must contain the keyword and have an
        // address in the city.
        assertTrue(places.length() > 2 && places.length() <= 20);
        for (int i = 0; i < places.length(); i++) {
            assertTrue(places.getJSONObject(i).getString("name").contains("停车场"));
            assertTrue(places.getJSONObject(i).getString("address").startsWith("北京"));
        }

        Call none = exec("MapUtils", "BMPoiSearch", "[{\"city\":\"北京\",\"keyWord\":\"加油站\"}]");
        // A keyword the search finds nothing for must give an error status.
        assertEquals(PluginResult.Status.ERROR.ordinal(), none.last().getStatus());
    }

    @Test
    public void navigationGuidesFromTheUserToThePoint() throws Exception {
        Call map = showMapWithLots();
        // Guidance starts from the user's fix and ends at the point given.
        exec("MapUtils", "BMNavigation", "[{\"longitude\":116.402,\"latitude\":39.913}]");
        assertGuidance(shadowOf(activity).getNextStartedActivity(), 39.913);

        // 列表行上的导航按钮，从地图自己的定位出发
        ListView list = mapView().findViewById(R.id._map_parking_list_view_);
        // The nav button on row 0 targets that row's lot, A1 at 39.914, and starts from the map's
        // own fix.
        list.getAdapter().getView(0, null, list).findViewById(R.id._map_list_item_nav_btn_).performClick();
        assertGuidance(shadowOf(activity).getNextStartedActivity(), 39.914);
    }

    /**
     * Checks that the intent opens the navigation SDK's guide screen with start and end points as
     * extras. A missing extra reads as 0 and fails the comparison.
     */
    private static void assertGuidance(Intent guide, double endLatitude) {
        assertNotNull(guide);
        assertEquals(BNGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(USER_LAT, guide.getDoubleExtra("start_latitude", 0), 1e-9);
        assertEquals(USER_LNG, guide.getDoubleExtra("start_longitude", 0), 1e-9);
        assertEquals(endLatitude, guide.getDoubleExtra("end_latitude", 0), 1e-9);
    }

    @Test
    public void mapActivityAsksForLotsOnEachFixAndShowsPlacePinsLots() throws Exception {
        startApp();
        Call map = exec("MapUtils", "showBMMap", "[" + CITY + "]");
        int before = map.results.size();
        // Opens a separate map screen. It sends its requests on the callback still held from
        // showBMMap.
        ActivityController<MapActivity> screen = Robolectric.buildActivity(MapActivity.class).setup();
        screen.windowFocusChanged(true);
        idle();
        JSONObject ask = request(map, before);
        assertEquals(1, ask.getInt("type"));
        assertEquals(USER_LAT, ask.getJSONObject("data").getDouble("LAT"), 1e-9);

        exec("MapUtils", "placePin", twoLots());
        Activity mapActivity = screen.get();
        ListView list = mapActivity.findViewById(R.id._map_parking_list_view_);
        assertEquals(2, list.getAdapter().getCount());
        // This screen is searched from its decor view, since it is reached without the _map_view_
        // field.
        assertTrue(baiduMap(mapActivity.getWindow().getDecorView()).getMarkers().size() > 2);
        assertFalse(mapActivity.isFinishing());

        // 打开卡片后，新一轮的停车场不把列表盖到卡片上
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        exec("MapUtils", "placePin", twoLots());
        assertEquals(View.VISIBLE, mapActivity.findViewById(R.id._map_parking_item_container_).getVisibility());
        assertEquals(View.INVISIBLE, mapActivity.findViewById(R.id.parkings).getVisibility());

        // 关闭后不再定位，也不再向网页要停车场
        screen.pause().stop().destroy();
        int asked = map.results.size();
        // Two minutes of looper time after destroy must bring no further requests on the callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(asked, map.results.size());
    }
}
