package io.selvedex.sdk.device;

/**
 * Marker handed to DynamicDeviceInfo.requestAdvertisingId; AdIdentifierUpdater receives it once
 * the advertising id has been stored.
 */
public interface AdvertisingIdCallback {
}
