/*
 * Parses an online event carrying a single integer uid. The JSON constructor runs Base.parseJson
 * with Base's own noCheck set, then sets type code 1300 and parses again, so "_t" is compared only
 * against 1300.
 */
package com.lanmenia.app.sdk.socket.event.struct;

import org.json.JSONObject;

public class Online extends Base {
    public Online() {
        this._T = 1300;
        this._CL = "Socket\\Event__Online";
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
        // uid falls back to 0 when absent or not numeric.
        this.uid = json.optInt("uid");
    }

    public Online(JSONObject json) throws Exception {
        // run the base parse without its type check
        super.noCheck = true;
        super.parseJson(json);
        this._T = 1300;
        this._CL = "Socket\\Event__Online";
        this.parseJson(json);
    }
}
