/*
 * Central access point for push state: a lazily created shared instance holds the PushContext and
 * the app's local and remote push callbacks. Once setPushContext has run, push-permission and
 * duplicate-notification queries are answered by that context. An observer registered in the
 * shared BooleanObservers list writes changes in the OS notification state back into the context's
 * data registry.
 */
package io.selvedex.sdk.push;

import android.content.Context;

import io.selvedex.sdk.push.LocalPushCallback;
import io.selvedex.sdk.push.RemotePushCallback;
import io.selvedex.sdk.event.LocalPushClickEvent;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.engine.BooleanObservers;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.controller.PushContext;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONObject;

public class PushController {

    public static PushController instance = null;

    public RemotePushTouchListener remotePushTouchListener;
    public LocalPushCallback localCallback;
    public RemotePushCallback remoteCallback;
    public PushContext pushContext;
    public LocalPushTouchListener localPushTouchListener;

    /**
     * Creates the instance on the first call; later calls return the same object, so every caller
     * shares one pushContext and one set of callbacks.
     */
    public static PushController getInstance() {
        if (instance == null) instance = new PushController();
        return instance;
    }

    public interface RemotePushTouchListener {
        void onTouchRemotePush(String value);
    }

    public interface LocalPushTouchListener{
        void onTouchLocalPush(String deeplink);
    }

    /**
     * Returns false when pushContext has not been set yet, or when canShowPush throws.
     */
    public boolean isPushEnabled() {
        try {
            return pushContext.canShowPush();
        } catch(Exception e) {
            AbxLog.e(e, false);
        }
        return false;
    }

    /**
     * Stores the OS notification state CommonDataBuilder hands out on every request build, when it
     * differs from the stored one; canShowPush reads it.
     */
    public final IObserver<Boolean> osPushEnableObserver = osPushEnable -> {
        // Writes only when a context exists and the value changed, so repeated reports of the same
        // state add no registry writes.
        if (pushContext != null && pushContext.isPushEnabledOs() != osPushEnable) {
            pushContext.getDataRegistry().put(new ActionItem(PreferenceKey.BOOLEAN_IS_PUSH_ENABLE_OS, osPushEnable, 5,
                    PushController.class.getName(), true));
        }
    };

    public void setPushContext(PushContext pushContext) {
        this.pushContext = pushContext;
        // The contains check keeps repeated setPushContext calls from registering the observer
        // more than once; a new context replaces the old one, and the observer reads whichever is
        // current.
        if (!BooleanObservers.Holder.INSTANCE.observers.contains(osPushEnableObserver)) {
            BooleanObservers.Holder.INSTANCE.observers.add(osPushEnableObserver);
        }
        AbxLog.d("PushController : pushEnable & osPushEnable are initialized!", true);
    }

    public void handleLocalPush(Context context, JSONObject params) {
        if(CommonUtils.isNull(localCallback)) {
            AbxLog.w("onLocalPushClickListener is null", false);
            return;
        }
        String deepLinkUrl = params.optString("deepLinkUri");
        // The event therefore always carries a non-null link, empty when params has no
        // deepLinkUri.
        if(CommonUtils.isNullOrEmpty(deepLinkUrl)) deepLinkUrl="";

        localCallback.onLocalPushClick(new LocalPushClickEvent(context, deepLinkUrl));
    }

    /**
     * Returns false when the push context is unset or the check throws, so the push is treated as
     * new.
     */
    public boolean isDuplicateNotification(int notificationId) {
        try {
            return pushContext.checkDuplicateNotification(notificationId);
        } catch(Exception e) {
            AbxLog.e(e, false);
        }
        return false;
    }
}
