package io.selvedex.sdk.inappmessage;

/**
 * Has no methods; it is only passed into WindowInsetsListener.
 */
public interface ApplyInsetsCallback {
}
