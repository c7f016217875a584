/*
 * Immutable contents of one push history row. getJson writes them as JSON under the payload's key
 * names, and toString reuses getJson for readable output.
 */
package io.selvedex.sdk.domain.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Contents of a push history row, written with the push payload's own keys.
 * subTitle, flag, extra and items are slots whose meaning the callers do not show; they are
 * written only when set.
 */
public class ActionContent implements IDataModel {

    public final long notificationId;
    public final String title;
    public final String subTitle;
    public final String body;
    public final String bigTextTitle;
    public final String bigTextBody;
    public final String summaryText;
    public final String largeIconUrl;
    public final String bigPictureUrl;
    public final JSONObject deepLinkJson;
    public final String deepLinkUrl;
    public final boolean flag;
    public final String extra;
    public final List<?> items;

    public ActionContent(long notificationId, String title, String subTitle, String body, String bigTextTitle,
                         String bigTextBody, String summaryText, String largeIconUrl, String bigPictureUrl,
                         JSONObject deepLinkJson, String deepLinkUrl, boolean flag, String extra, List<?> items) {
        this.notificationId = notificationId;
        this.title = title;
        this.subTitle = subTitle;
        this.body = body;
        this.bigTextTitle = bigTextTitle;
        this.bigTextBody = bigTextBody;
        this.summaryText = summaryText;
        this.largeIconUrl = largeIconUrl;
        this.bigPictureUrl = bigPictureUrl;
        this.deepLinkJson = deepLinkJson;
        this.deepLinkUrl = deepLinkUrl;
        this.flag = flag;
        this.extra = extra;
        this.items = items;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Some keys differ from the field names: largeIconUrl is written as "large_icon" and
        // bigPictureUrl as "img".
        json.put("notification_id", notificationId);
        // With org.json, put with a null value removes the key instead of storing JSON null, so
        // unset text fields are left out of the object.
        json.put("title", title);
        json.put("sub_title", subTitle);
        json.put("body", body);
        json.put("big_text_title", bigTextTitle);
        json.put("big_text_body", bigTextBody);
        json.put("summary_text", summaryText);
        json.put("large_icon", largeIconUrl);
        json.put("img", bigPictureUrl);
        json.put("deep_link_json", deepLinkJson);
        json.put("deep_link_url", deepLinkUrl);
        // A false flag writes nothing rather than false, so readers must treat a missing "flag" as
        // false.
        if (flag) {
            json.put("flag", true);
        }
        json.put("extra", extra);
        // A null or empty list is left out, and a non-empty list is wrapped as a JSON array of its
        // elements.
        if (items != null && !items.isEmpty()) {
            json.put("items", new JSONArray(items));
        }
        return json;
    }

    @Override
    public String toString() {
        try {
            // If building the JSON fails, the default Object text is returned, so toString never
            // throws.
            return getJson().toString();
        } catch (JSONException e) {
            return super.toString();
        }
    }
}
