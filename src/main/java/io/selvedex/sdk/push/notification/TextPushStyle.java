/*
 * Adds Android's expanded big-text layout to the notification prepared by DefaultPushStyle. The
 * base constructor runs build() to fill the texts and the builder. setBigTextStyle then attaches a
 * BigTextStyle made from the expanded title, body and summary.
 */
package io.selvedex.sdk.push.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import io.selvedex.sdk.push.NotificationSettings;
import io.selvedex.sdk.push2.PushPayloadUtils;
import io.selvedex.sdk.utils.CommonUtils;

public class TextPushStyle extends StyledNotificationBuilder {
    public TextPushStyle(Context context, Intent intent, NotificationSettings notificationSettings) {
        super(context, intent, notificationSettings);
        setBigTextStyle();
    }

    public void setBigTextStyle() {
        // Below API 16 there is no BigTextStyle, so only the plain notification remains.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
        bigTextStyle.setBigContentTitle(PushPayloadUtils.fromHtml(bigContentTitle));

        // When no expanded title is given, the collapsed title replaces it.
        if (CommonUtils.isNullOrEmpty(bigContentTitle))
            bigTextStyle.setBigContentTitle(PushPayloadUtils.fromHtml(title));

        // An empty body is left unset, so the expanded view does not show blank text. For
        // big-picture payloads the summary is carried here as the body.
        if (!CommonUtils.isNullOrEmpty(bigText)) {
            bigTextStyle.bigText(PushPayloadUtils.fromHtml(bigText));
        }

        if (!CommonUtils.isNullOrEmpty(summaryText)) {
            bigTextStyle.setSummaryText(PushPayloadUtils.fromHtml(summaryText));
        }

        builder.setStyle(bigTextStyle);
    }
}
