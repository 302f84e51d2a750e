/*
 * Parses a relay event holding two integers, carId and relayId. The JSON constructor runs
 * Base.parseJson with Base's check off while _T is still 1120, then sets 1153 and runs its own
 * parse, so only the 1153 check applies.
 */
package com.lanmenia.app.sdk.socket.event.struct;

import org.json.JSONObject;

public class Relay extends Base {
    public Relay() {
        this._T = 1153;
        this._CL = "Socket\\Event__Relay";
    }

    public Integer carId;
    public Integer relayId;

    public boolean noCheck = false;

    @Override
    public void parseJson(JSONObject json) throws Exception {
        if (json == null) {
            return;
        }

        if (!noCheck && json.has("_t") && json.optInt("_t") != this._T) {
            throw new Exception("Undefined type " + this._T + "; Check your API SDK version!!!");
        }
        // Each of the two ids falls back to 0 when absent.
        this.carId = json.optInt("carId");
        this.relayId = json.optInt("relayId");
    }

    public Relay(JSONObject json) throws Exception {
        // run the base parse without its type check
        super.noCheck = true;
        super.parseJson(json);
        this._T = 1153;
        this._CL = "Socket\\Event__Relay";
        this.parseJson(json);
    }
}
