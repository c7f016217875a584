/*
 * Unchecked exception with no message or fields of its own, so methods that throw it need not
 * declare it.
 */
package io.selvedex.sdk.exception;

public class AbxRetryException extends RuntimeException {
}
