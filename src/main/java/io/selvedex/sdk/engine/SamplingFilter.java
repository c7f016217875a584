/*
 * Decides whether an event should be dropped by sampling. It loads a per-event probability table
 * from the stored sampling config and replaces it whenever that stored string changes. For the
 * ADID id type, it places the device in one of 100 buckets derived from a SHA-256 hash of the
 * ADID. An event is blocked when its probability is at or below the bucket, so a probability of p
 * lets through devices in buckets 0 to p-1.
 */
package io.selvedex.sdk.engine;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.IdType;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.event.SamplingConfig;
import io.selvedex.sdk.repository.PreferenceStore;
import io.selvedex.sdk.util.ByteUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SamplingFilter {
    public SamplingConfig config;
    public final PreferenceStore storage;
    public final HashSet<String> exemptEvents;

    public SamplingFilter(PreferenceStore storage) {
        this.storage = storage;
        // A missing config uses the default given here; any JSON error leaves the filter with an
        // empty config.
        String configStr = storage.getString(PreferenceKey.STRING_S3_CONFIG_EVENT_SAMPLING_DATA, "");
        JSONObject json;
        try {
            json = new JSONObject(configStr);
        } catch (JSONException e) {
            json = new JSONObject();
        }

        this.config = SamplingConfig.fromJson(json);
        // Keeps config current: each later write under the same key runs onConfigChanged.
        storage.addListener(PreferenceKey.STRING_S3_CONFIG_EVENT_SAMPLING_DATA, this::onConfigChanged);

        exemptEvents = new HashSet<>();
        // Events in this set are never sampled out.
        exemptEvents.add("abx:first_open");
        exemptEvents.add("abx:deeplink_open");
        exemptEvents.add("abx:daily_first_open");
        exemptEvents.add("abx:set_push");
        exemptEvents.add("abx:login");
        exemptEvents.add("abx:user_property_changed");
    }

    private void onConfigChanged(final ActionItem oldItem, final ActionItem newItem) {
        try {
            String oldValue = oldItem != null ? oldItem.asString() : "";
            String newValue = newItem.asString();
            // A null or unchanged value is ignored; invalid JSON is logged and the previous config
            // is kept.
            if (!(newValue == null || newValue.equals(oldValue))) {
                this.config = SamplingConfig.fromJson(new JSONObject(newValue));
            }
        } catch (ActionItem.DataValueException | JSONException e) {
            AbxLog.e(e, true);
        }
    }


    public boolean shouldBlock(final String eventName) {
        if (exemptEvents.contains(eventName)) {
            AbxLog.d(eventName + " should not be blocked by sampling filter!", true);
            return false;
        }

        // An event absent from the table gets -1 and is never blocked.
        int probability = config.eventProbabilities.optInt(eventName, -1);
        if (probability == -1) return false;

        IdType idType = config.type;
        int remainder;
        // Only the ADID type can block; any other type falls through to false.
        if (idType == IdType.ADID) {
                String adid = storage.getString(PreferenceKey.STRING_ADID, null);
                // No stored ADID means no bucket, so the event is sent.
                if (adid == null) return false;

                int hash = -1;
                if (!adid.isEmpty()) {
                    // bucket the ADID by the first four bytes of its SHA-256 digest
                    try {
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        digest.update(adid.getBytes(Charset.forName("UTF-8")));
                        byte[] bs = digest.digest();

                        long x0 = ByteUtils.toUnsignedLong(bs[0]);
                        long x1 = ByteUtils.toUnsignedLong(bs[1]) << 8;
                        long x2 = ByteUtils.toUnsignedLong(bs[2]) << 16;
                        long x3 = ByteUtils.toUnsignedLong(bs[3]) << 24;

                        // The four bytes form an unsigned 32-bit number, low byte first, which is
                        // then reduced modulo 10,000,000 as a double and cast back to int.
                        // Example: bytes 01 02 03 04 give 0x04030201 = 67,305,985, which mod
                        // 10,000,000 is 7,305,985, so the bucket below is 85.
                        hash = (int) ((x3 | x2 | x1 | x0) % Math.pow(10, 7));

                    } catch (NoSuchAlgorithmException e) {
                        AbxLog.e(e, true);
                    }
                }

                // An empty ADID keeps hash at -1, so remainder is -1 and no probability of 0 or
                // more blocks the event.
                remainder = hash % 100;
                // Example: bucket 85 with probability 30 blocks; with probability 90 the event
                // passes.
                if (probability <= remainder) {
                    AbxLog.d(String.format(Locale.US, "%s is blocked by sampling filter! "
                            + "(remainder = %d%%, probability = %d%%)",
                            eventName, remainder, probability), true);

                    return true;
                }
        }
        return false;
    }

    /**
     * A "start_session" event becomes group plus open type, with "string:" removed. Without an
     * open type the result is "".
     */
    public final String resolveEventName(final Event event) {
        // Example: group abx with open type string:push gives abx:push; any other event gives
        // group:name.
        return "start_session".equals(event.name)
                ? MaybeValue.of(event.param)
                .map(m -> (String) m.get("abx:open_type"))
                .map(s -> s.replace("string:", ""))
                .map(s -> event.group + ':' + s)
                .orElse("")
                : event.group + ':' + event.name;
    }
}
