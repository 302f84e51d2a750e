/*
 * Reads a count and a list of Basic entries from JSON. Each entry is built through Basic's own
 * JSON constructor, including its type check.
 */
package com.lanmenia.app.sdk.socket.cars.struct;

import com.lanmenia.app.sdk.ApiStruct;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterSortRe extends ApiStruct {

    public Integer count;
    public List<Basic> items = new ArrayList<>();
 
    public boolean noCheck = false;
    
    public FilterSortRe() {
        _T = 1199;
        _CL = "Socket\\Cars__FilterSortRe";
    }

    public void readJson(JSONObject json) throws Exception {

        if (json == null)
            return;
        // Custom Struct Get Data
        
        if (!noCheck && json.has("_t") && json.optInt("_t") != _T) {
            throw new Exception("Undefined type " + _T + "; Check your API SDK version!!!");
        }
         
            // count becomes 0 when absent or non-numeric, and it is not compared with the size of
            // items.
            this.count = json.optInt("count");
        				if (json.has("items") && !json.isNull("items")) {
            JSONArray jsonArr_items = json.optJSONArray("items");
            // Items are appended and never cleared, so a second readJson call on the same instance
            // keeps the earlier entries. An element that is not an object gives Basic(null), which
            // adds a Basic with only _T and _CL set.
            for (int i = 0; i < jsonArr_items.length(); i++) {
                this.items.add(new Basic(jsonArr_items.optJSONObject(i)));
            }
        }
         
          
    }
 
    

    
    public FilterSortRe(JSONObject json) throws Exception
    {
        super();
        _T = 1199;
        _CL = "Socket\\Cars__FilterSortRe";
        readJson(json);
    }
     
}
