/*
 * Reports every touch on its view as handled, so the event stops there instead of passing to views
 * below.
 */
package io.selvedex.sdk.inappmessage;

import android.view.MotionEvent;
import android.view.View;

import io.selvedex.sdk.ui.inappmessage.InAppMessageModal;

public class ConsumeTouchListener implements View.OnTouchListener {
    public ConsumeTouchListener(InAppMessageModal inAppMessageModal) {
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        return true;
    }
}
