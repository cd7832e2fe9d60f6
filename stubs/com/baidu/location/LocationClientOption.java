// Stand-in for Baidu's location SDK (a device): the options LocationClient runs with.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy, Battery_Saving, Device_Sensors
    }

    LocationMode locationMode;
    // 坐标按设备给出的原样上报，不做转换
    String coorType;
    // 小于 1000 ms 只定位一次
    int scanSpan;
    boolean openGps;
    boolean locationNotify;
    boolean ignoreKillProcess;
    boolean ignoreCacheException;
    int wifiCacheTimeOut;
    boolean enableSimulateGps;
    boolean isNeedAddress;

    public void setLocationMode(LocationMode mode) {
        locationMode = mode;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setLocationNotify(boolean locationNotify) {
        this.locationNotify = locationNotify;
    }

    public void setIgnoreKillProcess(boolean ignoreKillProcess) {
        this.ignoreKillProcess = ignoreKillProcess;
    }

    public void SetIgnoreCacheException(boolean ignoreCacheException) {
        this.ignoreCacheException = ignoreCacheException;
    }

    public void setWifiCacheTimeOut(int wifiCacheTimeOut) {
        this.wifiCacheTimeOut = wifiCacheTimeOut;
    }

    public void setEnableSimulateGps(boolean enableSimulateGps) {
        this.enableSimulateGps = enableSimulateGps;
    }

    /**
     * The flag is only stored here: LocationClient fills in the address on every fix, whereas the
     * Baidu SDK returns an address only when it has been asked for.
     */
    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }
}
