/*
 * Names eleven close causes, covering back keys, clicks, swipes, deeplinks, close calls, pause and
 * error.
 */
package io.selvedex.sdk.domain.model;

public enum InAppCloseReason {
    KEY_DOWN_KEYCODE_BACK,
    KEY_EVENT_KEYCODE_BACK,
    ON_CLICK_FROM_CLOSE_BUTTON,
    ON_CLICK_FROM_FRAME,
    CLOSE_BY_SWIPE_LEFT,
    CLOSE_BY_SWIPE_RIGHT,
    INVOKE_CLOSE,
    OPEN_DEEPLINK,
    OPEN_DEEPLINK_AND_CLOSE,
    ON_PAUSE,
    ERROR
}
