package com.bradavan.ar.rendering.data;

import com.bradavan.ar.recognition.data.IRecognitionDataProviderListener;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;

import org.json.JSONObject;

/**
 * Listener of a {@link RenderingDataProvider}: the recognition callbacks plus the outcome of scene
 * and media element requests.
 */
public interface IRenderingDataProviderListener extends IRecognitionDataProviderListener {

    /** The media element record, or null when it is not available. */
    void getMediaElementCallback(MediaElement mediaElement);

    /** The scene of a marker with its parsed JSON, null when the JSON could not be read. */
    void getSceneInfoCallback(MarkerScene markerScene, JSONObject sceneJSON);

    /**
     * Called with the local path once the media element's file is available.
     */
    void mediaElementFileReady(MediaElement mediaElement, String filePath);

    /**
     * The media element's file could not be obtained; errorMessage says why.
     */
    void downloadMediaElementFileError(MediaElement mediaElement, String errorMessage);
}
