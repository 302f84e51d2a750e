/*
 * Parses a reply holding ListItem entries and the ne and sw corner coordinates under type code
 * 1140. Items are built in array order, each through the ListItem JSON constructor with its own
 * type check, so a bad element throws after the earlier ones were added.
 */
package com.lanmenia.app.sdk.socket.routes.struct;

import com.lanmenia.app.sdk.ApiStruct;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetListRe extends ApiStruct {
    public GetListRe() {
        this._T = 1140;
        this._CL = "Socket\\Routes__GetListRe";
    }

    /**
     * Appended to, never reset, by parseJson; ne and sw stay null unless present and not JSON
     * null.
     */
    public List<ListItem> items = new ArrayList<ListItem>();
    public Coord ne;
    public Coord sw;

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
                this.items.add(new ListItem(subJA.optJSONObject(i)));
            }
        }

        if (json.has("ne") && !json.isNull("ne")) {
            this.ne = new Coord(json.optJSONObject("ne"));
        }

        if (json.has("sw") && !json.isNull("sw")) {
            this.sw = new Coord(json.optJSONObject("sw"));
        }
    }

    public GetListRe(JSONObject json) throws Exception {
        this._T = 1140;
        this._CL = "Socket\\Routes__GetListRe";
        this.parseJson(json);
    }
}
