/*
 * Turns a remote push payload into the values needed to show the notification and to report its
 * opening. Every constructor first runs this(), so all strings start empty, flags false, numbers 0
 * and deeplinkJson an empty object. The JSON, Bundle and RemoteMessage constructors then locate
 * the object stored under "abx:gf:fcm" and hand it to initWithJsonObject, which fills the campaign
 * tracking fields, then optional deep link, id and flag fields, then display text from alert and
 * custom_alert. A missing payload or tracking field ends parsing early, leaving later fields at
 * their defaults.
 */
package io.selvedex.sdk.push.data;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.push2.PushPayloadUtils;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RemotePushModel {
    public String title;
    public String body;
    public String bigTextTitle;
    public String bigTextBody;
    public String summaryText;

    public String imageUrl;
    public String largeIconUrl;

    public boolean genWhileRun;
    public boolean genVibe;
    public boolean genSound;

    public String deeplinkUrl;
    /**
     * Starts as an empty object and is replaced only when the payload holds a deep_link_json
     * object.
     */
    public JSONObject deeplinkJson;

    public String campaignId;
    public int campaignRevisionNo;
    public String stepId;
    public String cycleTime;
    /**
     * Stays 0 unless the payload carries notification_id.
     */
    public int notificationId;

    public RemotePushModel() {
        title = "";
        body = "";
        bigTextTitle = "";
        bigTextBody = "";
        summaryText = "";

        imageUrl = "";
        largeIconUrl = "";

        genWhileRun = false;
        genVibe = false;
        genSound = false;

        deeplinkUrl = "";
        deeplinkJson = new JSONObject();

        campaignId = "";
        campaignRevisionNo = 0;
        stepId = "";
        cycleTime = "";

        notificationId = 0;
    }

    /**
     * Tracking Event#PUSH에서 사용하는 파라미터를 JSONObject 형태로 제공합니다.
     *
     * @return json
     */
    public JSONObject toOpenPushEventParamJson() {
        JSONObject json = new JSONObject();
        try {
            // Values go out as held: a default model yields three empty strings and revision 0; a
            // field set to null is dropped, since org.json put with null removes the key.
            json.put("abx:gf:campaign_id", campaignId)
                    .put("abx:gf:step_id", stepId)
                    .put("abx:gf:campaign_revision_no", campaignRevisionNo)
                    .put("abx:gf:cycle_time", cycleTime);
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }

        return json;
    }

    /**
     * @return true: OpenPush Event를 사용할 떄 모델이 사용 가능하다.
     */
    public boolean isAvailable() {
        // Only the three tracking strings are checked, so a campaignRevisionNo of 0 still counts
        // as available.
        if (!isOpenPushEventParamAvailable()) return false;

        return true;
    }

    /**
     * @return true: [0]campaignId, [1]stepId, [2]cycleTime
     * 충분히 들어 있을 때
     */
    public boolean isOpenPushEventParamAvailable() {
        // None of the three may be null or empty per CommonUtils.isNullOrEmpty; e.g. a payload
        // with campaign and step but no abx:gf:cycle_time leaves cycleTime "" and this returns
        // false.
        if (CommonUtils.isNullOrEmpty(campaignId)) return false;
        if (CommonUtils.isNullOrEmpty(stepId)) return false;
        if (CommonUtils.isNullOrEmpty(cycleTime)) return false;

        return true;
    }

    @Override
    public String toString() {
        return "AbxRemotePushModel{\n " +
                "title='" + title + '\'' + ",\n " +
                "body='" + body + '\'' + ",\n " +
                "bigTextTitle='" + bigTextTitle + '\'' + ",\n " +
                "bigTextBody='" + bigTextBody + '\'' + ",\n " +
                "summaryText='" + summaryText + '\'' + ",\n " +
                "imageUrl='" + imageUrl + '\'' + ",\n " +
                "largeIconUrl='" + largeIconUrl + '\'' + ",\n " +
                "genWhileRun=" + genWhileRun + ",\n " +
                "genVibe=" + genVibe + ",\n " +
                "genSound=" + genSound + ",\n " +
                "deeplinkUrl='" + deeplinkUrl + '\'' + ",\n " +
                "deeplinkJson=" + deeplinkJson + ",\n " +
                "campaignId='" + campaignId + '\'' + ",\n " +
                "campaignRevisionNo=" + campaignRevisionNo + ",\n " +
                "stepId='" + stepId + '\'' + ",\n " +
                "cycleTime='" + cycleTime + '\'' + ",\n " +
                "notificationId=" + notificationId + "\n" +
                '}';
    }

    public RemotePushModel(String campaignId, int campaignRevisionNo, String stepId, String cycleTime) {
        this();
        // Display fields keep the defaults from this(); the tracking values are stored as given,
        // unchecked.
        this.campaignId = campaignId;
        this.campaignRevisionNo = campaignRevisionNo;
        this.stepId = stepId;
        this.cycleTime = cycleTime;
    }

    public RemotePushModel(Context context, JSONObject value) {
        this();
        // value must hold "abx:gf:fcm" as a JSON object; otherwise parsing only logs and the
        // defaults stay.
        initWithJsonObject(context, value);
    }

    public RemotePushModel(Context context, Bundle params) {
        this();
        if(CommonUtils.isNullOrEmpty(params)) {
            AbxLog.e("bundle is empty", false);
            return;
        }

        // The payload arrives as a JSON string in the bundle and is re-wrapped under the same key
        // so initWithJsonObject can read it like the JSON constructor's input.
        String selvedexPushPayload = params.getString("abx:gf:fcm");
        if(CommonUtils.isNullOrEmpty(selvedexPushPayload)){
            AbxLog.w("ERROR :: notification properties is empty", false);
            return;
        }

        JSONObject parsed = new JSONObject();
        try {
            JSONObject valueJsonObject = new JSONObject(selvedexPushPayload);
            parsed.put("abx:gf:fcm", valueJsonObject);
            AbxLog.i("remotePushPayload: " + parsed.toString(), true);
        } catch (JSONException e) {
            // If the string is not valid JSON, parsed stays empty and initWithJsonObject returns
            // at the missing key, leaving every field at its default.
            AbxLog.e(e, true);
        }
        initWithJsonObject(context, parsed);
    }

    public RemotePushModel(Context context, RemoteMessage message){
        this();
        if(message == null) {
            AbxLog.e("remoteMessage is null", true);
            return;
        }

        // The message's data map is converted to a Bundle to read the same payload string as the
        // Bundle constructor.
        Bundle bundle = CommonUtils.convertToBundle(message.getData());
        String selvedexPushPayload = bundle.getString("abx:gf:fcm");
        if(CommonUtils.isNullOrEmpty(selvedexPushPayload)){
            AbxLog.w("ERROR :: notification properties is empty", false);
            return;
        }

        JSONObject remotePushPayload;
        try {
            remotePushPayload = new JSONObject(selvedexPushPayload);
        } catch (JSONException e) {
            AbxLog.e("Selvedex push data don't exist!", e, true);
            // Unlike the Bundle constructor, invalid JSON returns here before initWithJsonObject;
            // the resulting model is the same all-default one.
            return;
        }

        JSONObject parsed = new JSONObject();
        try {
            parsed.put("abx:gf:fcm", remotePushPayload);
            AbxLog.i("remotePushPayload: " + parsed.toString(), true);
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }
        initWithJsonObject(context, parsed);

    }

    /**
     * JSONObject에서 Data를 분리한다.
     *
     * @param remoteMessage
     */
    private void initWithJsonObject(Context context, JSONObject remoteMessage){
        JSONObject selvedexPayload = null;
        try {
            selvedexPayload = remoteMessage.getJSONObject("abx:gf:fcm");
        } catch (JSONException e) {
            AbxLog.e("Selvedex push data don't exist!", e, true);
            return;
        }

        try {
            // These four are required and assigned in order, so a failure midway keeps those
            // already read; getString turns a numeric value into its text and getInt accepts a
            // numeric string.
            campaignId = selvedexPayload.getString("abx:gf:campaign_id");
            campaignRevisionNo = selvedexPayload.getInt("abx:gf:campaign_revision_no");
            stepId = selvedexPayload.getString("abx:gf:step_id");
            cycleTime = selvedexPayload.getString("abx:gf:cycle_time");
        } catch (JSONException e) {
            AbxLog.e("Selvedex push tracking parameters don't exist!", e, true);
            return;
        }

        try {
            // Optional fields change only when PushPayloadUtils.hasNonEmptyValue reports a value;
            // a JSONException from any of them, such as gen_vibe holding "maybe", skips the
            // remaining fields, the alert text and the title fallback.
            if (PushPayloadUtils.hasNonEmptyValue(selvedexPayload, "deep_link_url"))
                deeplinkUrl = selvedexPayload.getString("deep_link_url");
            if (PushPayloadUtils.hasNonEmptyValue(selvedexPayload, "deep_link_json")) {
                // This inner catch keeps a malformed deep_link_json from stopping the fields after
                // it; deeplinkJson then stays empty.
                try {
                    deeplinkJson = selvedexPayload.getJSONObject("deep_link_json");
                } catch (JSONException e) {
                    AbxLog.w("deepLinkJson parsing error", false);
                }
            }

            if (PushPayloadUtils.hasNonEmptyValue(selvedexPayload, "notification_id"))
                notificationId = selvedexPayload.getInt("notification_id");

            if (PushPayloadUtils.hasNonEmptyValue(selvedexPayload, "gen_while_run"))
                genWhileRun = selvedexPayload.getBoolean("gen_while_run");
            if (PushPayloadUtils.hasNonEmptyValue(selvedexPayload, "gen_vibe"))
                genVibe = selvedexPayload.getBoolean("gen_vibe");
            if (PushPayloadUtils.hasNonEmptyValue(selvedexPayload, "gen_sound"))
                genSound = selvedexPayload.getBoolean("gen_sound");

            if (PushPayloadUtils.hasNonEmptyValue(selvedexPayload, "alert"))
                initPushData(selvedexPayload.optJSONObject("alert"));

            // The object PushPayloadUtils.getAlertObject picks for the language from
            // CommonUtils.getLanguage is applied after alert, so its non-empty values overwrite
            // alert's while keys it lacks keep alert's values.
            if (PushPayloadUtils.hasNonEmptyValue(selvedexPayload, "custom_alert")) {
                // custom alert(Language) 파싱
                JSONObject customAlert = selvedexPayload.optJSONObject("custom_alert");
                String language = CommonUtils.getLanguage(context);

                AbxLog.d("Notification setting default language : " + language, false);

                JSONObject localAlert = PushPayloadUtils.getAlertObject(language, customAlert, selvedexPayload);
                // JSONObject alert setting
                initPushData(localAlert);
            }

            // An empty title after both alerts falls back to the name from
            // PushPayloadUtils.getAppName.
            if(CommonUtils.isNullOrEmpty(title)){
                title = PushPayloadUtils.getAppName(context);
            }
        } catch (JSONException e) {
            AbxLog.e("Selvedex push data parsing error", e, true);
        }

    }

    private void initPushData(JSONObject notificationData) {
        // An empty object leaves all display fields unchanged.
        if (notificationData.length() == 0) {
            AbxLog.d("JSONObject is empty", true);
            return;
        }

        try {
            // Each field is replaced only when present and non-empty, so values set by an earlier
            // call survive; a failure keeps the fields read before it.
            if (PushPayloadUtils.hasNonEmptyValue(notificationData, "title"))
                title = notificationData.getString("title");
            if (PushPayloadUtils.hasNonEmptyValue(notificationData, "body"))
                body = notificationData.getString("body");

            if (PushPayloadUtils.hasNonEmptyValue(notificationData, "big_text_title"))
                bigTextTitle = notificationData.getString("big_text_title");
            if (PushPayloadUtils.hasNonEmptyValue(notificationData, "big_text_body"))
                bigTextBody = notificationData.getString("big_text_body");

            if (PushPayloadUtils.hasNonEmptyValue(notificationData, "img"))
                imageUrl = notificationData.getString("img");

            if (PushPayloadUtils.hasNonEmptyValue(notificationData, "summary_text"))
                summaryText = notificationData.getString("summary_text");

            if (PushPayloadUtils.hasNonEmptyValue(notificationData, "large_icon"))
                largeIconUrl = notificationData.getString("large_icon");
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }
}
