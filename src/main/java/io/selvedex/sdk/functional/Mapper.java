/*
 * Single-method interface that maps a T to an R, usable as a lambda target.
 */
package io.selvedex.sdk.functional;

@FunctionalInterface
public interface Mapper<T, R> {

    R apply(T data);
}
