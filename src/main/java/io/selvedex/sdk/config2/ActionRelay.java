/*
 * Declares an empty interface; each job class here casts the ActionRelay it holds to
 * RepositoryImpl before using it.
 */
package io.selvedex.sdk.config2;

public interface ActionRelay {
}
