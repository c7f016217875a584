/*
 * Root view of an inflated in-app message that turns a back key press into closing the current
 * message through the manager singleton. While the manager reports an animation in progress, the
 * key passes on unchanged instead. Back is handled both in dispatchKeyEvent, outside touch mode
 * only, and in onKeyDown.
 */
package io.selvedex.sdk.ui.inappmessage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import io.selvedex.sdk.domain.model.InAppCloseReason;
import io.selvedex.sdk.inappmessage.InAppMessageListener;
import io.selvedex.sdk.inappmessage.InAppMessageManager;

import java.lang.ref.WeakReference;

/**
 * A view that hosts an in-app message and closes it when the back key is pressed.
 */
public class InAppMessageView extends RelativeLayout {
    /**
     * Both fields are set together, and the strong listener field keeps the weakly referenced
     * listener reachable. listenerRef is null until setInAppMessageViewListener runs.
     */
    public WeakReference<InAppMessageListener> listenerRef;
    public InAppMessageListener listener;

    public InAppMessageView(Context context, AttributeSet attr) {
        super(context, attr);
        // The empty listener makes the root clickable, so taps on its background are consumed here
        // instead of reaching views beneath.
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // In touch mode, every key, back included, goes to the default dispatch.
        if (isInTouchMode()) {
            return super.dispatchKeyEvent(event);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // While isAnimating is set, the back key is passed on unchanged instead of closing the
            // message.
            if (InAppMessageManager.SingletonHolder.instance.isAnimating.get()) {
                return super.dispatchKeyEvent(event);
            }
            InAppMessageManager.SingletonHolder.instance.close(InAppCloseReason.KEY_DOWN_KEYCODE_BACK);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public InAppMessageListener getInAppMessageViewListener() {
        return listenerRef.get();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (InAppMessageManager.SingletonHolder.instance.isAnimating.get()) {
                return super.onKeyDown(keyCode, event);
            }
            InAppMessageManager.SingletonHolder.instance.close(InAppCloseReason.KEY_DOWN_KEYCODE_BACK);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setInAppMessageViewListener(InAppMessageListener listener) {
        this.listener = listener;
        this.listenerRef = new WeakReference<>(listener);
    }
}
