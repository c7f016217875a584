package io.selvedex.sdk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.CompatConstants;
import io.selvedex.sdk.controller.PushContext;
import io.selvedex.sdk.controller.PushNotificationTask;
import io.selvedex.sdk.controller.SdkController;
import io.selvedex.sdk.push.data.RemotePushModel;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the remote push data PushContext.onMessageReceived2 rebroadcasts, and the launch intent
 * AbxController rebroadcasts when the app is opened from a push. Any other action is ignored.
 */
public class AbxPushReceiver extends BroadcastReceiver {

    public AbxPushReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A broadcast without an action is ignored.
        if (action == null) return;

        if (CompatConstants.PUSH_REMOTE_MESSAGE_RECEIVE.equals(action) || CompatConstants.PUSH_REMOTE_MESSAGE_RECEIVE_FROM_FIREBASE_MESSAGING_SERVICE.equals(action)) {
            onRemotePushReceived(context, intent);
        } else if (CompatConstants.REMOTE_PUSH_OPEN_CLICKED.equals(action)) {
            RemotePushModel model = new RemotePushModel(context, intent.getExtras());
            if (model.isAvailable()) {
                PushContext pushContext = PushController.getInstance().pushContext;
                // Before the SDK registers a PushContext, the open event is dropped.
                if (pushContext != null) pushContext.trackOpenPush(model.toOpenPushEventParamJson());
            }
        } else if (CompatConstants.LOCAL_PUSH_OPEN_CLICKED.equals(action)) {
            Bundle extras = intent.getExtras();
            if (CommonUtils.isNullOrEmpty(extras)) return;
            String properties = extras.getString("bigPushProperties");
            // Falls back to the big-picture key when the big-push key is missing or empty.
            if (CommonUtils.isNullOrEmpty(properties)) properties = extras.getString("bigPictureProperties");
            if (CommonUtils.isNullOrEmpty(properties)) {
                AbxLog.w("ERROR :: notification properties is empty", false);
                return;
            }
            try {
                PushController.getInstance().handleLocalPush(context, new JSONObject(properties));
            } catch (JSONException e) {
                AbxLog.e(e, false);
            }
        }
    }

    /**
     * Shows the push unless pushes may not be shown now or its notification id was seen before.
     * The notification is built on a worker thread, since it may download images.
     */
    public final void onRemotePushReceived(Context context, Intent intent) {
        PushController pushController = PushController.getInstance();
        // A disabled push is dropped before its data is parsed or stored.
        if (!pushController.isPushEnabled()) return;

        RemotePushModel model = new RemotePushModel(context, intent.getExtras());
        // true means the id is a duplicate
        if (pushController.isDuplicateNotification(model.notificationId)) return;

        // Read once, so the insert and the notification task use the same context.
        PushContext pushContext = pushController.pushContext;
        // The payload is inserted only after the duplicate check, so a repeated notification id
        // does not store its data twice.
        String payload = intent.getStringExtra("abx:gf:fcm");
        if (!CommonUtils.isNullOrEmpty(payload)) {
            ((SdkController) pushContext.core).submit(SdkController.Action.INSERT_PUSH_DATA, payload);
        }

        // Application context, so the worker thread does not hold the receiver's context after
        // onReceive returns.
        final PushNotificationTask task = new PushNotificationTask(pushContext, context.getApplicationContext(), intent);
        // goAsync keeps the broadcast alive after onReceive returns, until finish is called below.
        final PendingResult pendingResult = goAsync();
        new Thread(() -> {
            try {
                // Any exception is caught here so the finally block still calls finish on the
                // pending result.
                task.run();
            } catch (Exception e) {
                AbxLog.e(e, true);
            } finally {
                // null when onReceive is called directly rather than by a broadcast
                if (pendingResult != null) pendingResult.finish();
            }
        }).start();
    }
}
