package com.bradavan.ar.recognition;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

/**
 * Keeps the user location up to date from the network and GPS providers while started. Every
 * location call catches SecurityException, since the location permission may not be granted.
 */
public class MyLocationManager implements LocationListener {

    private LocationManager _locationManager;
    private Location _userLocation = null;
    private boolean _active = false;
    /**
     * The defaults are 10 m and 60 s, until SetParameters changes them.
     */
    private float _minDistance = 10;    // min distance from last location update in meters
    private long _minTime = 60000;      // min time from last location update in milliseconds

    public MyLocationManager(Context ctx) {
        _locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    }

    public void Start() {
        // Calling Start twice registers the listener only once.
        if (_active) return;
        // _active is set even if the request fails for lack of permission, so Stop still tries to
        // remove updates.
        _active = true;
        requestUpdates();
    }

    public void Stop() {
        if (!_active) return;
        _active = false;
        try {
            _locationManager.removeUpdates(this);
        } catch (SecurityException se) {
            Log.e("MyLocationManager", "Location access permission not granted!");
        }
    }

    /**
     * @param minTime minimum time interval between location updates, in milliseconds
     * @param minDistance minimum distance between two location updates, in meters
     */
    public void SetParameters(long minTime, float minDistance) {
        _minTime = minTime;
        _minDistance = minDistance;
        // Active updates are registered again with the new values.
        if (_active) {
            // Stop then Start registers again with the new values. When inactive, the values take
            // effect at the next Start.
            Stop();
            Start();
        }
    }

    private void requestUpdates() {
        try {
            // Both providers feed the same listener, so the latest fix from either one wins. A
            // SecurityException here also skips the GPS request.
            _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, _minTime, _minDistance, this);
            _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, _minTime, _minDistance, this);
        } catch (SecurityException se) {
            Log.e("MyLocationManager", "Location access permission not granted!");
        }
    }

    /**
     * @return the latest location received, else the last known network or GPS fix, or null
     */
    public Location requestUserCurrentLocation() {
        // Once any location is known it is returned. The last-known fallback is used only before
        // the first fix.
        if (_userLocation != null) return _userLocation;
        try {
            // The network fix is tried before GPS.
            _userLocation = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (_userLocation == null)
                _userLocation = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException se) {
            Log.e("MyLocationManager", "Location access permission not granted!");
        }
        return _userLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Accuracy is not compared, so a coarse network fix can replace a GPS one.
        _userLocation = location;
    }
}
