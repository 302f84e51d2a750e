/*
 * Parses a login reply holding one tri-state ok flag, after the shared _t type check.
 */
package com.lanmenia.app.sdk.socket.struct;

import com.lanmenia.app.sdk.ApiStruct;

import org.json.JSONObject;

public class LoginRe extends ApiStruct {
    public LoginRe() {
        super();
        _T = 1119;
        _CL = "Socket__LoginRe";
    }

    public Boolean ok = null;

    public boolean noCheck = false;

    public void fromJson(JSONObject jObj) throws Exception {
        if (jObj == null)
            return;

        if (noCheck == false && jObj.has("_t") && jObj.optInt("_t") != _T) {
            throw new Exception("Undefined type " + _T + "; Check your API SDK version!!!");
        }

        // isNull is true for a missing key as well as for JSON null, so ok is null in both cases.
        // A present value that is neither a boolean nor a boolean string reads as false.
        ok = jObj.isNull("ok") ? null : Boolean.valueOf(jObj.optBoolean("ok"));
    }

    public LoginRe(JSONObject jObj) throws Exception {
        super();
        _T = 1119;
        _CL = "Socket__LoginRe";
        fromJson(jObj);
    }
}
