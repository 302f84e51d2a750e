/*
 * Parses a reply listing paths together with a center coordinate and ne and sw corner coordinates,
 * under type code 1147. Each nested value goes through the Coord or Path JSON constructor, which
 * runs that struct's own type check, so a nested "_t" mismatch throws out of this parse and leaves
 * fields already set in place.
 */
package com.lanmenia.app.sdk.socket.routes.struct;

import com.lanmenia.app.sdk.ApiStruct;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetInBoundsRe extends ApiStruct {
    public GetInBoundsRe() {
        this._T = 1147;
        this._CL = "Socket\\Routes__GetInBoundsRe";
    }

    public Coord center;
    /**
     * Starts empty and is never cleared, so a second parseJson call appends to the paths already
     * held.
     */
    public List<Path> items = new ArrayList<Path>();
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
        if (json.has("center") && !json.isNull("center")) {
            this.center = new Coord(json.optJSONObject("center"));
        }

        if (json.has("items") && !json.isNull("items")) {
            JSONArray subJA=json.optJSONArray("items");
            for (int i = 0; i < subJA.length(); i++) {
                // optJSONObject yields null for a non-object element, which becomes a Path with
                // only its defaults rather than being skipped.
                this.items.add(new Path(subJA.optJSONObject(i)));
            }
        }

        if (json.has("ne") && !json.isNull("ne")) {
            this.ne = new Coord(json.optJSONObject("ne"));
        }

        if (json.has("sw") && !json.isNull("sw")) {
            this.sw = new Coord(json.optJSONObject("sw"));
        }
    }

    public GetInBoundsRe(JSONObject json) throws Exception {
        this._T = 1147;
        this._CL = "Socket\\Routes__GetInBoundsRe";
        this.parseJson(json);
    }
}
