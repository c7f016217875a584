/*
 * Builds a GDPR erasure SubjectRequest that names the device by its stored ADID. Each build gets a
 * fresh random request id and a UTC timestamp. The data array holds one android_advertising_id
 * identity, and the extensions object carries the appkey under the "gdpr.selvedex.io" key.
 */
package io.selvedex.sdk.builder;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.domain.model.SubjectRequest;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.repository.PreferenceStore;
import io.selvedex.sdk.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErasureModelBuilder {

    public PreferenceStore storage;

    public ErasureModelBuilder(PreferenceStore store) {
        this.storage = store;
    }

    public SubjectRequest build() {
        String appkey = storage.getString(PreferenceKey.STRING_APPKEY, null);
        String adid = storage.getString(PreferenceKey.STRING_ADID, null);
        String requestDatetime = null;
        JSONArray data = new JSONArray();
        String apiVersion = "1.0";
        String statusCallbackUrls = "";
        JSONObject extensions = new JSONObject();
        // A new random UUID on every call, so two builds never share a request id.
        String requestId = UUID.randomUUID().toString();
        String subjectType = "erasure";

        // Millisecond precision in GMT, with a literal 'Z' appended rather than a computed zone
        // offset. Locale.US keeps the digits ASCII.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        requestDatetime = dateFormat.format(new Date());

        JSONObject identity = new JSONObject();
        try {
            identity.put("identity_type", "android_advertising_id");
            // The ADID goes through CommonUtils.replaceWithJSONNull first, because org.json's put
            // with a plain null value removes the key instead of storing it.
            identity.put("identity_value", CommonUtils.replaceWithJSONNull(adid));
            identity.put("identity_format", "raw");
            data.put(identity);

            JsonBuilder extension = new JsonBuilder();
            extension.put("appkey", appkey);
            extension.put("type", "remaster");
            extensions.put("gdpr.selvedex.io", extension);

        } catch (JSONException e) {
            AbxLog.e(e, true);
        }

        return new SubjectRequest(
                requestId,
                subjectType,
                requestDatetime,
                data,
                apiVersion,
                statusCallbackUrls,
                extensions
        );
    }
}
