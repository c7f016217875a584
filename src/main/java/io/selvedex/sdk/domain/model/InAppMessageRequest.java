/*
 * Builds the in-app campaign fetch body and sends it to a fixed endpoint. The body holds the
 * common block plus an in_app_message object with checksum, user id, required campaign ids and
 * supported layout.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.config2.ApiEndpoints;
import io.selvedex.sdk.event.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppMessageRequest implements Request {

    /**
     * Typed as IDataModel, so any model with getJson can serve as the common block.
     */
    public final IDataModel common;
    public final String checksum;
    public final String userId;
    public final JSONArray requiredCampaignIds;
    public final JSONObject supportedLayout;

    public InAppMessageRequest(
            IDataModel common,
            String checksum,
            String userId,
            JSONArray requiredCampaignIds,
            JSONObject supportedLayout
    ) {
        this.common = common;
        this.checksum = checksum;
        this.userId = userId;
        this.requiredCampaignIds = requiredCampaignIds;
        this.supportedLayout = supportedLayout;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JsonBuilder inappMessageRequest = new JsonBuilder();
        JsonBuilder inappMsgReq = new JsonBuilder();


        inappMsgReq.put("checksum", checksum);
        // The three optional values are written as explicit JSON null when missing, so their keys
        // are always present; checksum is passed as is.
        inappMsgReq.put("user_id", userId == null ? JSONObject.NULL : userId);
        inappMsgReq.put("required_campaign_ids", requiredCampaignIds == null ? JSONObject.NULL : requiredCampaignIds);
        inappMsgReq.put("supported_layout", supportedLayout == null ? JSONObject.NULL : supportedLayout);

        inappMessageRequest.put("common", common.getJson());
        inappMessageRequest.put("in_app_message", inappMsgReq);

        return inappMessageRequest;
    }

    @Override
    public String getUrlString() {
        return ApiEndpoints.inAppCampaignUrl;
    }
}
