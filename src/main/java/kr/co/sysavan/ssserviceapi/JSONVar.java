/*
 * Holds one JSON value as both its text and its parsed form, which is a JSONObject, a JSONArray or
 * a plain value. Text is parsed through convertToObject, which handles objects, arrays and bare
 * scalars the same way. The valueOf overloads first turn strings, numbers and booleans into JSON
 * text and then parse it. The type queries and getters read only the parsed form. toString returns
 * the stored text.
 */
package kr.co.sysavan.ssserviceapi;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class JSONVar {
    private static final String TAG = "sssapi";

    private String mJsonString;
    private Object mObj;

    public enum ObjType {
        JsonObject,
        JsonArray,
        Value
    }

    private JSONVar(String json) {
        // The original text is kept even when parsing fails and mObj is left null.
        mJsonString = json;
        mObj = convertToObject(json);
    }

    private JSONVar(JSONObject json) {
        mJsonString = json.toString();
        mObj = json;
    }

    private JSONVar(JSONArray json) {
        mJsonString = json.toString();
        mObj = json;
    }

    public static JSONVar parse(String json) {
        return new JSONVar(json);
    }

    public static JSONVar valueOf(String val) {
        return new JSONVar(JSONObject.quote(val));
    }

    public static JSONVar valueOf(Number val) {
        try {
            // numberToString throws for NaN or infinite numbers, in which case this returns null
            // instead of a JSONVar.
            return new JSONVar(JSONObject.numberToString(val));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONVar valueOf(boolean val) {
        return new JSONVar(val ? "true" : "false");
    }

    public static JSONVar valueOf(JSONObject json) {
        return new JSONVar(json);
    }

    public static JSONVar valueOf(JSONArray json) {
        return new JSONVar(json);
    }

    private static Object convertToObject(String jsonString) {
        try {
            // Wrapping the text as the value of key "k" lets a bare scalar parse as well: "[1,2]"
            // becomes {"k":[1,2]} and yields a JSONArray, and "\"a\"" yields the String a.
            String newJsonString = String.format("{ \"k\" : %s}", jsonString);
            JSONObject tempJson = new JSONObject(newJsonString);
            return tempJson.get("k");
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }
        return null;
    }

    public ObjType getObjType() {
        if (mObj instanceof JSONObject) return ObjType.JsonObject;
        if (mObj instanceof JSONArray) return ObjType.JsonArray;
        // A null mObj left by a failed parse also reports Value.
        return ObjType.Value;
    }

    public boolean isArray() {
        return (mObj instanceof JSONArray);
    }

    public boolean isObject() {
        return (mObj instanceof JSONObject);
    }

    /**
     * Throws ClassCastException unless isObject() is true; call isObject() first.
     */
    public JSONObject getJSONObject() {
        return (JSONObject) mObj;
    }

    public JSONArray getJSONArray() {
        return (JSONArray) mObj;
    }

    public Object getValueObject() {
        return mObj;
    }

    public String getJsonString() {
        return mJsonString;
    }

    @Override
    public String toString() {
        return getJsonString();
    }
}
