package io.selvedex.sdk.event;

import android.content.Context;

/**
 * A click on a local push, handed to LocalPushCallback. deepLink is "" when the push had none.
 */
public class LocalPushClickEvent {

    public final Context context;
    /**
     * Test with isEmpty rather than a null check to spot a push without a link.
     */
    public final String deepLink;

    public LocalPushClickEvent(Context context, String deepLink) {
        this.context = context;
        this.deepLink = deepLink;
    }
}
