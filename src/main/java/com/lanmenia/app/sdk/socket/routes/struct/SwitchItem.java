/*
 * Parses one switch step into optional on and off locations as Coord objects and on and off times
 * as integers. The shared _t check rejects an object tagged for another type unless noCheck is set
 * before fromJson.
 */
package com.lanmenia.app.sdk.socket.routes.struct;

import com.lanmenia.app.sdk.ApiStruct;

import org.json.JSONObject;

public class SwitchItem extends ApiStruct {
    public SwitchItem() {
        super();
        _T = 1188;
        _CL = "Socket\\Routes__SwitchItem";
    }

    public Coord offLoc = null;
    public Integer offTime = null;
    public Coord onLoc = null;
    public Integer onTime = null;

    public boolean noCheck = false;

    public void fromJson(JSONObject jObj) throws Exception {
        if (jObj == null)
            return;

        if (noCheck == false && jObj.has("_t") && jObj.optInt("_t") != _T) {
            throw new Exception("Undefined type " + _T + "; Check your API SDK version!!!");
        }

        if (jObj.has("offLoc") && !jObj.isNull("offLoc"))
            offLoc = new Coord(jObj.optJSONObject("offLoc"));
        // Missing or non-numeric times become 0 rather than null, while the locations stay null
        // when absent or JSON null.
        offTime = jObj.optInt("offTime");
        if (jObj.has("onLoc") && !jObj.isNull("onLoc"))
            onLoc = new Coord(jObj.optJSONObject("onLoc"));
        onTime = jObj.optInt("onTime");
    }

    public SwitchItem(JSONObject jObj) throws Exception {
        super();
        _T = 1188;
        _CL = "Socket\\Routes__SwitchItem";
        fromJson(jObj);
    }
}
