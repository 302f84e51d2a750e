/*
 * Holds one sample point: a nested Coord plus integer speed and ts, parsed under type code 1142;
 * GetPointsRe collects these.
 */
package com.lanmenia.app.sdk.socket.routes.struct;

import com.lanmenia.app.sdk.ApiStruct;

import org.json.JSONObject;

public class Point extends ApiStruct {
    public Point() {
        this._T = 1142;
        this._CL = "Socket\\Routes__Point";
    }

    public Coord coord;
    public Integer speed;
    public Integer ts;

    public boolean noCheck = false;

    public void parseJson(JSONObject json) throws Exception {
        if (json == null) {
            return;
        }

        if (!noCheck && json.has("_t") && json.optInt("_t") != this._T) {
            throw new Exception("Undefined type " + this._T + "; Check your API SDK version!!!");
        }
        // coord stays null when absent or JSON null, while speed and ts fall back to 0, so a
        // missing coordinate can be told apart but a missing speed cannot.
        if (json.has("coord") && !json.isNull("coord")) {
            this.coord = new Coord(json.optJSONObject("coord"));
        }

        this.speed = json.optInt("speed");
        this.ts = json.optInt("ts");
    }

    public Point(JSONObject json) throws Exception {
        this._T = 1142;
        this._CL = "Socket\\Routes__Point";
        this.parseJson(json);
    }
}
