// Stand-in for Baidu's map SDK (a renderer): base of the things put on the map (here only Marker).
package com.baidu.mapapi.map;

public abstract class Overlay {
    Overlay() {
    }
}
