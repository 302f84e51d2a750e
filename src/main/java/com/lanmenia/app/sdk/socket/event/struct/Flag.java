/*
 * Parses a flag event carrying an integer cid and an optional flag string on top of the Base
 * event. The JSON constructor first runs Base.parseJson while _T is still 1120, then switches the
 * type code to 1177 and runs its own parse, which compares "_t" against 1177.
 */
package com.lanmenia.app.sdk.socket.event.struct;

import org.json.JSONObject;

public class Flag extends Base {
    public Flag() {
        this._T = 1177;
        this._CL = "Socket\\Event__Flag";
    }

    public Integer cid;
    public String flag;

    public boolean noCheck = false;

    @Override
    public void parseJson(JSONObject json) throws Exception {
        if (json == null) {
            return;
        }

        if (!noCheck && json.has("_t") && json.optInt("_t") != this._T) {
            throw new Exception("Undefined type " + this._T + "; Check your API SDK version!!!");
        }
        // optInt gives 0 when cid is missing or not a number.
        this.cid = json.optInt("cid");

        if (json.has("flag") && !json.isNull("flag")) {
            this.flag = json.optString("flag", null);
        }
    }

    public Flag(JSONObject json) throws Exception {
        // run the base parse without its type check
        super.noCheck = true;
        super.parseJson(json);
        this._T = 1177;
        this._CL = "Socket\\Event__Flag";
        this.parseJson(json);
    }
}
