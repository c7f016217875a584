package io.selvedex.sdk.common;

import android.content.SharedPreferences;

/**
 * The SDK's storage on Android SharedPreferences.
 */
public class SharedPreferenceStorage implements SdkMarker {

    public final SharedPreferences sharedPreferences;

    /**
     * Holds the given preferences as they are; which file they come from is up to the caller.
     */
    public SharedPreferenceStorage(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    /** The stored text, or null when nothing was ever saved under the key. */
    public String getString(String key) {
        return sharedPreferences.getString(key, null);
    }
}
