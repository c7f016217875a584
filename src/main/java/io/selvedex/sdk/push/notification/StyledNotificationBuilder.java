/*
 * Abstract base for builders that add an expanded style. It only passes its arguments to
 * DefaultPushStyle, whose constructor runs build().
 */
package io.selvedex.sdk.push.notification;

import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.push.NotificationSettings;

public abstract class StyledNotificationBuilder extends DefaultPushStyle {
    public StyledNotificationBuilder(Context context, Intent intent, NotificationSettings notificationSettings) {
        super(context, intent, notificationSettings);
    }

}
