/*
 * Holds one object of the global object list: an encoded string, an id, a name and a square value,
 * parsed under type code 1179; it mirrors the route Object except for having no group_id.
 */
package com.lanmenia.app.sdk.socket.routes.struct;

import com.lanmenia.app.sdk.ApiStruct;

import org.json.JSONObject;

public class ObjectGlobal extends ApiStruct {
    public ObjectGlobal() {
        this._T = 1179;
        this._CL = "Socket\\Routes__ObjectGlobal";
    }

    public String encoded;
    public Integer id;
    public String name;
    public Float square;

    public boolean noCheck = false;

    public void parseJson(JSONObject json) throws Exception {
        if (json == null) {
            return;
        }

        if (!noCheck && json.has("_t") && json.optInt("_t") != this._T) {
            throw new Exception("Undefined type " + this._T + "; Check your API SDK version!!!");
        }
        if (json.has("encoded") && !json.isNull("encoded")) {
            this.encoded = json.optString("encoded", null);
        }

        // id falls back to 0 when missing or not numeric.
        this.id = json.optInt("id");

        if (json.has("name") && !json.isNull("name")) {
            this.name = json.optString("name", null);
        }

        // square becomes 0.0 when missing, otherwise the double value narrowed to float.
        this.square = (float)json.optDouble("square", 0);
    }

    public ObjectGlobal(JSONObject json) throws Exception {
        this._T = 1179;
        this._CL = "Socket\\Routes__ObjectGlobal";
        this.parseJson(json);
    }
}
