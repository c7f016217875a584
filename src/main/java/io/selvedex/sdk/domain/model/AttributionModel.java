/*
 * Builds the request that asks for a device's install attribution. getJson reads the advertising
 * id and the last app-open log id from the preference store, and a non-empty override replaces the
 * log id. getUrlString places the stored app key into the attribution endpoint pattern. The
 * RESPONSE_ constants name the fields to read from the server's reply, and the REQUEST_ constants
 * name the body fields. The store is read on every call, so the body and URL reflect its state at
 * send time, not at construction.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.config2.ApiEndpoints;
import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.event.Request;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.repository.PreferenceStore;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AttributionModel implements Request {

    /**
     * Response keys for timing, attribution type and the log id of the attributed event.
     */
    public final static String RESPONSE_ADTOUCH_DATETIME = "adtouch_datetime";
    public final static String RESPONSE_ATTRIBUTE_DATETIME = "attribute_datetime";
    public final static String RESPONSE_ATTR_TYPE = "attr_type";
    public final static String RESPONSE_EVT_LOG_ID = "evt_log_id";

    /**
     * Advertiser-side keys for ad group, campaign, creative, keyword, placement, agency and cost
     * data.
     */
    public final static String RESPONSE_ADV_ADGROUP = "adv_adgroup";
    public final static String RESPONSE_ADV_CAMPAIGN = "adv_campaign";
    public final static String RESPONSE_ADV_CREATIVE = "adv_creative";
    public final static String RESPONSE_ADV_AD = "adv_ad";
    public final static String RESPONSE_ADV_KEYWORD = "adv_keyword";
    public final static String RESPONSE_ADV_PLACEMENT = "adv_placement";
    public final static String RESPONSE_ADV_CURRENCY = "adv_currency";
    public final static String RESPONSE_ADV_AGENCY = "adv_agency";
    public final static String RESPONSE_ADV_COST = "adv_cost";
    public final static String RESPONSE_ADV_COST_MODEL = "adv_cost_model";

    /**
     * Outcome keys: the result, any fraud reason, server and event timestamps, and the request
     * type.
     */
    public final static String RESPONSE_RESULT = "result";
    public final static String RESPONSE_FRAUD_REASON = "fraud_reason";
    public final static String RESPONSE_SERVER_DATETIME = "server_datetime";
    public final static String RESPONSE_EVENT_DATETIME = "event_datetime";
    public final static String RESPONSE_I_REQUEST_TYPE = "i_request_type";

    /**
     * Campaign and partner identifiers returned with the attribution.
     */
    public final static String RESPONSE_CAMPAIGN_NAME = "campaign_name";
    public final static String RESPONSE_CAMPAIGN_ID = "campaign_id";
    public final static String RESPONSE_PARTNER_NAME = "partner_name";
    public final static String RESPONSE_PARTNER = "partner";

    public final static String RESPONSE_ATTRIBUTION_RESULT = "attribution_result";

    /**
     * Standard UTM tracking fields, echoed back as the campaign source, medium, term, content and
     * name.
     */
    public final static String RESPONSE_UTM_SOURCE = "utm_source";
    public final static String RESPONSE_UTM_MEDIUM = "utm_medium";
    public final static String RESPONSE_UTM_TERM = "utm_term";
    public final static String RESPONSE_UTM_CONTENT = "utm_content";
    public final static String RESPONSE_UTM_CAMPAIGN= "utm_campaign";

    public final static String RESPONSE_TRACKER_NAME = "tracker_name";
    public final static String RESPONSE_TRACKER_ID = "tracker_id";

    /**
     * Media-side keys (m_ prefix) for the account, campaign hierarchy, keyword, placement,
     * publisher, cost and view or play metrics.
     */
    public final static String RESPONSE_M_ACCOUNT_ID = "m_account_id";
    public final static String RESPONSE_M_CAMPAIGN_ID = "m_campaign_id";
    public final static String RESPONSE_M_CAMPAIGN = "m_campaign";
    public final static String RESPONSE_M_CAMPAIGN_GROUP_ID = "m_campaign_group_id";
    public final static String RESPONSE_M_CAMPAIGN_GROUP = "m_campaign_group";
    public final static String RESPONSE_M_ADGROUP_ID = "m_adgroup_id";
    public final static String RESPONSE_M_ADGROUP = "m_adgroup";
    public final static String RESPONSE_M_CAMPAIGN_TYPE = "m_campaign_type";
    public final static String RESPONSE_M_CONTRACT = "m_contract";
    public final static String RESPONSE_M_MATCH = "m_match";
    public final static String RESPONSE_M_RANK = "m_rank";
    public final static String RESPONSE_M_KEYWORD_ID= "m_keyword_id";
    public final static String RESPONSE_M_KEYWORD = "m_keyword";
    public final static String RESPONSE_M_MEDIA = "m_media";
    public final static String RESPONSE_M_NETWORK = "m_network";
    public final static String RESPONSE_M_CREATIVE = "m_creative";
    public final static String RESPONSE_M_PLACEMENT = "m_placement";
    public final static String RESPONSE_M_AD_EXTENSION = "m_ad_extension";
    public final static String RESPONSE_M_AD = "m_ad";
    public final static String RESPONSE_M_PUBLISHER = "m_publisher";
    public final static String RESPONSE_M_SUB_PUBLISHER = "m_sub_publisher";
    public final static String RESPONSE_M_COST = "m_cost";
    public final static String RESPONSE_M_COST_CURRENCY = "m_cost_currency";
    public final static String RESPONSE_M_COST_MODEL = "m_cost_model";
    public final static String RESPONSE_M_VIEW_SECOND = "m_view_second";
    public final static String RESPONSE_M_VIEW_PERCENT = "m_view_percent";
    public final static String RESPONSE_M_PLAY_SECOND = "m_play_second";
    public final static String RESPONSE_M_PLAY_PERCENT = "m_play_percent";

    /**
     * Request body keys: the last-open log id and the advertising id.
     */
    public final static String REQUEST_LAST_OPEN_ID = "log_id";
    public final static String REQUEST_AD_ID = "adid";

    /**
     * Both fields are public and mutable. getJson and getUrlString read them on each call, so
     * changes made after construction take effect.
     */
    public PreferenceStore preferences;
    public String logIdOverride;

    /**
     * When logIdOverride is non-empty, it replaces the stored last-open id in the body.
     * preferences supplies ADID, last-open id and app key.
     */
    public AttributionModel(String logIdOverride, PreferenceStore preferences) {
        this.logIdOverride = logIdOverride;
        this.preferences = preferences;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        // A missing preference yields null. JsonBuilder.put then writes JSON null, so both keys
        // are always present in the body.
        String adId = preferences.getString(PreferenceKey.STRING_ADID, null);
        String logId = preferences.getString(PreferenceKey.STRING_LAST_OPEN_ID, null);

        // The override wins only when non-empty. An empty override falls back to the stored
        // last-open id.
        if(!CommonUtils.isNullOrEmpty(logIdOverride)) {
            logId = logIdOverride;
        }

        JsonBuilder requestBody = new JsonBuilder();
        requestBody.put(REQUEST_AD_ID, adId);
        requestBody.put(REQUEST_LAST_OPEN_ID, logId);
        return requestBody;
    }

    @Override
    public String getUrlString() {
        // A missing app key passes null as the format argument, and the URL is still built.
        String appkey = preferences.getString(PreferenceKey.STRING_APPKEY, null);
        return String.format(ApiEndpoints.attributionUrlFormat, appkey);
    }
}
