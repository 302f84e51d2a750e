/*
 * Parses a reply holding route Object entries under type code 1161, turning each array element
 * into an Object through its JSON constructor.
 */
package com.lanmenia.app.sdk.socket.routes.struct;

import com.lanmenia.app.sdk.ApiStruct;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetObjectsRe extends ApiStruct {
    public GetObjectsRe() {
        this._T = 1161;
        this._CL = "Socket\\Routes__GetObjectsRe";
    }

    /**
     * Object here resolves to the struct of that name in this package, not java.lang.Object, since
     * a same-package class takes precedence over the implicit java.lang import.
     */
    public List<Object> items = new ArrayList<Object>();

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
                this.items.add(new Object(subJA.optJSONObject(i)));
            }
        }
    }

    public GetObjectsRe(JSONObject json) throws Exception {
        this._T = 1161;
        this._CL = "Socket\\Routes__GetObjectsRe";
        this.parseJson(json);
    }
}
