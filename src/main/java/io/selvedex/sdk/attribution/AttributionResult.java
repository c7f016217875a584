package io.selvedex.sdk.attribution;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The attribution answer handed to the app: the response code (-1 when no answer came) and the
 * raw body, or an error message on failure. A 2xx answer whose body is a non-empty JSON object
 * carries attribution data.
 */
public class AttributionResult {

    public enum ErrorCode {
        UNKNOWN_ERROR("Unknown error: attribution data could not be received");

        private final String message;

        ErrorCode(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public enum Status {
        HAS_ATTRIBUTION, NO_ATTRIBUTION
    }

    public final int responseCode;
    public final String result;
    private final JSONObject attributionData;

    public AttributionResult(int responseCode, String result) {
        this.responseCode = responseCode;
        this.result = result;
        this.attributionData = parseAttribution(responseCode, result);
    }

    /**
     * Data only for a 2xx code with a non-null body that parses as a non-empty JSON object. For
     * example, 200 with "{}", "[]" or plain text and 500 with any body all give null.
     */
    private static JSONObject parseAttribution(int responseCode, String result) {
        if (responseCode < 200 || responseCode >= 300 || result == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(result);
            return json.length() > 0 ? json : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getResultString() {
        return result;
    }

    /**
     * Decided by the parsed data, not by the code: a 200 with an empty object is NO_ATTRIBUTION.
     */
    public Status getStatus() {
        return attributionData != null ? Status.HAS_ATTRIBUTION : Status.NO_ATTRIBUTION;
    }

    public JSONObject getAttributionData() {
        return attributionData;
    }
}
