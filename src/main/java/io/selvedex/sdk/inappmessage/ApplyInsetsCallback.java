package io.selvedex.sdk.inappmessage;

/**
 * Passed into WindowInsetsListener, which hands it the computed insets. The default does nothing.
 */
public interface ApplyInsetsCallback {
    default void applyInsets(WindowInsetsWrapper insets) {
    }
}
