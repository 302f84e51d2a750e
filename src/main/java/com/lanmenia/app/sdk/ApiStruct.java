/*
 * Turns a decoded JSON object into the typed struct it describes. It picks the struct class by the
 * integer "_t" field and hands the whole object to that class's JSON constructor. Each subclass
 * stamps its own type code into _T and a label into _CL, and its readJson re-checks any "_t" in
 * the JSON against that code, so the case numbers here and the codes set in the subclasses must
 * agree. Construction errors are logged through SdkLogger and become a null result. Callers
 * therefore get a fully read struct or null, and an exception only when "_t" is absent or zero.
 */
package com.lanmenia.app.sdk;

import android.support.annotation.Nullable;

import com.lanmenia.app.sdk.socket.cars.struct.Basic;
import com.lanmenia.app.sdk.socket.cars.struct.FilterSortRe;
import com.lanmenia.app.sdk.socket.cars.struct.SearchRe;
import com.lanmenia.app.sdk.socket.charts.struct.AxisWeights;
import com.lanmenia.app.sdk.socket.charts.struct.GetAxisWeightsRe;
import com.lanmenia.app.sdk.socket.charts.struct.GetSpeedRe;
import com.lanmenia.app.sdk.socket.event.struct.Base;
import com.lanmenia.app.sdk.socket.event.struct.Flag;
import com.lanmenia.app.sdk.socket.event.struct.Offline;
import com.lanmenia.app.sdk.socket.event.struct.Online;
import com.lanmenia.app.sdk.socket.event.struct.Pos;
import com.lanmenia.app.sdk.socket.event.struct.Relay;
import com.lanmenia.app.sdk.socket.event.struct.State;
import com.lanmenia.app.sdk.socket.routes.struct.Coord;
import com.lanmenia.app.sdk.socket.routes.struct.GetActiveRe;
import com.lanmenia.app.sdk.socket.routes.struct.GetInBoundsRe;
import com.lanmenia.app.sdk.socket.routes.struct.GetListRe;
import com.lanmenia.app.sdk.socket.routes.struct.GetObjectsGlobalRe;
import com.lanmenia.app.sdk.socket.routes.struct.GetObjectsRe;
import com.lanmenia.app.sdk.socket.routes.struct.GetPointsRe;
import com.lanmenia.app.sdk.socket.routes.struct.GetSwitchesRe;
import com.lanmenia.app.sdk.socket.routes.struct.GetTollRoadsRe;
import com.lanmenia.app.sdk.socket.routes.struct.ListItem;
import com.lanmenia.app.sdk.socket.routes.struct.ListItemObject;
import com.lanmenia.app.sdk.socket.routes.struct.ObjectGlobal;
import com.lanmenia.app.sdk.socket.routes.struct.Path;
import com.lanmenia.app.sdk.socket.routes.struct.Point;
import com.lanmenia.app.sdk.socket.routes.struct.Switch;
import com.lanmenia.app.sdk.socket.routes.struct.SwitchItem;
import com.lanmenia.app.sdk.socket.routes.struct.TollRoad;
import com.lanmenia.app.sdk.socket.struct.GetLoginDataRe;
import com.lanmenia.app.sdk.socket.struct.LoginData;
import com.lanmenia.app.sdk.socket.struct.LoginRe;

import java.io.Serializable;

import org.json.JSONObject;

// Base of all API structs; builds the matching struct from its JSON "_t" type code.
public class ApiStruct  implements Serializable {
    /**
     * Label string each subclass sets in both of its constructors, such as Socket\Cars__Basic; it
     * stays null on a bare ApiStruct.
     */
    public String _CL;
    /**
     * Numeric type code of the concrete struct, set by each subclass to the same number that
     * selects it in createFromJson, for example 1200 for Basic. Subclasses compare it with an
     * incoming "_t" in readJson, and it stays 0 on a bare ApiStruct.
     */
    public int _T;

    /**
     * Returns null rather than throwing when the code is unknown, when it is 1163, or when the
     * chosen constructor fails. It throws IllegalArgumentException only for a missing or zero
     * "_t", and a null json argument fails with NullPointerException on the first optInt call.
     */
    @Nullable
    public static ApiStruct createFromJson(JSONObject json) throws IllegalArgumentException {

        // optInt yields 0 both when "_t" is absent and when its value cannot be read as a number,
        // so {} and {"_t":"abc"} both end here. A numeric string such as "1200" is coerced and
        // passes, which means 0 can never select a struct.
        if (json.optInt("_t") == 0) {
            throw new IllegalArgumentException("JSON Has No Argument _T");
        }

        // "_t" is read again for the switch. Any non-zero value not listed below, such as 9999 or
        // a negative code, reaches default and yields null without a log entry.
        switch (json.optInt("_t")) {
		 
            case 1120:
                try {
                    return new Base(json);
                } catch (Exception e) {
                    // The exception text is logged and the exception is swallowed. A malformed
                    // payload, such as a nested element whose own "_t" mismatches, therefore
                    // reaches callers only as null, and the stack trace is not kept.
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            case 1121:
                try {
                    return new Pos(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            case 1156:
                try {
                    return new State(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            case 1177:
                try {
                    return new Flag(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            case 1153:
                try {
                    return new Relay(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            case 1300:
                try {
                    return new Online(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            case 1301:
                try {
                    return new Offline(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            case 1145:
                try {
                    return new Coord(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            case 1142:
                try {
                    return new Point(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            case 1148:
                try {
                    return new Path(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            case 1195:
                try {
                    return new TollRoad(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            case 1139:
                try {
                    return new ListItem(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            case 1190:
                try {
                    return new ListItemObject(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            case 1187:
                try {
                    return new Switch(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            case 1291:
                try {
                    return new AxisWeights(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            case 1179:
                try {
                    return new ObjectGlobal(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            case 1188:
                try {
                    return new SwitchItem(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            // For Basic (1200), FilterSortRe (1199), SearchRe (1196), AxisWeights (1291),
            // GetAxisWeightsRe (1292) and GetSpeedRe (1295), the case number equals the _T the
            // class sets, so their readJson type check passes. If a case number and a class's _T
            // ever differ, that constructor throws and this method returns null.
            case 1200:
                try {
                    return new Basic(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            case 1154:
                try {
                    return new GetLoginDataRe(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            case 1119:
                try {
                    return new LoginRe(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            case 1117:
                try {
                    return new LoginData(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            case 1140:
                try {
                    return new GetListRe(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            case 1143:
                try {
                    return new GetPointsRe(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            case 1147:
                try {
                    return new GetInBoundsRe(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            case 1161:
                try {
                    return new GetObjectsRe(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            // Code 1163 is matched but builds nothing. It returns null at once, with no log entry,
            // which is the same outcome as an unknown code.
            case 1163:
                return null;
            case 1184:
                try {
                    return new GetSwitchesRe(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            // Each element of "axis" is built as AxisWeights and must carry "_t" 1291 or no "_t"
            // at all. Otherwise the whole response fails here and returns null.
            case 1292:
                try {
                    return new GetAxisWeightsRe(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            case 1191:
                try {
                    return new GetActiveRe(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            case 1193:
                try {
                    return new GetTollRoadsRe(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            case 1180:
                try {
                    return new GetObjectsGlobalRe(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            // FilterSortRe builds nested Basic items. Any item whose own "_t" is not 1200 makes
            // the whole response return null rather than a partial list.
            case 1199:
                try {
                    return new FilterSortRe(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            case 1196:
                try {
                    return new SearchRe(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            case 1295:
                try {
                    return new GetSpeedRe(json);
                } catch (Exception e) {
                    SdkLogger.instance.log("ApiStruct cast: exception = " + e.toString());
                    return null;
                }
            // Unknown codes return null silently. Supporting a new struct type needs a case here
            // that matches the _T the class sets.
            default:
                return null;
        }
    }
 
}
