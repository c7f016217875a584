/*
 * Holds one preference value with its priority, provider and persistence flag, keeping the value
 * as text. The value type is copied from the key at construction, and each accessor checks it
 * before parsing. getJson writes the key's numeric code and the raw text but not the type.
 */
package io.selvedex.sdk.keys;

import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.domain.model.IDataModel;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionItem implements IDataModel {

    /**
     * Thrown only when an accessor asks for a type other than the key's; parse failures surface as
     * NumberFormatException instead.
     */
    public static class DataValueException extends Exception {}

    public final PreferenceKey key;
    public final ValueType valueType;
    public final String value;
    public final int priority;
    public final String provider;
    public final boolean persistence;

    public ActionItem(PreferenceKey key, Object value, int priority, String provider, boolean persistence) {
        this.key = key;
        this.valueType = key.getType();
        // Any object is kept as its toString text, so Integer 42 becomes "42"; null stays null,
        // and a later asInt or asLong on it throws NumberFormatException.
        this.value = value == null ? null : value.toString();
        this.priority = priority;
        this.provider = provider;
        this.persistence = persistence;
    }

    public int asInt() throws DataValueException {
        if (valueType == ValueType.INT) {
            return Integer.parseInt(value);
        }
        throw new DataValueException();
    }

    public long asLong() throws DataValueException {
        // Only the declared type counts: an INT_TEST item holding "42" still throws here, although
        // the text would parse as a long.
        if (valueType == ValueType.LONG) {
            return Long.parseLong(value);
        }
        throw new DataValueException();
    }

    public String asString() throws DataValueException {
        if (valueType == ValueType.STRING) {
            return value;
        }
        throw new DataValueException();
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JsonBuilder json = new JsonBuilder();

        // A reader can recover the value type from this code through PreferenceKey.fromCode.
        json.put("key",this.key.code);
        json.put("src_value",this.value);
        json.put("priority",this.priority);
        json.put("provider",this.provider);
        json.put("is_persistence",this.persistence);
        return json;
    }
}
