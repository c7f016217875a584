/*
 * Describes an expanded-text local notification: the shared PushMessageProperties fields plus the
 * long body text bigText. It is filled by chained setters or fromJSONObject, and toJSONObject
 * emits the same eight keys that setFromJSONObject reads.
 */
package io.selvedex.sdk.push.data;

import io.selvedex.sdk.component.AbxLog;

import org.json.JSONException;
import org.json.JSONObject;

public class BigTextNotification extends PushMessageProperties {
    public String bigText;

    public BigTextNotification(){
        super();
        // bigText starts empty rather than null, so getBigText returns null only if a setter
        // stored null.
        bigText = "";
    }

    public static BigTextNotification fromJSONObject(JSONObject jsonObject){
        BigTextNotification properties = new BigTextNotification();
        properties.setFromJSONObject(jsonObject);
        return properties;
    }

    /**
     * Setters return this so calls can be chained.
     */
    public BigTextNotification setSecond(long second){
        this.second = second;
        return this;
    }

    public BigTextNotification setEventId(int eventId){
        this.eventId = eventId;
        return this;
    }

    public BigTextNotification setTitle(String title){
        this.title = title;
        return this;
    }

    public BigTextNotification setContentText(String contentText){
        this.contentText = contentText;
        return this;
    }

    public BigTextNotification setSummaryText(String summaryText){
        this.summaryText = summaryText;
        return this;
    }

    public BigTextNotification setBigContentTitle(String bigContentTitle){
        this.bigContentTitle = bigContentTitle;
        return this;
    }

    public BigTextNotification setBigText(String bigText){
        this.bigText = bigText;
        return this;
    }

    public BigTextNotification setDeepLinkUri(String deepLinkUri){
        this.deepLinkUri = deepLinkUri;
        return this;
    }

    public String getBigText() {
        return bigText;
    }

    public BigTextNotification setFromJSONObject(JSONObject jsonObject){
        // Missing keys become 0 or "", so each call replaces every field; {"bigText":"Long story"}
        // gives bigText "Long story", second 0, eventId 0 and empty strings for the rest.
        this.setSecond(jsonObject.optLong("second", 0));
        this.setEventId(jsonObject.optInt("eventId", 0));
        this.setTitle(jsonObject.optString("title"));
        this.setContentText(jsonObject.optString("contentText"));
        this.setSummaryText(jsonObject.optString("summaryText"));
        this.setBigContentTitle(jsonObject.optString("bigContentTitle"));
        this.setBigText(jsonObject.optString("bigText"));
        this.setDeepLinkUri(jsonObject.optString("deepLinkUri"));
        return this;
    }

    public JSONObject toJSONObject(){
        JSONObject result = new JSONObject();
        try{
            // Null string fields drop out of the result because org.json put with a null value
            // removes the key.
            result.put("second", second)
                    .put("eventId", eventId)
                    .put("title", title)
                    .put("contentText", contentText)
                    .put("summaryText", summaryText)
                    .put("bigContentTitle", bigContentTitle)
                    .put("bigText", bigText)
                    .put("deepLinkUri", deepLinkUri);
        }catch (JSONException e){
            // Logged failures still return the keys written before the error.
            AbxLog.e(e, true);
        }
        return result;
    }

}
