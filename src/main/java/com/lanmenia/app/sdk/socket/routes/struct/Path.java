/*
 * Holds one route path: a long id, a type code, an optional path string and two nullable flags, os
 * and priv, parsed under type code 1148; GetActiveRe and GetInBoundsRe build their routes from it.
 */
package com.lanmenia.app.sdk.socket.routes.struct;

import com.lanmenia.app.sdk.ApiStruct;

import org.json.JSONObject;

public class Path extends ApiStruct {
    public Path() {
        this._T = 1148;
        this._CL = "Socket\\Routes__Path";
    }

    public Long id;
    public Boolean os;
    public String path;
    public Boolean priv;
    public Integer type;

    public boolean noCheck = false;

    public void parseJson(JSONObject json) throws Exception {
        if (json == null) {
            return;
        }

        if (!noCheck && json.has("_t") && json.optInt("_t") != this._T) {
            throw new Exception("Undefined type " + this._T + "; Check your API SDK version!!!");
        }
        this.id = json.optLong("id");

        // os and priv use isNull, which is true for a missing key and for JSON null, so each
        // becomes null then and a Boolean only when a value is present.
        this.os = !json.isNull("os") ? Boolean.valueOf(json.optBoolean("os")) : null;

        if (json.has("path") && !json.isNull("path")) {
            this.path = json.optString("path", null);
        }

        this.priv = !json.isNull("priv") ? Boolean.valueOf(json.optBoolean("priv")) : null;

        this.type = json.optInt("type");
    }

    public Path(JSONObject json) throws Exception {
        this._T = 1148;
        this._CL = "Socket\\Routes__Path";
        this.parseJson(json);
    }
}
