/*
 * On API 21 and above, run gives the repository a DataStore built from its preferences. It also
 * looks up the ConnectivityManager and registers a WifiNetworkCallback for Wi-Fi networks. Below
 * API 21 it changes nothing. It always returns null.
 */
package io.selvedex.sdk.jobs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import io.selvedex.sdk.config2.ActionRelay;
import io.selvedex.sdk.engine.DataStore;
import io.selvedex.sdk.repository.RepositoryImpl;
import io.selvedex.sdk.repository.WifiNetworkCallback;

public class StartupTask {
    public ActionRelay job;

    public StartupTask(ActionRelay job) {
        this.job = job;
    }

    public Void run() {
        RepositoryImpl repository = (RepositoryImpl) job;
        // NetworkRequest.Builder and registerNetworkCallback need API 21 (Lollipop). On older
        // devices, dataStore, connectivityManager and networkCallback keep whatever values they
        // had.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            repository.dataStore = new DataStore(repository.preferences);
            repository.connectivityManager = (ConnectivityManager) repository.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            repository.networkCallback = null;
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            // Limits the request to Wi-Fi transport, so the callback hears only about Wi-Fi
            // networks.
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            NetworkRequest request = builder.build();
            WifiNetworkCallback networkCallback = new WifiNetworkCallback(repository);
            // The callback is stored on the repository before it is registered. The repository
            // already holds it when the system first invokes it.
            repository.networkCallback = networkCallback;
            repository.connectivityManager.registerNetworkCallback(request, networkCallback);
        }
        return null;
    }

}
