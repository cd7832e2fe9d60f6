// Stand-in for Baidu's location SDK (a device): receives the fixes that LocationClient reports.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
