package io.selvedex.sdk.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.util.ByteUtils;

/**
 * Common static helpers: null/empty tests, closing, dates and ids, JSON/Map conversion and the
 * type prefixes ("string:", "long:", "double:", "boolean:") that event values carry.
 */
public final class CommonUtils {

    /** Where the type mark goes. V1 stored it as a trailing suffix (_s, _l, _d, _b); V2 uses a prefix. */
    public enum FixType {
        PREFIX
    }

    private static final String DB_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final SecureRandom RANDOM = new SecureRandom();

    private CommonUtils() {
    }

    public static boolean isNull(Object o) {
        return o == null;
    }

    public static boolean notNull(Object o) {
        return o != null;
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNullOrEmpty(JSONObject json) {
        return json == null || json.length() == 0;
    }

    public static boolean isNullOrEmpty(JSONArray array) {
        return array == null || array.length() == 0;
    }

    public static boolean isNullOrEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNullOrEmpty(Bundle bundle) {
        return bundle == null || bundle.isEmpty();
    }

    /** Closes quietly; null is allowed. */
    public static void close(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            // The failure is logged, not thrown, so a call in a finally block cannot hide the
            // first exception.
            c.close();
        } catch (Exception e) {
            AbxLog.w(e, true);
        }
    }

    /** The literal text "null" (a JSON null read as a string) becomes null. */
    public static String convertNullStringToNull(String s) {
        // Only the exact lowercase text matches; "NULL" and "" are returned unchanged.
        if ("null".equals(s)) {
            return null;
        }
        return s;
    }

    public static String getCurrentUTCInDBFormat() {
        return getCurrentUTCInDBFormat(System.currentTimeMillis());
    }

    /** UTC with milliseconds in ISO-8601 form, e.g. 2020-01-02T03:04:05.678Z. */
    public static String getCurrentUTCInDBFormat(long epochMillis) {
        return ByteUtils.createGmtFormat(DB_DATE_FORMAT).format(new Date(epochMillis));
    }

    public static String randomUUIDWithCurrentTime() {
        return randomUUIDWithCurrentTime(System.currentTimeMillis());
    }

    /** A UUID whose high 48 bits are the given milliseconds and the rest random (version 7 layout). */
    public static String randomUUIDWithCurrentTime(long epochMillis) {
        // Two draws supply the random bits: the low 12 bits of randA and 62 bits of randB.
        long randA = RANDOM.nextLong();
        long randB = RANDOM.nextLong();
        // The top 48 bits hold the milliseconds and 0x7000 puts the version nibble 7 in bits
        // 15..12. For epochMillis = 1 the text starts "00000000-0001-7"; milliseconds above 48
        // bits are masked away.
        long msb = ((epochMillis & 0xFFFFFFFFFFFFL) << 16) | 0x7000L | (randA & 0x0FFFL);
        // Clearing the top two bits and then setting the highest gives the variant bits 10. The
        // fourth group therefore always starts with 8, 9, a or b.
        long lsb = (randB & 0x3FFFFFFFFFFFFFFFL) | 0x8000000000000000L;
        return new UUID(msb, lsb).toString();
    }

    /** A new JSONObject in which every value carries its type prefix; abx:items elements too. */
    public static JSONObject parseValueWithDataType(JSONObject json, FixType fixType) {
        JSONObject out = new JSONObject();
        if (json == null) {
            return out;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                out.put(key, getParseValueWithDataType(json.opt(key), fixType));
            } catch (JSONException e) {
                AbxLog.e(e, true);
            }
        }
        return out;
    }

    /** A new map in which every value carries its type prefix; abx:items elements too. */
    public static Map<String, Object> parseValueWithDataType(Map<String, ?> map, FixType fixType) {
        Map<String, Object> out = new HashMap<>();
        if (map == null) {
            return out;
        }
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            out.put(entry.getKey(), getParseValueWithDataType(entry.getValue(), fixType));
        }
        return out;
    }

    /** One value with its type prefix: true becomes "boolean:true"; null and other kinds are kept. */
    public static Object getParseValueWithDataType(Object value, FixType fixType) {
        // Integer, Short and Byte share the "long:" mark and Float shares "double:". The number
        // keeps its own text, so 1.5f gives "double:1.5".
        if (value instanceof String) {
            return "string:" + value;
        } else if (value instanceof Integer || value instanceof Long
                || value instanceof Short || value instanceof Byte) {
            return "long:" + value;
        } else if (value instanceof Float || value instanceof Double) {
            return "double:" + value;
        } else if (value instanceof Boolean) {
            return "boolean:" + value;
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            JSONArray out = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                Object item = array.opt(i);
                out.put(item instanceof JSONObject ? parseValueWithDataType((JSONObject) item, fixType) : item);
            }
            return out;
        }
        // Null, JSONObject.NULL, a JSONObject, a Map or any other type comes back unchanged.
        return value;
    }

    /** A new JSONObject holding at most max of the keys. */
    public static JSONObject truncate(JSONObject json, int max) {
        JSONObject out = new JSONObject();
        if (json == null) {
            return out;
        }
        Iterator<String> keys = json.keys();
        // Testing out.length() rather than a loop count means a key that fails to copy does not
        // use up a slot. With max <= 0 the result is empty. The kept keys follow json.keys()
        // order.
        while (keys.hasNext() && out.length() < max) {
            String key = keys.next();
            try {
                out.put(key, json.opt(key));
            } catch (JSONException e) {
                AbxLog.e(e, true);
            }
        }
        return out;
    }

    /** A new mutable map with the same entries; values are kept as they are. */
    public static Map<String, Object> getMapFromJSONObject(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Values are not converted. Nested objects and arrays stay org.json types, and a JSON
            // null stays JSONObject.NULL rather than null.
            map.put(key, json.opt(key));
        }
        return map;
    }

    /** A new JSONObject with the same entries; null gives an empty object. */
    public static JSONObject getJSONObjectFromMap(Map<String, Object> map) {
        JSONObject json = new JSONObject();
        if (map == null) {
            return json;
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            try {
                // put with a null value removes the key in org.json, so null is stored as
                // JSONObject.NULL to keep the key present.
                json.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
            } catch (JSONException e) {
                AbxLog.e(e, true);
            }
        }
        return json;
    }

    /** The context's language, as "ko-KR" (or "ko" when no country is set). */
    public static String getLanguage(Context context) {
        Locale locale = null;
        if (context != null) {
            Configuration configuration = context.getResources().getConfiguration();
            // getLocales exists only from API 24. An empty list falls through to
            // Locale.getDefault().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (!configuration.getLocales().isEmpty()) {
                    locale = configuration.getLocales().get(0);
                }
            } else {
                locale = configuration.locale;
            }
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }
        String country = locale.getCountry();
        // An empty country gives the language alone; language en with country US gives en-US.
        return isNullOrEmpty(country) ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }

    /** Each entry of the string map as a string extra. */
    public static Bundle convertToBundle(Map<String, String> data) {
        Bundle bundle = new Bundle();
        if (data == null) {
            return bundle;
        }
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    public static Object replaceWithJSONNull(String s) {
        return s == null ? JSONObject.NULL : s;
    }

    /** Whether an optional class is on the class path. */
    public static boolean hasClass(String className) {
        try {
            // forName also initialises the class. Catching Throwable makes linkage and initialiser
            // errors return false too.
            Class.forName(className);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static void cancelTimer(Timer timer) {
        if (timer == null) {
            return;
        }
        try {
            // cancel discards the scheduled tasks but does not interrupt a run already in
            // progress.
            timer.cancel();
            timer.purge();
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }

    public static void cancelTimerTask(TimerTask task) {
        if (task != null) {
            // A run already in progress finishes; only later runs are stopped.
            task.cancel();
        }
    }
}
