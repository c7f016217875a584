/*
 * Keeps the SDK's remote switches and limits in public fields, loaded from the preference store
 * and refreshed from a JSON config fetched over the network. loadDefaults reads each stored value,
 * treating -1 or null as absent and falling back to built-in defaults; the constructor calls it so
 * the fields are set before any request. requestAppConfig skips the fetch when ByteUtils reports
 * pause or all-stop. Otherwise its listener turns each colour key into a code through
 * getConfigCode, stores the recognised values and then calls loadDefaults so the fields follow the
 * store. isBlockedEvent checks event names against the blocked list this produces.
 */
package io.selvedex.sdk.config;

import android.content.Context;

import io.selvedex.sdk.config2.ApiEndpoints;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.util.ByteUtils;
import io.selvedex.sdk.network.ApiConnection;
import io.selvedex.sdk.network.ApiRequest;
import io.selvedex.sdk.repository.PreferenceStore;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class S3ConfigHandler {

    public PreferenceStore settingsStore;
    public ApiRequest requestClient;
    /**
     * Entries have the form type:name. The field is null when nothing is stored, and it keeps its
     * previous value if the stored text fails to parse.
     */
    public JSONArray blockedEvents;
    /**
     * Sampling settings as stored; an empty object when none is stored, and left unchanged when
     * the stored text is not valid JSON.
     */
    public JSONObject eventSamplings;
    /**
     * True when the stored pause code is 1, and also whenever all-stop is on.
     */
    public boolean selvedexPause;
    /**
     * Whenever this becomes true, selvedexPause is set as well, both in loadDefaults and on a
     * server update.
     */
    public boolean selvedexAllStop;
    /**
     * These initial values are replaced at once by loadDefaults in the constructor, so the working
     * defaults are the ones chosen there.
     */
    public int propertyMaxSize = 100;
    /**
     * Expected to be 17 characters long; requestAppConfig stores only server values of that
     * length.
     */
    public String skIpPort = "12700000000104200";
    public int skPingVersion = 1;
    /**
     * Holds milliseconds after loadDefaults, which uses 300 s (300000 ms) when nothing is stored,
     * so this 300 is replaced before it can be read.
     */
    public int skPingPeriodMs = 300;
    public boolean inAppMessageActive = false;
    public boolean tvAttributionActive = false;

    /**
     * The Context is not kept. loadDefaults runs here so that every field reflects the store as
     * soon as the object exists.
     */
    public S3ConfigHandler(PreferenceStore settingsStore, Context context, ApiRequest requestClient) {
        this.settingsStore = settingsStore;
        this.requestClient = requestClient;
        loadDefaults();
    }

    /**
     * Rebuilds the fields from the store. Each getter is given -1 or null as its missing value, so
     * that sentinel means the server never sent the setting and the built-in default applies. Runs
     * at construction and again at the end of every successful fetch.
     */
    public void loadDefaults() {
        String blockedEventsStr = settingsStore.getString(PreferenceKey.STRING_S3_CONFIG_BLOCKED_EVTLIST, null);

        if (blockedEventsStr != null) {
            try {
                blockedEvents = new JSONArray(blockedEventsStr);
            } catch (JSONException e) {
                AbxLog.e(e, true);
            }
        } else {
            blockedEvents = null;
        }

        settingsStore.getLong(PreferenceKey.LONG_S3_CONFIG_APP_SCAN_PERIOD, -1L);
        settingsStore.getLong(PreferenceKey.LONG_S3_CONFIG_APP_SCAN_STOP, -1L);

        // max property relies on server value
        long maxProperty = settingsStore.getLong(PreferenceKey.LONG_S3_CONFIG_PROPERTY_KEY_MAX, -1L);
        // The stored long is narrowed with an int cast. For example, a stored 250 gives 250, and
        // no stored value gives 100.
        propertyMaxSize = (maxProperty != -1L)?(int)maxProperty:100;

        // selvedex pause relies on server value
        long selvedexPauseRemote = settingsStore.getLong(PreferenceKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, -1L);
        // Only a stored 1 means paused; a stored 0, any other code or no value at all leaves it
        // false.
        selvedexPause = (selvedexPauseRemote != -1L) ? (selvedexPauseRemote == 1L) : false;

        // selvedex all stop relies on server value and also forces the pause
        long allStopRemote = settingsStore.getLong(PreferenceKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, -1L);
        // The assignment inside the condition sets all-stop first. When all-stop is 1, pause is
        // forced on whatever the stored pause value is, so in memory all-stop always implies
        // pause.
        if ((selvedexAllStop = (allStopRemote == -1L ? false : (allStopRemote == 1))))
            selvedexPause = true;

        String skIpPortFromLocalPreference = settingsStore.getString(PreferenceKey.STRING_S3_CONFIG_SK_IP_PORT, null);
        skIpPort = (skIpPortFromLocalPreference != null) ? skIpPortFromLocalPreference : "12700000000104200";

        // The value is read as an int but held in a long, so the -1 check matches the other
        // settings. A stored 2 gives version 2, and no stored value gives 1.
        long skPingVersionFromLocalPreference = settingsStore.getInt(PreferenceKey.INT_S3_CONFIG_SK_PING_VERSION, -1);
        skPingVersion = (skPingVersionFromLocalPreference != -1L) ? (int)skPingVersionFromLocalPreference : 1;

        long skPingPeriodSecondFromLocalPreference = settingsStore.getInt(PreferenceKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND, -1);
        // The stored value is in seconds and is converted here. A stored 60 gives 60000 ms; no
        // stored value gives 300 * 1000 = 300000 ms.
        skPingPeriodMs = (skPingPeriodSecondFromLocalPreference != -1L) ? (int)skPingPeriodSecondFromLocalPreference * 1000 : 300 *1000;

        long inAppMessageLocalPreference = settingsStore.getLong(PreferenceKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L);
        // Same rule as the pause flag: only a stored 1 turns it on.
        inAppMessageActive = inAppMessageLocalPreference != -1 ? inAppMessageLocalPreference == 1L : false;

        String filterDataString = settingsStore.getString(PreferenceKey.STRING_S3_CONFIG_EVENT_SAMPLING_DATA, null);
        if (filterDataString != null) {
            try {
                eventSamplings = new JSONObject(filterDataString);
            } catch (JSONException e) {
                AbxLog.e(e, true);
            }
        } else {
            // An empty object, rather than null, lets the toString call in the logging below work
            // when nothing is stored.
            eventSamplings = new JSONObject();
        }

        long tvAttributionFromLocalPreference = settingsStore.getLong(PreferenceKey.LONG_S3_CONFIG_TV_ATTRIBUTION_WITHOUT_SUPPORT_LIBRARY_ACTIVE, -1L);
        tvAttributionActive = tvAttributionFromLocalPreference != -1 ? tvAttributionFromLocalPreference == 1L : false;

        // The logs show the values as they now stand in memory; the ping period is divided back
        // into seconds for display.
        AbxLog.d("Initialized default value - selvedex pause       : " + selvedexPause, true);
        AbxLog.d("Initialized default value - banned event list  : " + blockedEvents, true);
        AbxLog.d("Initialized default value - property max size  : " + propertyMaxSize, true);
        AbxLog.d("Initialized default value - selvedex all stop    : " + selvedexAllStop, true);
        AbxLog.d("Initialized default value - sk ip port         : " + skIpPort, true);
        AbxLog.d("Initialized default value - sk ping version    : " + skPingVersion, true);
        AbxLog.d("Initialized default value - sk ping period sec : " + skPingPeriodMs/1000, true);
        AbxLog.d("Initialized default value - inAppMessage active : " + inAppMessageActive, true);
        AbxLog.d("Initialized default value - eventSamplings : " + eventSamplings.toString(), true);
        AbxLog.d("Initialized default value - TVAttribution(without support library) active : " + tvAttributionActive, true);

    }

    /**
     * Builds and starts the config request; results are handled only in the listener below. The
     * method returns without a request when ByteUtils reports, from the store, that the SDK is
     * paused or all-stopped.
     */
    public void requestAppConfig() {

        if (ByteUtils.isSdkPaused(settingsStore))
            return;

        if (ByteUtils.isSdkAllStopped(settingsStore)) {
            AbxLog.d("SELVEDEX ALL STOP :: don't synchronize with server", false);
            return;
        }

        AbxLog.d("Trying to get application settings..", false);
        AbxLog.d("requestAppConfig API called!", true);
        try {
            // The listener carries no payload (Void). A failure is only logged, so the fields and
            // the store stay as they were.
            ApiConnection<Void> apiCallback = new ApiConnection<>(new ApiConnection.Listener<Void>() {
                @Override
                public void onFailure(int responseCode, Void payload) {
                    AbxLog.w("AppSyncConfig Failed : Can not get S3 config.json file....  responseCode : " + responseCode, true);
                }

                @Override
                public void onSuccess(String result,int responseCode, Void payload) {
                    JSONObject resultObject = null;

                    try {
                        // A null or empty body skips parsing, but the reload and the date stamp
                        // after the try still run.
                        if (!CommonUtils.isNullOrEmpty(result)) {
                            resultObject = new JSONObject(result);

                            // #01. RED
                            // check if there's a red code inside server config.json and sets proper value

                            int selvedexPauseTmp = getConfigCode(resultObject, "red");
                            // getConfigCode returns -1 for a missing or unrecognised key, so only
                            // a recognised code changes anything. For example, code 1 pauses and
                            // code 0 clears the pause.
                            if (selvedexPauseTmp != -1) {
                                selvedexPause = (selvedexPauseTmp == 1);
                                // The in-memory field and the persistent store item are both
                                // updated here.
                                settingsStore.put(new ActionItem(PreferenceKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, Long.valueOf(selvedexPauseTmp), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::SELVEDEX PAUSE : " + selvedexPause, true);
                            }

                            // #02. BLUE
                            // check if there's a blue code inside server config.json and sets proper value

                            int allStopTmp = getConfigCode(resultObject, "blue");
                            // When all-stop turns on, pause is set too and stored with the same
                            // code (1), which matches the rule in loadDefaults. Turning all-stop
                            // off leaves pause as it is.
                            if (allStopTmp != -1) {
                                selvedexAllStop = allStopTmp == 1;
                                if (selvedexAllStop){
                                    selvedexPause = true;
                                    settingsStore.put(new ActionItem(PreferenceKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, Long.valueOf(allStopTmp), 5, S3ConfigHandler.class.getName(), true));
                                }
                                settingsStore.put(new ActionItem(PreferenceKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, Long.valueOf(allStopTmp), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::SELVEDEX ALL STOP : " + selvedexAllStop, true);
                            }

                            // #03. PINK
                            // check if there's a pink code inside server config.json and sets proper value

                            int pinkCode = getConfigCode(resultObject, "pink");
                            // This code is stored but not copied into any field here.
                            if (pinkCode != -1){
                                settingsStore.put(new ActionItem(PreferenceKey.LONG_S3_CONFIG_APP_SCAN_PERIOD, Long.valueOf(pinkCode), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("AbxApplicationScan:: DEPRECATED!!!", true);
                            }

                            // #04. YELLOW
                            // check if there's a yellow code inside server config.json and sets proper value

                            int yellowCode = getConfigCode(resultObject, "yellow");
                            if (yellowCode != -1){
                                settingsStore.put(new ActionItem(PreferenceKey.LONG_S3_CONFIG_APP_SCAN_STOP, Long.valueOf(yellowCode), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("AbxApplicationScan:: DEPRECATED!!!", true);
                            }

                            // #05. GREEN
                            // check if there's a green code inside server config.json and sets proper value

                            int maxPropertySize = getConfigCode(resultObject, "green");
                            if (maxPropertySize != -1){
                                // The code itself becomes the limit; for example, code 50 sets the
                                // property maximum to 50.
                                propertyMaxSize = maxPropertySize;
                                settingsStore.put(new ActionItem(PreferenceKey.LONG_S3_CONFIG_PROPERTY_KEY_MAX, Long.valueOf(maxPropertySize), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::PROPERTY MAX SIZE : " + propertyMaxSize, true);
                            }

                            // #06. WHITE
                            // check if there's a white code inside server config.json and sets proper array for banned event list

                            if (resultObject.has("white") && (resultObject.get("white") instanceof JSONArray)) {
                                // The whole list is replaced. A white value that is not an array
                                // leaves the current list as it is.
                                blockedEvents = (JSONArray) resultObject.get("white");
                                settingsStore.put(new ActionItem(PreferenceKey.STRING_S3_CONFIG_BLOCKED_EVTLIST, blockedEvents.toString(), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::BANNED LIST : " + blockedEvents.toString(), true);
                            }

                            // #07. BEIGE
                            // check if there's a beige code inside server config.json and sets proper value for skIpPort

                            if (resultObject.has("beige") && (resultObject.get("beige") instanceof String)) {

                                skIpPort = (String) resultObject.get("beige");

                                // sk ip port validation
                                if (skIpPort.length() != 17) {
                                    // A value of the wrong length is still put in the field but is
                                    // not stored, so the loadDefaults call after parsing puts back
                                    // the stored value or the default.
                                    AbxLog.d("CONFIG::SK IP PORT : Wrong SK_IP_PORT!!", true);
                                } else {
                                    settingsStore.put(new ActionItem(PreferenceKey.STRING_S3_CONFIG_SK_IP_PORT, skIpPort, 5, S3ConfigHandler.class.getName(), true));
                                    AbxLog.d("CONFIG::SK IP PORT : " + skIpPort, true);
                                }
                            }

                            // #08. BROWN
                            // check if there's a brown code inside server config.json and sets proper value

                            int skPingVersionTmp = getConfigCode(resultObject, "brown");
                            // The ping version is the code itself; for example, code 2 gives
                            // version 2.
                            if (skPingVersionTmp != -1) {
                                skPingVersion = skPingVersionTmp;
                                settingsStore.put(new ActionItem(PreferenceKey.INT_S3_CONFIG_SK_PING_VERSION, Integer.valueOf(skPingVersionTmp), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::SK PING VER : " + skPingVersion, true);
                            }

                            // #09. IVORY
                            // check if there's an ivory code inside server config.json and sets proper value

                            int skPingPeriodSecondTmp = getConfigCode(resultObject, "ivory");
                            if (skPingPeriodSecondTmp != -1) {
                                skPingPeriodMs = skPingPeriodSecondTmp;
                                // The code is stored as seconds; when loadDefaults runs at the end
                                // of onSuccess it turns the stored value into milliseconds, so 60
                                // becomes 60000.
                                settingsStore.put(new ActionItem(PreferenceKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND, Integer.valueOf(skPingPeriodSecondTmp), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::SK PING PERIOD SEC : " + skPingPeriodMs, true);
                            }

                            // #10. PURPLE
                            // check if there's a purple code inside server config.json and sets proper value

                            int inAppMessageTmp = getConfigCode(resultObject, "purple");
                            // Code 1 turns in-app messages on; any other recognised code turns
                            // them off.
                            if (inAppMessageTmp != -1) {
                                inAppMessageActive = inAppMessageTmp == 1;
                                settingsStore.put(new ActionItem(PreferenceKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, Long.valueOf(inAppMessageTmp), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::InAppMessage Active : " + inAppMessageActive, true);
                            }

                            // #11. Event Sampling Filter
                            if (resultObject.optJSONObject("eventSamplings") != null) {
                                // The data is only stored here; the eventSamplings field takes it
                                // up when loadDefaults runs below.
                                JSONObject filterData = resultObject.getJSONObject("eventSamplings");
                                settingsStore.put(new ActionItem(PreferenceKey.STRING_S3_CONFIG_EVENT_SAMPLING_DATA, filterData.toString(), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::EVENT SAMPLING FILTER : " + filterData.toString(), true);
                            }

                            // #12. TV Attribution
                            // check if there's a TV Attribution code inside server config.json and sets proper value

                            int tvAttributionTmp = getConfigCode(resultObject, "cyan");
                            if (tvAttributionTmp != -1) {
                                tvAttributionActive = tvAttributionTmp == 1;
                                settingsStore.put(new ActionItem(PreferenceKey.LONG_S3_CONFIG_TV_ATTRIBUTION_WITHOUT_SUPPORT_LIBRARY_ACTIVE, Long.valueOf(tvAttributionTmp), 5, S3ConfigHandler.class.getName(), true));
                                AbxLog.d("CONFIG::TVAttribution Active : " + tvAttributionActive, true);
                            }
                        }


                    } catch (JSONException e) {
                        // If parsing fails part-way, values already applied and stored above are
                        // kept, and the steps after the try still run.
                        AbxLog.d("CONFIG : The format received from server is not valid. Can't create new JSONObject.",true);
                        AbxLog.d(Arrays.toString(e.getStackTrace()), true);
                    }


                    // reload all values from the stored preferences
                    loadDefaults();

                    // The update date is recorded in local time as yyyyMMdd after every successful
                    // response, even an empty or unparsable one.
                    String todayStr = ByteUtils.formatNowInLocalZone("yyyyMMdd");
                    settingsStore.put(new ActionItem(PreferenceKey.STRING_REMOTE_CONFIG_UPDATE_DATE, todayStr, 5, S3ConfigHandler.class.getName(), true));

                }
            }, null);

            // The app key fills the placeholder in ApiEndpoints.configUrlFormat; if no key is
            // stored, String.format writes the text null in its place.
            String appKey = settingsStore.getString(PreferenceKey.STRING_APPKEY, null);
            String formattedUrl = String.format(ApiEndpoints.configUrlFormat, appKey);

            // Any exception while building or starting the request goes to the catch below and is
            // logged, so it never reaches the caller.
            apiCallback.execute(requestClient.createRequest(formattedUrl), false);
        } catch (Exception e){
            AbxLog.e(e, false);
        }
    }

    /**
     * Turns a config entry into a code: a string value is hashed with ByteUtils.md5Hex and looked
     * up in ConfigHashTable. Returns -1 when the key is absent, the hash is not in the table or
     * reading fails, which is why every caller treats -1 as no change.
     */
    public final int getConfigCode(JSONObject resultObject, String key){
        if (resultObject.has(key)) {
            try {
                Object value = resultObject.get(key);

                // A value that is not a string, such as a number or a boolean, is hashed as the
                // empty string instead of as its own text.
                String inputString = "";

                if (value instanceof String) {
                    inputString = (String) value;
                }

                inputString = ByteUtils.md5Hex(inputString);

                // The containsKey check guards the unboxing in the return, since get would give
                // null for an unknown hash.
                if (ConfigHashTable.HASH_TO_CODE.containsKey(inputString))
                    return ConfigHashTable.HASH_TO_CODE.get(inputString);

            } catch (JSONException e) {
                AbxLog.e(e, true);
            }
        }
        return -1;
    }


    //return TRUE if this particular event has been blocked
    //return FALSE if this event is not supposed to be blocked
    public boolean isBlockedEvent(String eventName, String eventType){
        // A missing or empty list means that nothing is blocked.
        if ((blockedEvents == null) || (blockedEvents.length() == 0))
            return false;

        for (int i = 0; i < blockedEvents.length(); i++) {
            try {
                // Each entry must split into exactly a type and a name. For example,
                // custom:purchase blocks a custom event named purchase; entries with another
                // prefix, extra colons or no colon are ignored.
                String[] blockedName = blockedEvents.getString(i).split(":");
                if (blockedName.length == 2 && (blockedName[0].equals("abx") || blockedName[0].equals("custom"))) {
                    // The entry's type must match the event's type, so an abx entry never blocks a
                    // custom event with the same name, and the reverse holds too.
                    if (eventType.equals("custom") && blockedName[0].equals("custom")) {
                        if (blockedName[1].equals(eventName)) {
                            AbxLog.d("S3ConfigHandler :: custom event is blocked ! : " + eventName, true);
                            return true;
                        }
                        continue;
                    } else if (eventType.equals("abx") && blockedName[0].equals("abx")) {
                        if (blockedName[1].equals(eventName)) {
                            AbxLog.d("S3ConfigHandler :: ABX event is blocked ! : " + eventName, true);
                            return true;
                        }
                        continue;
                    }

                }

            } catch (JSONException e) {
                // An entry that cannot be read as a string is logged and skipped, and the scan
                // goes on.
                AbxLog.e("Blocked Event Exception: ", e, true);
            }
        }

        return false;
    }

}
