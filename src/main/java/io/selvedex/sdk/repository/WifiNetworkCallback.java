/*
 * Starts the owner's dataStore ping when a network becomes available and cancels its timer when
 * one is lost. Which networks trigger it depends on the request it is registered with.
 */
package io.selvedex.sdk.repository;

import android.net.ConnectivityManager;
import android.net.Network;

import io.selvedex.sdk.component.AbxLog;

public class WifiNetworkCallback extends ConnectivityManager.NetworkCallback {
	public final RepositoryImpl owner;

	public WifiNetworkCallback(RepositoryImpl repository) {
		super();
		owner = repository;
	}

	@Override
	public void onAvailable(Network network) {
		super.onAvailable(network);
		owner.dataStore.startPing();
	}

	@Override
	public void onLost(Network network) {
		super.onLost(network);
		AbxLog.d("SKB:: Wifi is disconnected! Cancel repeat.", true);
		owner.dataStore.cancelTimer();
	}
}
