/*
 * Declares a reply type with code 1184 holding switches keyed by integer; its parse step reads
 * nothing from the given JSON, so a JSON-built instance keeps every field at its initial value.
 */
package com.lanmenia.app.sdk.socket.routes.struct;

import com.lanmenia.app.sdk.ApiStruct;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetSwitchesRe extends ApiStruct {
    public GetSwitchesRe() {
        this._T = 1184;
        this._CL = "Socket\\Routes__GetSwitchesRe";
    }

    public Map<Integer, Switch> switches = new HashMap<Integer, Switch>();

    public boolean noCheck = false;

    public void parseJson(JSONObject json) throws Exception {
    }

    public GetSwitchesRe(JSONObject json) throws Exception {
        this._T = 1184;
        this._CL = "Socket\\Routes__GetSwitchesRe";
        this.parseJson(json);
    }
}
