package com.bradavan.bradavan_ar_sdk_cms.customtab;

import androidx.browser.customtabs.CustomTabsClient;

/**
 * Callback methods to call when connected with the Custom tab service.
 */
public interface ServiceConnectionCallback {
    /**
     * Called when the application is connected with the {@link ServiceConnection}. This is
     * equivalent to {@link CustomTabsServiceConnection#onCustomTabsServiceConnected(ComponentName, CustomTabsClient)}.
     * @param client a {@link CustomTabsClient}
     */
    void onServiceConnected(CustomTabsClient client);

    /**
     * Called when the service is disconnected. This is
     * equivalent to {@link CustomTabsServiceConnection#onServiceDisconnected(ComponentName)}.
     */
    void onServiceDisconnected();
}
