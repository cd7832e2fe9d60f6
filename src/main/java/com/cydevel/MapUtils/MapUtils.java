/*
 * Connects the web page to a native Baidu map screen hosted by MainActivity. execute dispatches
 * each action by name. showBMMap and witForlocation store their callback contexts so that the
 * EventBus subscribers below can later push kept-open results for map interactions and location
 * updates. The plugin registers with EventBus in initialize and unregisters in onDestroy, so it
 * only receives events between those calls. A POI search builds its own PoiSearch, answers its
 * callback once and then destroys that search.
 */
package com.cydevel.MapUtils;

import android.Manifest;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.evrera.uaandroid.MApplication;
import com.evrera.uaandroid.MainActivity;
import com.evrera.uaandroid.Map.CordovaMapNativeToWebEvent;
import com.evrera.uaandroid.Map.CordovaMapWebToNativeEvent;
import com.evrera.uaandroid.Map.LocationEvent;
import com.evrera.uaandroid.Map.NaviUtil;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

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

public class MapUtils	extends CordovaPlugin {
	private static String TAG = MapUtils.class.getSimpleName();
	private static  String SHOWMAP = "showBMMap";
	private static  String WITUSERLOCATION = "witForlocation";
	private static  String PLACEPIN = "placePin";
	private static  String RESHOWMAPWITHDATA = "reShowMapView";
	/**
	 * Set only by showBMMap. The map-event handler sends to it without checking, so showBMMap must
	 * run before any CordovaMapNativeToWebEvent arrives.
	 */
	private CallbackContext _map_context_;
	/**
	 * Set by witForlocation, and each call replaces it, so only the most recent caller gets
	 * location updates. Location events that arrive while it is still null are dropped.
	 */
	private CallbackContext _user_location_context_;
	/**
	 * Used as the host for permission requests and for NaviUtil.
	 */
	private MainActivity _activity_ = null;

	@Override  
	public void initialize(CordovaInterface cordova,CordovaWebView webView) {
		super.initialize(cordova, webView);
		// 获取MainActivity对象
		_activity_ = (MainActivity)cordova.getActivity();
		//注册EventBus
		EventBus.getDefault().register(this);
		
	}

	@Override
	public void onDestroy() {
		// Matches the register call in initialize, so a destroyed plugin stops receiving location
		// and map events.
		EventBus.getDefault().unregister(this);
	}
 
	@Override
	public boolean execute(String action, JSONArray args,CallbackContext callbackContext) throws JSONException {
		// Returns true for every handled action and false for unknown names. A JSONException from
		// a missing argument leaves execute uncaught, except for reShowMapView.
		if (action.equals(SHOWMAP)) {
			// 保存callbackContext，下次地图交互传递上来的数据使用
			_map_context_ = callbackContext;
			JSONObject jsonObject = args.getJSONObject(0);
			MainActivity activity = (MainActivity)cordova.getActivity();
			// 显示地图界面
			activity.showMapView();
			if (jsonObject != null) {
				activity.changeCity(jsonObject);
			}
			return true;
		} else if(action.equals(WITUSERLOCATION)){
			// 保存callbackContext，下次定位到用户位置传递上来的数据使用
			_user_location_context_ = callbackContext;
			// 判断GPS是否开启
			boolean gps = ((LocationManager) cordova.getActivity().getSystemService(cordova.getActivity().LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
			if(gps){
				AndPermission
						.with(_activity_)
						.requestCode(100)
						.permission(Manifest.permission.ACCESS_COARSE_LOCATION,
								Manifest.permission.ACCESS_FINE_LOCATION)
						.callback(new PermissionListener() {
							@Override
							public void onSucceed(int requestCode,
									@NonNull List<String> grantPermissions) {
								// Granting permission sends nothing back, because the location
								// data comes from LocationEvent instead.
								Log.i(TAG, "定位权限已开启");
							}
							@Override
							public void onFailed(int requestCode,
									@NonNull List<String> deniedPermissions) {
								Log.i(TAG, "定位权限未开启");
								PluginResult pluginResult = new PluginResult(
										PluginResult.Status.ERROR, "1");
								// keepCallback keeps the same callback open, so it can still
								// receive location results after this error.
								pluginResult.setKeepCallback(true);
								callbackContext.sendPluginResult(pluginResult);
							}
						}).start();
			}else{
				PluginResult pluginResult = new PluginResult(
						PluginResult.Status.ERROR, "0");
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
			}
			return true;
		} else if(action.equals(PLACEPIN)){
			JSONObject jsonObject = args.getJSONObject(0);
			// Type 0 carries the web page's pin data to a native subscriber. This call returns
			// without waiting for that subscriber.
			EventBus.getDefault().post(new CordovaMapWebToNativeEvent(0, jsonObject));
			return true;
		} else if(action.equals("isOpenGPS")){
			//提示用户开启定位权限
			String status =args.getString(0);
			// A status of "0" opens the system location settings, and any other value requests
			// location permission. In both cases nothing is sent back to the callback.
			requestForAccess(status);
			return true;
		} else if(action.equals("BMPoiSearch")){
			JSONObject jsonObject = args.getJSONObject(0);
			//百度API Poi检索
			startPoiSearch(callbackContext,jsonObject);
			return true;
		} else if(action.equals(RESHOWMAPWITHDATA)){
			JSONObject jsonObject = null;
			try {
				// A missing or non-object argument leaves jsonObject null, and the map is still
				// shown.
				jsonObject = args.getJSONObject(0);
			} catch(Exception e){

			}
			openMapActivity(jsonObject,callbackContext);
			return true;
		} else if(action.equals("BMNavigation")){
			JSONObject jsonObject = args.getJSONObject(0);
			//百度API 导航
			startNav(jsonObject);
			return true;
		}
		return false;
	}

	/**
	 * The map is always shown first, and then the "type" field decides any extra step. Type 3
	 * forwards "param" as event type 2, type 1 changes the city using "param", and other types
	 * only show the map. For example, {"type":1,"param":{...}} calls changeCity with that param.
	 * If "type" is missing, getInt throws and the exception is caught at the end, after the map is
	 * already visible.
	 */
	private void openMapActivity(JSONObject data, CallbackContext callbackContext) {
		// 显示地图界面
		MainActivity activity = (MainActivity) cordova.getActivity();
		activity.showMapView();
		try {
			if(data!=null){
				if(data.getInt("type") == 3){
					EventBus.getDefault().post(new CordovaMapWebToNativeEvent(2,data.getJSONObject("param")));
				}
			}
			if(data!=null){
				if(data.getInt("type")	== 1){
					if(data.getJSONObject("param")!=null){
						activity.changeCity(data.getJSONObject("param"));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 监听原生定位结果
	 * @param event
	 */
	@Subscribe
	public void onEventMainThread(LocationEvent event){
		// Each event sends latitude, longitude, city (under "name") and the address string.
		// keepCallback lets the witForlocation callback receive every later update as well.
		if(_user_location_context_ !=null){
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("latitude",event._location_.getLatitude());
				jsonObject.put("longitude",event._location_.getLongitude());
				jsonObject.put("name",event._location_.getCity());
				jsonObject.put("address",event._location_.getAddrStr());
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
				pluginResult.setKeepCallback(true);
				_user_location_context_.sendPluginResult(pluginResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * POI 检索功能
	 * @param callbackContext
	 * @param jsonObject
	 */
	private void startPoiSearch(CallbackContext callbackContext,JSONObject jsonObject) {
		// Defaults apply when keys are missing. For {"keyWord":"cafe"}, reading "city" throws
		// before "keyWord" is read, so both values stay "" and the search still runs with empty
		// values.
		String city="",key="";
		try {
			city = jsonObject.getString("city");
			key = jsonObject.getString("keyWord");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A final copy of the callback context, for use by the anonymous listener.
		final CallbackContext _callbackContext = callbackContext;
		// 搜索入口
		final PoiSearch mPoiSearch = PoiSearch.newInstance();
		OnGetPoiSearchResultListener poiListener = new OnGetPoiSearchResultListener() {
			@Override
			public void onGetPoiResult(PoiResult result) {
				// NO_ERROR results are sent as one array of at most 20 entries from page 0; anything
				// else (nothing found, a network error) is sent as an error with the error's name.
				if (result.error == SearchResult.ERRORNO.NO_ERROR) {
					List<PoiInfo> list = result.getAllPoi();
					JSONArray poilist = new JSONArray();
					for (int i = 0; i < list.size(); i++) {
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("address", list.get(i).address);
							jsonObject.put("name",list.get(i).name);
							jsonObject.put("latitude", list.get(i).location.latitude);
							jsonObject.put("longitude", list.get(i).location.longitude);
							poilist.put(jsonObject);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					_callbackContext.success(poilist);

				} else {
					_callbackContext.error(String.valueOf(result.error));
				}
				// Each PoiSearch instance serves exactly one result and is released afterwards.
				mPoiSearch.destroy();
			}
			
			// Left empty because only a city search is issued.
			@Override
			public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {
			}

			@Override
			public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

			}
		};
		// The listener is attached before searchInCity, so the asynchronous result reaches it.
		mPoiSearch.setOnGetPoiSearchResultListener(poiListener);
		// 设置请求参数
		mPoiSearch.searchInCity((new PoiCitySearchOption()).city(city).keyword(key).pageNum(0).pageCapacity(20));
	}
	
	/**
	 * 收集地图交互的数据
	 * @param event
	 */
	@Subscribe
	public void onEventMainThread(CordovaMapNativeToWebEvent event){
		// Type 1 forwards event.data whole, types 2 and 3 send only their type with empty data,
		// type 4 sends only data's "id", and other types are ignored. Every result keeps the
		// showBMMap callback open for the next event.
		if(event.type == 1){
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("type",event.type);
				jsonObject.put("data",event.data);
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
				pluginResult.setKeepCallback(true);
				_map_context_.sendPluginResult(pluginResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if(event.type == 2){
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("type",event.type);
				jsonObject.put("data","");
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
				pluginResult.setKeepCallback(true);
				_map_context_.sendPluginResult(pluginResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if(event.type == 3){
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("type",event.type);
				jsonObject.put("data","");
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
				pluginResult.setKeepCallback(true);
				_map_context_.sendPluginResult(pluginResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if(event.type == 4){
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("type",event.type);
				jsonObject.put("data",event.data.get("id"));
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
				pluginResult.setKeepCallback(true);
				_map_context_.sendPluginResult(pluginResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The permission outcome is only logged; the web page learns nothing from this call.
	 */
	private void requestForAccess(String status) {
		if(status.equals("0")){
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			cordova.getActivity().startActivity(intent);
		} else {
			AndPermission.with(_activity_).requestCode(100)
			.permission(Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.ACCESS_FINE_LOCATION)
			.callback(new PermissionListener() {
				@Override
				public void onSucceed(int requestCode,
					@NonNull List<String> grantPermissions) {
					Log.i(TAG, "定位权限已开启");
				}
				@Override
				public void onFailed(int requestCode,
					@NonNull List<String> deniedPermissions) {
					Log.i(TAG, "定位权限未开启");
				}
			}).start();
		}
	}

	/**
	 * 开启导航功能
	 * @param jsonObject
	 */
	private void startNav(JSONObject jsonObject) {
		// The start point comes from the location stored on the application object, passed
		// longitude first, the same order used for the destination.
		MApplication application =  (MApplication)MApplication.getAppContext();
		NaviUtil naviUtil = new NaviUtil(_activity_);
		BNRoutePlanNode sNode = new BNRoutePlanNode(application.user_location.getLongitude(),application.user_location.getLatitude(), "", "");
		try {
			// A missing "longitude" or "latitude" is caught below, so no route is planned. No
			// error reaches the web page, because no callback is passed in.
			BNRoutePlanNode eNode  = new BNRoutePlanNode(jsonObject.getDouble("longitude"), jsonObject.getDouble("latitude"), "", "");
			naviUtil.startRoutePlan(sNode,eNode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
