/*
 * Parses an offline event carrying a single integer uid. The JSON constructor runs Base.parseJson
 * with Base's own check switched off, then sets type code 1301 and runs its own parse, which
 * compares "_t" against 1301.
 */
package com.lanmenia.app.sdk.socket.event.struct;

import org.json.JSONObject;

public class Offline extends Base {
    public Offline() {
        this._T = 1301;
        this._CL = "Socket\\Event__Offline";
    }

    public Integer uid;

    public boolean noCheck = false;

    @Override
    public void parseJson(JSONObject json) throws Exception {
        if (json == null) {
            return;
        }

        if (!noCheck && json.has("_t") && json.optInt("_t") != this._T) {
            throw new Exception("Undefined type " + this._T + "; Check your API SDK version!!!");
        }
        // A missing or non-numeric uid becomes 0.
        this.uid = json.optInt("uid");
    }

    public Offline(JSONObject json) throws Exception {
        // run the base parse without its type check
        super.noCheck = true;
        super.parseJson(json);
        this._T = 1301;
        this._CL = "Socket\\Event__Offline";
        this.parseJson(json);
    }
}
