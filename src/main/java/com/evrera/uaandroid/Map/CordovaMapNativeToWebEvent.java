/*
 * Carries a numeric type code and a JSON payload from native map code to the web side;
 * SelectItemLayout posts type 4.
 */
package com.evrera.uaandroid.Map;

import org.json.JSONObject;

public class CordovaMapNativeToWebEvent {
    public int type;

    public JSONObject data;

    public CordovaMapNativeToWebEvent(int type,JSONObject data){
        this.type = type;
        this.data = data;
    }
}
