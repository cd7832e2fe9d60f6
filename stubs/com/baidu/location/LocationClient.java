// Stand-in for Baidu's location SDK (a device): reports Android's own last known fix (GPS or network) on the main thread,
// or, like the SDK, a failed attempt (invalid coordinates, no city) when Android has none.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    // 当前的定位任务；null 表示已停止
    private LocateTask task;

    public LocationClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        if (option != null) {
            this.option = option;
        }
    }

    /** Reports a fix now (if there is one), then every scan span when it is at least 1000 ms, until stop(). */
    public void start() {
        if (task != null) {
            return;
        }
        task = new LocateTask();
        handler.post(task);
    }

    public void stop() {
        if (task != null) {
            handler.removeCallbacks(task);
            task = null;
        }
    }

    private class LocateTask implements Runnable {
        @Override
        public void run() {
            if (task != this) {
                return;
            }
            // 每次定位都回调，失败的也一样
            BDLocation location = lastKnownLocation();
            for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(location);
            }
            // 回调里可能已调用 stop()
            if (task == this && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    }

    /** The newest of the GPS and network last known fixes, or a failed attempt when there is none. */
    private BDLocation lastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Both providers are read whatever openGps or locationMode say, whereas the Baidu SDK uses
        // those options to choose its location sources.
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (int i = 0; manager != null && i < providers.length; i++) {
            Location fix;
            try {
                fix = manager.getLastKnownLocation(providers[i]);
            } catch (SecurityException | IllegalArgumentException e) {
                continue;
            }
            if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                best = fix;
            }
        }
        BDLocation location = new BDLocation();
        if (best == null) {
            // 没有可用的定位来源：坐标无效，没有城市
            location.setLatitude(Double.MIN_VALUE);
            location.setLongitude(Double.MIN_VALUE);
            return location;
        }

        location.setLatitude(best.getLatitude());
        location.setLongitude(best.getLongitude());
        location.setRadius(best.getAccuracy());
        fillAddress(location);
        return location;
    }

    // 城市和地址取自系统的 Geocoder，取不到就留空
    private void fillAddress(BDLocation location) {
        if (!Geocoder.isPresent()) {
            return;
        }
        try {
            List<Address> addresses = new Geocoder(context)
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                location.setCity(address.getLocality());
                location.setAddrStr(address.getAddressLine(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
