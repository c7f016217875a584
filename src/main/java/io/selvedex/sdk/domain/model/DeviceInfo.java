/*
 * Carries a snapshot of device state in public mutable fields and writes it as one flat JSON
 * object. The constructor takes its arguments in a different order from both the field
 * declarations and the JSON keys. Callers must therefore match the parameter list, not the field
 * list.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.data2.JsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo implements IDataModel {

    public String os;
    public String model;
    public String vendor;
    public String resolution;
    public boolean isPortrait;
    public String platform;
    public String network;
    public String carrier;
    public String language;
    public String country;
    public int timeZoneOffset;
    public int deviceTimeType;
    /**
     * Boxed, unlike the other flags, so null is accepted and handed to the builder unchanged.
     */
    public Boolean isWifiOnly;
    public int batteryLevel;
    public boolean batteryCharging;

    /**
     * Note the order: platform and carrier come before the time values, and isPortrait follows
     * isWifiOnly, well after its field position.
     */
    public DeviceInfo(String os, String model, String vendor, String resolution, String platform, String carrier, int timeZoneOffset, int deviceTimeType, Boolean isWifiOnly, boolean isPortrait, String network, String language, String country, int batteryLevel, boolean batteryCharging) {
        this.os = os;
        this.model = model;
        this.vendor = vendor;
        this.resolution = resolution;
        this.platform = platform;
        this.carrier = carrier;
        this.timeZoneOffset = timeZoneOffset;
        this.deviceTimeType = deviceTimeType;
        this.isWifiOnly = isWifiOnly;
        this.isPortrait = isPortrait;
        this.network = network;
        this.language = language;
        this.country = country;
        this.batteryLevel = batteryLevel;
        this.batteryCharging = batteryCharging;
    }


    @Override
    public JSONObject getJson() throws JSONException {
        JsonBuilder deviceInfo = new JsonBuilder();
        deviceInfo.put("os", os);
        deviceInfo.put("model", model);
        deviceInfo.put("vendor", vendor);
        deviceInfo.put("resolution", resolution);
        deviceInfo.put("is_portrait", isPortrait);
        deviceInfo.put("platform", platform);
        deviceInfo.put("network", network);
        deviceInfo.put("carrier", carrier);
        deviceInfo.put("language", language);
        deviceInfo.put("country", country);
        deviceInfo.put("time_zone_offset", timeZoneOffset);
        deviceInfo.put("device_time_type", deviceTimeType);
        deviceInfo.put("is_wifi_only", isWifiOnly);
        // Battery level and charging state use the short keys batt_l and batt_c, unlike the
        // spelled-out keys above.
        deviceInfo.put("batt_l", batteryLevel);
        deviceInfo.put("batt_c", batteryCharging);

        return deviceInfo;
    }
}
