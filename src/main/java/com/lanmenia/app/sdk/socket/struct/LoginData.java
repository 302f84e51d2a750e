/*
 * Parses login data into a hash string and integer ts and uid values. It rejects an object whose
 * _t names another type unless noCheck was set before fromJson.
 */
package com.lanmenia.app.sdk.socket.struct;

import com.lanmenia.app.sdk.ApiStruct;

import org.json.JSONObject;

public class LoginData extends ApiStruct {
    public LoginData() {
        super();
        _T = 1117;
        _CL = "Socket__LoginData";
    }

    public String hash = null;
    public Integer ts = null;
    public Integer uid = null;

    public boolean noCheck = false;

    public void fromJson(JSONObject jObj) throws Exception {
        if (jObj == null)
            return;

        if (noCheck == false && jObj.has("_t") && jObj.optInt("_t") != _T) {
            throw new Exception("Undefined type " + _T + "; Check your API SDK version!!!");
        }

        if (jObj.has("hash") && !jObj.isNull("hash"))
            hash = jObj.optString("hash", null);
        // Both integers default to 0 when absent or not numeric, so 0 can also mean missing. Only
        // hash stays null.
        ts = jObj.optInt("ts");
        uid = jObj.optInt("uid");
    }

    public LoginData(JSONObject jObj) throws Exception {
        super();
        _T = 1117;
        _CL = "Socket__LoginData";
        fromJson(jObj);
    }
}
