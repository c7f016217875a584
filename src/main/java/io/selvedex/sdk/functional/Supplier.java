/*
 * Single-method interface that yields a T with no input, usable as a lambda target.
 */
package io.selvedex.sdk.functional;

@FunctionalInterface
public interface Supplier<T> {

    T get();
}
