package com.bradavan.ar.recognition;

import android.content.Context;

/**
 * Tells whether the network can be used.
 */
public interface INetworkInfoProvider {
    /**
     * Every IRecognitionListener implements this through inheritance.
     */
    boolean isConnectionAvailable(Context context);
}
