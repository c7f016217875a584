// Part of the back-end stand-in: points every URL field of ApiEndpoints at the local server. Call
// it after PushContext's constructor, which overwrites the fields with the real hosts.
package selvedexserver;

import io.selvedex.sdk.config2.ApiEndpoints;

public final class ServerEndpoints {

    private ServerEndpoints() {
    }

    public static void pointAt(int port) {
        String base = "http://127.0.0.1:" + port;
        ApiEndpoints.eventBaseUrl = base;
        ApiEndpoints.gdprBaseUrl = base;
        ApiEndpoints.webApiBaseUrl = base;
        ApiEndpoints.idsUrl = base + ApiEndpoints.idsPath;
        ApiEndpoints.eventBulkUrlFormat = base + "/api/v6/event/bulk/%s";
        ApiEndpoints.deferredDeeplinkUrlFormat = base + "/api/v6/deferred-deeplink2/%s";
        ApiEndpoints.drWorksUrlFormat = base + "/api/v6/drworks/%s";
        ApiEndpoints.attributionUrlFormat = base + "/api/v1/attribution/%s";
        ApiEndpoints.gdprRequestUrl = base + "/api/opengdpr_requests";
        ApiEndpoints.actionHistoryListUrl = base + "/api/v6/ActionHistory/List";
        ApiEndpoints.actionHistoryDeviceUrlFormat = base + "/api/v6/actionhistory/%s/device/%s";
        ApiEndpoints.actionHistoryUserUrlFormat = base + "/api/v6/actionhistory/%s/user/%s";
        ApiEndpoints.inAppCampaignUrl = base + "/api/v6/inappmessage/campaigns/get";
        ApiEndpoints.configUrlFormat = base + "/prod/sdk.config/%s/config.json";
    }
}
