/*
 * Describes a big-picture local notification: the shared message fields from PushMessageProperties
 * plus an image URL and a resource id. Instances come from chained setters or fromJSONObject, and
 * toJSONObject writes exactly the nine keys that setFromJSONObject reads, so a serialized object
 * can be parsed back.
 */
package io.selvedex.sdk.push.data;

import io.selvedex.sdk.component.AbxLog;

import org.json.JSONException;
import org.json.JSONObject;

public class BigPictureProperties extends PushMessageProperties {
    public String bigPictureUrl;
    public int resourceId;

    public BigPictureProperties(){
        super();
        bigPictureUrl = "";
        resourceId = 0;
    }

    public static BigPictureProperties fromJSONObject(JSONObject jsonObject){
        BigPictureProperties properties = new BigPictureProperties();
        properties.setFromJSONObject(jsonObject);
        return properties;
    }

    /**
     * Each setter returns this, so calls chain, e.g. new
     * BigPictureProperties().setEventId(3).setTitle("Sale").
     */
    public BigPictureProperties setSecond(long second){
        this.second = second;
        return this;
    }

    public BigPictureProperties setEventId(int eventId){
        this.eventId = eventId;
        return this;
    }

    public BigPictureProperties setResourceId(int resourceId){
        this.resourceId = resourceId;
        return this;
    }

    public BigPictureProperties setTitle(String title){
        this.title = title;
        return this;
    }

    public BigPictureProperties setContentText(String contentText){
        this.contentText = contentText;
        return this;
    }

    public BigPictureProperties setSummaryText(String summaryText){
        this.summaryText = summaryText;
        return this;
    }

    public BigPictureProperties setBigContentTitle(String bigContentTitle){
        this.bigContentTitle = bigContentTitle;
        return this;
    }

    public BigPictureProperties setBigPictureUrl(String bigPictureUrl){
        this.bigPictureUrl = bigPictureUrl;
        return this;
    }

    public BigPictureProperties setDeepLinkUri(String deepLinkUri){
        this.deepLinkUri = deepLinkUri;
        return this;
    }

    public int getResourceId() {
        return resourceId;
    }

    public String getBigPictureUrl() {
        return bigPictureUrl;
    }

    public BigPictureProperties setFromJSONObject(JSONObject jsonObject){
        // Every field is overwritten: missing or non-numeric number keys become 0 and missing
        // strings become "", so reusing an object resets fields the JSON leaves out. For example
        // {"eventId":7,"title":"Hi"} gives second 0, eventId 7, resourceId 0, title "Hi" and empty
        // strings elsewhere.
        this.setSecond(jsonObject.optLong("second", 0));
        this.setEventId(jsonObject.optInt("eventId", 0));
        this.setResourceId(jsonObject.optInt("resourceId", 0));
        this.setTitle(jsonObject.optString("title"));
        this.setContentText(jsonObject.optString("contentText"));
        this.setSummaryText(jsonObject.optString("summaryText"));
        this.setBigContentTitle(jsonObject.optString("bigContentTitle"));
        this.setBigPictureUrl(jsonObject.optString("bigPictureUrl"));
        this.setDeepLinkUri(jsonObject.optString("deepLinkUri"));
        return this;
    }

    public JSONObject toJSONObject(){
        JSONObject result = new JSONObject();
        try{
            // A string field that is null is left out, since org.json put with a null value
            // removes the key; reading the result back then gives "".
            result.put("second", second)
                    .put("eventId", eventId)
                    .put("resourceId", resourceId)
                    .put("title", title)
                    .put("contentText", contentText)
                    .put("summaryText", summaryText)
                    .put("bigContentTitle", bigContentTitle)
                    .put("bigPictureUrl", bigPictureUrl)
                    .put("deepLinkUri", deepLinkUri);
        }catch (JSONException e){
            // On failure the keys added so far are kept and the partial object is returned.
            AbxLog.e(e, true);
        }
        return result;
    }
}
