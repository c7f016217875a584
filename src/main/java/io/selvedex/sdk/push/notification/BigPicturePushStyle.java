/*
 * Adds Android's expanded big-picture layout to the notification prepared by DefaultPushStyle. The
 * base constructor first runs build(), which fills the texts and the builder. Only then are the
 * picture stored and the style attached, so setBigPictureStyle depends on build() having already
 * made a builder.
 */
package io.selvedex.sdk.push.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import io.selvedex.sdk.push.NotificationSettings;
import io.selvedex.sdk.push2.PushPayloadUtils;
import io.selvedex.sdk.utils.CommonUtils;

public class BigPicturePushStyle extends StyledNotificationBuilder {
    public BigPicturePushStyle(Context context, Intent intent, NotificationSettings notificationSettings, Bitmap bigPicture) {
        super(context, intent, notificationSettings);
        // This is assigned after the base constructor has run build(), so build() never sees the
        // picture; only setBigPictureStyle uses it.
        super.bigPicture = bigPicture;
        setBigPictureStyle();
    }

    public void setBigPictureStyle() {
        // Below API 16 there is no BigPictureStyle, so the method returns and the plain
        // notification stays as built.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

        Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle();
        bigPictureStyle.setBigContentTitle(PushPayloadUtils.fromHtml(bigContentTitle));

        // When the payload has no expanded title, the collapsed title replaces the one just set,
        // so the expanded view is not left untitled.
        if (CommonUtils.isNullOrEmpty(bigContentTitle))
            bigPictureStyle.setBigContentTitle(PushPayloadUtils.fromHtml(title));

        if (!CommonUtils.isNullOrEmpty(summaryText)) {
            bigPictureStyle.setSummaryText(PushPayloadUtils.fromHtml(summaryText));
        }

        bigPictureStyle.bigPicture(bigPicture);
        builder.setStyle(bigPictureStyle);
    }
}
