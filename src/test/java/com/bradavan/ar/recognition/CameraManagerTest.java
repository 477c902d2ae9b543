/*
 * Checks RecognitionFragment's camera and geolocation calls on Robolectric's shadow camera and
 * location manager. setUp registers a front and a back camera, gives the back camera torch and
 * focus modes on its shared Parameters object, then adds the fragment to a resumed activity. Tests
 * read that shared object to see what the fragment set, and drive pause and resume through the
 * activity controller to see the camera released and location updates stopped and restarted.
 */
package com.bradavan.ar.recognition;

import static android.hardware.Camera.Parameters.FLASH_MODE_OFF;
import static android.hardware.Camera.Parameters.FLASH_MODE_TORCH;
import static android.hardware.Camera.Parameters.FOCUS_MODE_AUTO;
import static android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;

import com.bradavan.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {
    private ActivityController<Activity> _controller;
    private RecognitionFragment _fragment;
    private Camera.Parameters _params;
    private LocationManager _locations;

    /**
     * Registers the camera's facing and orientation with the shadow for that id.
     */
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Only the latitude differs between readings, which is what lets equality tell them apart.
     */
    private static Location location(String provider, double latitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(9.19);
        return location;
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.passLicence(true);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        // The shadow keeps one Parameters object per camera id, shared by every later open.
        Camera back = Camera.open(1);
        // Supported modes must be set before the fragment opens the camera, and the camera is
        // released so the fragment can open it.
        _params = back.getParameters();
        shadowOf(_params).setSupportedFlashModes(FLASH_MODE_OFF, FLASH_MODE_TORCH);
        shadowOf(_params).setSupportedFocusModes(FOCUS_MODE_AUTO, FOCUS_MODE_CONTINUOUS_PICTURE);
        back.release();
        _controller = Robolectric.buildActivity(Activity.class).setup();
        _fragment = new RecognitionFragment();
        _controller.get().getFragmentManager().beginTransaction().add(android.R.id.content, _fragment).commitNow();
        _locations = (LocationManager) _controller.get().getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.passLicence(false);
    }

    @Test
    public void torchFocusOrientationAndTapToFocus() {
        // Orientation 90 shows the fragment chose the back camera.
        assertEquals(90, _fragment.getCameraOrientation());
        assertTrue(_fragment.enableTorch());
        assertEquals(FLASH_MODE_TORCH, _params.getFlashMode());
        assertTrue(_fragment.disableTorch());
        assertEquals(FLASH_MODE_OFF, _params.getFlashMode());
        _fragment.setFocusMode(FOCUS_MODE_CONTINUOUS_PICTURE);
        assertEquals(FOCUS_MODE_CONTINUOUS_PICTURE, _fragment.getFocusMode());

        View view = _fragment.getView();
        // The view needs a size so the tap can be mapped into the camera's -1000 to 1000 area
        // space.
        view.layout(0, 0, 200, 100);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 25, 0));
        assertEquals(FOCUS_MODE_AUTO, _fragment.getFocusMode());
        // The tap at (150, 25) in a 200 by 100 view maps to x = 0.75 × 2000 − 1000 = 500 and y =
        // 0.25 × 2000 − 1000 = −500; a 200-wide square around that gives (400, −600, 600, −400),
        // and the focus mode switches to auto.
        assertEquals(new Rect(400, -600, 600, -400), _params.getFocusAreas().get(0).rect);
    }

    @Test
    public void cameraRefusesWhatItDoesNotSupportOrHasReleased() {
        // An unsupported focus mode is not applied, so the mode stays auto.
        _fragment.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
        assertEquals(FOCUS_MODE_AUTO, _fragment.getFocusMode());
        View view = _fragment.getView();
        view.layout(0, 0, 200, 100);
        // Only a down event is handled; a move returns false.
        assertFalse(_fragment.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 150, 25, 0)));

        // Without torch support enabling fails; after pause releases the camera, torch and focus
        // calls fail or give null.
        shadowOf(_params).setSupportedFlashModes(FLASH_MODE_OFF);
        assertFalse(_fragment.enableTorch());
        _controller.pause();
        assertFalse(_fragment.disableTorch());
        assertNull(_fragment.getFocusMode());
    }

    @Test
    public void geolocationStartsStopsAndKeepsTheLastLocation() {
        Location gps = location(GPS_PROVIDER, 45.46);
        shadowOf(_locations).setLastKnownLocation(GPS_PROVIDER, gps);
        // With only a GPS last known location, that is what the fragment returns.
        assertEquals(gps, _fragment.GetUserLocation());

        // The interval and distance reach the requests for both providers.
        _fragment.SetGeolocationParams(5000, 20);
        _fragment.StartGeolocation();
        assertEquals(5000, shadowOf(_locations).getLocationRequests(NETWORK_PROVIDER).get(0).getIntervalMillis());
        assertEquals(20, shadowOf(_locations).getLocationRequests(GPS_PROVIDER).get(0).getMinUpdateDistanceMeters(), 0);
        Location network = location(NETWORK_PROVIDER, 45.47);
        shadowOf(_locations).simulateLocation(network);
        // Delivery goes through the main looper, so the test polls until the network reading
        // becomes the user location.
        assertTrue(TestSupport.await(() -> network.equals(_fragment.GetUserLocation())));

        _fragment.StopGeolocation();
        assertTrue(shadowOf(_locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void geolocationFollowsNewParametersAndTheFragmentLifecycle() {
        Location network = location(NETWORK_PROVIDER, 45.47);
        shadowOf(_locations).setLastKnownLocation(GPS_PROVIDER, location(GPS_PROVIDER, 45.46));
        shadowOf(_locations).setLastKnownLocation(NETWORK_PROVIDER, network);
        // With last known locations for both providers, the network one is returned.
        assertEquals(network, _fragment.GetUserLocation());

        _fragment.StartGeolocation();
        // New parameters set after start are applied to the running request.
        _fragment.SetGeolocationParams(1000, 5);
        assertEquals(1000, shadowOf(_locations).getLocationRequests(GPS_PROVIDER).get(0).getIntervalMillis());
        // Pausing the activity removes the location listeners and resuming registers them again.
        _controller.pause();
        assertTrue(shadowOf(_locations).getLocationUpdateListeners().isEmpty());
        _controller.resume();
        assertFalse(shadowOf(_locations).getLocationUpdateListeners().isEmpty());
    }
}
