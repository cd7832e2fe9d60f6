/*
 * Carries a numeric type code and a JSON payload from the web side to native map code.
 */
package com.evrera.uaandroid.Map;

import org.json.JSONObject;

public class CordovaMapWebToNativeEvent {
    public int type = 0;

    public JSONObject data = null;


    public CordovaMapWebToNativeEvent(int type,JSONObject data){
        this.type = type;
        this.data = data;
    }
}
