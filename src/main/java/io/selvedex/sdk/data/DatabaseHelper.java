/*
 * Opens the SDK's SQLite file once and reads from it: getValue fetches one string by key from
 * string_store, and hasTables reports whether string_store or events exists. The create, upgrade
 * and downgrade hooks do nothing, so no table is created or migrated here. convertJsonTypes needs
 * no database; it copies a JSON object and rewrites suffixed string values into prefixed form
 * through applyTypePrefix.
 */
package io.selvedex.sdk.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper implements LocalDataStore {
    private static final String DATABASE_NAME = "abrix.v2.sql";
    private static final int DATABASE_VERSION = 1;

    /**
     * Null when opening failed; getValue and hasTables then return their empty result without
     * querying.
     */
    public SQLiteDatabase database;

    public DatabaseHelper(Context applicationContext) {
        super(applicationContext, DATABASE_NAME, null, DATABASE_VERSION);

        try {
            // Opened once and reused by every query; any exception is logged and leaves database
            // null instead of failing construction.
            database = this.getReadableDatabase();
        } catch (Exception e) {
            database = null;
            AbxLog.e(e, true);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns a new object and never changes the input. On a JSONException the loop stops and the
     * keys copied so far are returned, so the result can be partial.
     */
    public final JSONObject convertJsonTypes(JSONObject jsonObject) {
        JSONObject typedJsonObject = new JSONObject();
        try {
            java.util.Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // These three keys must hold objects, which are converted recursively; any other
                // value, such as a string, becomes JSONObject.NULL.
                if (key.equals("param") || key.equals("user_properties") || key.equals("location")) {
                    if (jsonObject.optJSONObject(key) != null) {
                        typedJsonObject.put(key, convertJsonTypes(jsonObject.optJSONObject(key)));
                    } else {
                        typedJsonObject.put(key, JSONObject.NULL );
                    }
                } else if (key.equals("abx:items")) {
                    // getJSONArray and getJSONObject throw if the value is not an array or an
                    // element is not an object, which ends conversion through the catch below.
                    JSONArray jsonArray = jsonObject.getJSONArray(key);
                    JSONArray typedJsonArray = new JSONArray();
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        if (item != null) {
                            typedJsonArray.put(convertJsonTypes(item));
                        }
                    }
                    typedJsonObject.put(key, typedJsonArray);
                } else {
                    Object item = jsonObject.get(key);
                    if (item instanceof String) {
                        // Example: "42_l" becomes "long:42"; strings without one of the four
                        // suffixes are kept as they are.
                        item = applyTypePrefix((String)item);
                    }
                    typedJsonObject.put(key, item);
                }
            }
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }
        return typedJsonObject;
    }

    // Turns a trailing type suffix (_s, _l, _d, _b) into a type prefix
    public final String applyTypePrefix(String val) {
        if (val.length() < 2) {
            return val;
        }
        // Used only when a suffix matches. Example: "true_b" gives "boolean:true", "_s" gives
        // "string:", and "abc" stays "abc".
        String suffix = val.substring(0, val.length() - 2);
        if (val.endsWith("_s")) {
            val = "string:" + suffix;
        } else if (val.endsWith("_l")) {
            val = "long:" + suffix;
        } else if (val.endsWith("_d")) {
            val = "double:" + suffix;
        } else if (val.endsWith("_b")) {
            val = "boolean:" + suffix;
        }
        return val;
    }

    /**
     * Returns the value column of the first matching row, or null when the database is not open,
     * no row matches, or the query throws.
     */
    public String getValue(String key) {
        if(null == database)
            return null;

        Cursor cursor = null;
        String result = null;
        try {
            cursor = database.query("string_store", new String[]{"key", "value"}, "key = ?", new String[]{key}, null, null, null, null);
            if (cursor.moveToFirst()) {
                result = cursor.getString(1);
            }
        } catch(SQLiteException e) {
            AbxLog.w(String.format("getValue from %s failed: %s", "string_store", e.getMessage()), true);
            result = null;
        } catch(StackOverflowError e) {
            AbxLog.w(String.format("getValue from %s failed: %s", "string_store", e.getMessage()), true);
            result = null;
        } catch (RuntimeException e) {
            AbxLog.w(String.format("getValue from %s failed: %s", "string_store", e.getMessage()), true);
            result = null;
        } finally {
            CommonUtils.close(cursor);
        }

        return result;
    }

    /**
     * True when at least one of the two tables appears in sqlite_master; both need not exist. Any
     * exception is logged and gives false.
     */
    public boolean hasTables() {
        if(null == database)
            return false;

        Cursor cursor1 = null, cursor2 = null;
        boolean result = false;
        try {
            cursor1 = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'string_store'", null);
            cursor2 = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'events'", null);
            if (cursor1 != null && cursor2 != null && (cursor1.getCount() > 0 || cursor2.getCount() > 0)) {
                result = true;
            }
        } catch (Exception e) {
            AbxLog.w(e, true);
        } finally {
            CommonUtils.close(cursor1);
            CommonUtils.close(cursor2);
        }

        return result;
    }

}
