/*
 * Holds one object returned for route queries: an encoded string, group and object ids, a name and
 * a square value, parsed under type code 1163.
 */
package com.lanmenia.app.sdk.socket.routes.struct;

import com.lanmenia.app.sdk.ApiStruct;

import org.json.JSONObject;

public class Object extends ApiStruct {
    public Object() {
        this._T = 1163;
        this._CL = "Socket\\Routes__Object";
    }

    public String encoded;
    public Integer group_id;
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
        // Strings are assigned only when present and non-null.
        if (json.has("encoded") && !json.isNull("encoded")) {
            this.encoded = json.optString("encoded", null);
        }

        // Both ids fall back to 0 when missing or not numeric.
        this.group_id = json.optInt("group_id");
        this.id = json.optInt("id");

        if (json.has("name") && !json.isNull("name")) {
            this.name = json.optString("name", null);
        }

        // square is read as a double with default 0 and narrowed to float.
        this.square = (float)json.optDouble("square", 0);
    }

    public Object(JSONObject json) throws Exception {
        this._T = 1163;
        this._CL = "Socket\\Routes__Object";
        this.parseJson(json);
    }
}
