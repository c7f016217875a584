/*
 * Defines what a message view factory provides (showing, dismissing and exposing its message) and
 * the click listener the factories share. ButtonClickListener performs the action named by its
 * type: it closes the current message through the manager, opens the argument as a URI, or stores
 * the current day and local time for the campaign. It then runs the optional callback, which the
 * factories use to log the click. Finally it posts the action to ActionBroadcaster with a flag
 * saying whether the type is one of the closing types.
 */
package io.selvedex.sdk.ui.inappmessage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.InAppCloseReason;
import io.selvedex.sdk.engine.ActionBroadcaster;
import io.selvedex.sdk.inappmessage.InAppMessageListener;
import io.selvedex.sdk.inappmessage.InAppMessageManager;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public interface InAppMessageViewFactory {
    void show(Activity activity, DfnInAppMessage message, boolean isCarried);
    void dismiss(Activity activity, InAppCloseReason reason);
    DfnInAppMessage getMessage();

    /**
     * Holds everything a click needs in fields set by the constructor; the store is used only by
     * the dont_show_me_today_and_close action.
     */
    class ButtonClickListener implements View.OnClickListener {
        public String campaignId;
        public String actionId;
        public String actionType;
        public String actionArgument;
        public InAppMessageListener listener;
        public InAppMessageDao store;
        public Runnable clickCallback;

        public ButtonClickListener(String campaignId, String id, String type, String argument, InAppMessageListener inAppMessageListener, InAppMessageDao store, Runnable clickCallback) {
            this.campaignId = campaignId;
            actionId = id;
            actionType = type;
            actionArgument = argument;
            listener = inAppMessageListener;
            this.store = store;
            this.clickCallback = clickCallback;
        }

        /**
         * A NullPointerException anywhere is logged and swallowed, for example one from a null
         * argument passed to Uri.parse. It also skips the callback and the broadcast.
         */
        @Override
        public void onClick(View v) {
            try {
                if ("close".equals(actionType)) {
                    InAppMessageManager.SingletonHolder.instance.close(InAppCloseReason.ON_CLICK_FROM_CLOSE_BUTTON);
                } else if ("weblink".equals(actionType)) {
                    // The message is closed before the activity starts, and a URI with no handler
                    // is only logged.
                    InAppMessageManager.SingletonHolder.instance.close(InAppCloseReason.OPEN_DEEPLINK);
                    Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionArgument));
                    try {
                        v.getContext().startActivity(openUrlIntent);
                    } catch (ActivityNotFoundException ex) {
                        AbxLog.d("ModalMessageViewFactory: ActivityNotFoundException, button action url was " + actionArgument, true);
                    }
                } else if ("deeplink_and_close".equals(actionType) || "weblink_and_close".equals(actionType)) {
                    InAppMessageManager.SingletonHolder.instance.close(InAppCloseReason.OPEN_DEEPLINK_AND_CLOSE);
                    Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionArgument));
                    try {
                        v.getContext().startActivity(openUrlIntent);
                    } catch (ActivityNotFoundException ex) {
                        AbxLog.d("ModalMessageViewFactory: ActivityNotFoundException, button action url was " + actionArgument, true);
                    }
                } else if ("dont_show_me_today_and_close".equals(actionType)) {
                    // "EE" in English gives a short weekday name such as "Mon", formatted in the
                    // default time zone. clientLocalTime shifts the UTC millis by the current
                    // offset; with an offset of +9 hours, 32,400,000 ms are added.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EE", Locale.ENGLISH);
                    // The offset at this moment, daylight saving included.
                    int tsOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
                    long clientLocalTime = System.currentTimeMillis() + tsOffset;
                    String day = dateFormat.format(System.currentTimeMillis());
                    store.updateUnavailableTime(campaignId, day, clientLocalTime);
                    InAppMessageManager.SingletonHolder.instance.close(InAppCloseReason.ON_CLICK_FROM_CLOSE_BUTTON);
                } else {
                    AbxLog.d("messageViewFactory: unknown button action '" + actionType + "'", true);
                }
                if (clickCallback != null) {
                    clickCallback.run();
                }
                // The final flag is true for close, deeplink_and_close, weblink_and_close and
                // dont_show_me_today_and_close; "weblink" and unknown types pass false.
                ActionBroadcaster.Holder.INSTANCE.postAction(actionId, actionType, actionArgument, "close".equals(actionType) || "deeplink_and_close".equals(actionType) || "weblink_and_close".equals(actionType) || "dont_show_me_today_and_close".equals(actionType));
            } catch (NullPointerException e) {
                AbxLog.d("NullPointerException in inAppMessage click action : " + e.toString(), true);
            }
        }
    }
}
