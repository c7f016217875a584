/*
 * Declares an empty interface with no methods, so it can only serve as a type marker.
 */
package io.selvedex.sdk.common;

public interface SdkMarker {
}
