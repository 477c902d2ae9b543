package com.bradavan.ar.rendering.data;

import android.content.Context;
import android.util.Log;

import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.data.IDownloadCallback;
import com.bradavan.ar.recognition.data.RecognitionDataProvider;
import com.bradavan.ar.recognition.data.models.CloudResponse;
import com.bradavan.ar.rendering.RenderingManager;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;
import com.bradavan.net.DownloadManager;
import com.bradavan.net.DownloadRequestInfo;
import com.bradavan.net.DownloadResponseInfo;
import com.bradavan.net.IDownloadManagerCallback;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Class that represents a data provider for rendering, which is basically
 * a {@link RecognitionDataProvider}, with the added functionalities of proving the cached/cloud
 * ability to download and cache scene information, and its eventual media elements.
 * It also sticks to a {@link IRenderingDataProviderListener} for updating the client of the
 * outcome of the operations it manages.
 */
public class RenderingDataProvider extends RecognitionDataProvider {    
    
    /**
     * Set when a SceneInfoRequest is constructed and cleared on every exit path of that request;
     * executeSceneInfoRequest does not check it, so callers must poll isGetSceneInfoRequestRunning
     * themselves.
     */
    boolean _getSceneInfoRequestRunning = false;
    /**
     * Guards executeGetMediaElement so only one media request runs at a time; every terminal
     * branch, including download errors, must reset it or later requests are silently dropped.
     */
    private boolean _executeGetMediaElementRequestRunning = false;
    
    public boolean isGetSceneInfoRequestRunning() { return _getSceneInfoRequestRunning; }
    
    public void executeSceneInfoRequest(String markerId, int patternCode, String sceneId) {
        SceneInfoRequest request = new SceneInfoRequest(markerId, patternCode, sceneId);
        request.execute();
    }
    
    public static JSONObject sceneJSONFromMarkerScenes(MarkerScene markerScene) {
        if (markerScene != null) {
            String sceneJSON = markerScene.getSceneJSON();

            // This compares references, not contents, so an empty string built at runtime still
            // reaches the parser; the catch below then turns the parse failure into a null result.
            if (sceneJSON != null && sceneJSON != "") {
                try {
                    return new JSONObject(sceneJSON);
                } catch (Exception jex) {
                    Log.e("findMarkerCallback", "Imposslbile parsare il sceneJSON");
                }
            }
        }

        return null;
    }
    
    /**
     * Constructor for the rendering data provider
     * @param context can be a custom application context
     * @param cloudRecInfo {@link CloudRecognitionInfo} object used by the cloud service
     * @param dataProviderListener It sticks to a {@link IRenderingDataProviderListener} for updating
     * the client of the outcome of the operations
     * @param appKey is passed to the cloud rendering service
     */
    public RenderingDataProvider(Context context, CloudRecognitionInfo cloudRecInfo, 
            IRenderingDataProviderListener dataProviderListener, String appKey)
    {
        _context = context;
        _dataProviderListener = dataProviderListener;
        _cloudRecognitionService = new CloudRenderingService(cloudRecInfo,appKey,_context);        
        _localRecognitionService = new LocalRenderingService(context);
        _cachedMarker = null;
    }
    
    /**
     * Extract the media element file (downloading it from the cloud, if not present) and returns
     * it to the client, together with its descriptive info
     * @param mediaId is the media element whose info we want to extract
     * @param sceneMarkerId is the marker id of the scene the media belongs to
     * @param sceneInfo is the scene info of the context we are looking for the media
     */
    public void executeGetMediaElement(String mediaId, String sceneMarkerId, SceneInfo sceneInfo) {
        // A second call while one is in flight returns without any callback, so the caller never
        // hears about that media id.
        if (_executeGetMediaElementRequestRunning)
            return;
        _executeGetMediaElementRequestRunning = true;
        GetMediaElement request = new GetMediaElement(mediaId, sceneMarkerId, sceneInfo);
        request.execute();
    }
    
    /**
     * Internal class used as the callback for a cloud media element request
     */
    private class GetMediaElement implements IDownloadCallback {
        private boolean downloadMediaFile = false;
        private String _mediaId;
        private String _sceneMarkerId;
        private SceneInfo _sceneInfo;
        
        /**
         * Constructor for a media element request
         * @param mediaId is the media element id
         * @param sceneMarkerId is the marker id of the scene
         * @param sceneInfo is the scene info of the context
         */
        GetMediaElement(String mediaId, String sceneMarkerId, SceneInfo sceneInfo) {
            _mediaId = mediaId;
            _sceneMarkerId = sceneMarkerId;
            _sceneInfo = sceneInfo;
        }
        
        /**
         * This is the method actually starting the media element extraction procedure.
         * Basically it first checks locally until it also performs, if available,
         * an http request to the cloud service
         */
        public void execute() {
            // The directory is created up front so a later download has somewhere to write the
            // file.
            String dirPath = RenderingManager.getAppDataPath(_context)+"media/";
            File mediaDir = new File(dirPath);
            if(!mediaDir.exists())
                mediaDir.mkdirs();
            MediaElement localMedia = ((LocalRenderingService)_localRecognitionService).getMediaElement(_mediaId);
            if (_dataProviderListener.isConnectionAvailable(_context)) {
                // A download is planned when there is no stored record or its file is missing.
                if (localMedia == null || !localMedia.localFileExists(_context)) {
                    downloadMediaFile = true;
                }
                // This overrides the previous check: a file already on disk under this id is never
                // downloaded again, even when the stored record is null.
                if (MediaElement.localFileExists(_context, _mediaId)) {
                    downloadMediaFile = false;
                }
                // The cloud is asked only when there is no record, a download is planned, no scene
                // context, or the scene is obsolete; otherwise the cached record is returned
                // without a network call.
                if (localMedia == null || downloadMediaFile || _sceneInfo == null || _sceneInfo.isObsolete()) {
                    ((CloudRenderingService) _cloudRecognitionService).getMediaElement(_mediaId, this);
                } else {
                    ((IRenderingDataProviderListener) _dataProviderListener).getMediaElementCallback(localMedia);
                    _executeGetMediaElementRequestRunning = false;
                }
            } else {
                // Offline, a file found on disk without a record gets a placeholder record with
                // empty url and hash, so it can be served next time.
                File mediaFile = new File(RenderingManager.getAppDataPath(_context)+"media/"+_mediaId);
                if(mediaFile.exists() && localMedia == null) {
                    localMedia = new MediaElement(_mediaId, "", "", new Date(), new Date());
                    ((LocalRenderingService)_localRecognitionService).saveMediaElement(localMedia,false);
                }
                ((IRenderingDataProviderListener)_dataProviderListener).getMediaElementCallback(localMedia);
                _executeGetMediaElementRequestRunning = false;
            }                                  
        }

        /**
         * Override of IDownloadCallback method. This is called when the http request gets a response
         */
        @Override
        public void onRensponse(CloudResponse cloudResponse) {
            MediaElement localMedia = ((LocalRenderingService)_localRecognitionService).getMediaElement(_mediaId);
            // If the response fails, the previously stored record, which may be null, is what the
            // listener receives.
            MediaElement result = localMedia;
            if (cloudResponse.isSuccess()) {
                
                MediaElement mediaElement = (MediaElement)cloudResponse.getDataObject();
                if (mediaElement != null) {
                    result = mediaElement;
                    // When the hash matches and the file is present, the download is skipped, and
                    // a stored record whose hash changed downloads the file again; this call throws
                    // if the stored record has a null hash.
                    if (localMedia != null && localMedia.getFileHash().equals(mediaElement.getFileHash()) 
                        && localMedia.localFileExists(_context)) {
                        downloadMediaFile = false;
                    } else if (localMedia != null) {
                        downloadMediaFile = true;
                    }
                    ((LocalRenderingService)_localRecognitionService).saveMediaElement(mediaElement, localMedia != null);                                                     
                } else {
                    // A successful response with no data object means the media no longer exists
                    // remotely, so the local record is removed and null is reported.
                    if (localMedia != null) {
                        ((LocalRenderingService)_localRecognitionService).deleteMediaElement(localMedia.getMediaId());
                    }
                    result = null;
                    downloadMediaFile = false;
                }                
            } else {
                downloadMediaFile = false;
            }
            // The listener is notified here only when no download follows; otherwise
            // DownloadMediaElement reports the result and clears the running flag.
            if (downloadMediaFile && result != null) {
                DownloadMediaElement downloadMediaElementCallback = new DownloadMediaElement(result);
                downloadMediaElementCallback.execute();                                                 
            } else {
                ((IRenderingDataProviderListener)_dataProviderListener).getMediaElementCallback(result);
                _executeGetMediaElementRequestRunning = false;
            }                                   
        }
    }
    
    /**
     * Internal class used as callback for a DownloadManager download media element file request
     */
    private class DownloadMediaElement implements IDownloadManagerCallback {
        MediaElement _localMedia;
        
        
        /**
         * Constructor for a media element file request
         * @param localMedia is the media element object whose file we'll try to download
         */
        public DownloadMediaElement(MediaElement localMedia) {
            _localMedia = localMedia;
        }
        
        /**
         * This method actually starts the media element file download
         */
        public void execute() {
            URL url;
            try {
                // A malformed or null url ends the request at once with an error callback and
                // releases the running flag.
                url = new URL(_localMedia.getFileUrl());
            } catch (Exception e) {
                Log.w("downloadMediaFile", "url error: "+_localMedia.getFileUrl()+" error:"+e.getMessage());
                ((IRenderingDataProviderListener)_dataProviderListener).downloadMediaElementFileError(_localMedia, e.getMessage());
                _localMedia = null;
                _executeGetMediaElementRequestRunning = false;
                return;
            }
            DownloadManager downloadManager = new DownloadManager(_context);
            DownloadRequestInfo info = new DownloadRequestInfo(url, null, DownloadRequestInfo.DownloadFileMode.WriteTempFile, _localMedia.getLocalFilePath(_context));
            // Only urls marked with this query parameter get the cloud request headers added.
            if (url.toString().contains("gettype=download"))
                info.setHeaders(CloudRenderingService.getRequestHeaders(url, "GET", ""));
            try {
                downloadManager.download_volley_file(info, this);
            } catch (Exception e) {
                Log.w("downloadMediaFile", "download error:"+e.getMessage());
                // A partially written file is removed so localFileExists does not later report a
                // corrupt download as present.
                File fileToDelete = new File(_localMedia.getLocalFilePath(_context));
                if (fileToDelete.exists()) {
                    fileToDelete.delete();
                } 
                ((IRenderingDataProviderListener)_dataProviderListener).downloadMediaElementFileError(_localMedia, e.getMessage());
                _executeGetMediaElementRequestRunning = false;
            }
        }

        /**
         * Override of IDownloadManagerCallback method. This method is called when a response to
         * the media element file download http request is obtained, successful or not.
         */
        @Override
        public void onSuccess(DownloadResponseInfo result) {
            // A null result is treated as success. On failure only the error callback fires, as
            // in onError, since the record's file was deleted.
            if (result != null && result.isSuccess() == false) {
                File fileToDelete = new File(_localMedia.getLocalFilePath(_context));
                if (fileToDelete.exists()) {
                    fileToDelete.delete();
                }
                ((IRenderingDataProviderListener)_dataProviderListener).downloadMediaElementFileError(_localMedia, result.getInnerException().getMessage());
            } else {
                ((IRenderingDataProviderListener)_dataProviderListener).getMediaElementCallback(_localMedia);
            }
            _executeGetMediaElementRequestRunning = false;
        }

		/**
		 * Override of IDownloadManagerCallback method. This method is called when an error occurs
		 * during the media element download request (eg for an HTTP error)
		 */
        @Override
        public void onError(Exception ex) {
            Log.w("downloadMediaFile", "download error:"+ex.getMessage());
            File fileToDelete = new File(_localMedia.getLocalFilePath(_context));
            if (fileToDelete.exists()) {
                fileToDelete.delete();
            }
            ((IRenderingDataProviderListener)_dataProviderListener).downloadMediaElementFileError(_localMedia, ex.getMessage());
            _executeGetMediaElementRequestRunning = false;
        }

        /**
         * Progress updates are ignored.
         */
        @Override
        public void onProgress(int i) {

        }
    }
    
    /**
     * Internal class used as callback for an http request targeting a scene
     */
    private class SceneInfoRequest implements IDownloadCallback {

        private String markerId;
        private String sceneId;
        private int patternCode;

        /**
         * Constructor for an http request targeting a scene
         * @param markerId is the marker id target of the request
         * @param patternCode is the marker pattern code
         * @param sceneId is the scene id
         */
        SceneInfoRequest(String markerId, int patternCode, String sceneId) {
            // The flag is raised here, before execute, so it is already set between construction
            // and the start of the request.
            _getSceneInfoRequestRunning = true;
            this.markerId = markerId;
            this.sceneId = sceneId;
            this.patternCode = patternCode;
        }
        
        /**
         * Method that actually starts the scene request
         */
        public void execute() {
            List<MarkerScene> localScenes = ((LocalRenderingService)_localRecognitionService).getMarkerScenes(markerId, patternCode, sceneId);
            if (_dataProviderListener.isConnectionAvailable(_context)) {
                // Only the first cached scene is used; the cloud is queried when the list is empty
                // or that first entry is obsolete.
                if (localScenes == null || localScenes.size() <=0 || localScenes.get(0).isObsolete()) {
                    try {
                        ((CloudRenderingService) _cloudRecognitionService).getMarkerScenes(markerId, patternCode, sceneId,this);
                    } catch (Exception ex) {
                        Log.e("getSceneInfoRequest", "error: "+ex.getMessage());
                        _getSceneInfoRequestRunning = false;
                    }
                } else {
                    ((IRenderingDataProviderListener)_dataProviderListener).getSceneInfoCallback(localScenes.get(0), sceneJSONFromMarkerScenes(localScenes.get(0)));
                    _getSceneInfoRequestRunning = false;
                }                                  
            } else {                
                // Offline with nothing cached, the listener gets no callback; the only signal is
                // the cleared flag.
                if (localScenes != null && localScenes.size() > 0)
                    ((IRenderingDataProviderListener)_dataProviderListener).getSceneInfoCallback(localScenes.get(0), sceneJSONFromMarkerScenes(localScenes.get(0)));
                _getSceneInfoRequestRunning = false;        
            }
        }
        
        /**
         * Override of IDownloadCallback method. This method is called when the request
         * gets a response
         */
        @Override
        public void onRensponse(CloudResponse cloudResponse) {
            List<MarkerScene> remoteScenes = null;
            if (cloudResponse.isSuccess()) {
                // Scenes are saved before notifying the listener, so a repeat request for the same
                // marker can be answered from the local store.
                remoteScenes = (List<MarkerScene>) cloudResponse.getDataObject();
                ((LocalRenderingService)_localRecognitionService).saveMarkerScenes(remoteScenes, markerId);
            }
            else {
                Log.e("SceneInfoRequest", "response error: "+cloudResponse.getErrorMessage());
            }
            // An empty list, a null list, or a failed response all end without a callback.
            if (remoteScenes == null) {
                remoteScenes = new ArrayList<MarkerScene>();
            }
            if (remoteScenes != null && remoteScenes.size() > 0)
                ((IRenderingDataProviderListener)_dataProviderListener).getSceneInfoCallback(remoteScenes.get(0), sceneJSONFromMarkerScenes(remoteScenes.get(0)));
            _getSceneInfoRequestRunning = false;
        }        
    }
}
