/*
 * Supplies the SDK's PreferenceStore through a single getter.
 */
package io.selvedex.sdk.controller;

import io.selvedex.sdk.repository.PreferenceStore;

public interface SdkComponentProvider {
    PreferenceStore getSdkComponent() throws NullPointerException;
}
