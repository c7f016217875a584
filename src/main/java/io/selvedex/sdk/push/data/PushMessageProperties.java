/*
 * Holds one push message's title, texts, event id, a long `second` value and deep-link URI in
 * public fields, with plain getters.
 */
package io.selvedex.sdk.push.data;

public class PushMessageProperties {

    /**
     * Every field starts at zero or an empty string, never null, so getters on a fresh instance
     * return no nulls.
     */
    public long second = 0l;
    public int eventId = 0;
    public String contentText = "";
    public String summaryText = "";
    public String bigContentTitle = "";
    public String title = "";
    public String deepLinkUri = "";

    public String getBigContentTitle() {
        return bigContentTitle;
    }

    public String getContentText() {
        return contentText;
    }

    public String getDeepLinkUri() {
        return deepLinkUri;
    }

    public int getEventId() {
        return eventId;
    }

    public long getSecond() {
        return second;
    }

    public String getSummaryText() {
        return summaryText;
    }

    public String getTitle() {
        return title;
    }
}
