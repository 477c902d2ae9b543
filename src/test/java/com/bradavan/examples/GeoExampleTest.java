/*
 * Drives GeoExampleActivity end to end with the licence passed, location granted and three sensors
 * registered. It simulates a user just south of the first place, turns the phone to a bearing by
 * feeding sensor events through face, then draws the AR view and taps its centre through
 * tapMarkerAhead. Each check expects a red marker there and a toast with that place's name. find
 * locates the AugmentedView in the window, and tearDown resets the licence.
 */
package com.bradavan.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradavan.TestSupport;
import com.bradavan.ar.geo.AugmentedView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeoExampleTest {
    private SensorManager _sensors;

    @After
    public void tearDown() throws Exception {
        // Runs after every test so a passed licence does not carry over into other tests.
        TestSupport.passLicence(false);
    }

    /**
     * Depth-first search that returns the first AugmentedView found, or null.
     */
    private static AugmentedView find(View v) {
        if (v instanceof AugmentedView) return (AugmentedView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            AugmentedView found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Holds the phone upright, its camera to the bearing in degrees. */
    private void face(double bearing) {
        double b = Math.toRadians(bearing);
        // Gravity on the y axis keeps the phone upright. The magnetic vector's x and z parts
        // rotate with the bearing, so 0 degrees gives (0, -40, -20) and 90 gives (-20, -40, 0).
        // The gyroscope reads still.
        float[][] values = {{0, 9.8f, 0}, {(float) (-20 * Math.sin(b)), -40, (float) (-20 * Math.cos(b))}, {0, 0, 0}};
        int[] types = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE};
        // Sends one event each for accelerometer, magnetic field and gyroscope, in that order, to
        // every registered listener.
        for (int i = 0; i < 3; i++)
            shadowOf(_sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(_sensors.getDefaultSensor(types[i])).setValues(values[i]).build());
    }

    /** Draws the AR view and taps the middle of the marker straight ahead, if it is red. */
    private boolean tapMarkerAhead(AugmentedView ar) {
        Bitmap shot = Bitmap.createBitmap(ar.getWidth(), ar.getHeight(), Bitmap.Config.ARGB_8888);
        ar.draw(new Canvas(shot));
        // The tap lands 30 pixels above the view's centre, where the marker straight ahead is
        // expected.
        int x = shot.getWidth() / 2, y = shot.getHeight() / 2 - 30;
        ar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Reads the pixel drawn before the tap; a red channel above 200 counts as a marker.
        return Color.red(shot.getPixel(x, y)) > 200;
    }

    @Test
    public void placesShowInFrontOfTheUserAndTellTheirNames() throws Exception {
        TestSupport.passLicence(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        _sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // All three sensors used by face are added so getDefaultSensor finds them.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE})
            shadowOf(_sensors).addSensor(ShadowSensor.newInstance(type));
        GeoExampleActivity activity = Robolectric.buildActivity(GeoExampleActivity.class).setup().get();

        Location user = new Location(LocationManager.GPS_PROVIDER);
        user.setLatitude(45.0701);
        user.setLongitude(7.6857);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(user);
        // Runs the pending main-looper work, including the location update, before the AR view is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AugmentedView ar = find(activity.getWindow().getDecorView());

        face(0);
        assertTrue(tapMarkerAhead(ar));
        assertEquals("Palazzo Madama", ShadowToast.getTextOfLatestToast());
        Location mole = new Location("");
        mole.setLatitude(45.0690);
        mole.setLongitude(7.6933);
        // bearingTo gives the bearing from the user to the place, so the camera then faces it
        // straight ahead.
        face(user.bearingTo(mole));
        assertTrue(tapMarkerAhead(ar));
        assertEquals("Mole Antonelliana", ShadowToast.getTextOfLatestToast());
    }
}
