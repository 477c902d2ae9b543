/*
 * Drives RecognitionManager through ARNativeWrapper's static callbacks as if they came from the
 * recognition engine, and records each listener call as text. setUp passes the licence, points the
 * cloud URL property at a CloudServer rooted in a temporary folder, and registers the manager with
 * the wrapper. Helpers place markers in the local store or as JSON files under the server's root,
 * and write calibration files there. The tests then cover event delivery, the tap-to-scan timeout,
 * cloud search, calibration loading and which manager receives engine events.
 */
package com.bradavan.ar.recognition;

import static com.bradavan.ar.recognition.RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN;
import static com.bradavan.ar.recognition.RecognitionOptions.RecognitionMode.TAP_TO_SCAN;
import static com.bradavan.ar.recognition.RecognitionOptions.RecognitionStorage.GLOBAL;
import static com.bradavan.ar.recognition.RecognitionOptions.RecognitionStorage.LOCAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.bradavan.TestSupport;
import com.bradavan.ar.recognition.data.LocalRecognitionService;
import com.bradavan.ar.recognition.data.models.MarkerDatabase;
import com.bradavan.ar.recognition.items.Marker;
import com.bradavan.stubs.CloudServer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RecognitionManagerTest {
    /**
     * JUnit creates and deletes this folder around each test; the cloud server is started over it,
     * and the helpers write their files into it.
     */
    @Rule
    public TemporaryFolder _cloudData = new TemporaryFolder();
    private CloudServer _cloud;
    private Activity _activity;
    private RecognitionManager _manager;
    private SharedPreferences _prefs;
    private final Events _events = new Events();

    /** Records the listener's calls, e.g. "found m1 local"; they may come from timer threads. */
    static class Events implements IRecognitionListener {
        /**
         * Copy-on-write, so adds from timer threads and reads from the test thread need no lock.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * This is what isConnectionAvailable returns. It is volatile so that a change made by the
         * test is seen by whichever thread asks.
         */
        volatile boolean online = true;

        /**
         * The custom data shows where a marker came from: local markers carry "local", and cloud
         * ones the value from their JSON.
         */
        public void markerFound(Marker m) { calls.add("found " + m.getId() + " " + m.getCustomData()); }
        public void markerNotFound() { calls.add("notFound"); }
        public void cloudMarkerNotFound() { calls.add("cloudNotFound"); }
        public void executingCloudSearch() { calls.add("cloudSearch"); }
        public void internetConnectionNeeded() { calls.add("offline"); }
        public void markerTrackingLost(String id) { calls.add("lost " + id); }
        public void markerEngineToUpdate(String file) { calls.add("update " + file); }
        public void ARLogoFound(String id, int index) { calls.add("logo " + id + " " + index); }
        public boolean isConnectionAvailable(Context c) { return online; }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.passLicence(true);
        _cloud = CloudServer.start(_cloudData.getRoot());
        // Points cloud requests at this server; it is set before the manager exists.
        System.setProperty("bradavan.cloud.url", _cloud.url());
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
        _manager = new RecognitionManager(_activity, null, _activity.getAssets());
        // Routes the wrapper's static engine callbacks to this manager; tearDown clears the route
        // again.
        ARNativeWrapper.SetRecognitionManager(_manager);
        // The preferences file from which the calibration tests read the floats camParam1 to
        // camParam4.
        _prefs = _activity.getSharedPreferences(_activity.getPackageName() + "camera_pref", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception {
        // Recognition stops first, then the wrapper forgets the manager, then the server stops.
        // The licence is reset to refused for the next test.
        _manager.stopRecognition();
        ARNativeWrapper.SetRecognitionManager(null);
        _cloud.stop();
        TestSupport.passLicence(false);
    }

    private void write(String path, byte[] content) throws Exception {
        File file = new File(_cloudData.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    private void cloudMarker(String id, String customData, String descriptor) throws Exception {
        // Every cloud marker belongs to database db1 with code "books". Rewriting that file for
        // each marker gives the same content each time.
        write("databases/db1.json", "{\"code\":\"books\",\"cloud\":true,\"updateDate\":\"2024-01-01T00:00:00Z\"}".getBytes(StandardCharsets.UTF_8));
        // The marker file is named after the id. The descriptor and custom data are spliced into
        // the JSON as-is, so they must not contain double quotes.
        write("markers/" + id + ".json", ("{\"markerDatabaseId\":\"db1\",\"markerDescriptor\":\"" + descriptor + "\",\"customData\":\""
                + customData + "\",\"cacheEnabled\":true,\"updateDate\":\"2024-01-01T00:00:00Z\"}").getBytes(StandardCharsets.UTF_8));
    }

    private void localMarker(String id) {
        // Stores custom data "local" under a non-cloud database db0. Passing false to saveMarker
        // does not replace a marker already stored under the same id.
        new LocalRecognitionService(_activity).saveMarker(new com.bradavan.ar.recognition.data.models.Marker(id, false, "", "local",
                null, null, true, new Date(), new Date(), new MarkerDatabase("db0", "shelf", "", false, new Date(), new Date()), false), false);
    }

    /** The device's calibration on the cloud, in the engine's format: a key, then 4 floats XOR-ed with it. */
    private void cloudCalibration(float... values) throws Exception {
        // 20 bytes: the 4 key bytes, then room for exactly 4 little-endian floats. More values
        // would overflow the buffer; fewer leave zero bytes at the end.
        ByteBuffer b = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).put(new byte[]{7, 42, -3, 99});
        for (float v : values) b.putFloat(v);
        byte[] bytes = b.array();
        // Only indices 4 to 19 change, so the key bytes read through i % 4 stay intact. For
        // example, i = 5 XORs byte 9 with key byte 1.
        for (int i = 0; i < 16; i++) bytes[4 + i] ^= bytes[i % 4];
        // Named after Build.MODEL, the model Robolectric reports for this device.
        write("calibration/" + Build.MODEL + ".dat", bytes);
    }

    private void start(RecognitionOptions.RecognitionStorage storage, RecognitionOptions.RecognitionMode mode) {
        // The third option is always null and the listener is always _events, so events from every
        // start land in the same list.
        _manager.startRecognition(new RecognitionOptions(storage, mode, null), _events);
    }

    /** Waits 10 s for the tap-to-scan timeout: it runs on java.util.Timer, not on Robolectric's clock. */
    @Test
    public void engineEventsReachTheListenerAndTapToScanTimesOut() throws Exception {
        localMarker("m1");
        cloudMarker("m2", "cloud", "QUJD");
        // Only m1 is stored locally and m2 exists only on the cloud server, yet m2's found event
        // carries its cloud custom data and database code.
        start(LOCAL, CONTINUOUS_SCAN);
        assertTrue(ARNativeWrapper.RecognitionRunning());

        ARNativeWrapper.MarkerFoundCallback("m1", 2, 1);
        ARNativeWrapper.MarkerFoundCallback("m2", 2, 1);
        // Waits for both found events. The lost and logo events that follow are checked in order
        // with no wait.
        assertTrue(TestSupport.await(() -> _events.calls.size() == 2));
        ARNativeWrapper.MarkerLostCallback("m1");
        ARNativeWrapper.ARLogoFoundCallback("m2", 3);
        assertEquals(List.of("found m1 local", "found m2 cloud", "lost m1", "logo m2 3"), _events.calls);
        assertEquals("books", ARNativeWrapper.GetMarkerByDatabaseId("m2").getDatabase().getCode());

        // Switching to tap-to-scan starts the timeout. The loop polls for up to 13 s (130 × 100
        // ms), longer than the 10 s timeout, and exits early once notFound arrives.
        _manager.changeRecognitionOptions(new RecognitionOptions(LOCAL, TAP_TO_SCAN, null));
        for (int i = 0; i < 130 && !_events.calls.contains("notFound"); i++) Thread.sleep(100);
        assertTrue(_events.calls.contains("notFound"));
        // After the timeout, both the manager and the engine report recognition as stopped.
        assertFalse(_manager.isRecognitionRunning() || ARNativeWrapper.RecognitionRunning());
    }

    @Test
    public void cloudSearchWhenNothingMatchesLocally() throws Exception {
        cloudMarker("m3", "found", "Q0xPVUQ=");
        start(GLOBAL, CONTINUOUS_SCAN);
        // GLOBAL storage while offline: a not-found frame yields only "offline", with no cloud
        // search event.
        _events.online = false;
        ARNativeWrapper.MarkerNotFoundCallback();
        assertEquals(List.of("offline"), _events.calls);

        // The stand-in engine sees no frames, so the frame descriptor is handed over as the manager does.
        _events.online = true;
        // A match makes the provider store m3 locally, which is polled through a separate
        // LocalRecognitionService.
        _manager._dataProvider.executeFindMarkerRequest(new StringBuilder("Q0xPVUQ="));
        LocalRecognitionService cache = new LocalRecognitionService(_activity);
        assertTrue(TestSupport.await(() -> cache.getMarker("m3") != null));
        // A descriptor matching no cloud marker ends in cloudNotFound, which arrives
        // asynchronously.
        _manager._dataProvider.executeFindMarkerRequest(new StringBuilder("nothing alike"));
        assertTrue(TestSupport.await(() -> _events.calls.contains("cloudNotFound")));
    }

    @Test
    public void calibrationComesFromPreferencesElseFromTheCloudAndIsStored() throws Exception {
        // With no stored camParam values, the calibration is fetched from the cloud. Waiting only
        // on camParam4 and then reading camParam1 relies on all four being stored together.
        cloudCalibration(500, 480, 160, 120);
        start(LOCAL, CONTINUOUS_SCAN);
        assertTrue(TestSupport.await(() -> _prefs.getFloat("camParam4", -1) == 120));
        assertEquals(500, _prefs.getFloat("camParam1", -1), 0);
        // The first matrix entry is 2 × fx / processing width; with fx = 500 and a width of, say,
        // 640 it is 1.5625.
        assertEquals(2 * 500f / ARNativeWrapper.ProcessWidth(), ARNativeWrapper.ProjectionMatrix()[0], 1e-4);

        // With all four preferences present, the stored values are used. Changing camParam1 to 400
        // alone changes the matrix immediately, with no wait.
        _prefs.edit().putFloat("camParam1", 400).commit();
        start(LOCAL, CONTINUOUS_SCAN);
        assertEquals(2 * 400f / ARNativeWrapper.ProcessWidth(), ARNativeWrapper.ProjectionMatrix()[0], 1e-4);
    }

    @Test
    public void partialPreferencesAskTheCloudAndNoCalibrationStoresNothing() throws Exception {
        // One key out of four counts as no calibration, so the cloud is asked. With no calibration
        // file there, it logs under GetCameraParams.
        _prefs.edit().putFloat("camParam1", 1).commit();
        start(LOCAL, CONTINUOUS_SCAN);
        assertTrue(TestSupport.await(() -> !ShadowLog.getLogsForTag("GetCameraParams").isEmpty()));
        // Still just the one key: the failed fetch neither removes it nor writes the others.
        assertEquals(Set.of("camParam1"), _prefs.getAll().keySet());

        cloudCalibration(500, 480, 160, 120);
        start(LOCAL, CONTINUOUS_SCAN);
        // Once the cloud has a file, the partial set is completed to all four keys.
        assertTrue(TestSupport.await(() -> _prefs.getAll().size() == 4));
    }

    @Test
    public void theManagerStartedLastGetsTheEngineEvents() {
        // A second manager on another activity starts recognition after the first. The logo event
        // is expected on its listener.
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        Events nextEvents = new Events();
        new RecognitionManager(next, null, next.getAssets()).startRecognition(new RecognitionOptions(LOCAL, CONTINUOUS_SCAN, null), nextEvents);
        ARNativeWrapper.ARLogoFoundCallback("m1", 2);
        assertEquals(List.of("logo m1 2"), nextEvents.calls);
    }

    @Test
    public void knownMarkersAreReportedAtOnceUntilLostAndLocalStorageNeedsNoConnection() {
        localMarker("m1");
        _events.online = false;
        // GLOBAL storage while offline. m1 is already in the local store, so it is reported
        // without a connection.
        start(GLOBAL, TAP_TO_SCAN);
        ARNativeWrapper.MarkerFoundCallback("m1", 1, 1);
        // tap-to-scan hands over to a local continuous scan of the marker found
        assertEquals(LOCAL, _manager._currentRecognitionOptions.getStorage());
        assertEquals(CONTINUOUS_SCAN, _manager._currentRecognitionOptions.getMode());
        // This not-found adds no event to the list checked below.
        ARNativeWrapper.MarkerNotFoundCallback();

        // m1 is deleted from the store. It is still reported on the next found, but once it is
        // lost, the following found adds nothing.
        new LocalRecognitionService(_activity).deleteMarker(_activity, "m1");
        ARNativeWrapper.MarkerFoundCallback("m1", 1, 1);
        ARNativeWrapper.MarkerLostCallback("m1");
        ARNativeWrapper.MarkerFoundCallback("m1", 1, 1);
        assertEquals(List.of("found m1 local", "found m1 local", "lost m1"), _events.calls);
    }
}
