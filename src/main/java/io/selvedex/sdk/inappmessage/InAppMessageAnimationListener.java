package io.selvedex.sdk.inappmessage;

import android.view.animation.Animation;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.ui.inappmessage.InAppMessageDialog;
import io.selvedex.sdk.utils.CommonUtils;

/**
 * Sets isAnimating for the duration of the animation, which makes the swipe listeners ignore input.
 */
public class InAppMessageAnimationListener implements Animation.AnimationListener {
    public final InAppMessageDialog dialog;

    public InAppMessageAnimationListener(InAppMessageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        final InAppMessageManager manager = InAppMessageManager.SingletonHolder.instance;
        manager.isAnimating.set(true);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // With no presenter, isAnimating is never cleared, so taps and swipes stay ignored.
        if (CommonUtils.isNull(dialog.presenter)) {
            AbxLog.d("onAnimationEnd() dialog is null", true);
            return;
        }
        dialog.presenter.inAppMessageView.clearAnimation();
        final InAppMessageManager manager = InAppMessageManager.SingletonHolder.instance;
        manager.isAnimating.set(false);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
