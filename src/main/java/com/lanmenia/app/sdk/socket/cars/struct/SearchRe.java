/*
 * Reads the "cids" JSON array into a list of Integers after checking any "_t" against code 1196.
 */
package com.lanmenia.app.sdk.socket.cars.struct;

import com.lanmenia.app.sdk.ApiStruct;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchRe extends ApiStruct {

     
    public List<Integer> cids = new ArrayList<>();
 
    public boolean noCheck = false;
    
    public SearchRe() {
        _T = 1196;
        _CL = "Socket\\Cars__SearchRe";
    }

    public void readJson(JSONObject json) throws Exception {

        if (json == null)
            return;
        // Custom Struct Get Data
        
        if (!noCheck && json.has("_t") && json.optInt("_t") != _T) {
            throw new Exception("Undefined type " + _T + "; Check your API SDK version!!!");
        }
         
          
        				// A "cids" value that is present but is not an array makes optJSONArray
        				// return null. length() then throws NullPointerException and construction
        				// fails.
        				if (json.has("cids") && !json.isNull("cids")) {
            JSONArray jsonArr_cids = json.optJSONArray("cids");
            for (int i = 0; i < jsonArr_cids.length(); i++) {
			// optInt(i) coerces each element: numbers keep their integer part, numeric strings are
			// parsed, and anything else becomes 0. For example, ["7", 3.9, "x"] yields [7, 3, 0].
			int int_cids_VALUE = jsonArr_cids.optInt(i);
            this.cids.add(int_cids_VALUE);
            }
        }
         
          
    }
 
    

    
    public SearchRe(JSONObject json) throws Exception
    {
        super();
        _T = 1196;
        _CL = "Socket\\Cars__SearchRe";
        readJson(json);
    }
     
}
