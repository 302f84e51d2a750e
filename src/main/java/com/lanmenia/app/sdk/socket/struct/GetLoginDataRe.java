/*
 * Parses a login-data reply holding a nested LoginData object and a ws string. The nested object
 * is parsed by its own constructor, so a mismatched _t inside data throws from there and aborts
 * this parse.
 */
package com.lanmenia.app.sdk.socket.struct;

import com.lanmenia.app.sdk.ApiStruct;

import org.json.JSONObject;

public class GetLoginDataRe extends ApiStruct {
    public GetLoginDataRe() {
        super();
        _T = 1154;
        _CL = "Socket__GetLoginDataRe";
    }

    public LoginData data = null;
    public String ws = null;

    public boolean noCheck = false;

    public void fromJson(JSONObject jObj) throws Exception {
        if (jObj == null)
            return;

        if (noCheck == false && jObj.has("_t") && jObj.optInt("_t") != _T) {
            throw new Exception("Undefined type " + _T + "; Check your API SDK version!!!");
        }

        // data stays null when the key is missing or JSON null.
        if (jObj.has("data") && !jObj.isNull("data"))
            data = new LoginData(jObj.optJSONObject("data"));
        if (jObj.has("ws") && !jObj.isNull("ws"))
            ws = jObj.optString("ws", null);
    }

    public GetLoginDataRe(JSONObject jObj) throws Exception {
        super();
        _T = 1154;
        _CL = "Socket__GetLoginDataRe";
        fromJson(jObj);
    }
}
