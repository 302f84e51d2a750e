/*
 * Parses a toll road segment into an integer distance and two optional strings, encoded and
 * toll_id, after the shared _t type check. The JSON constructor sets _T before parsing, so the
 * check compares against this type.
 */
package com.lanmenia.app.sdk.socket.routes.struct;

import com.lanmenia.app.sdk.ApiStruct;

import org.json.JSONObject;

public class TollRoad extends ApiStruct {
    public TollRoad() {
        super();
        _T = 1195;
        _CL = "Socket\\Routes__TollRoad";
    }

    public Integer distance = null;
    public String encoded = null;
    public String toll_id = null;

    public boolean noCheck = false;

    public void fromJson(JSONObject jObj) throws Exception {
        if (jObj == null)
            return;

        if (noCheck == false && jObj.has("_t") && jObj.optInt("_t") != _T) {
            throw new Exception("Undefined type " + _T + "; Check your API SDK version!!!");
        }

        // An absent or non-numeric distance reads as 0. The strings stay null when absent or JSON
        // null.
        distance = jObj.optInt("distance");
        if (jObj.has("encoded") && !jObj.isNull("encoded"))
            encoded = jObj.optString("encoded", null);
        if (jObj.has("toll_id") && !jObj.isNull("toll_id"))
            toll_id = jObj.optString("toll_id", null);
    }

    public TollRoad(JSONObject jObj) throws Exception {
        super();
        _T = 1195;
        _CL = "Socket\\Routes__TollRoad";
        fromJson(jObj);
    }
}
