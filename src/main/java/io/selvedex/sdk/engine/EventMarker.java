/*
 * Declares no members; classes implement it only to carry the type.
 */
package io.selvedex.sdk.engine;

public interface EventMarker {
}
