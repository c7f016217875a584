package io.selvedex.sdk.keys;

/**
 * Type of the value a {@link PreferenceKey} holds.
 */
public enum ValueType {
    /**
     * One constant per kind a preference value can take; there is none for sets or JSON.
     */
    STRING,
    INT,
    LONG,
    BOOLEAN,
    FLOAT,
    DOUBLE
}
