/*
 * Parses a position event (cid, lat, lng) from socket JSON. parseJson does nothing on null JSON,
 * and it throws when "_t" is present and differs from 1121, unless noCheck is set. Missing fields
 * become 0. The JSON constructor runs Base's parse first, then this one, whose own noCheck is
 * still false, so the type check applies.
 */
package com.lanmenia.app.sdk.socket.event.struct;

import org.json.JSONObject;

public class Pos extends Base {
    public Pos() {
        this._T = 1121;
        this._CL = "Socket\\Event__Pos";
    }

    public Integer cid;
    public Float lat;
    public Float lng;

    public boolean noCheck = false;

    @Override
    public void parseJson(JSONObject json) throws Exception {
        if (json == null) {
            return;
        }

        if (!noCheck && json.has("_t") && json.optInt("_t") != this._T) {
            throw new Exception("Undefined type " + this._T + "; Check your API SDK version!!!");
        }
        this.cid = json.optInt("cid");
        this.lat = (float)json.optDouble("lat", 0);
        this.lng = (float)json.optDouble("lng", 0);
    }

    public Pos(JSONObject json) throws Exception {
        // run the base parse without its type check
        super.noCheck = true;
        super.parseJson(json);
        this._T = 1121;
        this._CL = "Socket\\Event__Pos";
        this.parseJson(json);
    }
}
