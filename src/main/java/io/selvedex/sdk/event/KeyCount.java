/*
 * Pairs a string key with an int count; both fields are public and mutable.
 */
package io.selvedex.sdk.event;

public class KeyCount {

    public String key;
    public int count;

    public KeyCount(String key, int count) {
        this.key = key;
        this.count = count;
    }
}
