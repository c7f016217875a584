package io.selvedex.sdk.push;

/**
 * Held by PushController for remote push clicks; nothing in the SDK calls it.
 */
public interface RemotePushCallback {
}
