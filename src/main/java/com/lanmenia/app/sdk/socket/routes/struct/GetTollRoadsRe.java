/*
 * Parses a reply holding TollRoad entries under type code 1193, building each array element
 * through the TollRoad JSON constructor in order.
 */
package com.lanmenia.app.sdk.socket.routes.struct;

import com.lanmenia.app.sdk.ApiStruct;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTollRoadsRe extends ApiStruct {
    public GetTollRoadsRe() {
        this._T = 1193;
        this._CL = "Socket\\Routes__GetTollRoadsRe";
    }

    /**
     * Starts empty and only grows; a missing or JSON-null items key leaves it as is.
     */
    public List<TollRoad> items = new ArrayList<TollRoad>();

    public boolean noCheck = false;

    public void parseJson(JSONObject json) throws Exception {
        if (json == null) {
            return;
        }

        // The reply's own "_t" is checked before any item, so a mismatch throws with items
        // untouched.
        if (!noCheck && json.has("_t") && json.optInt("_t") != this._T) {
            throw new Exception("Undefined type " + this._T + "; Check your API SDK version!!!");
        }
        if (json.has("items") && !json.isNull("items")) {
            JSONArray subJA=json.optJSONArray("items");
            for (int i = 0; i < subJA.length(); i++) {
                this.items.add(new TollRoad(subJA.optJSONObject(i)));
            }
        }
    }

    public GetTollRoadsRe(JSONObject json) throws Exception {
        this._T = 1193;
        this._CL = "Socket\\Routes__GetTollRoadsRe";
        this.parseJson(json);
    }
}
