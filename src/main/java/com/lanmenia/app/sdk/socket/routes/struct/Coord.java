/*
 * Holds one latitude and longitude pair parsed from JSON under type code 1145; several of the
 * route structs build their center, corner and point coordinates from it.
 */
package com.lanmenia.app.sdk.socket.routes.struct;

import com.lanmenia.app.sdk.ApiStruct;

import org.json.JSONObject;

public class Coord extends ApiStruct {
    public Coord() {
        this._T = 1145;
        this._CL = "Socket\\Routes__Coord";
    }

    public Float lat;
    public Float lng;

    public boolean noCheck = false;

    public void parseJson(JSONObject json) throws Exception {
        if (json == null) {
            return;
        }

        if (!noCheck && json.has("_t") && json.optInt("_t") != this._T) {
            throw new Exception("Undefined type " + this._T + "; Check your API SDK version!!!");
        }
        // Read as a double, then narrowed to float, so a missing value becomes 0.0 and 0.1 is
        // stored as the nearest float, about 0.100000001.
        this.lat = (float)json.optDouble("lat", 0);
        this.lng = (float)json.optDouble("lng", 0);
    }

    public Coord(JSONObject json) throws Exception {
        this._T = 1145;
        this._CL = "Socket\\Routes__Coord";
        this.parseJson(json);
    }
}
