/*
 * Parses a reply holding a list of ObjectGlobal entries under type code 1180, building each one in
 * array order through its JSON constructor.
 */
package com.lanmenia.app.sdk.socket.routes.struct;

import com.lanmenia.app.sdk.ApiStruct;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetObjectsGlobalRe extends ApiStruct {
    public GetObjectsGlobalRe() {
        this._T = 1180;
        this._CL = "Socket\\Routes__GetObjectsGlobalRe";
    }

    /**
     * Begins empty; parseJson only adds, so an absent or JSON-null items key leaves it empty and a
     * repeated call appends.
     */
    public List<ObjectGlobal> items = new ArrayList<ObjectGlobal>();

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
                // A non-object element becomes an ObjectGlobal with default fields.
                this.items.add(new ObjectGlobal(subJA.optJSONObject(i)));
            }
        }
    }

    public GetObjectsGlobalRe(JSONObject json) throws Exception {
        this._T = 1180;
        this._CL = "Socket\\Routes__GetObjectsGlobalRe";
        this.parseJson(json);
    }
}
