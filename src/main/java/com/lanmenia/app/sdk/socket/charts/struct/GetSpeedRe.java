/*
 * Reads three integer series, "driving", "speed" and "stop", into lists after checking any "_t"
 * against code 1295. Each series is optional and parsed on its own, so the lists may differ in
 * length and nothing links their positions.
 */
package com.lanmenia.app.sdk.socket.charts.struct;

import com.lanmenia.app.sdk.ApiStruct;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSpeedRe extends ApiStruct {

    public List<Integer> driving = new ArrayList<>();
    public List<Integer> speed = new ArrayList<>();
    public List<Integer> stop = new ArrayList<>();
 
    /**
     * As in the other structs, this is false while the JSON constructor runs, so the type check
     * always runs there.
     */
    public boolean noCheck = false;
    
    public GetSpeedRe() {
        _T = 1295;
        _CL = "Socket\\Charts__GetSpeedRe";
    }

    public void readJson(JSONObject json) throws Exception {

        // A null object is ignored and leaves all three lists empty. The type check below runs
        // only when "_t" is present: an object without it is read as this type, while {"_t":1200}
        // throws before any list is touched.
        if (json == null)
            return;
        // Custom Struct Get Data
        
        if (!noCheck && json.has("_t") && json.optInt("_t") != _T) {
            throw new Exception("Undefined type " + _T + "; Check your API SDK version!!!");
        }
         
        				if (json.has("driving") && !json.isNull("driving")) {
            JSONArray jsonArr_driving = json.optJSONArray("driving");
            for (int i = 0; i < jsonArr_driving.length(); i++) {
			int int_driving_VALUE = jsonArr_driving.optInt(i);
            this.driving.add(int_driving_VALUE);
            }
        }
        				// An absent or null "speed" leaves the list empty rather than null,
        				// because each list is created together with the object.
        				if (json.has("speed") && !json.isNull("speed")) {
            JSONArray jsonArr_speed = json.optJSONArray("speed");
            for (int i = 0; i < jsonArr_speed.length(); i++) {
			int int_speed_VALUE = jsonArr_speed.optInt(i);
            this.speed.add(int_speed_VALUE);
            }
        }
        				if (json.has("stop") && !json.isNull("stop")) {
            JSONArray jsonArr_stop = json.optJSONArray("stop");
            for (int i = 0; i < jsonArr_stop.length(); i++) {
			int int_stop_VALUE = jsonArr_stop.optInt(i);
            this.stop.add(int_stop_VALUE);
            }
        }
         
          
    }
 
    

    
    public GetSpeedRe(JSONObject json) throws Exception
    {
        super();
        _T = 1295;
        _CL = "Socket\\Charts__GetSpeedRe";
        readJson(json);
    }
     
}
