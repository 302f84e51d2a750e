/*
 * Reads the "axis" array into AxisWeights objects, one per element, after checking any "_t"
 * against code 1292. All parsing of each element happens in AxisWeights.
 */
package com.lanmenia.app.sdk.socket.charts.struct;

import com.lanmenia.app.sdk.ApiStruct;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAxisWeightsRe extends ApiStruct {

     
    public List<AxisWeights> axis = new ArrayList<>();
 
    public boolean noCheck = false;
    
    public GetAxisWeightsRe() {
        _T = 1292;
        _CL = "Socket\\Charts__GetAxisWeightsRe";
    }

    public void readJson(JSONObject json) throws Exception {

        if (json == null)
            return;
        // Custom Struct Get Data
        
        if (!noCheck && json.has("_t") && json.optInt("_t") != _T) {
            throw new Exception("Undefined type " + _T + "; Check your API SDK version!!!");
        }
         
          
        				if (json.has("axis") && !json.isNull("axis")) {
            JSONArray jsonArr_axis = json.optJSONArray("axis");
            for (int i = 0; i < jsonArr_axis.length(); i++) {
                // An element carrying a "_t" other than 1291 makes AxisWeights throw. That aborts
                // this whole readJson and leaves the earlier elements already added. A non-object
                // element yields an AxisWeights with a null aid and no weights.
                this.axis.add(new AxisWeights(jsonArr_axis.optJSONObject(i)));
            }
        }
         
          
    }
 
    

    
    public GetAxisWeightsRe(JSONObject json) throws Exception
    {
        super();
        _T = 1292;
        _CL = "Socket\\Charts__GetAxisWeightsRe";
        readJson(json);
    }
     
}
