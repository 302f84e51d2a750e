/*
 * Wraps a reply carrying at most one active route: parseJson checks type code 1191 and, when
 * "route" is present and not JSON null, builds a Path from it.
 */
package com.lanmenia.app.sdk.socket.routes.struct;

import android.support.annotation.Nullable;

import com.lanmenia.app.sdk.ApiStruct;

import org.json.JSONObject;

public class GetActiveRe extends ApiStruct {
    public GetActiveRe() {
        this._T = 1191;
        this._CL = "Socket\\Routes__GetActiveRe";
    }

    /**
     * Null unless "route" is present and not JSON null; a non-object value still yields a Path
     * left at its defaults, since Path's parse returns early on null.
     */
    @Nullable
    public Path route;

    public boolean noCheck = false;

    public void parseJson(JSONObject json) throws Exception {
        if (json == null) {
            return;
        }

        if (!noCheck && json.has("_t") && json.optInt("_t") != this._T) {
            throw new Exception("Undefined type " + this._T + "; Check your API SDK version!!!");
        }
        if (json.has("route") && !json.isNull("route")) {
            this.route = new Path(json.optJSONObject("route"));
        }
    }

    public GetActiveRe(JSONObject json) throws Exception {
        this._T = 1191;
        this._CL = "Socket\\Routes__GetActiveRe";
        this.parseJson(json);
    }
}
