/*
 * Drives an augmented-reality marker view and a Google map from the device's motion sensors and
 * location providers. Accelerometer, magnetometer and, when present, gyroscope samples go to
 * GeoNativeWrapper; once every required sensor has reported since the last pass, the orientation
 * is computed and looking down switches to the map while looking up switches back to the camera.
 * Location fixes from the network and GPS providers are passed to AugmentedView, GoogleMapManager
 * and the IArGeoListener, and the geo elements are then redrawn. The flags _sensorsActive and
 * _locationActive make registering and unregistering repeat-safe, and the AR and map modes can be
 * turned off separately, with inputs stopping only when both are off. init must run before the
 * enable, resume and location methods, since they use the stored context; marker selection made in
 * either view is mirrored to the other.
 */
package com.bradavan.ar.geo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.bradavan.ar.geo.math.Matrixf;
import com.bradavan.ar.geo.math.Point3F;
import com.bradavan.geo.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * /class GeoLocationManager
 * /brief Manages the geolocation of the device and of the markers
 *
 * Gets the location and orientation of the device and manages the markers
 */
class GeoLocationManager implements SensorEventListener, LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, IArMapListener {

    private static Matrixf _rotationMatrix = new Matrixf();
    private static float _orientationAngle = 0.0f;
    private static float _orientationAngleRadians = 0.0f;

    /**
     * Static, so the last fix from onLocationChanged is shared by every instance; it stays null
     * until the first fix and is re-sent to the views by refreshGeoElements.
     */
    private static Location _location = null;
    static boolean _useMarkerAutoRotate = true;
    static boolean _useCollisionDetection = true;
    /**
     * Set to true by init; onResume restarts sensors and location only once this is true, so a
     * resume that comes before init just re-attaches views.
     */
    static boolean _GeoLocAugmentationActive = false;


    /**
     * Natural orientation of the device, set once in init from getDeviceDefaultOrientation, as
     * either Configuration.ORIENTATION_LANDSCAPE or ORIENTATION_PORTRAIT.
     */
    private int _default_orientation;

    private IArGeoListener _geoListener = null;

    /**
     * Records which view the last switch showed: true after switchToMap (device looking down),
     * false after switchToCam, so a switch runs only when the look-down state flips.
     */
    private Boolean _faceUp = false;
    private Context _context = null;

    private GoogleMapManager _googleMapManager = null;
    private ArrowView _arrowView = null;
    /**
     * Makes the first orientation result always cause a switch, whatever the starting value of
     * _faceUp.
     */
    private Boolean _isFirstTime = true;

    /**
     * A HashSet, so elements equal under GeoElement equality collapse into one marker; null until
     * setGeoElements receives a non-null list, and cleared again by onDestroy.
     */
    private Set<GeoElement> _geoElements = null;
    private MarkerViewAdapter _augmentedMarkerViewAdapter = null;
    private MarkerViewAdapter _mapMarkerViewAdapter = null;
    private MapFragment _mapFragment = null;

    private ViewGroup _viewsContainer = null;

    private long _last_sensor_update_time = 0;
    private float[] _vLookAt = new float[4];

    /**
     * Latest raw sensor readings, stored before they are forwarded to GeoNativeWrapper.
     */
    private Point3F _vAccelerometer = new Point3F();
    private Point3F _vMagnetometer = new Point3F();
    private Point3F _vAngularVelocity = new Point3F();

    private LocationManager _locationManager = null;
    private SensorManager _sensorManager = null;
    private Sensor _accelerometer = null;
    private Sensor _magnetometer = null;
    private Sensor _gyroscope = null;
    /**
     * Stays true until the gyroscope fails to register; after that the orientation gate in
     * onSensorChanged no longer waits for gyroscope samples.
     */
    private boolean _hasGyro = true;

    private AugmentedView _augmentedView = null;

    /**
     * Gives the first showGeoElements call a single deselect on the augmented view; it is cleared
     * after that call even when no elements were drawn.
     */
    private boolean _firstDeselect = true;

    /**
     * Last known location read by getUserCurrentLocation; returned as is when no provider is
     * enabled.
     */
    private Location _userLocation = null;

    /**
     * Both thresholds are used by requestLocation and getUserCurrentLocation and can be replaced
     * through setLocationUpdateParameters.
     */
    private float _minDistance = 10;    // min distance from last location update in meters
    private long _minTime = 60000;      // min time from last location update in milliseconds

    /**
     * AR mode and map mode are toggled separately; sensors and location stop only when both flags
     * are false.
     */
    private boolean _augmentedActive = true;
    private boolean _mapActive = true;

    /**
     * These three flags keep registration, location requests and fragment attachment from being
     * done twice.
     */
    private boolean _sensorsActive = false;
    private boolean _locationActive = false;
    private boolean _mapFragmentAdded = false;

    /**
     * Hidden when the map is shown (API 24 and later only) and shown again by switchToCam.
     */
    View _cameraTextureView = null;

    /**
     * Turning AR off while the map is on keeps the sensors running, because they are still needed
     * to detect looking down for the map.
     */
    public void DisableGeoAR(){
        _augmentedActive = false;
        if(_augmentedView != null) _augmentedView.setVisibility(View.INVISIBLE);
        if (!_augmentedActive&& !_mapActive) {
            unsetListeners();
            stopRequestLocation();
        }

    }
    /**
     * setListeners returns true at once if sensors are already registered; when it fails, location
     * is requested only after the user taps OK in the dialog.
     */
    public void EnableGeoAR(){
        _augmentedActive = true;
        if(_augmentedView != null) _augmentedView.setVisibility(View.VISIBLE);
        if(!setListeners("")){
            new AlertDialog.Builder(_context)
                    .setTitle(R.string.unusable_sensors_message)
                    .setMessage("")
                    .setPositiveButton(R.string.ok_sensors_message, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            requestLocation();
                        }
                    }).show();
        } else {
            requestLocation();
        }
    }
    public boolean IsGeoAREnabled() {
        return _augmentedActive;
    }
    /**
     * Only clears the flag; the map fragment already on screen is left as it is, and
     * onSensorChanged stops switching to the map.
     */
    public void DisableGeoMap(){
        _mapActive = false;
        if (!_augmentedActive&& !_mapActive) {
            unsetListeners();
            stopRequestLocation();
        }
    }
    public void EnableGeoMap(){
        _mapActive = true;
        // Same flow as EnableGeoAR: a failed sensor registration shows the dialog and defers the
        // location request until OK is tapped.
        if(!setListeners("")){
            new AlertDialog.Builder(_context)
                    .setTitle(R.string.unusable_sensors_message)
                    .setMessage("")
                    .setPositiveButton(R.string.ok_sensors_message, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            requestLocation();
                        }
                    }).show();
        } else {
            requestLocation();
        }
    }
    public boolean IsGeoMapEnabled() {
        return _mapActive;
    }

    /**
     * Without this view, switching to the map only fades the map fragment and leaves the camera
     * view untouched.
     */
    public void SetCameraTextureView(View view)
    {
        _cameraTextureView = view;
    }

    /*!
    * /brief Initializes a GeoLocationManager
    *
    * Creates the map fragment and the augmented view for markers
    *
    * @param context The caller Activity or Context
    * @param viewsContainer The container of all the AR views/renderers
    */

    void init(Context context, ViewGroup viewsContainer) {

        // Delegates to the full init with default adapters, the first for augmented markers and
        // the second for map labels.
        init(context, new MarkerViewAdapter(context, 51, 73),
                new MarkerViewAdapter(context, 30, 43), viewsContainer);
    }

    /*!
    * /brief Initializes a GeoLocationManager
    *
    * Creates the map fragment and the augmented view for markers
    *
    * @param context The caller Activity or Context
    * @param markerViewAdapter The MarkerViewAdapter instance for the markers rendered on the augmented view
    * @param labelViewAdapter The MarkerViewAdapter instance for the labels rendered on the map
    * @param viewsContainer The container of all the AR views/renderers
    */
    void init(Context context, MarkerViewAdapter markerViewAdapter, MarkerViewAdapter labelViewAdapter, ViewGroup viewsContainer) {
        // Clears the per-sensor sample counters so that old samples cannot meet the
        // all-sensors-reported check in onSensorChanged.
        updated[2] = updated[1] = updated[0] = 0;
        _context = context;
        _augmentedMarkerViewAdapter = markerViewAdapter;
        _mapMarkerViewAdapter = labelViewAdapter;
        _viewsContainer = viewsContainer;

        // _sensorManager is null only the first time, so a repeated init replaces context,
        // adapters and container but does not create sensors, map or views again.
        if (_sensorManager == null){
            _sensorManager = (SensorManager) _context.getSystemService(Context.SENSOR_SERVICE);
            //GRAB SENSORS
            _accelerometer = _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            _gyroscope = _sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            _magnetometer = _sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

            _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
            _default_orientation = getDeviceDefaultOrientation();
            // initGeoAR may defer createMap behind a dialog, so _googleMapManager and
            // _augmentedView can still be null afterwards; this is why the methods below check
            // them for null.
            initGeoAR();
        }
        _GeoLocAugmentationActive = true;
    }


    /**
     * Pushes the element set to each view that exists, and only when the set is non-empty.
     */
    private void showGeoElements() {
        if (_googleMapManager != null && _geoElements != null && !_geoElements.isEmpty())
            _googleMapManager.updateUI(_geoElements);

        if (_augmentedView != null && _geoElements != null && !_geoElements.isEmpty()) {
            _augmentedView.updateUI(_geoElements);
            if (_firstDeselect) {
                _augmentedView.deselectMarker();
            }
        }
        _firstDeselect = false;
    }

    public void refreshGeoElements() {
        showGeoElements();
        // The augmented view receives _location even when it is null, while the map manager
        // receives it only when a fix exists.
        if (_augmentedView != null)
            _augmentedView.onLocationChanged(_location);
        if (_googleMapManager != null && _location != null)
            _googleMapManager.onLocationChanged(_location);

    }

    public void deselectMarkers() {
        // Only a ready map is asked to deselect; before that the call does nothing.
        if (_googleMapManager != null && _googleMapManager.isReady())
            _googleMapManager.deselectMarker();
    }

    /**
     * Registers the accelerometer and magnetometer as required sensors and the gyroscope as
     * optional. If a required one fails, everything is unregistered, the listener gets the
     * required names and false is returned. If only the gyroscope fails, it is dropped, reported
     * as a warning, and true is returned. Example: on a device without a gyroscope, errorSensors
     * stays empty, justwarningSensors holds only the gyroscope name, sensorsMissing receives that
     * one-item list and the method returns true.
     */
    private boolean setListeners(String message) {
        if(!_sensorsActive) {
            // The flag is set before registering so that unsetListeners on the failure path does
            // not return early, and actually unregisters whatever did register.
            _sensorsActive = true;
        }
        else
            return true;


        _sensorManager = (SensorManager) _context.getSystemService(Context.SENSOR_SERVICE);
        if (_sensorManager == null) {
            return false;
        }

        List<String> errorSensors = new ArrayList<String>();
        List<String> justwarningSensors = new ArrayList<String>();

        // registerListener returns false when the sensor is null, which is what getDefaultSensor
        // returns when the device lacks that sensor.
        if (!_sensorManager.registerListener(this, _accelerometer, SensorManager.SENSOR_DELAY_GAME)) {
            String sensorName = _context.getResources().getString(R.string.sensor_accelerometer);
            errorSensors.add(sensorName);
            justwarningSensors.add(sensorName);
        }
        if (!_sensorManager.registerListener(this, _magnetometer, SensorManager.SENSOR_DELAY_GAME)) {
            String sensorName = _context.getResources().getString(R.string.sensor_magnetometer);
            errorSensors.add(sensorName);
            justwarningSensors.add(sensorName);
        }
        if (!_sensorManager.registerListener(this, _gyroscope, SensorManager.SENSOR_DELAY_GAME)) {
            _hasGyro = false;
            _sensorManager.unregisterListener(this,_gyroscope);
            _gyroscope = null;
            String sensorName = _context.getResources().getString(R.string.sensor_gyroscope);
            justwarningSensors.add(sensorName);
        }

        if (!errorSensors.isEmpty()) {
            // Also resets _sensorsActive to false, so the next enable or resume tries registering
            // again.
            unsetListeners();
            for (String sensorName : errorSensors)
                message = message + sensorName + "\n";
            // Without a listener the missing sensors are not reported.
            if (_geoListener != null)
                _geoListener.sensorsMissing(errorSensors);
            return false;
        }
        // On this path errorSensors is empty, so justwarningSensors can only hold the gyroscope
        // name.
        if(!justwarningSensors.isEmpty() && _geoListener != null) {
            _geoListener.sensorsMissing(justwarningSensors);
        }
        return true;
    }

    /**
     * Does nothing when sensors are not registered, so it can be called from both disable paths,
     * onPause and onDestroy without checks.
     */
    private void unsetListeners() {
        if(_sensorsActive) {
            _sensorsActive = false;
        }
        else
            return;

        _sensorManager = (SensorManager) _context.getSystemService(Context.SENSOR_SERVICE);
        if (_sensorManager == null)
            return;

        _sensorManager.unregisterListener(this, _accelerometer);
        _sensorManager.unregisterListener(this, _gyroscope);
        _sensorManager.unregisterListener(this, _magnetometer);
    }

    /**
     * Runs at most once per active period. A SecurityException is only logged and _locationActive
     * stays true, so a later call does not retry until stopRequestLocation clears the flag.
     */
    private void requestLocation() {

        if(!_locationActive) {
            _locationActive = true;
        }
        else
            return;

        _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        if (_locationManager == null)
            return;

        try {
            _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, _minTime, _minDistance, this);
            _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, _minTime, _minDistance, this);
        } catch (SecurityException se) {
            Log.e("BradavanGeo", "Privacy ERROR! Location access permission not granted!");
        }

        //Query the last known position
        getUserCurrentLocation();
    }

    /**
     * Clears the flag before removing updates, so the next requestLocation registers the providers
     * again even when removing them fails.
     */
    private void stopRequestLocation() {
        if(!_locationActive) {
            return;
        }
        else
            _locationActive = false;

        _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        if (_locationManager == null)
            return;

        try {
            _locationManager.removeUpdates(this);
        } catch (SecurityException se) {
            Log.e("BradavanGeo", "Privacy ERROR! Location access permission not granted!");
        }
    }

    private void createMap() {

        // The map manager gets this object as its listener, so map clicks and map readiness come
        // back through onAugmentedOrMapClickListener and onMapReady.
        _googleMapManager = new GoogleMapManager(_context, _mapMarkerViewAdapter, GeoLocationManager.this);
        _mapFragment = _googleMapManager.createMapFragment();
        // This second result replaces the fragment from createMapFragment and is the one
        // addGoogleMapFragment attaches later, the first time the map is shown.
        _mapFragment = _googleMapManager.getMapFragmentAsync();

        _arrowView = new ArrowView(_context);
        _augmentedView = new AugmentedView(_context, _augmentedMarkerViewAdapter, _arrowView, this);

        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (_viewsContainer != null) {
            // The arrow view is added before the augmented view, so the augmented view is drawn
            // above it and fills the container.
            _viewsContainer.addView(_arrowView);
            _viewsContainer.addView(_augmentedView, params);
        }
    }

    /*!
    * /brief Initializes the geolocation of markers
    *
    * Sets the listeners and creates the map
    *
    */
    private void initGeoAR() {
        //set inertial sensors and gyro listeners
        if (!setListeners("")) {
            // When sensors cannot be registered, both map creation and location requests wait
            // until the user taps OK; until then the map manager and augmented view do not exist.
            new AlertDialog.Builder(_context)
                    .setTitle(R.string.unusable_sensors_message)
                    .setMessage("")
                    .setPositiveButton(R.string.ok_sensors_message, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            createMap();
                            requestLocation();
                        }
                    }).show();
        } else {
            createMap();
            requestLocation();
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Only relays readiness to the geo listener.
        if (_geoListener != null)
            _geoListener.onMapReady(googleMap);
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /*!
    * /brief Sets the geolocation listener
    *
    * @param listener The IArGeoListener listener instance
    *
    */
    public void setGeoListener(IArGeoListener listener) {
        _geoListener = listener;
    }

    /*!
    * /brief Sets the geo-elements to be shown as markers
    *
    * @param elements The geo-elements list
    *
    */
    public void setGeoElements(List<GeoElement> elements) {
        // A null list is ignored and the previous set is kept. The list is copied into a new set,
        // so later changes to the caller's list do not reach it; the markers are redrawn on the
        // next location change or refreshGeoElements.
        if (elements != null)
            _geoElements = new HashSet<>(elements);
    }

    /*!
    * /brief Sets the MarkerViewAdapters for augmented and map markers
    *
    * @param markerViewAdapter The MarkerViewAdapter instance for the markers rendered on the augmented view
    * @param labelViewAdapter The MarkerViewAdapter instance for the labels rendered on the map
    *
    */
    public void setMarkerViewAdapters(MarkerViewAdapter markerViewAdapter, MarkerViewAdapter labelViewAdapter) {
        _augmentedMarkerViewAdapter = markerViewAdapter;
        _mapMarkerViewAdapter = labelViewAdapter;
    }

    /**
     * Samples received since the last orientation pass, per sensor: index 0 accelerometer, 1
     * magnetometer, 2 gyroscope.
     */
    private int updated[] = new int[3];

    /*!
    * /brief Called on sensor changed event
    *
    * Gets the markers orientation and
    * determines if the map has to be shown
    *
    * @param event The sensors event
    *
    */
    @Override
    public void onSensorChanged(SensorEvent event) {
        //Get sensors values
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Each reading is stored and forwarded to the native orientation code before the gate
            // below is checked.
            _vAccelerometer.X = event.values[0];
            _vAccelerometer.Y = event.values[1];
            _vAccelerometer.Z = event.values[2];
            GeoNativeWrapper.SetAcceleromenter(_vAccelerometer.X, _vAccelerometer.Y, _vAccelerometer.Z);
            updated[0]+=1;
        }
        else
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            _vMagnetometer.X = event.values[0];
            _vMagnetometer.Y = event.values[1];
            _vMagnetometer.Z = event.values[2];
            GeoNativeWrapper.SetMagnetic(_vMagnetometer.X, _vMagnetometer.Y, _vMagnetometer.Z);
            updated[1]+=1;

        }
        else
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            _vAngularVelocity.X = event.values[0];
            _vAngularVelocity.Y = event.values[1];
            _vAngularVelocity.Z = event.values[2];
            GeoNativeWrapper.SetGyro(_vAngularVelocity.X, _vAngularVelocity.Y, _vAngularVelocity.Z);
            updated[2]+=1;

        }
        // Orientation is computed only after every required sensor has reported at least once
        // since the last pass, and only while AR or map mode is on. Example: five accelerometer
        // events before any magnetometer event leave the counters at 5, 0, 0 and nothing is
        // computed; the event that completes the set runs the pass, after which the counters are
        // reset. Without a gyroscope, the third counter is ignored.
        if ( updated[0]>0 && updated[1]>0 && (!_hasGyro||(updated[2]>0)) &&  (_augmentedActive || _mapActive) ) {
            GeoNativeWrapper.ComputeOrientation(event.timestamp);

            // With map mode off, looking down takes the camera branch, so the map is never shown.
            if (GeoNativeWrapper.IsLookingDown() && _mapActive) { // Device facing downward, show map
                // On the first pass _faceUp is set to the opposite state, so the switch below
                // always runs once; for example, a first reading that looks down sets it to false
                // and switchToMap follows.
                if (_isFirstTime) _faceUp = false;
                if (!_faceUp) {
                    // switchToMap requires _faceUp to be true, so it must be set before the call.
                    _faceUp = true;
                    switchToMap();
                    if (_augmentedView != null) _augmentedView.hideArrowView();
                }
            } else { // Device not facing downward, show camera
                if (_isFirstTime) _faceUp = true;
                if (_faceUp) {
                    _faceUp = false;
                    switchToCam();
                    if (_augmentedView != null) _augmentedView.showArrowView();
                }

            }
            // Counters are cleared here, after the view switch, so each pass needs a fresh sample
            // from every required sensor.
            _isFirstTime = false;
            //reset update status
            updated[2] = updated[1] = updated[0] = 0;
            // The augmented view is redrawn and moved on top on every pass, but only while AR mode
            // is on.
            if (_augmentedView != null && _augmentedActive) {
                //update AugmentedView
                _augmentedView.invalidate();
                _augmentedView.bringToFront();
                if (_viewsContainer != null)
                    _viewsContainer.bringToFront();
                if(_geoListener != null)
                    _geoListener.onGeoBringInterfaceOnTop();
            }
        }
    }

    /*!
    * /brief Sets the location update parameters
    *
    * @param minTime      Minimum time interval between two updates
    * @param minDistance  Minimum distance interval between two updates
    *
    */
    void setLocationUpdateParameters(long minTime, float minDistance){

        _minTime = minTime;
        _minDistance = minDistance;

        // Location updates are re-registered with the new thresholds only while they are
        // requested. Otherwise, the values are just stored for the next request.
        if(_locationManager!=null && _locationActive) {
            // Removes the updates of every provider, then registers network and GPS again with the
            // new thresholds.
            _locationManager.removeUpdates(this);

            try {
                _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, this);
                _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this);
            } catch (SecurityException se) {
                Log.e("BradavanGeo", "Privacy ERROR! Location access permission not granted!");
            }
        }

    }

    /**
     * Switch from camera to map
     */
    private void switchToMap() {
        // Needs an Activity for its fragment manager. The fragment is attached lazily on the first
        // switch; if its view does not exist yet or the map is not ready, nothing is shown, and
        // since _faceUp is already true no retry happens until the device looks up and then down
        // again.
        if (_context instanceof Activity && _faceUp) {
            if (!_mapFragmentAdded) addGoogleMapFragment();

            // Fades the map in over 600 ms after bringing it to the front.
            AlphaAnimation a = new AlphaAnimation(0f, 1f);
            a.setDuration(600);
            if (_mapFragment != null && _mapFragment.getView() != null) {
                if (_googleMapManager.isReady()) {
                    _mapFragment.getView().bringToFront();
                    _mapFragment.getView().setVisibility(View.VISIBLE);
                    _mapFragment.getView().startAnimation(a);

                    // The camera view is hidden only on API 24 and later.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (_cameraTextureView != null) {
                            _cameraTextureView.setVisibility(View.GONE);
                        } else if (_cameraTextureView != null) {
                            _cameraTextureView.setBackgroundColor(View.GONE);
                        }
                    }

                }
            }
        }

    }

    /**
     * Go back from map to camera
     */
    private void switchToCam() {

        // The map fades out and is set to GONE; the camera view is made visible again whenever one
        // was set.
        if (_context instanceof Activity) {

            AlphaAnimation a = new AlphaAnimation(1f, 0f);
            a.setDuration(600);
            if (_mapFragment != null && _mapFragment.getView() != null) {
                if (_googleMapManager.isReady()) {
                    _mapFragment.getView().startAnimation(a);
                    _mapFragment.getView().setVisibility(View.GONE);

                    if (_cameraTextureView != null) {
                        _cameraTextureView.setVisibility(View.VISIBLE);
                    }

                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

        // Only the magnetometer accuracy is forwarded, as compass accuracy, when there is a
        // listener.
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && _geoListener != null)
            _geoListener.onCompassAccuracyChanged(accuracy);

    }

    /**
     * Requires an Activity context and a container with an id, since the fragment is placed into
     * the container by that id.
     */
    private void addGoogleMapFragment() {
        ((Activity) _context).getFragmentManager().beginTransaction().add(_viewsContainer.getId(), _mapFragment).commit();
        _mapFragmentAdded = true;
    }

    /**
     * Skipped once the Activity is destroyed (checked only on API 17 and later, where isDestroyed
     * exists); a visible fragment is hidden first and then removed in the same transaction.
     */
    private void removeGoogleMapFragment() {
        if (_mapFragment != null && _context instanceof Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                    && ((Activity) _context).isDestroyed()) {
                return;
            }
            FragmentTransaction transaction = ((Activity) _context).getFragmentManager().beginTransaction();
            if (_mapFragment.isVisible()) {
                transaction.hide(_mapFragment);
            }
            transaction.remove(_mapFragment).commit();
            _mapFragmentAdded = false;
        }
    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        /*unused*/
    }

    @Override
    public void onProviderEnabled(String provider) {
        // No map manager yet while the missing-sensors dialog waits for its OK.
        if (_googleMapManager != null) _googleMapManager.onProviderEnabled(provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Guarded for the same reason as onProviderEnabled.
        if (_googleMapManager != null) _googleMapManager.onProviderDisabled(provider);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored first so that refreshGeoElements can replay this fix later; the views and
        // listener are then told, and the markers are redrawn last.
        _location = location;

        if (_augmentedView != null) _augmentedView.onLocationChanged(location);
        if (_googleMapManager != null) _googleMapManager.onLocationChanged(location);
        if (_geoListener != null) _geoListener.onGeolocationChanged(location);
        showGeoElements();
    }

    /**
     * Get device orientation angle in radians for plugin
     *
     * @return the device orientation angle in radians
     */
    static float getDeviceOrientationAngleRadians() {
        return _orientationAngleRadians;
    }

    /**
     * Get device orientation angle
     *
     * @return the device orientation angle
     */
    static float getDeviceOrientationAngle() {
        return _orientationAngle;
    }


    /**
     * Compares the current rotation with the current configuration. Example: rotation 0 with a
     * landscape configuration, or rotation 90 with a portrait configuration, means the natural
     * orientation is landscape; every other combination returns portrait.
     */
    private int getDeviceDefaultOrientation() {
        WindowManager windowManager = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);

        Configuration config = _context.getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();

        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    @Override
    public void onAugmentedOrMapClickListener(GeoElement elem, Class invoker) {
        // The view that raised the click is recognised by its class and not called back. Example:
        // a tap in the augmented view passes AugmentedView's class, so only the map manager
        // selects the element.
        if (_googleMapManager != null && !invoker.equals(_googleMapManager.getClass()))
            _googleMapManager.selectMarker(elem);
        if (_augmentedView != null && !invoker.equals(_augmentedView.getClass()))
            _augmentedView.selectMarker(elem);

        if (_geoListener != null)
            _geoListener.onGeoElementClicked(elem);

    }


    @Override
    public void onAugmentedOrMapMarkerDeselected(Class invoker) {
        // Same mirroring as a click: only the view that did not raise the deselection is told to
        // deselect.
        if (_googleMapManager != null && !invoker.equals(_googleMapManager.getClass()))
            _googleMapManager.deselectMarker();
        if (_augmentedView != null && !invoker.equals(_augmentedView.getClass()))
            _augmentedView.deselectMarker();
        if (_geoListener != null)
            _geoListener.onMapOrCameraClicked();
    }

    /*!
    * /brief Called on resume
    *
    * Re-attaches the augmented views and
    * restarts sensors and location updates
    *
    */
    void onResume() {
        // Counters are cleared so samples from before the pause cannot trigger an orientation
        // pass.
        updated[2] = updated[1] = updated[0] = 0;

        // Views removed from the container (for example by onDestroy's removeAllViews) are added
        // again only when they have no parent, which avoids adding a view twice.
        if (_viewsContainer != null) {
            if ((_arrowView != null)) {
                if (_arrowView.getParent() == null)
                    _viewsContainer.addView(_arrowView);
            }
            if ((_augmentedView != null)) {
                if (_augmentedView.getParent() == null)
                    _viewsContainer.addView(_augmentedView);
            }
        }
        // Sensors and location restart here whatever the AR and map flags are set to, once init
        // has run.
        if(_GeoLocAugmentationActive) {
            if (!setListeners("")) {
                new AlertDialog.Builder(_context)
                        .setTitle(R.string.unusable_sensors_message)
                        .setMessage("")
                        .setPositiveButton(R.string.ok_sensors_message, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                requestLocation();
                            }
                        }).show();
            } else {
                requestLocation();
            }
        }

        if (_googleMapManager != null) {
            _googleMapManager.bringToFront();
        }
    }

    /**
     * on pause event
     */
    void onPause() {
        //reset sensor update counters
        updated[2] = updated[1] = updated[0] = 0;
        // The map manager is paused first; then the sensor and location flags are cleared, so
        // onResume registers them again.
        if (_googleMapManager != null)
            _googleMapManager.onPause();
        unsetListeners();
        stopRequestLocation();
    }

    /*!
    * /brief Called on destroy
    *
    * Removes listeners, map and augmented view, deletes markers
    * and calls the garbage collector
    *
    */
    void onDestroy() {
        updated[2] = updated[1] = updated[0] = 0;

        // Sensors and location stop before the views are torn down.
        unsetListeners();
        stopRequestLocation();

        if (_viewsContainer != null)
            _viewsContainer.removeAllViews();

        if (_geoElements != null) {
            _geoElements.clear();
            _geoElements = null;
        }

        // The fragment is removed before the map manager is destroyed and dropped.
        removeGoogleMapFragment();
        if (_googleMapManager != null) {
            _googleMapManager.onDestroy();
            _googleMapManager = null;
        }
        if (_augmentedView != null) {
            _augmentedView.onDestroy();
            _augmentedView = null;
        }

        System.gc();

    }

    /**
     * Get user current location
     *
     * @return the last known user location, or null if none is available
     */
    public Location getUserCurrentLocation() {

        // Network is tried first; GPS is read only when network gave no location. Each provider
        // that is tried is also registered for updates, and each fix found goes through
        // onLocationChanged. Any exception, such as a missing location manager, is printed and the
        // current _userLocation is returned.
        try {
            _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            boolean isGPSEnabled = _locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            boolean isNetworkEnabled = _locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // skipped when no provider is enabled
            if (isGPSEnabled || isNetworkEnabled) {
                // First get location from Network Provider
                if (isNetworkEnabled) {
                    try {
                        _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, _minTime, _minDistance, this);
                    } catch (SecurityException se) {
                        Log.e("BradavanGeo", "Privacy ERROR! Location access permission not granted!");
                    }

                    if (_locationManager != null) {
                        try {
                            // Can set _userLocation to null when the network provider has no
                            // cached fix, which lets the GPS branch run.
                            _userLocation = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        } catch (SecurityException se) {
                            Log.e("BradavanGeo", "Privacy ERROR! Location access permission not granted!");
                        }

                    }


                    if (_userLocation != null) {
                        this.onLocationChanged(_userLocation);
                    }
                }
                // if GPS Enabled get lat/long using GPS Services
                if (isGPSEnabled) {
                    // Example: with both providers enabled and a cached network fix, the GPS
                    // last-known location is never read.
                    if (_userLocation == null) {
                        try {
                            _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, _minTime, _minDistance, this);
                        } catch (SecurityException se) {
                            Log.e("BradavanGeo", "Privacy ERROR! Location access permission not granted!");
                        }

                        if (_locationManager != null) {
                            try {
                                _userLocation = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            } catch (SecurityException se) {
                                Log.e("BradavanGeo", "Privacy ERROR! Location access permission not granted!");
                            }

                        }


                        if (_userLocation != null) {
                            this.onLocationChanged(_userLocation);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return _userLocation;
    }


    public void setAutoZoomOnUser(boolean automatic) {
        // Does nothing until createMap has built the map manager.
        if (_googleMapManager != null) _googleMapManager.setAutomaticZoomOnUser(automatic);
    }


    public boolean isAutoZoomOnUser() {
        // Returns false while there is no map manager.
        return (_googleMapManager != null) && _googleMapManager.isAutomaticZoomOnUser();
    }
}
