/*
 * A JSONObject that treats the literal text "null" as absent: both string reads return Java null
 * for it, and put stores JSONObject.NULL for a Java null or for any value equal to the string
 * "null".
 */
package io.selvedex.sdk.data2;

import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonBuilder extends JSONObject {

    public JsonBuilder() {
        super();
    }

    public JsonBuilder(String json) throws JSONException {
        super(json);
    }

    @Override
    public String getString(String key) throws JSONException {
        String returnValue = super.getString(key);
        if (CommonUtils.isNull(returnValue))
            return returnValue;
        else if ("null".equals(returnValue))
            return null;
        else
            return returnValue;
    }

    @Override
    public String optString(String key) {
        String returnValue = super.optString(key);
        // optString's empty-string default for a missing key passes through unchanged; only the
        // exact text "null" becomes Java null.
        if ("null".equals(returnValue))
            return null;
        else
            return returnValue;
    }

    @Override
    public JSONObject put(String key, Object value) throws JSONException {
        // A value whose equals matches the string "null" is stored as JSONObject.NULL, not as
        // text, so it serializes as a JSON null.
        return super.put(key, (value == null || value.equals("null")) ? NULL : value);
    }
}
