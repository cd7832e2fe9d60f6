// Stand-in for Baidu's map SDK (a renderer): base of the options an overlay is made from (here only MarkerOptions).
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    OverlayOptions() {
    }
}
