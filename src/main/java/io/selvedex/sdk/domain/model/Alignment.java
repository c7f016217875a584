/*
 * Maps three text alignments to the lowercase strings held in value and returned by getValue.
 */
package io.selvedex.sdk.domain.model;

public enum Alignment {
    CENTER("center"),
    RIGHT("right"),
    LEFT("left");

    public final String value;

    Alignment(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
