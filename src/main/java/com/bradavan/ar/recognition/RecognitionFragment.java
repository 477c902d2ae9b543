package com.bradavan.ar.recognition;

import android.app.Fragment;
import android.content.Context;
import android.content.res.AssetManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradavan.ar.R;
import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.items.Marker;

/**
 * Fragment that owns one RecognitionManager and forwards lifecycle, touch and recognition calls to
 * it. Every instance method except onTouch and loadMarkerDatabase dereferences _recognitionManager
 * without a null check, so they must not be called before onCreate/init or after onDestroy.
 */
public class RecognitionFragment extends Fragment implements View.OnTouchListener{
    protected RecognitionManager _recognitionManager = null;
    protected View _fragmentView = null;
    protected AssetManager asset_manager = null;
    protected RecognitionOptions requestedRecognitionOptions = null;
    protected IRecognitionListener requestedRecognitionCallback = null;
    protected boolean _geolocalizationEnabled = false;

    public RecognitionFragment() {
        //empty
    }
    /**
     * Runs the same setup as init and onCreate. A fragment built this way already has a manager,
     * so the later onCreate reuses it instead of creating a second one. Note that
     * loadLocalMarkersOnStartup and onCreate of the manager run again in that case.
     */
    public RecognitionFragment(Context context) {
        if (_recognitionManager == null) {
            if (asset_manager == null) {
                asset_manager = context.getAssets();
            }
            _recognitionManager = new RecognitionManager(context, this, asset_manager);
        }
        // Markers are loaded from local storage at startup only once the native wrapper reports it
        // is initialized.
        if (RecognitionManager.NativeWrapperInitialized) {
            _recognitionManager.loadLocalMarkersOnStartup(true);
        }
        _recognitionManager.onCreate();
    }

    /**
     * Same setup as the Context constructor, for instances made with the empty constructor before
     * they are attached. Calling it more than once reuses the manager but repeats its onCreate.
     */
    public void init(Context context) {
        if (_recognitionManager == null) {
            if (asset_manager == null) {
                asset_manager = context.getAssets();
            }
            _recognitionManager = new RecognitionManager(context, this, asset_manager);
        }
        if (RecognitionManager.NativeWrapperInitialized) {
            _recognitionManager.loadLocalMarkersOnStartup(true);
        }
        _recognitionManager.onCreate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is used here because no Context was supplied. The asset manager is taken
        // from it only if none was set earlier.
        if (_recognitionManager == null) {
            if (asset_manager == null) {
                asset_manager = getActivity().getAssets();
            }
            _recognitionManager = new RecognitionManager(getActivity(), this, asset_manager);
        }
        if (RecognitionManager.NativeWrapperInitialized) {
            _recognitionManager.loadLocalMarkersOnStartup(true);
        }
        _recognitionManager.onCreate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _fragmentView = inflater.inflate(R.layout.fragment_bradavan_ar, container, false);
        _fragmentView.setOnTouchListener(this);
        return _fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        _recognitionManager.onResume();
        // The last options and callback passed to startRecognition are kept so recognition is
        // re-enabled and restarted on every resume; both must be non-null for this to happen.
        // Passing null to startRecognition therefore also stops the automatic restart.
        if (requestedRecognitionOptions != null && requestedRecognitionCallback != null) {
            _recognitionManager.EnableRecognition();
            startRecognition(requestedRecognitionOptions, requestedRecognitionCallback);
        }
        if (_geolocalizationEnabled){
            _recognitionManager.StartGeolocation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Recognition is stopped before it is disabled, and both before the manager itself pauses.
        // The guards avoid stopping or disabling when that state is not active.
        if (_recognitionManager.isRecognitionRunning()) _recognitionManager.stopRecognition();
        if (_recognitionManager.IsRecognitionEnabled()) _recognitionManager.DisableRecognition();
        _recognitionManager.onPause();
        // _geolocalizationEnabled is left unchanged here, so onResume starts geolocation again.
        if (_geolocalizationEnabled){
            _recognitionManager.StopGeolocation();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown order: geolocation, recognition, manager. The manager reference is cleared last
        // so onTouch and loadMarkerDatabase see null afterwards, while any other call would throw.
        if (_geolocalizationEnabled){
            _recognitionManager.StopGeolocation();
        }
        _recognitionManager.stopRecognition();
        _recognitionManager.DisableRecognition();
        _recognitionManager.onDestroy();
        // After this, a later onCreate builds a new manager because the null check there passes
        // again.
        _recognitionManager = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // With no manager, the touch is reported as consumed.
        if (_recognitionManager!=null) return _recognitionManager.onTouch(v,event);
        else return true;
    }

    /**
     * This method allows you to start the augmented reality experience
     * @param recognitionOptions an object containing which markers you want to detect
     * @param notifier A callback for receiving recognition messages. You can implement here your custom AR behaviour (spawn objects, run animations, etc)
     */
    public void startRecognition(RecognitionOptions recognitionOptions, IRecognitionListener notifier) {
        requestedRecognitionOptions = recognitionOptions;
        requestedRecognitionCallback = notifier;
        // Options and callback are stored even when one is null, which clears the restart request
        // used by onResume.
        if(requestedRecognitionOptions != null && requestedRecognitionCallback != null) {
            _recognitionManager.startRecognition(recognitionOptions, notifier);
        }
    }


    /**
     * This method allows you to start the augmented reality experience
     * @param recognitionMode which markers you want to detect
     * @param recognitionStorage where the markers are stored
     * @param cloudRecognitionInfo cloud recognition info
     * @param notifier A callback for receiving recognition messages. You can implement here your custom AR behaviour (spawn objects, run animations, etc)
     */
    public void startRecognition(RecognitionOptions.RecognitionMode recognitionMode, RecognitionOptions.RecognitionStorage recognitionStorage, CloudRecognitionInfo cloudRecognitionInfo, IRecognitionListener notifier) {
        startRecognition(new RecognitionOptions(recognitionStorage,recognitionMode,cloudRecognitionInfo), notifier);
    }
    /**
     * Stops recognition of objects
     */
    public void stopRecognition() {
        _recognitionManager.stopRecognition();
    }

    /**
     * Changes the recognition options on the fly.
     * @param options new options
     */
    public void changeRecognitionOptions(RecognitionOptions options) {
        _recognitionManager.changeRecognitionOptions(options);
    }

    /**
     * Changes the recognition options on the fly.
     * @param recognitionMode new recognition mode
     * @param recognitionStorage new recognition storage
     * @param cloudRecognitionInfo new cloud recognition info
     */
    public void changeRecognitionOptions( RecognitionOptions.RecognitionMode recognitionMode,  RecognitionOptions.RecognitionStorage recognitionStorage,  CloudRecognitionInfo cloudRecognitionInfo) {
        changeRecognitionOptions(new RecognitionOptions(recognitionStorage,recognitionMode,cloudRecognitionInfo));
    }

    /**
     * It allows setting the marker cache size (max number of markers cached in memory)
     * @param cacheSize new markers cache size
     */
    public void setMarkerCacheSize(int cacheSize) {
        // Static, so the size applies to all managers.
        RecognitionManager.MarkerCacheSize = cacheSize;
    }

    /**
     * Method to check if recognition is active or not (per-frame marker tracking)
     * @return true if recognition of markers is currently active
     */
    public boolean isRecognitionActive() {
        return _recognitionManager.isRecognitionRunning();
    }

    /**
     * Method to check if any marker has been detected/tracked at the moment
     * @return true if recognition of markers is currently active and at least an image is detected
     */
    public static boolean isTracking() {
        // Static methods read state straight from the native wrapper and work without any fragment
        // instance.
        return ARNativeWrapper.IsTracking();
    }

    /**
     * Method to get the currently detected marker (if any).
     * @return the marker detected
     */
    public static Marker getCurrentMarker() {
        return ARNativeWrapper.CurrentMarker();
    }


    /**
     * Method to get the projection matrix for the current detected image, to use within your OpenGL rendering chain
     * @return float array containing the matrix data
     */
    public static float[] getCurrentProjectionMatrix() {
        return ARNativeWrapper.ProjectionMatrix();
    }

    /**
     * Method to get the modelview matrix for the current detected image, to use within your OpenGL rendering chain
     * @return float array containing the matrix data
     */
    public static float[] getCurrentModelViewMatrix() {
        return ARNativeWrapper.ModelViewMatrix();
    }

    /**
     * Actually renders the camera preview in OpenGL (and allow tracking).
     * @param width camera preview width
     * @param height camera preview height
     * @param orientation camera preview orientation
     */
    public static void renderCamera(int width, int height, int orientation) {
        ARNativeWrapper.RenderCameraGL(width,height,orientation);
    }

    /**
     * If the device has a torch, starts it
     * @return true if success, false if could not activate torch or no torch available
     */
    public boolean enableTorch() {
        return _recognitionManager.enableTorch();
    }

    /**
     * If the device has a torch, stops it
     * @return true if success, false if device has no torch
     */
    public boolean disableTorch(){
        return _recognitionManager.disableTorch();
    }

    /**
     * Tries to enable a particular focus mode for camera
     * @param toSet The focus mode to set
     */
    public void setFocusMode(String toSet)
    {
        _recognitionManager.setFocusMode(toSet);
    }

    /**
     * It returns the current camera focus mode
     * @return Current focus mode string
     */
    public String getFocusMode() {
        return _recognitionManager.getFocusMode();
    }

    /**
     * Gets the app path where all files are stored
     * @return Path as a string
     */
    public String GetAppPath() {
        return RecognitionManager.getAppDataPath(getActivity());
    }

    /**
     * Gets the AR framework state
     * @return True for AR taking place; otherwise, false
     */
    public boolean IsRecognitionEnabled() {
        // This reads the native running flag, not the manager's enabled flag that onPause checks.
        return ARNativeWrapper.RecognitionRunning();
    }

    /**
     * Returns the camera current orientation
     * @return camera orientation
     */
    public int getCameraOrientation() {
        return _recognitionManager.getCameraOrientation();
    }


    /**
     * It allows to load a marker database from filesystem
     * @param path Path to the file to load from disk
     * @return true if succeeded
     */
    public boolean loadMarkerDatabase(String path){
        if(_recognitionManager != null) return _recognitionManager.loadMarkerDatabase(path);
        else return false;
    }


    /**
     * Enables Geolocation tracking
     */
    public void StartGeolocation() {
        // The flag is set so onResume restarts geolocation after a pause, and onPause and
        // onDestroy stop it.
        _geolocalizationEnabled = true;
        _recognitionManager.StartGeolocation();
    }

    /**
     * Disables Geolocation tracking
     */
    public void StopGeolocation() {
        // Clearing the flag keeps onResume from starting geolocation again.
        _geolocalizationEnabled = false;
        _recognitionManager.StopGeolocation();
    }

    /**
     * Sets the parameters for geolocation update
     * @param timeInterval Minimum time between every update
     * @param minimumDistance The minimum distance interval for notifications
     */
    public void SetGeolocationParams(long timeInterval, float minimumDistance){
        _recognitionManager.SetGeolocationParams(timeInterval,minimumDistance);
    }

    /**
     * Gets the last known location
     * @return Last known location
     */
    public Location GetUserLocation(){
        return _recognitionManager.GetUserLocation();
    }
}
