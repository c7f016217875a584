/*
 * Pairs one Event with its CommonData and exposes flat getters that reach into the event, the
 * common data and its nested identity and device info. Every getter dereferences these objects
 * directly. event, commonData and the nested identity and deviceInfo must therefore be non-null
 * before any getter is called. The two fields are public and mutable, and the getters read them at
 * call time.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.component.AbxLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventData {

    public Event event;
    public CommonData commonData;

    public EventData(Event event, CommonData commonData) {
        this.event = event;
        this.commonData = commonData;
    }

    public String getAdid() {
        return commonData.identity.adid;
    }

    public String getApiVersion() {
        return commonData.apiVersion;
    }

    public String getAppVersion() {
        return commonData.appVersion;
    }

    public String getAppkey() {
        return commonData.appkey;
    }

    public String getBuildId() {
        return commonData.buildId;
    }

    public String getCarrier() {
        return commonData.deviceInfo.carrier;
    }

    public String getCountry() {
        return commonData.deviceInfo.country;
    }

    public String getEventDatetime() {
        return event.eventDatetime;
    }

    /**
     * Joins group and name with a colon: for example, group custom and name purchase give
     * custom:purchase. A null part appears as the text null.
     */
    public String getEventName() {
        return event.group + ":" + event.eventName;
    }

    public String getGaid() {
        return commonData.identity.gaid;
    }

    public String getIdfa() {
        return commonData.identity.idfa;
    }

    public String getIdfv() {
        return commonData.identity.idfv;
    }

    public String getInstaller() {
        return commonData.installer;
    }

    public String getLanguage() {
        return commonData.deviceInfo.language;
    }

    public String getLogId() {
        return event.logId;
    }

    public String getModel() {
        return commonData.deviceInfo.model;
    }

    public String getNetwork() {
        return commonData.deviceInfo.network;
    }

    public String getOs() {
        return commonData.deviceInfo.os;
    }

    public String getPackageName() {
        return commonData.packageName;
    }

    public Map<String, Object> getParam() {
        return event.param;
    }

    /**
     * Builds a new JSON string on each call. A null param gives {}, and an entry the JSONObject
     * rejects is logged as a warning and skipped while the rest are kept.
     */
    public String getParamJson() {
        JSONObject params = new JSONObject();
        if (event.param != null) {
            for (String key : event.param.keySet()) {
                try {
                    params.put(key, event.param.get(key));
                } catch (JSONException e) {
                    AbxLog.w(e, true);
                }
            }
        }
        return params.toString();
    }

    public String getPlatform() {
        return commonData.deviceInfo.platform;
    }

    public String getResolution() {
        return commonData.deviceInfo.resolution;
    }

    public String getSdkVersion() {
        return commonData.sdkVersion;
    }

    public String getVendor() {
        return commonData.deviceInfo.vendor;
    }

    public boolean isAdIdOptOut() {
        return commonData.identity.adIdOptOut;
    }

    public boolean isPortrait() {
        return commonData.deviceInfo.isPortrait;
    }

    /**
     * Shows only the joined event name and the datetime, so the text stays short whatever the
     * params hold.
     */
    @Override
    public String toString() {
        return "EventData{" +
                "eventName='" + getEventName() + '\'' +
                ", eventDatetime='" + getEventDatetime() + '\'' +
                '}';
    }

}
