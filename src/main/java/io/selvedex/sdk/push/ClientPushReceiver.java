package io.selvedex.sdk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.CompatConstants;
import io.selvedex.sdk.controller.PushContext;
import io.selvedex.sdk.controller.PushNotificationTask;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONObject;

/**
 * Fired by the alarm of a reserved local push (the PendingIntent ReservedPushCanceller cancels).
 * Shows the push when pushes may be shown now, and drops its reservation from push_store.
 */
public class ClientPushReceiver extends BroadcastReceiver {

    public ClientPushReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the local push alarm action is handled; any other broadcast returns before any work
        // or goAsync.
        if (!CompatConstants.PUSH_LOCAL_MESSAGE_RECEIVE.equals(intent.getAction())) return;

        PushController pushController = PushController.getInstance();
        final PushContext pushContext = pushController.pushContext;
        // The task is built here, on the main thread; with pushes disabled nothing is shown, but
        // the reservation below is still deleted.
        final PushNotificationTask task = pushController.isPushEnabled()
                ? new PushNotificationTask(pushContext, context.getApplicationContext(), intent) : null;
        // An eventId of 0 means the push carries no reservation, so there is nothing to delete.
        final int eventId = getEventId(intent);

        // goAsync keeps the receiver alive while the thread works; finish must run exactly once,
        // hence the finally.
        final PendingResult pendingResult = goAsync();
        new Thread(() -> {
            try {
                if (task != null) task.run();
                // The alarm has fired, so the push is no longer reserved.
                if (pushContext != null && eventId != 0) pushContext.notificationSettings.deletePushEvent(eventId);
            } catch (Exception e) {
                AbxLog.e(e, true);
            } finally {
                // null when onReceive is called directly rather than by a broadcast
                if (pendingResult != null) pendingResult.finish();
            }
        }).start();
    }

    /**
     * The eventId of the properties the push carries, or 0 when it has none.
     */
    public final int getEventId(Intent intent) {
        String properties = intent.getStringExtra("bigPushProperties");
        // bigPictureProperties is read only when bigPushProperties is missing or empty.
        if (CommonUtils.isNullOrEmpty(properties)) properties = intent.getStringExtra("bigPictureProperties");
        if (CommonUtils.isNullOrEmpty(properties)) return 0;
        try {
            return new JSONObject(properties).optInt("eventId", 0);
        } catch (Exception e) {
            AbxLog.e(e, false);
            return 0;
        }
    }
}
