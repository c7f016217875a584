/*
 * Holds the SDK's service URLs and key lists as public static values. Names ending in Format carry
 * %s placeholders to fill with String.format. Several URLs are built by joining a base URL and a
 * path.
 */
package io.selvedex.sdk.config2;

import java.util.Arrays;
import java.util.List;

public class ApiEndpoints {

    /**
     * Arrays.asList gives fixed-size lists, so add or remove throws UnsupportedOperationException,
     * while set still replaces an element.
     */
    public final static List<String> userPropertyKeys = Arrays.asList("age", "gender", "user_id", "user_id_hash");
    public final static List<String> kakaoIdKeys = Arrays.asList("kakao_id");

    public static String configUrlFormat = "https://static.sdk-config.example/prod/sdk.config/%s/config.json"; //dynamic config url

    public static String inAppCampaignUrl ="https://inapp-api.example/api/v6/inappmessage/campaigns/get"; //in app message campaign url

    /**
     * The URLs below are joined once, when the class initializes, so reassigning eventBaseUrl
     * later leaves them unchanged.
     */
    public static String eventBaseUrl = "https://event-api.example";
    public static String deferredDeeplinkUrlFormat = eventBaseUrl + "/api/v6/deferred-deeplink2/%s"; //deferred deeplink url
    public static String eventBulkUrlFormat = eventBaseUrl + "/api/v6/event/bulk/%s";
    public static String drWorksUrlFormat = eventBaseUrl + "/api/v6/drworks/%s";

    public static String gdprBaseUrl = "https://gdpr-api.example";
    public static String gdprRequestUrl = gdprBaseUrl + "/api/opengdpr_requests";

    public static String webApiBaseUrl = "https://web-api.example";
    public static String actionHistoryListUrl = webApiBaseUrl + "/api/v6/ActionHistory/List";
    /**
     * Takes two placeholders, filled in order: the first %s comes before device and the second
     * after it.
     */
    public static String actionHistoryDeviceUrlFormat = webApiBaseUrl + "/api/v6/actionhistory/%s/device/%s";
    public static String actionHistoryUserUrlFormat = webApiBaseUrl + "/api/v6/actionhistory/%s/user/%s";

    public static String attributionUrlFormat = eventBaseUrl + "/api/v1/attribution/%s";

    public static String idsPath = "/api/v1/dfn/ids";
    /**
     * Joined from eventBaseUrl and idsPath at initialization; changing idsPath afterwards does not
     * update idsUrl.
     */
    public static String idsUrl = eventBaseUrl + idsPath;
}
