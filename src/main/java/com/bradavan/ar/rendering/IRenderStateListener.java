package com.bradavan.ar.rendering;

/**
 * Callback raised when the texture view is attached to a window.
 */
public interface IRenderStateListener {
    /**
     * Will be called when the renderer is ready to recognize and track target image
     * (in other words... when you can start image processing)
     */
    abstract void onCameraRenderReady();
}
