/*
 * Tracks raw screen coordinates across DOWN, MOVE and UP to tell taps from horizontal swipes on a
 * view, moving the view with the finger meanwhile. ACTION_DOWN records the start point.
 * ACTION_MOVE shifts the view step by step and calls onSwipeLeft() or onSwipeRight() once it has
 * moved far or fast enough. ACTION_UP puts the view back at x 0 and calls onClick() for a short
 * movement. Subclasses supply the three callbacks.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import io.selvedex.sdk.R;

public class SwipeTouchListener implements View.OnTouchListener {
    /**
     * Raw x of the previous event; each move shifts the view by the change from it.
     */
    public int lastRawX = 0;
    public int downRawX = 0;
    public int downRawY = 0;

    /**
     * Width at ACTION_DOWN; the swipe thresholds are fractions of it.
     */
    public int viewWidth;
    /**
     * View x at ACTION_DOWN, the origin for measuring how far the view has moved.
     */
    public int downViewX = 0;
    public boolean movingLeft = false;
    public boolean movingRight = false;

    public SwipeTouchListener(Activity activity) {
        activity.getResources().getDimension(R.dimen.InAppMessage_SlideUp_Portrait_BaseLayout_Margins);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                viewWidth = view.getWidth();

                lastRawX = X;
                downRawX = X;
                downRawY = Y;
                downViewX = (int) view.getX();
                break;
            case MotionEvent.ACTION_UP:
                if (movingLeft) {
                    view.setX(0);
                    movingLeft = false;
                }
                if (movingRight) {
                    view.setX(0);
                    view.getLayoutParams().width = viewWidth;
                    view.requestLayout();
                    movingRight = false;
                }

                // Treat a touch that barely moved as a click
                if (Math.abs(downRawX - X) <= 10 && Math.abs(downRawY - Y) <= 10) {
                    // Example: down at (100,200) and up at (108,195) stays within 10 px on both
                    // axes, so it counts as a tap.
                    onClick();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int newLeft = (int) view.getX();  // this is view.getX().
                // Equal x values fall into the right-swipe branch.
                if (lastRawX > X) {
                    // Swipe Left
                    if (!movingLeft) {
                        movingLeft = true;
                    }

                    if (view.getWidth() < viewWidth) {
                        view.getLayoutParams().width = view.getWidth() - (X - lastRawX);
                        view.requestLayout();
                    } else {
                        // Fires once the view has moved left more than half its width, e.g. 500 px
                        // at width 1000, or more than a tenth of it (100 px) within 100 ms of the
                        // down event.
                        int swipeDistance = downViewX - newLeft;
                        if (swipeDistance > viewWidth / 2) {
                            onSwipeLeft(event);
                            // break skips both the move and the lastRawX update.
                            break;
                        } else if (swipeDistance > viewWidth / 10 && event.getEventTime() - event.getDownTime() < 100) {
                            onSwipeLeft(event);
                            break;
                        }
                    }
                    view.setX(view.getX() + (X - lastRawX));
                } else {
                    // Swipe Right
                    if (!movingRight) {
                        movingRight = true;
                    }

                    // Right swipes measure the absolute distance and use the same half-width rule
                    // and fast tenth-width rule.
                    if (Math.abs(downViewX - newLeft) > viewWidth / 2) {
                        onSwipeRight(event);
                        break;
                    } else if (Math.abs(downViewX - newLeft) > viewWidth / 10 && event.getEventTime() - event.getDownTime() < 100) {
                        onSwipeRight(event);
                        break;
                    }
                    view.setX(view.getX() + (X - lastRawX));
                    view.requestLayout();
                }
                lastRawX = X;
                break;
        }
        // Returning true consumes every event in the sequence, including the UP after a swipe.
        return true;
    }

    // Implemented by subclasses.
    public void onClick() {
        // Throwing null raises NullPointerException, so subclasses must override this.
        throw null;
    }

    // Implemented by subclasses.
    public void onSwipeLeft(MotionEvent ev) {
        throw null;
    }

    // Implemented by subclasses.
    public void onSwipeRight(MotionEvent ev) {
        throw null;
    }
}
