/*
 * Shows one in-app message view over an activity's content frame and removes it again, keeping the
 * shared InAppMessageManager flags in step. show() finds the android.R.id.content group and, if it
 * has no height yet, waits for its first layout. Then addViewToParent() adds the view invisibly
 * and posts a runnable that requests insets, sets focus and sizes modal layouts; only after that
 * does it make the view visible and mark it shown. close() clears the flags, removes the view on
 * the UI thread and gives focus back to the view focused before show(), along with the keyboard if
 * hideKeyboard() saw it hidden. Each early return in show(), addViewToParent() and close() clears
 * isInProgress.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.ui.inappmessage.InAppMessageView;
import io.selvedex.sdk.utils.CommonUtils;

public class InAppMessagePresenter {

    /**
     * Assigned from outside before show(); show(), close() and attachViewListener() only log and
     * return while it is null.
     */
    public InAppMessageView inAppMessageView;

    public final DfnInAppMessage inAppMessage;
    /**
     * Kept here so attachViewListener() can hand it to the view once inAppMessageView has been
     * assigned.
     */
    public final InAppMessageListener viewListener;
    /**
     * View that had focus when show() ran; hideKeyboard() uses its window token and close()
     * returns focus to it.
     */
    public View previouslyFocusedView = null;
    /**
     * Set by hideKeyboard()'s result callback only when the keyboard was actually hidden; close()
     * reshows the keyboard once and then clears it.
     */
    public boolean shouldShowKeyboard = false;

    public InAppMessagePresenter(final DfnInAppMessage inAppMessage, final InAppMessageListener viewListener) {
        this.inAppMessage = inAppMessage;
        this.viewListener = viewListener;
    }

    /**
     * Has an effect only after inAppMessageView is set; called earlier, it just logs and the view
     * gets no listener.
     */
    public void attachViewListener() {
        if (CommonUtils.isNull(this.inAppMessageView)) {
            AbxLog.d("setInAppMessageViewListener contentView is null", true);
            return;
        }
        this.inAppMessageView.setInAppMessageViewListener(viewListener);
    }

    // Hide Keyboard.
    public final void hideKeyboard(Activity activity) {
        // Without a remembered focused view there is no window token to hide the keyboard from, so
        // nothing is done.
        if (previouslyFocusedView == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The ResultReceiver has a null handler, so its callback runs on whichever thread delivers
        // the result rather than on the main looper.
        imm.hideSoftInputFromWindow(previouslyFocusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS, new ResultReceiver(null) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                // An already hidden keyboard does not count, so close() shows no keyboard that was
                // not open.
                if (resultCode == InputMethodManager.RESULT_HIDDEN) {
                    shouldShowKeyboard = true;
                }
            }
        });
    }

    // Main Method : Show Message.
    public void show(final Activity activity, final DfnInAppMessage message, final boolean isPortrait) {
        // No view means nothing will be shown, so isInProgress is cleared here and not left set.
        if (CommonUtils.isNull(inAppMessageView)) {
            AbxLog.d("view is null", true);
            InAppMessageManager.SingletonHolder.instance.isInProgress.set(false);
            return;
        }
        final ViewGroup parentViewGroup = findParentViewGroup(activity);
        if (CommonUtils.isNull(parentViewGroup)) {
            AbxLog.d("parentViewGroup is null", true);
            InAppMessageManager.SingletonHolder.instance.isInProgress.set(false);
            return;
        }
        AbxLog.d("parentViewGroup : " + parentViewGroup.getChildCount(), true);
        // Recorded before the message takes focus, so close() can restore it.
        previouslyFocusedView = activity.getCurrentFocus();
        // A height of 0 means the content frame has not been laid out yet, so adding waits for the
        // next global layout pass; otherwise the view is added at once. If the observer is no
        // longer alive, no listener is registered.
        if (parentViewGroup.getHeight() == 0) {
            final ViewTreeObserver observer = parentViewGroup.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        AbxLog.d("Detected root view height of " + parentViewGroup.getHeight() + " in onGlobalLayout", true);
                        // Removes any earlier copy before adding; addViewToParent() repeats this
                        // removal itself.
                        parentViewGroup.removeView(inAppMessageView);
                        addViewToParent(activity, parentViewGroup, inAppMessageView, message, isPortrait);
                        // The listener removes itself after its first run, so the view is added on
                        // one layout pass only; API levels below 16 need the deprecated removal
                        // method.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            parentViewGroup.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            //noinspection deprecation
                            parentViewGroup.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
            }
        } else {
            // Height is already known, so the view is added without waiting for a layout pass.
            AbxLog.d("Detected root view height of " + parentViewGroup.getHeight() + " in onGlobalLayout", true);
            addViewToParent(activity, parentViewGroup, inAppMessageView, message, isPortrait);
        }
    }

    /**
     * Returns the activity's android.R.id.content frame, or null when the window or decor view is
     * missing; show() and removeViewFromParent() both use it, so adding and removing act on the
     * same group.
     */
    public final ViewGroup findParentViewGroup(Activity activity) {
        final Window parentWindow = activity.getWindow();
        if (CommonUtils.isNull(parentWindow)) {
            AbxLog.d("parentWindow is null", true);
            return null;
        }
        final View parentDecorView = parentWindow.getDecorView();
        if (CommonUtils.isNull(parentDecorView)) {
            AbxLog.d("parentDecorView is null", true);
            return null;
        }
        // findViewById returns null when no view has that id, and callers treat null as a failed
        // lookup.
        return parentDecorView.findViewById(android.R.id.content);
    }

    /**
     * Detaches the view from any parent and gives up if it is still attached or a message is
     * already shown. Otherwise it adds the view invisibly and posts the focus, sizing and
     * visibility steps, so they run on a later turn of the message loop, after this call returns.
     * Any exception clears isInProgress.
     */
    public final void addViewToParent(final Activity activity, final ViewGroup parentViewGroup, final View view,
                                      final DfnInAppMessage message, final boolean isPortrait) {
        AbxLog.d("adding inAppMessageView to parentViewGroup", true);
        try {
            // The first removal covers the content frame itself; the next block covers any other
            // parent the view still has.
            parentViewGroup.removeView(view);
            if (CommonUtils.notNull(view.getParent())) {
                AbxLog.d("view's parent is removed. because view already has a parent.", true);
                ((ViewGroup) view.getParent()).removeView(view);
            }

            // A parent that survives both removals means the view cannot be placed, so the attempt
            // ends and isInProgress is cleared.
            if (CommonUtils.notNull(view.getParent())) {
                AbxLog.d("view already has a parent", true);
                InAppMessageManager.SingletonHolder.instance.isInProgress.set(false);
                return;
            }
            final InAppMessageManager instance = InAppMessageManager.SingletonHolder.instance;
            // While a message is shown no other is added; the new one is dropped and isInProgress
            // is cleared.
            if (instance.isShown.get()) {
                AbxLog.d("InAppMessage is already shown", true);
                instance.isInProgress.set(false);
                return;
            }

            // Kept invisible until the posted runnable has sized it, so the unsized layout is not
            // drawn.
            view.setVisibility(View.INVISIBLE);

            // Add view to Parent.
            parentViewGroup.addView(view, getLayoutParams());

            // Set Focus For View.
            parentViewGroup.post(new Runnable() {
                @Override
                public void run() {
                    AbxLog.d("add view: " + view + "\nfrom parent: " + parentViewGroup + "\n" + activity, true);

                    // Invalidates the view and asks the parent to apply window insets again now
                    // that the view is a child; the call to use depends on the API level.
                    view.invalidate();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                        parentViewGroup.requestApplyInsets();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        parentViewGroup.requestFitSystemWindows();
                    }

                    ApplyInsetsCallback callback = new ApplyInsetsCallback() {
                    };
                    // setOnApplyWindowInsetsListener exists only from API 21, so older devices
                    // keep the parent's default inset handling.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        parentViewGroup.setOnApplyWindowInsetsListener(new WindowInsetsListener(callback));
                    }

                    // Focus the view; full screen and modal messages also hide the keyboard.
                    if (CommonUtils.isNull(inAppMessage.getType())) {
                        // A message with no type is still focused but leaves the keyboard alone.
                        requestFocusForView(view);
                    } else {
                        switch (inAppMessage.getType()) {
                            case "sticky_banner":
                                requestFocusForView(view);
                                break;
                            case "full_screen":
                                requestFocusForView(view);
                                hideKeyboard(activity);
                                break;
                            case "modal":
                                requestFocusForView(view);
                                hideKeyboard(activity);
                                break;
                            // Any other type gets neither a focus request nor keyboard hiding.
                            default:
                                break;
                        }
                    }

                    // Resize Container Size.
                    resizeContentSize(activity, view, message, isPortrait);

                    // The size and rule changes made above take effect on this layout pass, and
                    // only then does the view become visible.
                    view.requestLayout();
                    view.setVisibility(View.VISIBLE);

                    // isInProgress is cleared and isShown set only once the view is visible; from
                    // here addViewToParent() turns away other messages until close() clears
                    // isShown.
                    instance.isInProgress.set(false);
                    instance.setShown(true);
                }
            });
        } catch (Exception e) {
            // Any failure while adding clears isInProgress, and the view is left wherever the
            // failure happened.
            AbxLog.e("addInAppMessageViewToViewGroup failed. ", e, true);
            InAppMessageManager.SingletonHolder.instance.isInProgress.set(false);
        }
    }

    /**
     * Returns MATCH_PARENT params for full_screen, modal, unknown or missing types. A
     * sticky_banner instead wraps its height and sits at the top, or at the bottom when its align
     * is non-empty and not "top".
     */
    public final ViewGroup.LayoutParams getLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        if (CommonUtils.isNull(inAppMessage)) {
            AbxLog.d("getLayoutParams inAppMessage is null", true);
            return params;
        }
        if (CommonUtils.isNull(inAppMessage.getType())) {
            AbxLog.d("getLayoutParams inAppMessageType is null", true);
            return params;
        }

        switch (inAppMessage.getType()) {
            case "sticky_banner":
                params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.TOP;

                String stickyBannerAlign = inAppMessage.getStickyBannerAlign();

                // A null or empty align keeps the TOP gravity set just above.
                if (CommonUtils.isNullOrEmpty(stickyBannerAlign)) {
                    break;
                }

                if ("top".equals(stickyBannerAlign)) {
                    params.gravity = Gravity.TOP;
                } else {
                    params.gravity = Gravity.BOTTOM;
                }
                break;
            case "full_screen":
                //Nothing to change.
                break;
            case "modal":
                //Nothing to change.
                break;
            default:
                //Nothing to change.
                break;
        }

        return params;
    }

    // Set InAppMessageView to REAL Size.
    private void resizeContentSize(Activity activity, View view, DfnInAppMessage message, boolean isPortrait) {
        AbxLog.i("resizeContentSize", true);
        // Only modal messages are resized; all other types keep the params from getLayoutParams().
        switch (message.getType()) {
            case "modal":
                int minimumLength;
                FrameLayout modalButtonLayoutOuterArea = view.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout);
                RelativeLayout modalLayoutContainer = view.findViewById(R.id.com_adbirx_inappmessage_modal_text_and_button_layout);
                RelativeLayout modalOuterArea = view.findViewById(R.id.com_selvedex_inappmessage_modal);

                // For Modal.
                if (!isPortrait) {
                    // In landscape the modal is 85% of the display height, e.g. 2000 px gives
                    // 1700, and both the outer area and the container take that height.
                    minimumLength = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.85);

                    modalOuterArea.getLayoutParams().height = minimumLength;
                    modalLayoutContainer.getLayoutParams().height = minimumLength;
                    // image_and_text modals become square at that size.
                    if ("image_and_text".equals(message.getLayout())) {
                        modalOuterArea.getLayoutParams().width = minimumLength;
                    } else if ("text".equals(message.getLayout())) {
                        modalOuterArea.getLayoutParams().width = minimumLength;
                        LinearLayout scrollableContainer = view.findViewById(R.id.com_adbirx_inappmessage_modal_scrollable_container);
                        int contentHeight = scrollableContainer.getHeight();
                        AbxLog.d("isShorterThanMinimumHeight. min: " + minimumLength + " contents: " + contentHeight, true);
                        // True when the content is no taller than the minimum, e.g. min 1700 and
                        // content 900; the short text is then centred in the fixed-height box.
                        if (isAtLeast(minimumLength, contentHeight)) {
                            FrameLayout.LayoutParams textLayoutParams = (FrameLayout.LayoutParams) scrollableContainer.getLayoutParams();
                            textLayoutParams.gravity = Gravity.CENTER;
                            scrollableContainer.setGravity(Gravity.CENTER);
                            scrollableContainer.requestLayout();
                        }
                    } else {
                        // Other landscape layouts take their width from the landscape image's
                        // aspect ratio. Example: a 1200x800 image with min 1700 gives width 2550.
                        float aspectRatio = (float) message.getLandScapeImage().getWidth() / message.getLandScapeImage().getHeight();
                        modalOuterArea.getLayoutParams().width = (int) (aspectRatio * minimumLength);
                    }
                } else {
                    // In portrait the width is 85% of the display width, e.g. 1080 px gives 918,
                    // and the height follows the content.
                    minimumLength = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.85);
                    modalOuterArea.getLayoutParams().width = minimumLength;
                    if ("image_and_text".equals(message.getLayout())) {
                        LinearLayout scrollableContainer = view.findViewById(R.id.com_adbirx_inappmessage_modal_scrollable_container);
                        int contentHeight = scrollableContainer.getHeight();
                        AbxLog.d("isShorterThanMinimumHeight. min: " + minimumLength + " contents: " + contentHeight, true);

                        // When the content is no taller than the width-based minimum, the
                        // container grows to that minimum and the buttons move to its bottom.
                        if (isAtLeast(minimumLength, contentHeight)) {
                            //if content height is less than frame min height, make frame height min height
                            modalLayoutContainer.getLayoutParams().height = minimumLength;
                            //pin button layout to the bottom, spanning the full width
                            RelativeLayout.LayoutParams  buttonLayoutParams = (RelativeLayout.LayoutParams) modalButtonLayoutOuterArea.getLayoutParams();
                            // A BELOW rule with anchor 0 removes the earlier rule that placed the
                            // buttons under the content, so ALIGN_PARENT_BOTTOM can pin them.
                            buttonLayoutParams.addRule(RelativeLayout.BELOW, 0);
                            buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                            buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                            buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                            modalButtonLayoutOuterArea.setLayoutParams(buttonLayoutParams);
                            modalButtonLayoutOuterArea.requestLayout();
                        } else {
                            // Taller content is capped at 1.5 times the minimum, e.g. 918 gives
                            // 1377; content up to that height keeps its natural size.
                            int maximumHeight = (int) (minimumLength * 1.5);
                            AbxLog.d("isLargerThanMaximumHeight. max: " + maximumHeight + " contents: " + contentHeight, true);
                            if (maximumHeight < contentHeight) {
                                modalOuterArea.getLayoutParams().height = maximumHeight;
                                modalLayoutContainer.getLayoutParams().height = maximumHeight;
                            }
                        }
                    } else if ("text".equals(message.getLayout())) {
                        LinearLayout scrollableContainer = view.findViewById(R.id.com_adbirx_inappmessage_modal_scrollable_container);
                        int contentHeight = scrollableContainer.getHeight();
                        AbxLog.d("isShorterThanMinimumHeight. min: " + minimumLength + " contents: " + contentHeight, true);

                        // Short text: the container takes the minimum height, the scroll view
                        // fills it and the text is centred.
                        if (isAtLeast(minimumLength, contentHeight)) {
                            //if content height is less than frame min height, make frame height min height
                            modalLayoutContainer.getLayoutParams().height = minimumLength;
                            ScrollView scrollView = view.findViewById(R.id.com_selvedex_inappmessage_modal_scrollview);
                            // New params drop the scroll view's earlier RelativeLayout rules and
                            // make it fill the container.
                            scrollView.setLayoutParams(new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.MATCH_PARENT));
                            scrollView.requestLayout();
                            FrameLayout.LayoutParams textLayoutParams = (FrameLayout.LayoutParams) scrollableContainer.getLayoutParams();
                            textLayoutParams.gravity = Gravity.CENTER;
                            scrollableContainer.setGravity(Gravity.CENTER);
                            scrollableContainer.requestLayout();
                        } else {
                            // Same cap of 1.5 times the minimum as in the image_and_text case.
                            int maximumHeight = (int) (minimumLength * 1.5);
                            AbxLog.d("isLargerThanMaximumHeight. max: " + maximumHeight + " contents: " + contentHeight, true);
                            if (maximumHeight < contentHeight) {
                                modalOuterArea.getLayoutParams().height = maximumHeight;
                                modalLayoutContainer.getLayoutParams().height = maximumHeight;
                            }
                        }
                    }
                }
                // Both containers request layout after any of the width or height changes above.
                modalOuterArea.requestLayout();
                modalLayoutContainer.requestLayout();
                break;
            case "full_screen":
                //Nothing to change.
                break;
            case "sticky_banner":
                //Nothing to change.
                break;
            default:
                //Nothing to change.
                break;
        }
    }

    /**
     * Clears the manager flags at once, before the view is removed on the UI thread. Focus, and
     * the keyboard if hideKeyboard() hid it, go back to the earlier view only when the removal
     * succeeds.
     */
    public void close(final Activity activity) {
        AbxLog.d("closeInAppMessageView", true);
        if (CommonUtils.isNull(activity)) {
            AbxLog.d("activity is null", true);
            InAppMessageManager.SingletonHolder.instance.isInProgress.set(false);
            return;
        }
        if (CommonUtils.isNull(inAppMessageView)) {
            AbxLog.d("view is null", true);
            InAppMessageManager.SingletonHolder.instance.isInProgress.set(false);
            return;
        }

        final InAppMessageManager instance = InAppMessageManager.SingletonHolder.instance;
        instance.setShown(false);
        instance.isInProgress.set(false);
        instance.isAnimating.set(false);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Focus is restored only if removal returned true, so a missing content frame
                // leaves focus where it is.
                if (removeViewFromParent(activity, inAppMessageView)) {
                    if (CommonUtils.notNull(previouslyFocusedView)) {
                        AbxLog.d("Returning focus to previouslyFocusedView. View: " + previouslyFocusedView, true);
                        previouslyFocusedView.requestFocus();
                        // Reshows the keyboard once and clears the flag, so a later close() does
                        // not show it again.
                        if (shouldShowKeyboard) {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(previouslyFocusedView, InputMethodManager.SHOW_IMPLICIT);
                            shouldShowKeyboard = false;
                        }
                    }
                }
                // Clears the flags again after removal, whether or not the removal succeeded.
                final InAppMessageManager manager = InAppMessageManager.SingletonHolder.instance;
                manager.setShown(false);
                manager.isInProgress.set(false);
            }
        });
    }

    /**
     * Returns false when the content frame is missing or removeView throws IllegalStateException.
     * A view that is not a child of the frame is left as it is, and the result is still true.
     */
    public final boolean removeViewFromParent(Activity activity, View view) {
        ViewGroup parentView = findParentViewGroup(activity);
        if (CommonUtils.isNull(parentView)) {
            AbxLog.d("parentView is null", true);
            return false;
        }

        try {
            parentView.removeView(view);
            AbxLog.d("Removed view: " + view + "\nfrom parent: " + parentView + "\n" + activity, true);
        } catch (IllegalStateException e) {
            AbxLog.e(e, true);
            return false;
        }
        return true;
    }

    /**
     * The view is made focusable in touch mode first, since requestFocus() does not focus a view
     * that lacks that while the device is in touch mode; exceptions are only logged.
     */
    public final void requestFocusForView(View view) {
        try {
            view.setFocusableInTouchMode(true);
            view.requestFocus();
        } catch (Exception e) {
            AbxLog.e("Caught exception while setting view to focusable in touch mode and requesting focus.", e, true);
        }
    }

    /**
     * True when height is at most min, e.g. min 918 with height 600 gives true, and equal values
     * also give true.
     */
    public final boolean isAtLeast(int min, int height) {
        return min >= height;
    }

}
