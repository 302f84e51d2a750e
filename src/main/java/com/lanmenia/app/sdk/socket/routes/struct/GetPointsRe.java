/*
 * Parses a reply holding a sequence of Point entries under type code 1143, keeping them in the
 * order of the JSON array.
 */
package com.lanmenia.app.sdk.socket.routes.struct;

import com.lanmenia.app.sdk.ApiStruct;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPointsRe extends ApiStruct {
    public GetPointsRe() {
        this._T = 1143;
        this._CL = "Socket\\Routes__GetPointsRe";
    }

    /**
     * Grows with every parseJson call and is never cleared.
     */
    public List<Point> items = new ArrayList<Point>();

    public boolean noCheck = false;

    public void parseJson(JSONObject json) throws Exception {
        if (json == null) {
            return;
        }

        if (!noCheck && json.has("_t") && json.optInt("_t") != this._T) {
            throw new Exception("Undefined type " + this._T + "; Check your API SDK version!!!");
        }
        if (json.has("items") && !json.isNull("items")) {
            JSONArray subJA=json.optJSONArray("items");
            for (int i = 0; i < subJA.length(); i++) {
                // Each Point parses its own coord, speed and ts, and throws if an element's "_t"
                // is present and not 1142.
                this.items.add(new Point(subJA.optJSONObject(i)));
            }
        }
    }

    public GetPointsRe(JSONObject json) throws Exception {
        this._T = 1143;
        this._CL = "Socket\\Routes__GetPointsRe";
        this.parseJson(json);
    }
}
