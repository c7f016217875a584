/*
 * Called with an entry's previous and new item when a watched key is stored.
 */
package io.selvedex.sdk.repository;

import io.selvedex.sdk.keys.ActionItem;

@FunctionalInterface
public interface DataListener {
    void onChanged(ActionItem prevValue, ActionItem newValue);
}
