/*
 * Turns a JSON object into an id type plus a JSON object of per-event probabilities.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.domain.model.IdType;
import io.selvedex.sdk.engine.MaybeValue;

import org.json.JSONObject;

public class SamplingConfig {

    public final JSONObject eventProbabilities;
    public final IdType type;

    /**
     * Performs no null checks; only fromJson swaps in an empty probabilities object.
     */
    public SamplingConfig(IdType type, JSONObject eventProbabilities) {
        this.type = type;
        this.eventProbabilities = eventProbabilities;
    }

    public static SamplingConfig fromJson(JSONObject json) {
        // A type of 0 maps to ADID and 1 to LOG_ID. A missing key, which optInt turns into -1, or
        // any other number leaves NONE.
        IdType type = IdType.NONE;
        switch (json.optInt("type", -1)) {
            case 0:
                type = IdType.ADID;
                break;
            case 1:
                type = IdType.LOG_ID;
                break;
        }
        // optJSONObject gives null when the key is missing or not an object. An empty JSONObject
        // is used in that case, so fromJson never yields null probabilities.
        MaybeValue<JSONObject> maybeProbabilities = MaybeValue.of(json.optJSONObject("eventProbabilities"));
        JSONObject emptyProbabilities = new JSONObject();
        JSONObject probabilities = maybeProbabilities.isPresent() ? maybeProbabilities.value : emptyProbabilities;

        return new SamplingConfig(type, probabilities);
    }
}
