/*
 * Cancels one reserved push: the alarm is found by rebuilding its broadcast PendingIntent, and
 * then its stored event row is deleted.
 */
package io.selvedex.sdk.push2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.push.NotificationSettings;
import io.selvedex.sdk.push.ClientPushReceiver;

public class ReservedPushCanceller {

	public static void cancelReservedPush(Context context, int requestNo, NotificationSettings notificationSettings) {
		try {
			AbxLog.d("Cancel reserved push :: event Id = " + requestNo, false);
			Intent receiverIntent = new Intent("com.igaworks.v2.core.pushServiceImplement.CLIENT_PUSH_RECEIVE");
			receiverIntent.setClass(context, ClientPushReceiver.class);
			// requestNo serves as the request code; with a different code or action the
			// PendingIntent would match no scheduled alarm and cancel would do nothing.
			PendingIntent sender = PendingIntent.getBroadcast(context, requestNo, receiverIntent, PushPayloadUtils.getPendingIntentFlags(context));
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(sender);

			//db record delete
			long result = notificationSettings.deletePushEvent(requestNo);
			if (result == -1) {
				// Failed to delete record form push evt table
				AbxLog.e("Failed to delete record form push evt table", true);
			}
		} catch (Exception e) {
			// Any failure is only logged, including one from a null settings object, so the caller
			// gets no signal.
			AbxLog.e(e, true);
		}
	}
}
