/*
 * Tests RecognitionDataProvider's marker caching, startup loading from assets, marker sync,
 * deep-model download and failure reporting. It runs against a CloudServer rooted in a temporary
 * cloud folder and a local store under the app data path. setUp writes a cloud database cdb with
 * markers m1 and m2, initialises the engine with the data path and points the cloud URL property
 * at the server. SyncProgress and ModelProgress turn listener calls into strings, so whole
 * sequences can be compared at once.
 */
package com.bradavan.ar.recognition.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Looper;

import com.bradavan.TestSupport;
import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.data.models.CloudResponse;
import com.bradavan.ar.recognition.data.models.DeepModel;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.data.models.MarkerDatabase;
import com.bradavan.commons.Convert;
import com.bradavan.stubs.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RecognitionDataProviderTest {
    /**
     * The completion message of a sync stopped by its listener after a download error.
     */
    private static final String CANCELLED = "[syncLocalMarkers] downloadMarkerError: cancelled execution of download task!";
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();
    private final Context _context = RuntimeEnvironment.getApplication();
    private final String _data = RecognitionManager.getAppDataPath(_context);
    private LocalRecognitionService _local;
    private CloudServer _server;
    private File _cloud;
    /**
     * The answer the proxied listener gives to every boolean query; the tests use it as connection
     * availability.
     */
    private boolean _online = true;

    /** Records a marker sync as text; a download error stops it when cancel is set. */
    private static class SyncProgress implements IMarkerProgressListener {
        final List<String> events = new ArrayList<>();
        boolean cancel, done;

        /**
         * percent is truncated to an int, so 50.0 records as "50". A null marker records as
         * "null".
         */
        public void onProgressChange(double percent, Marker marker) {
            events.add((int) percent + ":" + (marker == null ? null : marker.getMarkerId()));
        }

        public void onProgressError(String message, Ref<Boolean> stop) {
            events.add("error:" + message);
            // Ref carries the answer back: setting Value to true asks the sync to stop after this
            // error.
            stop.Value = cancel;
        }

        public void onComplete(boolean success, String message) {
            events.add("done:" + success + ":" + message);
            done = true;
        }
    }

    /** Records a model download; keeps the model recorded when completion is reported. */
    private class ModelProgress implements IProgressListener {
        final List<Integer> progress = new ArrayList<>();
        final List<String> events = new ArrayList<>();
        RecognitionDataProvider provider;
        DeepModel recorded;

        public void onError(int id, String code, String message) {
            events.add("error:" + code + ":" + message);
        }

        public void onDownloadComplete(int id, String code) {
            events.add("complete:" + id + ":" + code);
            // Reads the model back through the provider at completion, so the test sees what had
            // been recorded by then.
            recorded = provider.getDeepRecognitionModelData(code);
        }

        public void onProgressUpdate(int percent, int id, String code) {
            progress.add(percent);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The data directory is created before the engine is initialised with it.
        new File(_data).mkdirs();
        // The engine learns the app data path at initialisation (then refuses the licence).
        ARNativeWrapper.InitRecognition(_context.getAssets(), _data, 640, 480, 5f, 320, 240, 1);
        _local = new LocalRecognitionService(_context);
        _cloud = _tmp.newFolder("cloud");
        // put turns single quotes into double quotes, so these become ordinary JSON. Both markers
        // carry a later update date than the one cache() gives stored markers.
        put("databases/cdb.json", "{'code':'c','cloud':true,'updateDate':'2024-01-01T00:00:00Z'}");
        put("markers/m1.json", "{'markerDatabaseId':'cdb','markerDescriptor':'QUJD','cacheEnabled':true,'updateDate':'2024-01-02T00:00:00Z'}");
        put("markers/m2.json", "{'markerDatabaseId':'cdb','markerDescriptor':'WFla','cacheEnabled':true,'updateDate':'2024-01-02T00:00:00Z'}");
        _server = CloudServer.start(_cloud);
        System.setProperty("bradavan.cloud.url", _server.url());
    }

    @After
    public void tearDown() throws Exception {
        _server.stop();
        System.clearProperty("bradavan.cloud.url");
        // MarkerCacheSize is static, so a test that lowers it relies on this reset. The licence is
        // refused again as well.
        RecognitionManager.MarkerCacheSize = 9999;
        TestSupport.passLicence(false);
    }

    private void put(String path, String json) throws Exception {
        File file = new File(_cloud, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.replace('\'', '"').getBytes());
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(_data, path).toPath()));
    }

    private void cache(String id, String databaseId, boolean cloud) throws Exception {
        // The 2 ms pause keeps the stored markers' timestamps apart, so their least-recently-used
        // order is well defined.
        Thread.sleep(2);
        // Stored markers get an older update date than the server's. The database's cloud flag
        // separates cloud markers from local ones.
        _local.saveMarker(new Marker(id, false, "", null, null, null, true, Convert.JSONDateToJavaDate("2023-01-01T00:00:00Z"),
                null, new MarkerDatabase(databaseId, databaseId, null, cloud, null, null), false), false);
    }

    private Set<String> cached() {
        return new HashSet<>(_local.getLocalMarkers());
    }

    /**
     * The listener is a dynamic proxy: any method returning boolean answers _online, and every
     * other call returns null.
     */
    private RecognitionDataProvider provider() {
        return new RecognitionDataProvider(_context, new CloudRecognitionInfo(new String[0]),
                (IRecognitionDataProviderListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{IRecognitionDataProviderListener.class}, (p, m, a) -> m.getReturnType() == boolean.class ? _online : null),
                "device");
    }

    @Test
    public void cloudHitEvictsLeastRecentlyUsedCloudMarkersBeyondCacheSize() throws Exception {
        // One local marker and two cloud markers. Reading a after a pause leaves b as the least
        // recently used.
        cache("local", "ldb", false);
        cache("a", "cdb", true);
        cache("b", "cdb", true);
        Thread.sleep(2);
        _local.getMarker("a");
        // With room for three, adding the cloud hit m1 makes four. b is evicted, while the local
        // marker and the recently read a stay.
        RecognitionManager.MarkerCacheSize = 3;
        TestSupport.passLicence(true);
        RecognitionManager manager = new RecognitionManager(_context, null, _context.getAssets());

        // The manager acts as the provider's listener, and the descriptor matches m1 on the
        // server.
        new RecognitionDataProvider(_context, new CloudRecognitionInfo(new String[]{"c"}), manager, "device")
                .executeFindMarkerRequest(new StringBuilder("QUJD"));

        // The new hit is stored along with its marker file, written from the descriptor the server
        // returned.
        assertTrue(TestSupport.await(() -> cached().equals(Set.of("local", "a", "m1"))));
        assertEquals("ABC", read("markers/m1.dat"));
    }

    @Test
    public void startupLoadsBundledMarkersAndDatasetsFromAssets() throws Exception {
        // A zip whose entries sit under assets/, so an AssetManager given this path sees them as
        // assets.
        File bundle = _tmp.newFile("bundle.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bundle))) {
            String[][] entries = {
                    {"markers/b1.json", "{'markerId':'b1','markerDescriptor':'QUJD','markerDatabase':{'id':'ldb','code':'bundled'}}"},
                    {"markers/b2.json", "{'markerId':'b2','markerDescriptor':'WFla','markerDatabase':{'id':'ldb','code':'bundled'}}"},
                    {"markers3D/shape.obj", "v 0 0 0"}, {"markers_dataset/set1.dat", "dataset"}};
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry("assets/" + entry[0]));
                zip.write(entry[1].replace('\'', '"').getBytes());
            }
        }
        // The no-argument constructor and addAssetPath are called by reflection. The wrapper
        // context hands these assets to the manager.
        AssetManager assets = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, bundle.getPath());
        Context app = new ContextWrapper(_context) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        new File(_data, "markers").mkdirs();
        // b2 already has a marker file, which startup must leave alone. b1 has none and gets one
        // written from its descriptor.
        Files.write(new File(_data, "markers/b2.dat").toPath(), "kept".getBytes());
        TestSupport.passLicence(true);
        RecognitionManager manager = new RecognitionManager(app, null, assets);

        // Copies the bundled markers, 3D shapes and datasets into the app data path, and stores b1
        // with its bundled database code.
        manager.loadLocalMarkersOnStartup(true);

        assertEquals("ABC", read("markers/b1.dat"));
        assertEquals("bundled", _local.getMarker("b1").getDatabase().getCode());
        assertEquals("kept", read("markers/b2.dat"));
        assertEquals("v 0 0 0", read("markers3D/shape.obj"));
        // set1 was bundled and loads; set2 was not, so loading it returns false.
        assertTrue(manager.loadMarkerDatabase("set1"));
        assertFalse(manager.loadMarkerDatabase("set2"));
    }

    @Test
    public void syncLocalMarkersDeletesUpdatesAndDownloadsWithProgress() throws Exception {
        // m1 is stored but older than on the server. gone is stored with a file but is missing
        // from the server. m2 exists only on the server.
        cache("m1", "cdb", true);
        cache("gone", "cdb", true);
        new File(_data, "markers").mkdirs();
        new File(_data, "markers/gone.dat").createNewFile();
        SyncProgress progress = new SyncProgress();

        provider().executeSyncLocalMarkers(false, progress);

        assertTrue(TestSupport.await(() -> progress.done));
        // Progress is reported before each download as index / total × 100: 0 before m1 and 50
        // before m2. Completion carries a null message.
        assertEquals(List.of("0:m1", "50:m2", "done:true:null"), progress.events);
        assertEquals(Set.of("m1", "m2"), cached());
        // m1's update date is refreshed from the server, m2's file is written, and gone loses both
        // its row and its file.
        assertEquals(Convert.JSONDateToJavaDate("2024-01-02T00:00:00Z"), _local.getMarker("m1").getUpdateDate());
        assertEquals("XYZ", read("markers/m2.dat"));
        assertFalse(new File(_data, "markers/gone.dat").exists());
    }

    @Test
    public void syncMarkersByIdStopsWhenTheListenerCancels() throws Exception {
        // Ids only: m1, nope and m2 to fetch, and gone to delete.
        cache("gone", "cdb", true);
        SyncProgress progress = new SyncProgress();
        progress.cancel = true;

        RecognitionDataProvider.SyncMarkers(_context, new String[]{"m1", "nope", "m2"}, new String[]{"gone"}, progress);

        assertTrue(TestSupport.await(() -> progress.done));
        // m1 downloads, nope fails with "not found" and the listener cancels. m2 is never fetched,
        // the sync ends unsuccessfully with the cancellation message, and gone is absent
        // afterwards.
        assertEquals(List.of("0:m1", "error:not found", "done:false:" + CANCELLED), progress.events);
        assertEquals(Set.of("m1"), cached());
    }

    @Test
    public void deepModelIsDownloadedWithProgressAndRecorded() throws Exception {
        // Seed 1 makes the 50 000 weight bytes the same on every run.
        byte[] weights = new byte[50000];
        new Random(1).nextBytes(weights);
        // listClass arrives as the text "[cat, dog]" and is expected back as the list cat, dog.
        put("models/net.json", "{'id':7,'quantized':true,'height':224,'width':224,'channel':3,'batch':1,'listClass':'[cat, dog]'}");
        Files.write(new File(_cloud, "models/net.tflite").toPath(), weights);
        ModelProgress listener = new ModelProgress();
        listener.provider = provider();

        listener.provider.executeGetDeepModel("net", listener);

        assertTrue(TestSupport.await(() -> !listener.events.isEmpty()));
        assertEquals(List.of("complete:7:net"), listener.events);
        // The last progress value reported is 100.
        assertEquals(100, (int) listener.progress.get(listener.progress.size() - 1));
        assertArrayEquals(weights, Files.readAllBytes(new File(_data, "deepModels/net.tflite").toPath()));
        DeepModel model = listener.recorded;
        assertNotNull(model);
        assertEquals(List.of("cat", "dog"), model.getListClass());
        assertEquals(224, model.getHeight());
        // The recorded local hash equals the server's, and a download date is set.
        assertEquals(model.getServerHash(), model.getLocalHash());
        assertNotNull(model.getDownloadDate());

        listener.progress.clear();
        // A second request for the same model completes again with no progress updates, so nothing
        // is downloaded this time.
        listener.provider.executeGetDeepModel("net", listener);
        assertTrue(TestSupport.await(() -> listener.events.size() == 2));
        assertEquals("complete:7:net", listener.events.get(1));
        assertTrue(listener.progress.isEmpty());
    }

    @Test
    public void deepModelTheServerNoLongerListsIsReportedAsAnErrorAndDeleted() throws Exception {
        ModelProgress listener = new ModelProgress();
        RecognitionDataProvider provider = provider();
        // Replaces the provider's cloud service with one that answers at once with a successful
        // but empty response, as for a model the server no longer lists.
        provider._cloudRecognitionService = new CloudRecognitionService(null, "device", _context) {
            @Override
            public void getDeepModel(String code, IDownloadCallback callback) {
                callback.onRensponse(new CloudResponse(true, null, null));
            }
        };
        provider.executeGetDeepModel("net", listener);
        // The first request finds nothing stored; the second finds this record. Both report the
        // same error, and the record is deleted afterwards.
        _local.saveDeepModel(new DeepModel(7, "net", "h", "h", new Date(), new Date(), "u", true, 1, 1, 1, 1, "a"), false);
        provider.executeGetDeepModel("net", listener);

        assertEquals(List.of("error:net:Model NOT available", "error:net:Model NOT available"), listener.events);
        assertNull(_local.getDeepModel("net"));
    }

    @Test
    public void syncMarkersKeepsTheLicenceCheck() throws Exception {
        List<String> calls = new ArrayList<>();
        ISyncMarkersCallback callback = (ISyncMarkersCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ISyncMarkersCallback.class}, (p, m, a) -> {
                    // Records each call by name, plus its first argument when there is one.
                    calls.add(m.getName() + (a == null ? "" : ":" + a[0]));
                    return null;
                });

        // The licence is refused here, so the sync fails at once with the licence error and makes
        // no other call.
        RecognitionDataProvider.SyncMarkers(_context, new CloudRecognitionInfo(new String[0]), callback, null);

        assertEquals(List.of("onSyncMarkersError:SyncLocalMarkers: licence not valid!"), calls);
    }

    @Test
    public void failedSyncAndModelFetchReportOnceAndCanRunAgain() throws Exception {
        RecognitionDataProvider provider = provider();
        SyncProgress offline = new SyncProgress(), refused = new SyncProgress();
        ModelProgress model = new ModelProgress();
        // Three failures on one provider: the first sync runs offline, and the second sync and the
        // model fetch meet a stopped server. Each must report exactly once.
        _online = false;
        provider.executeSyncLocalMarkers(false, offline);
        _online = true;
        _server.stop();
        provider.executeSyncLocalMarkers(false, refused);
        provider.executeGetDeepModel("net", model);

        assertTrue(TestSupport.await(() -> refused.done && !model.events.isEmpty()));
        // The pause and the main-looper drain let any late second report arrive before the counts
        // are checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // The offline sync ends with this exact message and no other event.
        assertEquals(List.of("done:false:SyncLocalMarkers: Connection not available!"), offline.events);
        assertEquals(1, refused.events.size());
        assertTrue(refused.events.get(0).startsWith("done:false:"));
        assertEquals(1, model.events.size());
        assertTrue(model.events.get(0).startsWith("error:net:"));
    }
}
