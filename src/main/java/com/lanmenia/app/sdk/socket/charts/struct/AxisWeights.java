/*
 * Reads one entry made of an "aid" number and a "weights" integer list, after checking any "_t"
 * against code 1291. GetAxisWeightsRe also builds one of these for each element of its array.
 */
package com.lanmenia.app.sdk.socket.charts.struct;

import com.lanmenia.app.sdk.ApiStruct;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AxisWeights extends ApiStruct {

    public Integer aid;
    public List<Integer> weights = new ArrayList<>();
 
    public boolean noCheck = false;
    
    public AxisWeights() {
        _T = 1291;
        _CL = "Socket\\Charts__AxisWeights";
    }

    public void readJson(JSONObject json) throws Exception {

        if (json == null)
            return;
        // Custom Struct Get Data
        
        if (!noCheck && json.has("_t") && json.optInt("_t") != _T) {
            throw new Exception("Undefined type " + _T + "; Check your API SDK version!!!");
        }
         
            // optInt stores 0 for a missing or non-numeric "aid", so 0 cannot be told apart from
            // absent.
            this.aid = json.optInt("aid");
          
                // Weights are appended in array order and duplicates are kept. A second readJson
                // call extends the list rather than replacing it.
                if (json.has("weights") && !json.isNull("weights")) {
            JSONArray jsonArr_weights = json.optJSONArray("weights");
            for (int i = 0; i < jsonArr_weights.length(); i++) {
			int int_weights_VALUE = jsonArr_weights.optInt(i);
            this.weights.add(int_weights_VALUE);
            }
        }
         
          
    }
 
    

    
    public AxisWeights(JSONObject json) throws Exception
    {
        super();
        _T = 1291;
        _CL = "Socket\\Charts__AxisWeights";
        readJson(json);
    }
     
}
