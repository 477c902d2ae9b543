package com.bradavan.ar.geo;

import android.location.Location;

import java.util.List;

/**
 * Interface for listening what user does in the activity.
 */

public interface IArGeoListener {

    /**
     * Called when the map is ready.
     *
     * @param map Map instance. Map is an Object in order to allow you to use different wrapper on
     *            Google Maps.
     */
    void onMapReady(Object map);

    /**
     * Listener for getting information about user location
     *
     * @param location User GPS location.
     */
    void onGeolocationChanged(Location location);

    /**
     * If you want to know when user touches on map or anywhere else where listeners are disabled, override this method.
     */
    void onMapOrCameraClicked();

    /**
     * When marker is clicked here will be the returning.
     */
    void onGeoElementClicked(GeoElement g);


    /**
     * This method will help you managing your screen parts in case the interface may become invisible. Be free to you use it
     * in the best way to keep your GUI working.
     */
    void onGeoBringInterfaceOnTop();

    /**
     * Called when some sensors aren't available.
     *
     * @param listSensorsMissed names of the missing sensors
     */
    void sensorsMissing(List<String> listSensorsMissed);

    /**
     * Called when the compass accuracy changes.
     *
     * @param accuracy the new compass accuracy
     */
    void onCompassAccuracyChanged(int accuracy);

}
