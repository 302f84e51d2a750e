/*
 * Common base of socket events: its constructors set type code 1120 and its class tag, and its
 * parse step reads no fields, only checking the incoming type code.
 */
package com.lanmenia.app.sdk.socket.event.struct;

import com.lanmenia.app.sdk.ApiStruct;

import org.json.JSONObject;

public class Base extends ApiStruct {
    public Base() {
        this._T = 1120;
        this._CL = "Socket\\Event__Base";
    }

    public boolean noCheck = false;

    public void parseJson(JSONObject json) throws Exception {
        if (json == null) {
            return;
        }

        // A missing "_t" passes; a present one that differs, such as 1177 against 1120, throws.
        if (!noCheck && json.has("_t") && json.optInt("_t") != this._T) {
            throw new Exception("Undefined type " + this._T + "; Check your API SDK version!!!");
        }
    }

    public Base(JSONObject json) throws Exception {
        this._T = 1120;
        this._CL = "Socket\\Event__Base";
        this.parseJson(json);
    }
}
