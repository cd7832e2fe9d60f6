/*
 * Wraps a BDLocation fix so it can be posted as an event.
 */
package com.evrera.uaandroid.Map;

import com.baidu.location.BDLocation;

public class LocationEvent {

    public BDLocation _location_;
    public LocationEvent(BDLocation location){
        this._location_ = location;
    }
}
