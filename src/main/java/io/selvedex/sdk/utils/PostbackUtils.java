/*
 * Classifies tracked events and flattens EventData into string maps for postbacks. A deeplink-open
 * event, or a start-session event whose open type is first open or deeplink open, counts as one
 * that refreshes attribution data. The map builders write the fixed event fields, each param under
 * "param.", each item's fields under "param.abx:item.", and the attribution result with its data
 * keys. setKeyPrefix can then namespace every key. putMapByObject is the shared conversion step
 * and writes only String, Integer, Long, Double and Boolean values.
 */
package io.selvedex.sdk.utils;

import io.selvedex.sdk.attribution.AttributionResult;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.domain.model.EventData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostbackUtils {

  private static final String EVENT_NAME_DEEPLINK_OPEN = "abx:deeplink_open";
  private static final String EVENT_NAME_START_SESSION = "abx:start_session";

  private static final String ATTRIBUTES_TYPE_STRING = "string:";
  private static final String ATTRIBUTES_TYPE_FIRST_OPEN = ATTRIBUTES_TYPE_STRING + "first_open";
  private static final String ATTRIBUTES_TYPE_DEEPLINK_OPEN =
          ATTRIBUTES_TYPE_STRING + "deeplink_open";

  private static final String PARAMETER_ITEMS = "abx:items";

  /**
   * A missing abx:items key, null params or a non-array value throws inside the try and gives an
   * empty list. A non-object element stops the loop and returns the objects read before it.
   */
  public static List<JSONObject> getItemsParam(EventData eventData) {
    List<JSONObject> items = new ArrayList<>();

    Map<String, Object> params = eventData.getParam();

    try {
      JSONArray jsonArray = (JSONArray) params.get(PARAMETER_ITEMS);

      for (int i = 0; i < jsonArray.length(); i++) {
        items.add(jsonArray.getJSONObject(i));
      }
    } catch (Exception e) {
      AbxLog.w(e, true);
    }

    return items;
  }

  /**
   * Checks only that the key is present, so a null or non-array value still gives true while
   * getItemsParam returns an empty list.
   */
  public static boolean hasItemsParam(EventData eventData) {
    Map<String, Object> params = eventData.getParam();

    if (CommonUtils.isNullOrEmpty(params)) {
      return false;
    }

    if (!params.containsKey(PARAMETER_ITEMS)) {
      return false;
    }

    return true;
  }

  public static boolean isDeeplinkOpenEvent(EventData eventData) {
    return EVENT_NAME_DEEPLINK_OPEN.equals(eventData.getEventName());
  }

  public static boolean isRefreshAttributionDataEvent(EventData eventData) {
    if (isDeeplinkOpenEvent(eventData)) {
      return true;
    }

    if (isStartSessionWithDeeplinkEvent(eventData)) {
      return true;
    }

    return false;
  }

  /**
   * Requires both the abx:start_session name and an abx:open_type of exactly "string:first_open"
   * or "string:deeplink_open".
   */
  public static boolean isStartSessionWithDeeplinkEvent(EventData eventData) {
    if (!EVENT_NAME_START_SESSION.equals(eventData.getEventName())) {
      return false;
    }

    Map<String, Object> params = eventData.getParam();
    if (!params.containsKey("abx:open_type")) {
      return false;
    }

    try {
      String openType = (String) params.get("abx:open_type");

      if (ATTRIBUTES_TYPE_FIRST_OPEN.equals(openType)) {
        return true;
      }

      if (ATTRIBUTES_TYPE_DEEPLINK_OPEN.equals(openType)) {
        return true;
      }
    } catch (Exception e) {
      // a value that is not a String is not an open type
    }

    return false;
  }

  /**
   * Always writes attribution_result. Only the HAS_ATTRIBUTION status copies each top-level key of
   * the attribution data as a string, and those keys replace any entries in dataMap with the same
   * name.
   */
  public static void putAttributionContextData(Map<String, String> dataMap,
                                               AttributionResult attributionResult) {
    dataMap.put("attribution_result", attributionResult.getResultString());

    switch (attributionResult.getStatus()) {
      case HAS_ATTRIBUTION:
        try {
          JsonBuilder jsonBuilder = new JsonBuilder(attributionResult.getAttributionData().toString());

          Iterator<String> it = jsonBuilder.keys();
          while (it.hasNext()) {
            String key = it.next();
            dataMap.put(key, jsonBuilder.optString(key));
          }
        } catch (JSONException e) {
          // A parse failure is logged and stops the copy, leaving attribution_result in place.
          AbxLog.w(e, true);
        }
        break;
      default:
        break;
    }
  }

  /**
   * The two boolean fields become "true" or "false"; every other value is stored exactly as the
   * getter returns it, null included.
   */
  public static void putEventDataToMapWithoutParam(Map<String, String> map, EventData ed) {
    map.put("event_datetime", ed.getEventDatetime());
    map.put("event_name", ed.getEventName());
    map.put("log_id", ed.getLogId());
    map.put("package_name", ed.getPackageName());
    map.put("appkey", ed.getAppkey());
    map.put("api_version", ed.getApiVersion());
    map.put("sdk_version", ed.getSdkVersion());
    map.put("installer", ed.getInstaller());
    map.put("app_version", ed.getAppVersion());
    map.put("build_id", ed.getBuildId());
    map.put("gaid", ed.getGaid());
    map.put("idfa", ed.getIdfa());
    map.put("idfv", ed.getIdfv());
    map.put("ad_id_opt_out", getValueByBoolean(ed.isAdIdOptOut()));
    map.put("os", ed.getOs());
    map.put("model", ed.getModel());
    map.put("vendor", ed.getVendor());
    map.put("resolution", ed.getResolution());
    map.put("platform", ed.getPlatform());
    map.put("carrier", ed.getCarrier());
    map.put("is_portrait", getValueByBoolean(ed.isPortrait()));
    map.put("network", ed.getNetwork());
    map.put("language", ed.getLanguage());
    map.put("country", ed.getCountry());
  }

  /**
   * Null or empty params add nothing to the map.
   */
  public static void putParamToMapWithoutItems(Map<String, String> map, EventData ed) {
    Map<String, Object> params = ed.getParam();
    if (CommonUtils.isNullOrEmpty(params)) {
      return;
    }

    putParamToMapWithoutItems(map, params);
  }

  /**
   * Prefixes every key with "selvedex.".
   */
  public static Map<String, String> setKeyPrefix(Map<String, String> map) {
    return setKeyPrefix(map, "selvedex.");
  }

  /**
   * Builds a new map and leaves the input unchanged. For example, "event_name" becomes
   * "selvedex.event_name". Null values are kept under the prefixed key.
   */
  public static Map<String, String> setKeyPrefix(Map<String, String> map, String prefix) {
    Map<String, String> resultMap = new HashMap<>();

    for (Map.Entry<String, String> entry : map.entrySet()) {
      if (null != entry.getValue()) {
        resultMap.put(prefix + entry.getKey(), entry.getValue());
      } else {
        resultMap.put(prefix + entry.getKey(), null);
      }
    }

    return resultMap;
  }

  /**
   * Each key of one item maps to "param.abx:item." plus that key; for example {"price": 1000}
   * gives "param.abx:item.price" → "1000". When this is called for several items with one map,
   * later items replace earlier values under the same key.
   */
  public static void putItemsParam(Map<String, String> map, JSONObject jsonObject) {
    Iterator<String> iterator = jsonObject.keys();
    while (iterator.hasNext()) {
      String key = iterator.next();

      Object value = null;
      try {
        value = jsonObject.get(key);
      } catch (JSONException e) {
        // A key whose value cannot be read is skipped, and the remaining keys are still written.
        continue;
      }

      String keyStr = "param.abx:item." + key;

      putMapByObject(map, keyStr, value);
    }
  }

  /**
   * Writes each param under "param." plus its key, for example "price" → "param.price". abx:items
   * is skipped because items are flattened separately by putItemsParam.
   */
  public static void putParamToMapWithoutItems(Map<String, String> map, Map<String, Object> params) {
    for (String key : params.keySet()) {
      if (PARAMETER_ITEMS.equals(key)) {
        continue;
      }

      Object obj = params.get(key);

      String keyStr = "param." + key;

      putMapByObject(map, keyStr, obj);
    }
  }

  /**
   * Values of any other type, null included, are dropped without an error, so the map keeps
   * whatever it already held under that key.
   */
  public static void putMapByObject(Map<String, String> map, String key, Object obj) {
    if (obj instanceof String) {
      map.put(key, (String) obj);
    } else if (obj instanceof Integer) {
      map.put(key, String.valueOf(obj));
    } else if (obj instanceof Long) {
      map.put(key, String.valueOf(obj));
    } else if (obj instanceof Double) {
      map.put(key, String.valueOf(obj));
    } else if (obj instanceof Boolean) {
      map.put(key, getValueByBoolean((Boolean) obj));
    }
  }

  /**
   * Returns the same text as String.valueOf(val).
   */
  public static String getValueByBoolean(boolean val) {
    if (val) {
      return "true";
    } else {
      return "false";
    }
  }
}
