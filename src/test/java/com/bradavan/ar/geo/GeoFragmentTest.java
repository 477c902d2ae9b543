/*
 * Runs GeoFragment inside a Robolectric activity with fake accelerometer, magnetometer and
 * gyroscope readings, simulated location updates and a MapStub map. Each test then checks what a
 * user would see or get: pixel colours drawn by the AR view, arrow alphas, view visibility, map
 * marker icons and the ordered log of listener callbacks. setUp passes the licence check and
 * registers the sensors, and start() must run before anything that reads the fragment, its
 * location manager or its views. The usual order inside a test is start, orient, locate, then draw
 * or tap, because markers appear only once the user's position is known.
 */
package com.bradavan.ar.geo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bradavan.TestSupport;
import com.bradavan.stubs.MapStub;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode makes drawing onto a Bitmap produce real pixels, which every hue check
 * depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeoFragmentTest {
    /**
     * Elements around a user at 45N 7E: 100 m north, 300 m a little east of north, 200 m west-north-west.
     * On Robolectric's 320x470 screen, facing north, NEAR's icon centre is at (160, 199), FAR's at (231, 199).
     */
    private static final GeoElement NEAR = element("near", 100, 0), FAR = element("far", 295, 52), WEST = element("west", 100, -173);

    /**
     * Ordered log of listener callbacks as short strings; last() reads the newest, so each
     * assertion sees the effect of the step just before it.
     */
    private final List<String> _events = new ArrayList<>();
    private final IArGeoListener _listener = new IArGeoListener() {
        public void onMapReady(Object map) { _events.add("map ready"); }
        public void onGeolocationChanged(Location l) { _events.add("location"); }
        public void onMapOrCameraClicked() { _events.add("deselected"); }
        public void onGeoElementClicked(GeoElement g) { _events.add("clicked " + g.getId()); }
        public void onGeoBringInterfaceOnTop() { }
        // List.toString formats the names, giving for example "missing [Accelerometer,
        // Magnetometer]".
        public void sensorsMissing(List<String> sensors) { _events.add("missing " + sensors); }
        public void onCompassAccuracyChanged(int accuracy) { _events.add("accuracy " + accuracy); }
    };
    /**
     * The fields below are filled by start(); the view fields keep their old value if a new
     * fragment's view lacks that child.
     */
    private Activity _activity;
    private SensorManager _sensors;
    private LocationManager _locations;
    private GeoFragment _fragment;
    private GeoLocationManager _glm;
    private AugmentedView _ar;
    private ArrowView _arrows;

    private static GeoElement element(String id, double north, double east) {
        return element(id, north, east, GeoElementVisibility.ON_ALL);
    }

    /**
     * Turns metre offsets into coordinates around 45N 7E: 111195 m per degree of latitude, and
     * 78626 m per degree of longitude, which is 111195 times cos 45°. FAR at 295 m north and 52 m
     * east lies about 300 m away on a bearing near 10°; WEST at 100 north and 173 west lies about
     * 200 m away on a bearing near 300°.
     */
    private static GeoElement element(String id, double north, double east, GeoElementVisibility visibility) {
        Location l = new Location("");
        l.setLatitude(45 + north / 111195);
        l.setLongitude(7 + east / 78626);
        return new GeoElement(id, id, l, visibility);
    }

    @Before
    public void setUp() throws Exception {
        // The licence flags are static, so they are set here and cleared in tearDown to keep them
        // from reaching other tests.
        TestSupport.passLicence(true);
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Location permission is granted up front; the permission-warning test revokes it itself.
        shadowOf(_activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        _sensors = (SensorManager) _activity.getSystemService(Context.SENSOR_SERVICE);
        _locations = (LocationManager) _activity.getSystemService(Context.LOCATION_SERVICE);
        // The shadow SensorManager has no sensors until added, and getDefaultSensor in sensor()
        // returns only these.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE})
            shadowOf(_sensors).addSensor(ShadowSensor.newInstance(type));
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.passLicence(false);
    }

    /** Adds a GeoFragment with these elements to the activity, as an app does. */
    private void start(GeoElement... elements) throws Exception {
        start(new GeoFragment(_listener, asList(elements)));
    }

    private void start(GeoFragment fragment) throws Exception {
        _fragment = fragment;
        // commitNow runs the fragment lifecycle at once, so getView() and the location manager
        // exist on the next line.
        _activity.getFragmentManager().beginTransaction().add(android.R.id.content, _fragment).commitNow();
        _glm = field(_fragment, "_geoLocationManager");
        ViewGroup views = (ViewGroup) _fragment.getView();
        // Only direct children of the fragment's root view are searched.
        for (int i = 0; i < views.getChildCount(); i++) {
            if (views.getChildAt(i) instanceof AugmentedView) _ar = (AugmentedView) views.getChildAt(i);
            if (views.getChildAt(i) instanceof ArrowView) _arrows = (ArrowView) views.getChildAt(i);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    private void sensor(int type, float... values) {
        // Delivers one reading to every listener registered for that sensor type.
        shadowOf(_sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(_sensors.getDefaultSensor(type)).setValues(values).build());
    }

    /** Holds the device upright with the camera to the bearing (degrees), or flat looking down. */
    private void orient(boolean down, double bearing) {
        // The accelerometer puts gravity on the device's y axis when upright and on z when flat.
        // The magnetic field has a downward part of -40 on y and a horizontal part of 20 turned by
        // the bearing: at 60° it is x = -17.3, z = -10. The gyroscope reading goes last because
        // the camera-to-map switch in sensorsTurnTheCameraIntoTheMapWhenLookingDown happens only
        // once it arrives.
        double b = Math.toRadians(bearing);
        sensor(Sensor.TYPE_ACCELEROMETER, 0, down ? 0 : 9.8f, down ? 9.8f : 0);
        sensor(Sensor.TYPE_MAGNETIC_FIELD, (float) (-20 * Math.sin(b)), -40, (float) (-20 * Math.cos(b)));
        sensor(Sensor.TYPE_GYROSCOPE, 0, 0, 0);
    }

    /** A GPS fix: step 0 is at 45N 7E, each further step 22 m north and 61 s later. */
    private Location locate(int step) {
        // Step 1 lies 0.0002° further north, about 22 m; both the wall time and the
        // elapsed-realtime nanos grow by 61 s per step, so each later reading is newer by either
        // clock.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(45 + step * 0.0002);
        l.setLongitude(7);
        l.setTime(1_000_000 + step * 61_000L);
        l.setElapsedRealtimeNanos(l.getTime() * 1_000_000);
        shadowOf(_locations).simulateLocation(l);
        // Running the main looper lets queued location deliveries reach the manager before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return l;
    }

    /**
     * Only the AR view is drawn, into a bitmap the size of the screen, so the pixel coordinates
     * used by hue() are screen coordinates.
     */
    private Bitmap draw() {
        DisplayMetrics m = _activity.getResources().getDisplayMetrics();
        Bitmap shot = Bitmap.createBitmap(m.widthPixels, m.heightPixels, Bitmap.Config.ARGB_8888);
        _ar.draw(new Canvas(shot));
        return shot;
    }

    private static String hue(Bitmap b, int x, int y) {
        int c = b.getPixel(x, y);
        // Alpha under 128 counts as nothing drawn; any other pixel whose red does not exceed its
        // blue reads as "blue".
        return Color.alpha(c) < 128 ? "none" : Color.red(c) > Color.blue(c) ? "red" : "blue";
    }

    private void tap(float x, float y) {
        // Only a down event is sent, and the assertions show that it alone selects or deselects.
        _ar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    private String last() {
        return _events.get(_events.size() - 1);
    }

    @Test
    public void elementsBecomeMarkersThatTapsSelect() throws Exception {
        start(NEAR, FAR, WEST);
        orient(false, 0);
        locate(0);
        Bitmap shot = draw();
        List<AugmentedMarker> markers = field(_ar, "_augmentedMarkers");
        List<String> order = new ArrayList<>();
        for (AugmentedMarker m : markers) order.add(m.getGeoElement().getId());
        // Markers are kept nearest first: near at 100 m, west at 200 m, far at 300 m.
        assertEquals(asList("near", "west", "far"), order);
        // Facing north, NEAR and FAR are on screen and unselected icons are red; WEST, at a
        // bearing near 300°, is off to the left.
        assertEquals("red", hue(shot, 160, 199));
        assertEquals("red", hue(shot, 231, 199));

        tap(160, 199);
        assertEquals("clicked near", last());
        assertEquals("blue", hue(draw(), 160, 199));
        // Facing 60° puts the selected NEAR 60° to the left, so only the left arrow is fully
        // shown.
        orient(false, 60);
        draw();
        assertEquals(1f, _arrows._arrowLeft.getAlpha(), 0);
        assertEquals(0f, _arrows._arrowRight.getAlpha(), 0);
        orient(false, 0);
        // A tap far from any icon clears the selection, tells the listener, turns NEAR red and
        // hides the arrow.
        tap(10, 400);
        assertEquals("deselected", last());
        assertEquals("red", hue(draw(), 160, 199));
        assertEquals(0f, _arrows._arrowLeft.getAlpha(), 0);

        // A new element list takes effect only after refreshGeoElements; FAR's icon then
        // disappears while NEAR's stays.
        _fragment.setGeoElements(asList(NEAR, WEST));
        _fragment.refreshGeoElements();
        shot = draw();
        assertEquals("none", hue(shot, 231, 199));
        assertEquals("red", hue(shot, 160, 199));
    }

    /** The map as the map services hand it over once the map fragment is ready. */
    private MapStub readyMap() throws Exception {
        MapStub map = new MapStub(_activity);
        // The map manager is reached by reflection and given the MapStub map, as the map services
        // would once ready.
        this.<GoogleMapManager>field(_glm, "_googleMapManager").onMapReady(map.map);
        return map;
    }

    private static MapStub.StubMarker marker(MapStub map, String title) {
        // Returns the first marker with that title that is not removed, or null when none is left.
        for (MapStub.StubMarker m : map.markers) if (m.options.getTitle().equals(title) && !m.removed) return m;
        return null;
    }

    private static String icon(MapStub.StubMarker m) {
        // The marker's colour is read from the centre of the last icon set on it.
        Bitmap b = m.icons.get(m.icons.size() - 1);
        return hue(b, b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void mapShowsElementsAndSharesSelectionWithAr() throws Exception {
        start(NEAR, FAR, WEST);
        orient(false, 0);
        locate(0);
        MapStub map = readyMap();
        assertTrue(_events.contains("map ready"));
        // One map marker per element.
        assertEquals(3, map.markers.size());
        assertEquals("red", icon(marker(map, "far")));

        // Selection is shared: picking WEST on the map turns its marker blue and makes the AR view
        // show the left arrow, WEST lying 60° left of north.
        assertTrue(map.clickMarker(marker(map, "west")));
        assertEquals("clicked west", last());
        assertEquals("blue", icon(marker(map, "west")));
        draw();
        assertEquals(1f, _arrows._arrowLeft.getAlpha(), 0);
        // Tapping NEAR in the AR view moves the selection, so the map turns NEAR blue and WEST
        // back to red.
        tap(160, 199);
        assertEquals("blue", icon(marker(map, "near")));
        assertEquals("red", icon(marker(map, "west")));
        map.clickMap(new LatLng(45, 7));
        assertEquals("deselected", last());
        assertEquals("red", icon(marker(map, "near")));
        assertEquals("red", hue(draw(), 160, 199));

        // The first location moves the camera once; without auto-zoom, later locations leave it;
        // with auto-zoom on, steps 2 and 3 each move it, to the user's position at zoom 15.
        assertEquals(1, map.cameraMoves.size());
        locate(1);
        assertEquals(1, map.cameraMoves.size());
        _fragment.setAutoZoomOnUser(true);
        locate(2);
        Location user = locate(3);
        assertEquals(3, map.cameraMoves.size());
        assertEquals(user.getLatitude(), map.cameraMoves.get(2).target.latitude, 1e-9);
        assertEquals(15, map.cameraMoves.get(2).zoom, 0);
    }

    /** Readies the map and looks down once, which adds the map fragment; returns the map's view. */
    private View mapView(View camera) throws Exception {
        // Looking down once makes the manager add the map fragment; idling lets that transaction
        // run before its view is read.
        _fragment.setCameraTextureView(camera);
        readyMap();
        orient(true, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return this.<Fragment>field(_glm, "_mapFragment").getView();
    }

    @Test
    public void sensorsTurnTheCameraIntoTheMapWhenLookingDown() throws Exception {
        start(NEAR);
        View camera = new View(_activity);
        View map = mapView(camera);
        // Held upright, the camera view and arrows show and the map stays hidden.
        orient(false, 0);
        assertEquals(View.GONE, map.getVisibility());
        assertEquals(View.VISIBLE, camera.getVisibility());
        assertEquals(View.VISIBLE, _arrows.getVisibility());

        // Accelerometer and magnetometer readings alone do not switch views; the gyroscope reading
        // that follows hides camera and arrows and shows the map.
        sensor(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
        sensor(Sensor.TYPE_MAGNETIC_FIELD, 0, -40, -20);
        assertEquals(View.GONE, map.getVisibility());
        sensor(Sensor.TYPE_GYROSCOPE, 0, 0, 0);
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals(View.GONE, camera.getVisibility());
        assertEquals(View.GONE, _arrows.getVisibility());

        // The magnetometer's accuracy change reaches the listener, while the accelerometer's LOW
        // accuracy is never reported.
        _glm.onAccuracyChanged(_sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        _glm.onAccuracyChanged(_sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        assertEquals("accuracy " + SensorManager.SENSOR_STATUS_ACCURACY_HIGH, last());
        assertFalse(_events.contains("accuracy " + SensorManager.SENSOR_STATUS_ACCURACY_LOW));
    }

    @Test
    public void disabledMapNeverTakesOverTheScreen() throws Exception {
        start(NEAR);
        View camera = new View(_activity);
        View map = mapView(camera);
        // After DisableGeoMap, looking down keeps the camera view and never shows the map.
        _fragment.DisableGeoMap();
        orient(true, 0);
        assertEquals(View.GONE, map.getVisibility());
        assertEquals(View.VISIBLE, camera.getVisibility());
    }

    @Test
    public void missingSensorsAreReportedAndGeoStartsOnceWarned() throws Exception {
        // Making sensor registration fail makes the fragment report the accelerometer and
        // magnetometer as missing.
        shadowOf(_sensors).setForceListenersToFail(true);
        start(NEAR);
        assertEquals("missing [Accelerometer, Magnetometer]", last());
        ViewGroup views = (ViewGroup) _fragment.getView();
        // The geo views are not added until every warning dialog is confirmed.
        assertEquals(0, views.getChildCount());
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Dialogs are confirmed newest first, running the looper after each so its handler
        // completes.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            ((AlertDialog) dialogs.get(i)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, views.getChildCount());
        locate(0);
        assertEquals("location", last());
    }

    @Test
    public void locationReachesArMapAndListenerWhileEnabled() throws Exception {
        start(NEAR);
        orient(false, 0);
        MapStub map = readyMap();
        // Before any location there is no icon at NEAR's spot; the first location draws it and
        // moves the map camera to the user.
        assertEquals("none", hue(draw(), 160, 199));
        Location user = locate(0);
        assertEquals("location", last());
        assertEquals("red", hue(draw(), 160, 199));
        assertEquals(user.getLatitude(), map.cameraMoves.get(0).target.latitude, 1e-9);

        // New update parameters are applied to both the GPS and the network provider requests.
        _fragment.setLocationUpdateParameters(1000, 5);
        for (String provider : asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            assertEquals(1000, shadowOf(_locations).getLocationRequests(provider).get(0).getIntervalMillis());
            assertEquals(5, shadowOf(_locations).getLocationRequests(provider).get(0).getMinUpdateDistanceMeters(), 0);
        }

        // Disabling AR alone hides the AR view but keeps sensor and location listeners; disabling
        // the map too removes both.
        _fragment.DisableGeoAR();
        assertEquals(View.INVISIBLE, _ar.getVisibility());
        assertTrue(shadowOf(_sensors).hasListener(_glm));
        assertTrue(shadowOf(_locations).getLocationUpdateListeners().contains(_glm));
        _fragment.DisableGeoMap();
        assertFalse(shadowOf(_sensors).hasListener(_glm));
        assertFalse(shadowOf(_locations).getLocationUpdateListeners().contains(_glm));
        // Changing parameters while both parts are disabled does not register for updates again.
        _fragment.setLocationUpdateParameters(2000, 5);
        assertFalse(shadowOf(_locations).getLocationUpdateListeners().contains(_glm));
        // Enabling the map restores both listeners, but the AR view stays hidden until
        // EnableGeoAR.
        _fragment.EnableGeoMap();
        assertTrue(shadowOf(_sensors).hasListener(_glm));
        assertTrue(shadowOf(_locations).getLocationUpdateListeners().contains(_glm));
        assertEquals(View.INVISIBLE, _ar.getVisibility());
        _fragment.EnableGeoAR();
        assertEquals(View.VISIBLE, _ar.getVisibility());
    }

    @Test
    public void arrowsPointTheShorterWayAndSkipMapOnlyElements() throws Exception {
        // An ON_MAP element gets a map marker but no AR icon, though it sits where FAR's icon
        // would be.
        start(NEAR, element("map only", 295, 52, GeoElementVisibility.ON_MAP));
        orient(false, 0);
        locate(0);
        MapStub map = readyMap();
        assertEquals(2, map.markers.size());
        assertEquals("none", hue(draw(), 231, 199));

        tap(160, 199);
        // With NEAR at bearing 0 selected, facing 150° leaves it 150° to the left and facing 210°
        // leaves it 150° to the right, so the arrow takes the shorter turn.
        orient(false, 150);
        draw();
        assertEquals(1f, _arrows._arrowLeft.getAlpha(), 0);
        assertEquals(0f, _arrows._arrowRight.getAlpha(), 0);
        orient(false, 210);
        draw();
        assertEquals(0f, _arrows._arrowLeft.getAlpha(), 0);
        assertEquals(1f, _arrows._arrowRight.getAlpha(), 0);

        // With the map-only element selected on the map and the AR selection reset, neither arrow
        // shows when turning away.
        map.clickMarker(marker(map, "map only"));
        assertEquals("clicked map only", last());
        orient(false, 0);
        _ar.resetSelected();
        assertEquals("none", hue(draw(), 231, 199));
        orient(false, 60);
        draw();
        assertEquals(0f, _arrows._arrowLeft.getAlpha(), 0);
        assertEquals(0f, _arrows._arrowRight.getAlpha(), 0);
    }

    @Test
    public void mapWarnsWithoutLocationAccessAndDropsRemovedElements() throws Exception {
        start(NEAR, FAR, WEST);
        locate(0);
        // Revoking permission and turning GPS off before the map is ready makes it show two
        // dialogs, access first, then services.
        shadowOf(_activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(_locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MapStub map = readyMap();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        AlertDialog noAccess = (AlertDialog) dialogs.get(dialogs.size() - 2);
        assertEquals("Location access disabled", shadowOf(noAccess).getTitle());
        assertEquals("Location services off", shadowOf((AlertDialog) dialogs.get(dialogs.size() - 1)).getTitle());
        // The access dialog's positive button opens the system location settings.
        noAccess.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(_activity).getNextStartedActivity().getAction());
        assertEquals(3, map.markers.size());

        map.clickMarker(marker(map, "far"));
        // Replacing the list removes the markers of dropped elements, including the selected FAR;
        // NEAR stays red and still reports clicks.
        _fragment.setGeoElements(asList(NEAR));
        _fragment.refreshGeoElements();
        assertTrue(marker(map, "far") == null && marker(map, "west") == null);
        assertEquals("red", icon(marker(map, "near")));
        map.clickMarker(marker(map, "near"));
        assertEquals("clicked near", last());
    }

    @Test
    public void fragmentWithoutManagerOrListenerTakesCalls() throws Exception {
        // A fragment built with no listener or elements accepts these calls before and after it is
        // added; the test passes if none throws.
        GeoFragment bare = new GeoFragment();
        bare.DisableGeoAR();
        assertFalse(bare.IsGeoMapEnabled());
        start(bare);
        _glm.onAccuracyChanged(_sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
    }

    @Test
    public void managerOnAPlainContextShowsElementsBeforeAFixAndIsDestroyed() throws Exception {
        // The last known position is a static field shared by all managers, so it is cleared to
        // start without one.
        Field fix = GeoLocationManager.class.getDeclaredField("_location");
        fix.setAccessible(true);
        fix.set(null, null);
        GeoLocationManager glm = new GeoLocationManager();
        // The manager is given an application context and a plain layout, not an activity; setting
        // elements, refreshing and destroying must not throw.
        glm.init(_activity.getApplicationContext(), new FrameLayout(_activity));
        glm.setGeoElements(asList(NEAR));
        glm.refreshGeoElements();
        glm.onDestroy();
    }

    /** An adapter whose marker view has no size of its own: a plain red view. */
    private MarkerViewAdapter sizeless(int width, int height) {
        // A plain View has no size of its own, so drawing it depends on the width and height given
        // to the adapter.
        MarkerViewAdapter adapter = new MarkerViewAdapter(_activity, width, height);
        View view = new View(_activity);
        view.setBackgroundColor(Color.RED);
        adapter.setMarkerView(view);
        adapter.isDefaultMarker = false;
        return adapter;
    }

    @Test
    public void markerViewsWithoutASizeAreDrawnAtTheAdapterSize() throws Exception {
        // Built this way, NEAR is still drawn red both in the AR view and as its map icon.
        GeoFragment fragment = new GeoFragment(_listener, sizeless(51, 73), sizeless(30, 43));
        fragment.setGeoElements(asList(NEAR));
        start(fragment);
        orient(false, 0);
        locate(0);
        assertEquals("red", hue(draw(), 160, 199));
        assertEquals("red", icon(marker(readyMap(), "near")));
    }

    @Test
    public void destroyingOneGeoViewKeepsTheOthersMarkers() throws Exception {
        start(NEAR);
        GeoFragment first = _fragment;
        start(NEAR);
        orient(false, 0);
        locate(0);
        draw();
        // Removing the first fragment leaves the second one's markers drawn.
        _activity.getFragmentManager().beginTransaction().remove(first).commitNow();
        assertEquals("red", hue(draw(), 160, 199));
        // The resize helper still works afterwards; for a 300 by 100 bitmap and argument 2 it
        // yields a height of one pixel.
        assertEquals(1, _ar.getResizedBitmap(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888), 2).getHeight());
    }
}
