/*
 * Holds the fields shared by request bodies and serializes them under snake_case keys, nesting the
 * identity and device info through their own getJson. The references are final, but the Identity
 * and DeviceInfo objects they point to have public mutable fields. Changes made to those after
 * construction therefore show up in JSON built later.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.data2.JsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonData implements IDataModel {

    public final String requestDatetime;
    public final Identity identity;
    public final DeviceInfo deviceInfo;
    public final String packageName;
    public final String appkey;
    public final String apiVersion;
    public final String sdkVersion;
    public final String installer;
    public final String appVersion;
    public final String buildId;

    public CommonData(String requestDatetime, Identity identity, DeviceInfo deviceInfo, String packageName, String appkey, String apiVersion, String sdkVersion, String installer, String appVersion, String buildId) {
        this.requestDatetime = requestDatetime;
        this.identity = identity;
        this.deviceInfo = deviceInfo;
        this.packageName = packageName;
        this.appkey = appkey;
        this.apiVersion = apiVersion;
        this.sdkVersion = sdkVersion;
        this.installer = installer;
        this.appVersion = appVersion;
        this.buildId = buildId;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JsonBuilder common = new JsonBuilder();
        common.put("request_datetime", requestDatetime);
        // identity and deviceInfo are dereferenced here, so a null one throws NullPointerException
        // instead of writing a null key.
        common.put("identity", identity.getJson());
        common.put("device_info", deviceInfo.getJson());
        common.put("package_name", packageName);
        common.put("appkey", appkey);
        common.put("api_version", apiVersion);
        common.put("sdk_version", sdkVersion);
        common.put("installer", installer);
        common.put("app_version", appVersion);
        common.put("build_id", buildId);
        return common;
    }
}
