/*
 * Same tap and swipe handling as SwipeDismissTouchListener: each SwipeTouchListener callback is
 * ignored while isAnimating is set and otherwise calls InAppMessageManager.close() with a reason
 * naming the gesture. When one was given, a tap also runs clickCallback after close().
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.view.MotionEvent;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.InAppCloseReason;
import io.selvedex.sdk.ui.inappmessage.InAppMessageDialog;

public class SwipeDismissTouchListenerV2 extends SwipeTouchListener {
    /**
     * May be null, in which case a tap only closes the message.
     */
    public final Runnable clickCallback;

    public SwipeDismissTouchListenerV2(InAppMessageDialog dialog, Activity activity, Runnable clickCallback) {
        super(activity);
        this.clickCallback = clickCallback;
    }

    @Override
    public void onClick() {
        final InAppMessageManager manager = InAppMessageManager.SingletonHolder.instance;
        if (manager.isAnimating.get()) {
            AbxLog.w("inAppMessage is Animating..", true);
            return;
        }
        manager.close(InAppCloseReason.ON_CLICK_FROM_FRAME);
        if (null != clickCallback) {
            clickCallback.run();
        }
    }

    @Override
    public void onSwipeRight(MotionEvent ev) {
        final InAppMessageManager manager = InAppMessageManager.SingletonHolder.instance;
        if (manager.isAnimating.get()) {
            AbxLog.w("inAppMessage is Animating..", true);
            return;
        }
        // A swipe never runs clickCallback; only onClick() does.
        manager.close(InAppCloseReason.CLOSE_BY_SWIPE_RIGHT);
    }

    @Override
    public void onSwipeLeft(MotionEvent ev) {
        final InAppMessageManager manager = InAppMessageManager.SingletonHolder.instance;
        if (manager.isAnimating.get()) {
            AbxLog.w("inAppMessage is Animating..", true);
            return;
        }
        manager.close(InAppCloseReason.CLOSE_BY_SWIPE_LEFT);
    }
}
