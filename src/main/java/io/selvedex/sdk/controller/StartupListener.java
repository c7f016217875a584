/*
 * Callback given to the advertising-id request during initialization; it keeps the
 * DynamicDeviceInfo it was constructed with.
 */
package io.selvedex.sdk.controller;

import io.selvedex.sdk.device.AdvertisingIdCallback;
import io.selvedex.sdk.device.DynamicDeviceInfo;

public class StartupListener implements AdvertisingIdCallback {

    public final DynamicDeviceInfo dynamicDeviceInfo;

    public StartupListener(InitializingState initializingState, DynamicDeviceInfo dynamicDeviceInfo) {
        this.dynamicDeviceInfo = dynamicDeviceInfo;
    }
}
