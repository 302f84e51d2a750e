/*
 * Holds one object attached to a route list entry, an integer id and an optional name, parsed
 * under type code 1190.
 */
package com.lanmenia.app.sdk.socket.routes.struct;

import com.lanmenia.app.sdk.ApiStruct;

import org.json.JSONObject;

public class ListItemObject extends ApiStruct {
    public ListItemObject() {
        this._T = 1190;
        this._CL = "Socket\\Routes__ListItemObject";
    }

    public Integer id;
    public String name;

    public boolean noCheck = false;

    public void parseJson(JSONObject json) throws Exception {
        if (json == null) {
            return;
        }

        if (!noCheck && json.has("_t") && json.optInt("_t") != this._T) {
            throw new Exception("Undefined type " + this._T + "; Check your API SDK version!!!");
        }
        // id is 0 when missing; name is assigned only for a present non-null value, so it
        // otherwise keeps its prior value, null on a new instance.
        this.id = json.optInt("id");

        if (json.has("name") && !json.isNull("name")) {
            this.name = json.optString("name", null);
        }
    }

    public ListItemObject(JSONObject json) throws Exception {
        this._T = 1190;
        this._CL = "Socket\\Routes__ListItemObject";
        this.parseJson(json);
    }
}
