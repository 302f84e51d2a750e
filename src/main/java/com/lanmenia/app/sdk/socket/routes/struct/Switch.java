/*
 * Parses a JSON object into a named switch with an id, two string values and a list of SwitchItem
 * entries, each built from one element of the items array. Both constructors set _T and _CL, and
 * the JSON constructor sets them before calling fromJson, because fromJson compares any incoming
 * _t against _T.
 */
package com.lanmenia.app.sdk.socket.routes.struct;

import com.lanmenia.app.sdk.ApiStruct;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * <switch>: struct with array of `items` {offLoc:<coord>, offTime:<int>, onLoc:<coord>, onTime:<int>}
 */
public class Switch extends ApiStruct {
    public Switch() {
        super();
        _T = 1187;
        _CL = "Socket\\Routes__Switch";
    }

    public Integer id = null;
    public List<SwitchItem> items = new ArrayList<>();
    public String name = null;
    public String value_off = null;
    public String value_on = null;

    /**
     * Only takes effect when set on an instance from the no-argument constructor before fromJson
     * is called, because the JSON constructor parses at once.
     */
    public boolean noCheck = false;

    public void fromJson(JSONObject jObj) throws Exception {
        if (jObj == null)
            return;

        // The check runs only when _t is present. A non-numeric _t reads as 0 and fails too. The
        // message shows the expected code, not the received one.
        if (noCheck == false && jObj.has("_t") && jObj.optInt("_t") != _T) {
            throw new Exception("Undefined type " + _T + "; Check your API SDK version!!!");
        }


        // optInt yields 0 when id is missing or not numeric, so id is never null after parsing a
        // non-null object.
        id = jObj.optInt("id");

        if (jObj.has("items") && !jObj.isNull("items")) {
            JSONArray jArr = jObj.optJSONArray("items");
            for (int i = 0; i < jArr.length(); i++) {
                // Entries are appended rather than replaced, so a second fromJson call keeps
                // earlier items. A non-object element gives null here, and SwitchItem then returns
                // with every field null.
                items.add(new SwitchItem(jArr.optJSONObject(i)));
            }
        }

        if (jObj.has("name") && !jObj.isNull("name"))
            name = jObj.optString("name", null);
        if (jObj.has("value_off") && !jObj.isNull("value_off"))
            value_off = jObj.optString("value_off", null);
        if (jObj.has("value_on") && !jObj.isNull("value_on"))
            value_on = jObj.optString("value_on", null);
    }

    public Switch(JSONObject jObj) throws Exception {
        super();
        _T = 1187;
        _CL = "Socket\\Routes__Switch";
        fromJson(jObj);
    }
}
