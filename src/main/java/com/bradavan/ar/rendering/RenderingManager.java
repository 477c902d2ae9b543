/*
 * Extends the recognition manager so that each recognized marker or AR logo gets a scene and its
 * media files, and feeds them to the native renderer through RenderingNativeWrapper. Recognition
 * callbacks call GetSceneInfo, which reuses the cached scene when the marker id and pattern code
 * match and otherwise asks the data provider. The provider answers through getSceneInfoCallback,
 * which builds a SceneInfo and reports it to the listener. getMediaFilePath starts media
 * downloads, and getMediaElementCallback stores the results. The listener is cast to
 * IRenderingListener throughout, so it must implement that interface.
 */
package com.bradavan.ar.rendering;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.bradavan.ar.recognition.IRecognitionListener;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.RecognitionOptions;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.rendering.data.IRenderingDataProviderListener;
import com.bradavan.ar.rendering.data.RenderingDataProvider;
import com.bradavan.ar.rendering.data.SceneInfo;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class RenderingManager extends RecognitionManager implements IRenderingDataProviderListener
{
    /**
     * Scene for the current marker; set to null when the marker changes and until
     * getSceneInfoCallback fills it again.
     */
    private com.bradavan.ar.rendering.data.SceneInfo _sceneInfo;
    /**
     * Together with _scenePatternCode this keys the current scene; "" and -1 mean no scene yet.
     */
    private String _sceneMarkerId = "";
    /**
     * -1 for plain markers; for AR logos it holds the recognition output.
     */
    private int _scenePatternCode = -1;

    public static int SCENE_ENGINE_VERSION = 1;
    private static int _getSceneInfoEventMinIntervalMillisecs = 50;

    /**
     * Media of the current scene keyed by media id; access is guarded by locking the map itself,
     * and it is cleared whenever the scene key changes.
     */
    private HashMap<String, MediaElement> _mediaElements = new HashMap<>();
    long maxRAM = Long.MAX_VALUE;
    /**
     * Set while GetSceneInfo runs so that a second call returns null instead of starting another
     * request.
     */
    private boolean _sceneInfoRequestRunning = false;

    public RenderingManager(Context context, Fragment fragment, AssetManager manager)
    {
        super(context, fragment, manager);
        // Built without cloud info here; startRecognition replaces it with one that uses the
        // current options.
        this._dataProvider = new RenderingDataProvider(context, null, this,this.getDeviceId(context));
        MediaElement.checkMediaFileDirectory(context);
        RenderingNativeWrapper.SetRenderingManager(this);
        // The cast requires the context to be an Activity, otherwise a ClassCastException is
        // thrown.
        RenderingNativeWrapper.SetPointerToMainActivity((Activity)context);
        RenderingNativeWrapper.SetupRendering(_getSceneInfoEventMinIntervalMillisecs, getAppDataPath(context), maxRAM);
    }

    public void setFreeRAM(long freeRAM)
    {
        RenderingNativeWrapper.SetFreeRAM(freeRAM);
    }

    @Override
    public void startRecognition(RecognitionOptions options, IRecognitionListener listener)
    {
        super.startRecognition(options, listener);
        //recreate the RenderingDataProvider with the current cloud recognition options
        this._dataProvider = new RenderingDataProvider(_context, options.getCloudInfo(), this, _deviceId);
        // Resetting the key makes the next marker, even one with the same id, start a fresh scene
        // request.
        _sceneMarkerId = "";
        _scenePatternCode = -1;
    }

    @Override
    public void getMarkerCallback(Marker marker)
    {
        if (marker != null)
		{
			// Read before the super call, so the check reflects the markers known before this
			// callback.
			boolean newMarker = !this._markerIds.contains(marker.getMarkerId());
            super.getMarkerCallback(marker);
            if (newMarker && !marker.isArLogoEnabled()) //a new marker was found and it is a marker not a logo, request its scene info
			{
                // GetSceneInfo returns null whenever it issues a request; the real scene arrives
                // later through getSceneInfoCallback.
                _sceneInfo = GetSceneInfo(marker.getMarkerId(), -1);
                // The native id uses -1 for plain markers, e.g. "abc" becomes "abc_-1".
                RenderingNativeWrapper.MarkerFound(marker.getMarkerId() + "_" + Integer.toString(-1));
            }
        }
    }

    @Override
    public void ARLogoFound(String arLogoTarget, int output)
    {
        Log.e("BradavanARSdk", "ARLogo found: " + output);
        // Target "logo" with output 7 gives "logo_7", matching the key GetSceneInfo caches under.
        String markerId = arLogoTarget + "_" + Integer.toString(output);
        super.ARLogoFound(arLogoTarget, output);
        _sceneInfo = GetSceneInfo(arLogoTarget, output);
        RenderingNativeWrapper.MarkerFound(markerId);
    }

    @Override
    public void findMarkerCallback(Marker marker)
    {
        super.findMarkerCallback(marker);
        if (marker!=null) {
            // Assumes the marker is the rendering Marker subclass. Only the first scene is used,
            // and its JSON is built locally without a network request.
            List<MarkerScene> scenes = ((com.bradavan.ar.rendering.data.models.Marker)marker).getMarkerScenes();
            if (scenes.size()>0)
                getSceneInfoCallback(scenes.get(0),
                    RenderingDataProvider.sceneJSONFromMarkerScenes(scenes.get(0)));
        }
    }

    public SceneInfo GetSceneInfo(String recognizedId, int patternCode)
    {
        Log.e("RenderingManager", "GetSceneInfo(" + recognizedId + "," + patternCode + ")");
        // Returns null at once while this method or the provider's own request is in flight.
        if (_sceneInfoRequestRunning || ((RenderingDataProvider)this._dataProvider).isGetSceneInfoRequestRunning())
        {
            return null;
        }
        _sceneInfoRequestRunning = true;

        if (!_sceneMarkerId.equals(""))
        {
            // Cache hit: the same id and pattern code with a loaded scene returns it without a
            // request.
            if (_sceneMarkerId.equals(recognizedId) && _scenePatternCode == patternCode && _sceneInfo != null)
            {
                _sceneInfoRequestRunning = false;
                return _sceneInfo;
            }
            else if (!_sceneMarkerId.equals(recognizedId) || _scenePatternCode != patternCode)
            {
                _sceneInfo = null;
                _mediaElements.clear();
            }
        }

        _sceneMarkerId = recognizedId;
        _scenePatternCode = patternCode;
        ((RenderingDataProvider)this._dataProvider).executeSceneInfoRequest(recognizedId, patternCode, "");
        // Cleared right after issuing the request; the provider's running flag covers the request
        // while it is in flight.
        _sceneInfoRequestRunning = false;
        return null;
    }

    public String getMediaFilePath(String mediaElementId)
    {
        Log.e("RenderingManager", "getMediaFilePath(" + mediaElementId + ")");
        // Locks the map shared with getMediaElementCallback.
        synchronized (_mediaElements)
        {
            // The first call for an id starts a fetch and returns null. Later calls return the
            // local path once the callback has stored the element.
            if (!_mediaElements.containsKey(mediaElementId))
            {
                ((RenderingDataProvider)this._dataProvider).executeGetMediaElement(mediaElementId, _sceneMarkerId, _sceneInfo);
            }
            else
            {
                MediaElement mediaElement = _mediaElements.get(mediaElementId);
                if (mediaElement != null)
                {
                    return mediaElement.getLocalFilePath(_context);
                }
            }
        }

        return null;
    }

    @Override
    public void getMediaElementCallback(MediaElement me)
    {
        synchronized (_mediaElements)
        {
            // Duplicate ids are ignored, so the first element stored wins.
            if (me != null && !_mediaElements.containsKey(me.getMediaId()))
            {
                _mediaElements.put(me.getMediaId(), me);
            }
        }
    }

    @Override
    public void getSceneInfoCallback(MarkerScene markerScene, JSONObject sceneJSON)
    {
        // Drops the response if the current scene's id or pattern code is no longer among the
        // known markers or logos.
        if (!(_markerIds.contains(_sceneMarkerId) || _logoIds.contains(_scenePatternCode)))
        {
            _sceneInfoRequestRunning = false;
            return;
        }
        SceneInfo oInfo = new SceneInfo();
        // No JSON yields an empty recognition-only scene, which always passes the version check.
        if (sceneJSON == null)
		{
            oInfo = createEmptyScene();
        }
		else
		{
            oInfo.setSceneId(sceneJSON.optString("id"));
            oInfo.setRecognitionOnly(sceneJSON.optBoolean("noMediaElements"));
            // optInt yields 0 when the key is missing, so such a scene fails the check below and
            // the listener is told to update.
            oInfo.setEngineVersion(sceneJSON.optInt("engineVersion"));
            oInfo.setSceneScriptContent(sceneJSON.optString("scriptContent"));
            oInfo.setDownloadDate(markerScene.getDownloadDate());
            oInfo.setCacheEnabled(markerScene.isCacheEnabled());
            JSONObject linkedC = null;
            try
			{
                if (!sceneJSON.isNull("linkedContent")) {
                    linkedC = sceneJSON.getJSONObject("linkedContent");
                }
            }
			catch (Exception ex)
			{
                Log.e("getSceneInfoCallback", "Impossible fare il parse di linkedContent");
            }
            if (linkedC != null)
			{
                try
				{
                    oInfo.setRecognitionLinkedContentId(linkedC.optInt("id"));
                    oInfo.setRecognitionLinkedContentTable(linkedC.optString("tableName"));
                    // Only codes 2, 3 and 4 map to a type; any other code leaves the type unset.
                    int linkTypeCod = linkedC.optInt("typeCode");
                    if(linkTypeCod == 2)
                        oInfo.setRecognitionLinkedContentType(SceneInfo.SceneInfoLinkedContentType.GENERIC);
                    else if (linkTypeCod == 3)
                        oInfo.setRecognitionLinkedContentType(SceneInfo.SceneInfoLinkedContentType.BUSINESSCARD);
                    else if (linkTypeCod == 4)
                        oInfo.setRecognitionLinkedContentType(SceneInfo.SceneInfoLinkedContentType.ECARD);
                }
                catch (Exception ex)
				{

                }
            }
        }
        // Accepts versions 1 to SCENE_ENGINE_VERSION. For example, version 2 with
        // SCENE_ENGINE_VERSION 1 installs an empty scene and calls sceneEngineToUpdate.
        if (oInfo.getEngineVersion() > 0 && oInfo.getEngineVersion() <= SCENE_ENGINE_VERSION) {
            _sceneInfo = oInfo;
            ((IRenderingListener)_recognitionListener).sceneInfoLoaded(_sceneInfo);
        } else {
            _sceneInfo = createEmptyScene();
            ((IRenderingListener)_recognitionListener).sceneEngineToUpdate();
        }
        _sceneInfoRequestRunning = false;
    }

    /**
     * Uses the current engine version so the version check accepts it; the empty id and
     * recognition-only flag mean no media.
     */
    private SceneInfo createEmptyScene()
    {
        SceneInfo oInfo = new SceneInfo();

        oInfo.setSceneId("");
        oInfo.setRecognitionOnly(true);
        oInfo.setEngineVersion(SCENE_ENGINE_VERSION);
        oInfo.setCacheEnabled(true);
        oInfo.setDownloadDate(new Date());

        return oInfo;
    }

    @Override
    public void mediaElementFileReady(MediaElement mediaElement, String filePath) {
        if(mediaElement != null) {
            Log.e("!mediaElementFileReady", "mediaElementId=" + mediaElement.getMediaId() + " filePath=" + filePath);
        }else {
            Log.e("!mediaElementFileReady", "mediaElement is null!");
        }
    }
    @Override
    public void downloadMediaElementFileError(MediaElement mediaElement, String errorMessage) {
        if(mediaElement != null) {
            Log.e("!!downloadFileError!!", "mediaElementId=" + mediaElement.getMediaId() +" errorMessage="+errorMessage);
        }else {
            Log.e("downloadMediaElement", "downloadMediaElementFileError mediaElement is null!");
        }
    }
    /**
     * Passed straight to the listener; the cast fails if it is not an IRenderingListener.
     */
    public void SceneRenderReady()
    {
        ((IRenderingListener)_recognitionListener).sceneRenderReady();
    }

    public void TooMuchRAM(String id)
    {
        ((IRenderingListener)_recognitionListener).tooMuchRAM(id);
    }

    public enum ArEventType {
        Click,
        DoubleClick
    }

    /**
     * Forwards click events with their element id and text to the rendering listener.
     */
    public void arEventHandler(String Id, ArEventType type, String text) {
        ((IRenderingListener)_recognitionListener).arEventHandler(Id, type, text);
    }

    /**
     * Defers connectivity checks to the recognition listener.
     */
    @Override
    public boolean isConnectionAvailable(Context context){
        return _recognitionListener.isConnectionAvailable(context);
    }
}
