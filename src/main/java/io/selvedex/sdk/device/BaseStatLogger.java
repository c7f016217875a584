/*
 * Base for classes that record device properties in a PreferenceStore. Each value is converted to
 * a string and wrapped in an ActionItem, tagged with the runtime class name, a priority and a sync
 * flag.
 */
package io.selvedex.sdk.device;

import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.repository.PreferenceStore;

public abstract class BaseStatLogger {
    public PreferenceStore store;

    public BaseStatLogger(PreferenceStore store) {
        this.store = store;
    }

    /**
     * Integer and Boolean values are converted with toString, so a null value throws
     * NullPointerException here, unlike logStringProperty.
     */
    public void logIntegerProperty(PreferenceKey itemKey, Integer value, int priority, boolean isSyncRequired) {
        store.put(new ActionItem(itemKey, value.toString(), priority, this.getClass().getName(), isSyncRequired));
    }

    /**
     * A null value is stored as null.
     */
    public void logStringProperty(PreferenceKey itemKey, String value, int priority, boolean isSyncRequired) {
        store.put(new ActionItem(itemKey, value, priority, this.getClass().getName(), isSyncRequired));
    }

    public void logBooleanProperty(PreferenceKey itemKey, Boolean value, int priority, boolean isSyncRequired) {
        store.put(new ActionItem(itemKey, value.toString(), priority, this.getClass().getName(), isSyncRequired));
    }
}
