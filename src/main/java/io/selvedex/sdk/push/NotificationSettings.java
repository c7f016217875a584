package io.selvedex.sdk.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.controller.PushContext;
import io.selvedex.sdk.domain.CompatConstants;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.repository.PreferenceStore;

/**
 * Push display settings of one PushContext: the large icon name kept in the data registry, the
 * notification channel light, and the local push store (push_store) behind dao.
 */
public class NotificationSettings {

    public PushContext pushContext;
    public PreferenceStore dataRegistry;
    public PushStorage dao;

    /**
     * The store opens the default push database file; the file is only opened on first use.
     */
    public NotificationSettings(PushContext pushContext, PreferenceStore dataRegistry) {
        this.pushContext = pushContext;
        this.dataRegistry = dataRegistry;
        // Only dao is created here; the large icon name and lights come from separate calls.
        this.dao = new PushDatabase(pushContext.context, null);
        // The channel the push styles post to (DefaultPushStyle); from API 26 a notification
        // without it is dropped, and CommonDataBuilder reports OS push off while no channel exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) pushContext.context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when missing; an existing one is left as it is.
            if (notificationManager.getNotificationChannel(CompatConstants.PUSH_NOTIFICATION_CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CompatConstants.PUSH_NOTIFICATION_CHANNEL_ID,
                        CompatConstants.ABX_DEFAULT_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(CompatConstants.ABX_DEFAULT_NOTIFICATION_CHANNEL_DESCRIPTION);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Drawable name of the large icon, or null when none was stored.
     */
    public String getLargeIconName() {
        // The null default means no icon name was stored.
        return dataRegistry.getString(PreferenceKey.STRING_PUSH_DB_LARGE_ICON_NAME, null);
    }

    /**
     * Creates the channel, or takes the existing one, and turns its light on in the given ARGB
     * color. Channels exist from API 26; below that nothing is done.
     */
    public void setLight(String channelId, String channelName, int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) pushContext.context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        if (channel == null) {
            channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        } else {
            // An existing channel keeps its other settings; only its name is replaced before the
            // light is set.
            channel.setName(channelName);
        }
        channel.enableLights(true);
        channel.setLightColor(color);
        // Passing the channel back is what saves it; the changes above do nothing until this call.
        notificationManager.createNotificationChannel(channel);
        AbxLog.d("notification light is set. channel: " + channelId + " color: " + color, false);
    }

    /**
     * Deletes the reserved local push with this event id from push_store. Returns the number of
     * rows deleted, or -1 on failure.
     */
    public long deletePushEvent(int eventId) {
        try {
            // The cast relies on dao being a PushDatabase, as the constructor sets it; any other
            // PushStorage put in the public field throws ClassCastException here, which is
            // returned as -1.
            return ((PushDatabase) dao).getWritableDatabase().delete("push_store", PushStorage.COLUMN_EVENT_ID + " = ?",
                    new String[]{String.valueOf(eventId)});
        } catch (Exception e) {
            AbxLog.e(e, true);
            return -1;
        }
    }
}
