/*
 * Holds one record of string fields, an id and a Coord position read from JSON. The JSON
 * constructor stamps code 1200, and readJson then copies each field that is present and not null,
 * leaving the others unchanged.
 */
package com.lanmenia.app.sdk.socket.cars.struct;

import com.lanmenia.app.sdk.ApiStruct;
import com.lanmenia.app.sdk.socket.routes.struct.Coord;

import org.json.JSONObject;

public class Basic extends ApiStruct {

    public Integer id;
    public String country;
    public String iconText;
    public String label;
    public String number;
    public Coord position;
    public String state;
 
    /**
     * Initialised to false, and field initializers run before the constructor body, so the JSON
     * constructor always enforces the "_t" check. Setting this true only affects later readJson
     * calls on an existing instance.
     */
    public boolean noCheck = false;
    
    public Basic() {
        _T = 1200;
        _CL = "Socket\\Cars__Basic";
    }

    public void readJson(JSONObject json) throws Exception {

        if (json == null)
            return;
        // Custom Struct Get Data
        
        if (!noCheck && json.has("_t") && json.optInt("_t") != _T) {
            throw new Exception("Undefined type " + _T + "; Check your API SDK version!!!");
        }
         
        				if (json.has("country") && !json.isNull("country")) {
            this.country = json.optString("country", null);
        }
        				if (json.has("iconText") && !json.isNull("iconText")) {
            this.iconText = json.optString("iconText", null);
        }
            // Unlike the guarded fields, id is always assigned. optInt gives 0 when "id" is
            // missing or non-numeric, so id is never null after reading a non-null object.
            this.id = json.optInt("id");
        				if (json.has("label") && !json.isNull("label")) {
            this.label = json.optString("label", null);
        }
        				if (json.has("number") && !json.isNull("number")) {
            this.number = json.optString("number", null);
        }
        				if (json.has("position") && !json.isNull("position")) {
            this.position = new Coord(json.optJSONObject("position"));
        }
        				if (json.has("state") && !json.isNull("state")) {
            this.state = json.optString("state", null);
        }
         
          
    }
 
    

    
    public Basic(JSONObject json) throws Exception
    {
        super();
        _T = 1200;
        _CL = "Socket\\Cars__Basic";
        readJson(json);
    }
     
}
