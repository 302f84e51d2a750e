/*
 * Parses a state event with an integer cid and an optional state string. The JSON constructor
 * skips the Base check, then sets type code 1156 and parses, so {"_t":1120} is rejected while a
 * missing "_t" is accepted.
 */
package com.lanmenia.app.sdk.socket.event.struct;

import org.json.JSONObject;

public class State extends Base {
    public State() {
        this._T = 1156;
        this._CL = "Socket\\Event__State";
    }

    public Integer cid;
    public String state;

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

        // state is assigned only for a present non-null value, so otherwise it keeps its prior
        // value, null on a new object.
        if (json.has("state") && !json.isNull("state")) {
            this.state = json.optString("state", null);
        }
    }

    public State(JSONObject json) throws Exception {
        // run the base parse without its type check
        super.noCheck = true;
        super.parseJson(json);
        this._T = 1156;
        this._CL = "Socket\\Event__State";
        this.parseJson(json);
    }
}
