/*
 * Parses one entry of a route list under type code 1139: numeric distance, start, end, type and a
 * long id, an optional place string, a nullable priv flag, and nested ListItemObject entries.
 * Fields are assigned in the order the code reads them, so a nested object that fails its type
 * check leaves distance, end and id set but place, priv, start and type untouched.
 */
package com.lanmenia.app.sdk.socket.routes.struct;

import com.lanmenia.app.sdk.ApiStruct;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListItem extends ApiStruct {
    public ListItem() {
        this._T = 1139;
        this._CL = "Socket\\Routes__ListItem";
    }

    public Integer distance;
    public Integer end;
    public Long id;
    public List<ListItemObject> objects = new ArrayList<ListItemObject>();
    public String place;
    public Boolean priv;
    public Integer start;
    public Integer type;

    public boolean noCheck = false;

    public void parseJson(JSONObject json) throws Exception {
        if (json == null) {
            return;
        }

        if (!noCheck && json.has("_t") && json.optInt("_t") != this._T) {
            throw new Exception("Undefined type " + this._T + "; Check your API SDK version!!!");
        }
        this.distance = json.optInt("distance");
        this.end = json.optInt("end");
        this.id = json.optLong("id");

        if (json.has("objects") && !json.isNull("objects")) {
            JSONArray subJA=json.optJSONArray("objects");
            for (int i = 0; i < subJA.length(); i++) {
                this.objects.add(new ListItemObject(subJA.optJSONObject(i)));
            }
        }

        if (json.has("place") && !json.isNull("place")) {
            this.place = json.optString("place", null);
        }

        // isNull is true for a missing key as well as JSON null, so priv becomes null in both
        // cases and a Boolean otherwise.
        this.priv = !json.isNull("priv") ? Boolean.valueOf(json.optBoolean("priv")) : null;

        this.start = json.optInt("start");
        this.type = json.optInt("type");
    }

    public ListItem(JSONObject json) throws Exception {
        this._T = 1139;
        this._CL = "Socket\\Routes__ListItem";
        this.parseJson(json);
    }
}
