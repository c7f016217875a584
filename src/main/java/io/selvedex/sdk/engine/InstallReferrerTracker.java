/*
 * Connects to the install referrer service, turns its answer into a map of install attributes and
 * writes each value to the preference store held by the component provider. fetchReferrer reports
 * back from one of several places: an early return, a connect failure, the setup callback, or a
 * disconnect that arrives before setup. Each of these sets the completed flag through
 * markInstallCompleted(true) and then hands the same params map to the ReferrerCallback. That map
 * is empty unless setup answered OK.
 */
package io.selvedex.sdk.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.RemoteException;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.repository.PreferenceStore;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashMap;

import installreferrer.ReferrerClient;
import installreferrer.ReferrerInfo;
import installreferrer.ReferrerStateListener;

/**
 * Fetches the install referrer once, stores the derived values, and marks the fetch completed
 * before calling back whenever it has a component provider.
 */
public class InstallReferrerTracker {

    public Context context;
    public ComponentProvider components;
    /**
     * Built once in the constructor; disconnect releases it and sets this field to null.
     */
    public ReferrerClient referrerClient;



    public InstallReferrerTracker(Context context, ComponentProvider components) {
        this.context = context;
        this.components = components;
        referrerClient = ReferrerClient.builder(context).build();
    }

    /**
     * Does nothing without a component provider; assumes it is an AbxControllerImpl, or the cast
     * throws.
     */
    public void markInstallCompleted(boolean marked) {
        if (components == null) return;
        ((AbxControllerImpl) components)
                .dataRegistry
                .put(new ActionItem(PreferenceKey.BOOLEAN_IS_INSTALL_REFERRER_COMPLETED,
                        marked, 5, InstallReferrerTracker.class.getName(), true));
    }

    public boolean isReferrerMissing() {
        // True when the stored referrer is missing or empty, for example after setup succeeded but
        // the response carried no referrer.
        return CommonUtils.isNullOrEmpty(((AbxControllerImpl) components).dataRegistry.getString(PreferenceKey.STRING_REFERRER, null));
    }

    public void fetchReferrer(final ReferrerCallback callback) {
        // Shared by every exit below, so each early or failing exit passes an empty map to the
        // callback.
        HashMap<String, Object> params = new HashMap<>();

        if (components == null) {
            AbxLog.w("ComponentsFactory is null", true);
            // With no provider this call stores nothing, but the callback still fires.
            markInstallCompleted(true);
            callback.onReferrerResult(params, this);
            return;
        }

        if (CommonUtils.isNull(context)) {
            AbxLog.w("Context is null", true);
            markInstallCompleted(true);
            callback.onReferrerResult(params, this);
            return;
        }

        try {
            referrerClient.connect(new ReferrerStateListener() {
                private boolean answered;

                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // A disconnect after this does not call back a second time.
                    answered = true;
                    // Assumes the provider is an AbxControllerImpl, as markInstallCompleted does.
                    PreferenceStore store = ((AbxControllerImpl) components).dataRegistry;

                    switch (responseCode) {
                        case 0:
                            String referrer = null;
                            // -1 marks an absent timestamp; it stays -1 when the response is null
                            // and replaces a reported 0.
                            long mktClick = -1;
                            long installBegin = -1;
                            String clickAdkey = null;

                            try {
                                ReferrerInfo response = referrerClient.getDetails();
                                if (response != null) {
                                    referrer = response.getReferrer();
                                    if (!CommonUtils.isNullOrEmpty(referrer)) {
                                        try {
                                            // dummy host so the referrer can be parsed as a query string
                                            Uri parsedUri = Uri.parse("http://referrer.sdk.example" + '?' + referrer);
                                            // Example: the referrer utm_source=x&abx_tid=k1 gives
                                            // abx_tid = k1, which becomes the click adkey; a blank
                                            // or absent value leaves the adkey null.
                                            String adkey = parsedUri.getQueryParameter("abx_tid");
                                            if (!CommonUtils.isNullOrEmpty(adkey)) {
                                                clickAdkey = adkey;
                                            }
                                        } catch (Exception e) {
                                            // A parse failure only loses the adkey; the referrer
                                            // itself is still stored below.
                                            AbxLog.e(e, true);
                                        }

                                    }

                                    mktClick = response.getClickTimestamp();
                                    if (mktClick == 0) {
                                        mktClick = -1;
                                    }

                                    installBegin = response.getInstallBeginTimestamp();
                                    if (installBegin == 0) {
                                        installBegin = -1;
                                    }
                                }

                                // Each value goes both into params for the callback and into the
                                // store under its own key.
                                params.put("abx:market_install_btn_clicked", mktClick);
                                store.put(new ActionItem(
                                        PreferenceKey.LONG_MARKET_INSTALL_BTN_CLICKED,
                                        mktClick, 5,
                                        InstallReferrerTracker.class.getName(), true));

                                params.put("abx:app_install_start", installBegin);
                                store.put(new ActionItem(
                                        PreferenceKey.LONG_APP_INSTALL_START,
                                        installBegin, 5,
                                        InstallReferrerTracker.class.getName(), true));

                                // Stays 0 if the package lookup fails, and that 0 is still stored.
                                int installCompleted = 0;
                                try {
                                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                                    //convert to epoch second
                                    installCompleted = (int) (packageInfo.firstInstallTime / 1000);
                                    params.put("abx:app_install_completed", installCompleted);
                                } catch (PackageManager.NameNotFoundException e) {
                                    params.put("abx:app_install_completed", 0);
                                }
                                store.put(new ActionItem(
                                        PreferenceKey.INT_APP_INSTALL_COMPLETED,
                                        installCompleted, 5,
                                        InstallReferrerTracker.class.getName(), true));

                                // The raw referrer is stored even when it is null or empty.
                                params.put("abx:referrer", referrer);
                                store.put(new ActionItem(
                                        PreferenceKey.STRING_REFERRER, referrer, 5,
                                        InstallReferrerTracker.class.getName(), true));

                                // Current time in seconds at the moment the setup answer is
                                // handled.
                                int firstOpen = (int) (System.currentTimeMillis() / 1000);
                                params.put("abx:app_first_open", firstOpen);
                                store.put(new ActionItem(
                                        PreferenceKey.INT_APP_FIRST_OPEN, firstOpen, 5,
                                        InstallReferrerTracker.class.getName(), true));

                                params.put("abx:click_adkey", clickAdkey);
                                store.put(new ActionItem(
                                        PreferenceKey.STRING_CLICK_ADKEY, clickAdkey, 5,
                                        InstallReferrerTracker.class.getName(), true));
                            } catch (RemoteException e) {
                                // If getDetails throws, nothing has been put yet, so no values are
                                // stored and the callback gets an empty map.
                                AbxLog.e(e, true);
                            }
                            break;

                        default:
                            // Any code other than OK is only logged; nothing is stored and params
                            // stay empty.
                            logResponseCode(InstallReferrerTracker.this, responseCode);
                    }

                    // Runs after both branches, so the completed flag is set even when setup
                    // failed.
                    markInstallCompleted(true);
                    callback.onReferrerResult(params, InstallReferrerTracker.this);
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    // Logged as code -1, the same code that logResponseCode names
                    // SERVICE_DISCONNECTED.
                    logResponseCode(InstallReferrerTracker.this, -1);
                    if (answered) return;
                    // Reached only if the service dropped before setup answered, so the caller is
                    // still notified once.
                    markInstallCompleted(true);
                    callback.onReferrerResult(params, InstallReferrerTracker.this);
                }
            });
        } catch (Exception e) {
            AbxLog.w(e, true);
            // Covers connect itself throwing; the caller is notified with an empty map.
            markInstallCompleted(true);
            callback.onReferrerResult(params, this);
        }
    }

    public void disconnect() {
        // After this, a fetchReferrer call finds no client: the NullPointerException from connect
        // is caught by the outer handler, which reports an empty result.
        referrerClient.disconnect();
        referrerClient = null;
    }

    public interface ReferrerCallback {
        void onReferrerResult(HashMap<String, Object> params, InstallReferrerTracker installReferrerTracker);
    }

    public static void logResponseCode(final InstallReferrerTracker installReferrerTracker, final int responseCode) {
        // Maps the service codes to names for the debug log; any other code logs nothing.
        switch (responseCode) {
            case 0:
                AbxLog.d("InstallReferrerResponse : OK", true);
                break;
            case 2:
                AbxLog.d("InstallReferrerResponse : FEATURE_NOT_SUPPORTED", true);
                break;
            case 1:
                AbxLog.d("InstallReferrerResponse : SERVICE_UNAVAILABLE", true);
                break;
            case -1:
                AbxLog.d("InstallReferrerResponse : SERVICE_DISCONNECTED", true);
                break;
            case 3:
                AbxLog.d("InstallReferrerResponse : DEVELOPER_ERROR", true);
                break;
            default:
                // do nothing
        }
    }
}
