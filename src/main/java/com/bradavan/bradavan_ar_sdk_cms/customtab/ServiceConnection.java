package com.bradavan.bradavan_ar_sdk_cms.customtab;

import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;

/**
 * Class tracking if this application has a connection with a CustomTabService. Calls the callbacks
 * of ServiceConnectionCallback when the connection is established and destroyed.
 */
public class ServiceConnection extends CustomTabsServiceConnection {
    /**
     * Held weakly so this connection never keeps the callback owner alive; once that owner is
     * collected, both callbacks below do nothing.
     */
    private WeakReference<ServiceConnectionCallback> mConnectionCallback;

    /**
     * @param connectionCallback Interface to call the callbacks methods.
     */
    public ServiceConnection(ServiceConnectionCallback connectionCallback) {
        mConnectionCallback = new WeakReference<>(connectionCallback);
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient clientCT) {
        // The referent may already be cleared, so it is read once into a local and checked before
        // use.
        ServiceConnectionCallback connectionCallback = mConnectionCallback.get();
        if (connectionCallback != null) connectionCallback.onServiceConnected(clientCT);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Same null check as on connect: a disconnect after the owner is gone is silently dropped.
        ServiceConnectionCallback connectionCallback = mConnectionCallback.get();
        if (connectionCallback != null) connectionCallback.onServiceDisconnected();
    }
}
