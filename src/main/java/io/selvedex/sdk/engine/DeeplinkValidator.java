package io.selvedex.sdk.engine;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.repository.PreferenceStore;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Map;

/**
 * Tells whether parsed deeplink parameters were already handled. A link whose tracking id
 * (abx_tid, parsed as "abx:deeplink_adkey") equals the last one stored is filtered, so the same
 * link opened again is not counted as a second deeplink_open; any other tracking id is stored.
 */
public class DeeplinkValidator {
    public final PreferenceStore prefs;

    public DeeplinkValidator(PreferenceStore prefs) {
        this.prefs = prefs;
    }

    /**
     * Returns true when the deeplink must not be treated as a deeplink_open.
     */
    public synchronized boolean isAlreadyHandled(Map<String, Object> deeplinkData) {
        // Only this key counts; other fields of the parsed deeplink play no part in the check.
        Object value = deeplinkData.get("abx:deeplink_adkey");
        String tid = value == null ? null : value.toString();
        // A link without a tracking id is never filtered and nothing is stored for it, so it
        // counts every time it is opened.
        if (CommonUtils.isNullOrEmpty(tid)) {
            return false;
        }
        // Only the last id is kept. Opening A, then B, then A again counts A twice.
        String lastTid = prefs.getString(PreferenceKey.STRING_LAST_ABX_TID, null);
        if (tid.equals(lastTid)) {
            AbxLog.d("deeplink abx_tid already handled: " + tid, true);
            return true;
        }
        // The new id is stored before returning. Because the method is synchronized, two threads
        // with the same id cannot both get false.
        prefs.put(new ActionItem(PreferenceKey.STRING_LAST_ABX_TID, tid, 5, DeeplinkValidator.class.getName(), true));
        return false;
    }
}
