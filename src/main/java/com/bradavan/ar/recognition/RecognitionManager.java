package com.bradavan.ar.recognition;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.location.Location;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.bradavan.ar.R;
import com.bradavan.ar.recognition.data.IProgressListener;
import com.bradavan.ar.recognition.data.IRecognitionDataProviderListener;
import com.bradavan.ar.recognition.data.RecognitionDataProvider;
import com.bradavan.ar.recognition.data.models.DeepModel;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.items.MarkerDatabase;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class  RecognitionManager extends CameraManager implements IRecognitionDataProviderListener {

	public static int MarkerCacheSize = 9999;
	protected IRecognitionListener _recognitionListener;
	protected RecognitionDataProvider _dataProvider;
	private boolean _recognitionRunning;
	private boolean _recognitionEnabled = true;
	protected String _deviceId;
	protected Context _context;
	private int _cloudMarkerNotFoundCount = 0;

	public static boolean NativeWrapperInitialized = false;

	// Main Timer
	private Timer _mainTimer = new Timer();

	// Server Response Timer
	private Timer _serverResponseTimer = new Timer();
	protected HashSet<String> _markerIds = new HashSet<String>();
    protected HashSet<Integer> _logoIds = new HashSet<Integer>();
    
	private static final int SERVER_RESPONSE_INTERVAL = 15000; 
	private static final int MAIN_INTERVAL = 10000;
    private static final int LocalMarkerNotFoundEventMinIntervalMillisecs = 1000;
	protected RecognitionOptions _currentRecognitionOptions;
	private MyLocationManager _locationManager = null;
    private static boolean LicenceChecked = false;
    
    //to call the cloud recognition
    private static ByteBuffer CloudRecognitionFrame;
    private static StringBuilder ImageDescriptor;

    /**
     * This function return the path where application is allowed to store files on the device
     * @param context the Android context
     * @return a String, the path
     */
    public static String getAppDataPath(Context context)
    {
        //use external storage by default
        return Environment.getExternalStorageDirectory().toString() +
                "/Android/data/" + context.getPackageName() + "/";
    }

    /**
     * This function returns an id that is unique for each device + SDK signing key couple.
     * @param context the Android context
     * @return a String, the id of the device
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static float getScreenInches(Context context){
        // Screen diagonal in inches, from the display metrics.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // Diagonal from pixels divided by dots per inch on each axis; e.g. 1080/400 and 1920/400
        // give about 5.5 inches.
        float screenSize = (float) Math.sqrt( Math.pow(metrics.widthPixels/metrics.xdpi ,2) + Math.pow(metrics.heightPixels/metrics.ydpi  ,2) );
        return screenSize;
    }
	/**
	 * This function starts the geolocation service to get the user coordinates.
	 */
	public void StartGeolocation(){
		if(_locationManager != null)
			_locationManager.Start();
	}

    /**
     * This function stops the geolocation service .
     */
	public void StopGeolocation(){
		if(_locationManager != null)
			_locationManager.Stop();
	}

	/**
	 * This function set geolocation parameters.
	 * @param minTime //minimum time interval between location updates, in milliseconds
	 * @param minDistance //minimum distance interval between the two locations updates, in meters
	 */
	public void SetGeolocationParams(long minTime, float minDistance){
		if(_locationManager != null)
			_locationManager.SetParameters(minTime, minDistance);
	}

	/**
	 * This function get the user coordinates.
	 * @return Last user location.
	 */
	public Location GetUserLocation(){
		if(_locationManager != null)
			return _locationManager.requestUserCurrentLocation ();

		return  null;
	}

	/**
	 * This function disables image recognition, use it before execute heavy computation work.
	 */
	public void DisableRecognition(){
		ARNativeWrapper.StopRecognition();
		_recognitionEnabled = false;
	}

	/**
	 * This function enables image recognition, use it to restart recognition engine.
	 */
	public void EnableRecognition(){
		ARNativeWrapper.StartRecognition();
		_recognitionEnabled = true;
	}

	/**
	 * This function return true if image recognition module is enable.
	 * @return true if image recognition module is enable
	 */
	public boolean IsRecognitionEnabled(){
		return _recognitionEnabled;
	}

    /**
     * This function initializes the RecognitionManager.
     * @param c the Android context
     * @param cameraFragment the fragment to display the camera video stream on
     * @param assetManager the asset manager passed to the native recognition engine
     */
	public RecognitionManager(Context c, Fragment cameraFragment, AssetManager assetManager) {
        this(c, cameraFragment, assetManager, true);
    }

    public RecognitionManager(Context c, Fragment cameraFragment, AssetManager assetManager, boolean syncMarkersWithFolder) {
        super(cameraFragment);
        _context = c;
        _recognitionRunning = false;
        _locationManager = new MyLocationManager(_context);
        _deviceId = getDeviceId(_context);

        // Native initialisation is process-wide and happens once; later instances only resync the
        // marker folder, when syncMarkersWithFolder is true. NativeWrapperInitialized stays
        // false when the licence check fails, so the next instance retries the whole initialisation.
        if (!NativeWrapperInitialized) {
            int licenceResult;
            licenceResult = ARNativeWrapper.InitRecognition(assetManager,
                    getAppDataPath(_context),
                    ARNativeWrapper.CameraFrameWidth(),
                    ARNativeWrapper.CameraFrameHeight(),
                    getScreenInches(_context),
                    ARNativeWrapper.ProcessWidth(),
                    ARNativeWrapper.ProcessHeight(),
                    1);

            // Callbacks are registered before the licence result is checked, so they are set even
            // when the activity is then closed.
            ARNativeWrapper.SetMarkerNotFoundCallback();
            ARNativeWrapper.SetMarkerFoundCallback();
            ARNativeWrapper.SetMarkerLostCallback();
            ARNativeWrapper.SetMarkerEngineToUpdateCallback();
            ARNativeWrapper.SetMarkerARLogoFoundCallback();
            ARNativeWrapper.SetDownloadMarkerCallback();

            if (licenceResult > 0){
                LicenceChecked = true;
            }
            else {
                LicenceChecked = false;
            }
            // A non-positive licence result finishes the hosting activity and returns before the
            // data provider is created, leaving _dataProvider null for this instance.
            if(!LicenceChecked){
                this.close();
                return;
            }
            NativeWrapperInitialized = true;

            File f = new File(getAppDataPath(_context) + "/markers");
            f.mkdir();
            File log = new File(getAppDataPath(_context) + "/log");
            log.mkdir();

            // The server buffer and the descriptor builder are static and sized once, from the
            // first instance's process dimensions; e.g. 320x240 gives a capacity of 153600 chars.
            CloudRecognitionFrame = ARNativeWrapper.GetServerBuffer();
            ImageDescriptor = new StringBuilder(ARNativeWrapper.ProcessWidth() * ARNativeWrapper.ProcessHeight() * 2);

            // Native callbacks are routed to the first instance that initialised the wrapper, until
            // an instance starts recognition (see startRecognition).
            ARNativeWrapper.SetRecognitionManager(this);
        }
        else if (syncMarkersWithFolder) {
            ARNativeWrapper.SyncMarkersWithFolder();
        }
		if(_dataProvider == null)
			_dataProvider = new RecognitionDataProvider(c, null, this, getDeviceId(c));
	}

	public void scheduleTimers(){
		// A cancelled Timer cannot be reused, so each reschedule creates a fresh one.
		_mainTimer.cancel();
		_mainTimer = new Timer();
		_mainTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// After 10 s a tap-to-scan search gives up if it is local or the cloud has already
				// answered "not found" at least once; the 15 s timer gives up unconditionally.
				// Both run on timer threads, not the UI thread.
				if(_currentRecognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.LOCAL || _cloudMarkerNotFoundCount > 0){
					stopRecognition();
					_recognitionListener.markerNotFound();
				}
			}

		}, MAIN_INTERVAL);

		_serverResponseTimer.cancel();
		_serverResponseTimer=new Timer();
		_serverResponseTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				stopRecognition();
				_recognitionListener.markerNotFound();
			}
		}, SERVER_RESPONSE_INTERVAL);
	}

	public void stopTimers(){
		_mainTimer.cancel();
		_serverResponseTimer.cancel();
		// Resetting the not-found count here means each new tap-to-scan attempt starts with no
		// cloud misses recorded.
		_cloudMarkerNotFoundCount = 0;
	}

	private boolean getCameraParamsFromSharedPref(){
        SharedPreferences prefs=_context.getSharedPreferences(_context.getPackageName() + "camera_pref", Context.MODE_PRIVATE);
        // Projection parameters are used only when all four keys are stored; a partial set counts
        // as absent and triggers a server request instead.
        if(prefs.contains("camParam1") && prefs.contains("camParam2") && prefs.contains("camParam3") && prefs.contains("camParam4")){
            float fx = prefs.getFloat("camParam1", -1.0f);
            float fy = prefs.getFloat("camParam2", -1.0f);
            float cx = prefs.getFloat("camParam3", -1.0f);
            float cy = prefs.getFloat("camParam4", -1.0f);
            ARNativeWrapper.InitProjectionMatrix(fx, fy, cx, cy);
            return true;
        }
        return false;
    }

    /**
     * This function start recognition job.
     * @param recognitionOptions options for recognition (e.g. local recognition, continuous scan, etc.)
     * @param recognitionListener interface for getting informations on recognition status
     */
	public void startRecognition(RecognitionOptions recognitionOptions, IRecognitionListener recognitionListener){
        if(!LicenceChecked){
            this.close();
            return;
        }
		// Restarting stops the previous run first, which also cancels its timers.
		if(_recognitionRunning)
			stopRecognition();

		_recognitionRunning = true;
		_currentRecognitionOptions = recognitionOptions;
		_recognitionListener = recognitionListener;
		// Native callbacks go to the instance that started recognition last.
		ARNativeWrapper.SetRecognitionManager(this);
		
		if(_dataProvider == null)
			_dataProvider = new RecognitionDataProvider(_context, recognitionOptions.getCloudInfo(), this, _deviceId);
		else
			_dataProvider.SetCloudRecognitionInfo(recognitionOptions.getCloudInfo());

        //get camera frustum parameters from disk if present, from server otherwise
        if(!getCameraParamsFromSharedPref())
		    _dataProvider.executeGetCameraParamFromServer();

		if(recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.LOCAL)
		{
			// Arguments are the native mode code, a flag and a limit; the codes must match the
			// native engine, and these values are repeated in changeRecognitionOptions, so both
			// places must change together.
			ARNativeWrapper.SetRecognitionMode(0, true, 1000000);
		}
        else if(recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.GLOBAL){
            ARNativeWrapper.SetRecognitionMode(1, true, 1000);
        }
        else if(recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.DATABASE)
		{
			ARNativeWrapper.SetRecognitionMode(2, true, 1000000);
		}
		else if(recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.PUREDATABASE)
		{
			ARNativeWrapper.SetRecognitionMode(3, true, 1000000);
		}
		else if(recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.DISCOVER)
		{
			ARNativeWrapper.SetRecognitionMode(4, false, 1000000);
		}
        else if(recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.DEEPRECOGNITION)
        {
            ARNativeWrapper.SetRecognitionMode(99, false, 1000000);
        }
		else if(recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.CALIBRATION)
		{
			ARNativeWrapper.SetRecognitionMode(6, false, 10000000);
		}
		ARNativeWrapper.StartRecognition();

		_markerIds.clear();
        _logoIds.clear();

		// Timeouts apply only to tap-to-scan against global storage.
		if(_currentRecognitionOptions.getMode() == RecognitionOptions.RecognitionMode.TAP_TO_SCAN
				&& _currentRecognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.GLOBAL){
			scheduleTimers();
		}
	}

	public void forceMarkerSearch(String markerName){
		changeRecognitionOptions(new RecognitionOptions(RecognitionOptions.RecognitionStorage.LOCAL, RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN, null));
		ARNativeWrapper.ForceMarkerSearchName(markerName);
	}

	public void changeRecognitionOptions(RecognitionOptions recognitionOptions){
		// When not running, the new options are only stored and take effect at the next
		// startRecognition.
		if(_recognitionRunning) {
			
			if (_currentRecognitionOptions.getStorage() != recognitionOptions.getStorage()) {
				ARNativeWrapper.StopRecognition();

				if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.LOCAL) {
					ARNativeWrapper.SetRecognitionMode(0, true, 1000000);
				} else if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.GLOBAL) {
					ARNativeWrapper.SetRecognitionMode(1, true, 1000);
				}
                else if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.DATABASE) {
                    ARNativeWrapper.SetRecognitionMode(2, true, 1000000);
                }
                else if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.PUREDATABASE) {
                    ARNativeWrapper.SetRecognitionMode(3, true, 1000000);
                }
				else if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.DISCOVER) {
					ARNativeWrapper.SetRecognitionMode(4, false, 1000000);
				}
                else if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.DEEPRECOGNITION) {
                    ARNativeWrapper.SetRecognitionMode(99, false, 1000000);
                }
				else if (recognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.CALIBRATION) {
					ARNativeWrapper.SetRecognitionMode(6, false, 10000000);
				}
				ARNativeWrapper.StartRecognition();
			}
			if(_currentRecognitionOptions.getMode() != recognitionOptions.getMode()){

				// Switching into tap-to-scan arms the timeouts whatever the storage; switching out
				// cancels them.
				if(recognitionOptions.getMode() != RecognitionOptions.RecognitionMode.TAP_TO_SCAN)
					stopTimers();
				else
					scheduleTimers();
			}
		}			
		_currentRecognitionOptions = recognitionOptions;
	}
	
	public void stopRecognition(){
		stopTimers();
		ARNativeWrapper.StopRecognition();
		_recognitionRunning = false;
    }

    @Override
    public boolean isRecognitionRunning(){
		return _recognitionRunning;
	}

    //events called by native C++ code

    /**
     * This function is a callback called by native C++ code when a marker is found. If the marker is not known yet,
     * its data is requested from the server, otherwise the listener is notified.
     * @param markerId the marker id
     */
    public void localMarkerFound(String markerId) {
        stopTimers();

        // An unknown marker is fetched from the server first and reported later through
        // getMarkerCallback; a known marker is reported at once.
        if (_markerIds != null && !_markerIds.contains(markerId)) {
            if (_dataProvider != null) {
                _dataProvider.executeGetMarker(markerId, false);
            }

            // In tap-to-scan, this switches to local continuous scanning and forces the engine to
            // keep tracking the marker just found.
            if (_currentRecognitionOptions != null && _currentRecognitionOptions.getMode() == RecognitionOptions.RecognitionMode.TAP_TO_SCAN)
                forceMarkerSearch(markerId);
        }
        else if (_recognitionListener != null)
            _recognitionListener.markerFound(ARNativeWrapper.GetMarkerByDatabaseId(markerId));
        // In pure-database mode the marker is reported here as well, so a known marker may be
        // reported twice.
        if ( _currentRecognitionOptions!=null && _currentRecognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.PUREDATABASE && _recognitionListener!= null)
            _recognitionListener.markerFound(ARNativeWrapper.GetMarkerByDatabaseId(markerId));
        Log.d("Bradavan", "Local marker found " + markerId);
    }

    /**
     * This function is a callback called by native C++ code when marker is not found.
     */
    public void localMarkerNotFound() {

        // Local storage never falls back to the cloud; every other storage mode sends the current
        // frame descriptor to the server when nothing was matched locally.
        if (_currentRecognitionOptions != null && _currentRecognitionOptions.getStorage() != RecognitionOptions.RecognitionStorage.LOCAL) {
            if (!isConnectionAvailable(_context)) {
                if(_recognitionListener != null)
                    _recognitionListener.internetConnectionNeeded();
            } else {
                if (_dataProvider != null) {
                    // Only one cloud find request may be in flight at a time, and none while
                    // recognition is stopped, so repeated not-found callbacks from native code do
                    // not flood the server.
                    if (!_dataProvider.isFindMarkerRequestRunning() && _recognitionRunning) {
                        int len = ARNativeWrapper.UpdateServerBuffer();

                        if(len == 0) {
                            return;
                        }

                        // copy the native frame descriptor into the request buffer
                        ImageDescriptor.setLength(len);
                        for (int i = 0; i<len; ++i)
                        {
                            byte b = CloudRecognitionFrame.get();
                            ImageDescriptor.setCharAt(i, (char) b);
                        }
                        ((Buffer) CloudRecognitionFrame).position(0);

                        _dataProvider.executeFindMarkerRequest(ImageDescriptor);
                        _recognitionListener.executingCloudSearch();
                    }
                }
            }
        }
    }
	
	public void markerTrackingLost(String markerId) {
		_recognitionListener.markerTrackingLost(markerId);
        // Removing the id makes the next detection of this marker fetch its data again.
        _markerIds.remove(markerId);
        _logoIds.clear();
    }
	
	public void markerEngineToUpdate(String filename) {
		_recognitionListener.markerEngineToUpdate(filename);
	}
	
	public void ARLogoFound(String databaseId, int arlogoIndex) {
        if(_recognitionListener!=null)
            _recognitionListener.ARLogoFound(databaseId, arlogoIndex);
        _logoIds.add(arlogoIndex);
    }

	//async callback invoked after getting marker data from server.
	@Override
	public void getMarkerCallback(Marker markerInfo) {
		
		if (markerInfo != null) {
			
			// The server data is merged into the marker object held by the native engine before
			// the id is marked as known.
			com.bradavan.ar.recognition.items.Marker newMarker = ARNativeWrapper.GetMarkerByDatabaseId(markerInfo.getMarkerId());
			newMarker.setCustomData(markerInfo.getCustomData());
			newMarker.setDatabase( new MarkerDatabase(markerInfo.getDatabase().getCode(), markerInfo.getDatabase().getCustomData()) );
			newMarker.setArLogoEnabled(markerInfo.isArLogoEnabled());
			_markerIds.add(markerInfo.getMarkerId());

            _recognitionListener.markerFound(newMarker);
			
		}
		
	}

	
	@Override
	public void getCameraParamCallback(double [] param) {
		// A first value of -1 means the server returned no parameters; nothing is applied or
		// stored.
		if(param[0]!=-1){
			ARNativeWrapper.InitProjectionMatrix((float) param[0], (float) param[1], (float) param[2], (float) param[3]);
            Log.e("CAMERAMATRIX", "CAMERAMATRIX: "+param[0]+","+param[1]+","+param[2]+","+param[3]);
            //save params to shared preferences
            SharedPreferences prefs=_context.getSharedPreferences(_context.getPackageName() + "camera_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putFloat("camParam1", (float) param[0]);
            prefsEdit.putFloat("camParam2", (float) param[1]);
            prefsEdit.putFloat("camParam3", (float) param[2]);
            prefsEdit.putFloat("camParam4", (float) param[3]);
            // commit() writes synchronously so the parameters are on disk before the next
            // startRecognition reads them.
            prefsEdit.commit();
		}
		
	}

	@Override
	public void findSimilarMarkerCallback(String[] result) {
	}
	
	@Override
	public void findMarkerCallback(Marker foundMarker) {
		if(foundMarker == null){
            // This count lets the 10 s tap-to-scan timer end the search once the cloud has missed.
            _cloudMarkerNotFoundCount++;
            _recognitionListener.cloudMarkerNotFound();
        } else {
            // A cloud hit is resolved through the local cache, which may download the marker.
            _dataProvider.checkLocalMarkerCache(foundMarker.getMarkerId(), true, _context);
        }
	}
	
	/**
	 * Requires a listener; called before startRecognition it throws NullPointerException.
	 */
	@Override
	public boolean isConnectionAvailable(Context context) {
		return _recognitionListener.isConnectionAvailable(context);
	}

    /**
     * This function loads local cached markers into the recognition engine.
     * @param md5OrId flag passed on to the data provider loaders
     */
	public void loadLocalMarkersOnStartup(boolean md5OrId) {
		_dataProvider.loadLocalMarkersOnStartup(md5OrId);
		_dataProvider.loadLocalMarkers3DOnStartup(md5OrId);
		_dataProvider.loadLocalMarkerDatabaseOnStartup(md5OrId);
	}
	
	public static void syncMarkersWithFolder(){
		ARNativeWrapper.SyncMarkersWithFolder();
	}

	/**
	 * Requires the context to be an Activity; any other context throws ClassCastException.
	 */
	public void close() {
        ((Activity)_context).finish();
    }

    public void closeWithAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(_context);
        alert.setTitle(R.string.invalid_licence_title);
        alert.setMessage(R.string.invalid_licence_message);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ((Activity) _context).finish();
            }
        });
        alert.show();
    }

	public boolean loadMarkerDatabase(String filename) {
		// The ".dat" extension is appended, so callers pass the name without it.
		return ARNativeWrapper.LoadGlobalDataset(filename + ".dat");
	}

    /**
     * This function gets a new marker from server and caches it locally. Useful for cloud recognition use case.
     * @param markerId cloud recognition marker id of the marker to be downloaded
     */
	public void getMarkerFromCloud(String markerId){
		// Already-known markers are not downloaded again.
		if (_markerIds != null && !_markerIds.contains(markerId) &&  _dataProvider!= null) {
			Log.d("Bradavan", "Get Marker From Cloud "+markerId);
			_dataProvider.executeGetMarker(markerId, true);
		}
	}

    /**
     * This function gets a new deep recognition model from the server and caches it locally.
     * @param imagerecognitionId Id on the image recognition server of the predefined deep model
     * @param progress interface for getting informations on download progress
     */
	public void getDeepRecognitionModelFromCloud(String imagerecognitionId, IProgressListener progress){
		if(_dataProvider != null)
			_dataProvider.executeGetDeepModel(imagerecognitionId, progress);
	}

    /**
     * This function scans local cache for a deep recognition model, if present it loads it into memory for usage.
     * @param imagerecognitionId Id on the image recognition server of the predefined deep model
     * @return DeepModel, the loaded deep model, null if not available
     */
	public DeepModel getDeepRecognitionModelData(String imagerecognitionId){
        if(_dataProvider != null)
			return _dataProvider.getDeepRecognitionModelData(imagerecognitionId);
        return null;
    }
}
