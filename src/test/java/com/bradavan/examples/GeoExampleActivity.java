/*
 * Example activity that shows three fixed places in a GeoFragment added to the content view once
 * fine location is granted. It handles the fragment's listener callbacks: a tapped element's name
 * is toasted, missing sensors and low compass accuracy raise warnings, and the remaining callbacks
 * do nothing. Without the permission it asks for location and camera together and shows the places
 * only if the first answer is a grant.
 */
package com.bradavan.examples;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import com.bradavan.ar.geo.GeoElement;
import com.bradavan.ar.geo.GeoFragment;
import com.bradavan.ar.geo.IArGeoListener;

import java.util.Arrays;
import java.util.List;

/**
 * Example: shows three places around Turin's Piazza Castello over the camera image, and on a map
 * when the phone looks down. A tap on a marker shows the place's name.
 */
public class GeoExampleActivity extends Activity implements IArGeoListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only fine location is checked here; camera is requested alongside it but never checked.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            showPlaces();
        else
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result, fine location, decides, so a refused camera still shows the
        // places; an empty result array shows nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) showPlaces();
    }

    private void showPlaces() {
        List<GeoElement> places = Arrays.asList(
                place("palazzo-madama", "Palazzo Madama", 45.0710, 7.6857),
                place("mole", "Mole Antonelliana", 45.0690, 7.6933),
                place("porta-nuova", "Porta Nuova station", 45.0621, 7.6785));
        // Adds the fragment over android.R.id.content with this activity as its listener; each
        // call adds another fragment.
        getFragmentManager().beginTransaction().add(android.R.id.content, new GeoFragment(this, places)).commit();
    }

    private static GeoElement place(String id, String name, double latitude, double longitude) {
        // The provider name is left empty; only the coordinates are set.
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return new GeoElement(id, name, location);
    }

    public void onGeoElementClicked(GeoElement place) { Toast.makeText(this, place.getName(), Toast.LENGTH_SHORT).show(); }

    public void sensorsMissing(List<String> sensors) { Toast.makeText(this, "Missing: " + sensors, Toast.LENGTH_LONG).show(); }

    public void onCompassAccuracyChanged(int accuracy) {
        // SENSOR_STATUS_ACCURACY_LOW is 1, so UNRELIABLE (0) and LOW both trigger the hint while
        // MEDIUM and HIGH do not.
        if (accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_LOW)
            Toast.makeText(this, "Move the phone in a figure 8 to calibrate the compass", Toast.LENGTH_LONG).show();
    }

    public void onMapReady(Object map) { }

    public void onGeolocationChanged(Location location) { }

    public void onMapOrCameraClicked() { }

    public void onGeoBringInterfaceOnTop() { }
}
