/*
 * Exercises RenderingManager and the static RenderingNativeWrapper entry points that the native
 * renderer calls. A dynamic-proxy listener records every call as name, arguments and calling
 * thread, and tests wait for those records. Marker, database, scene and media files are written
 * under the temporary folder CloudServer was started on, then a marker or logo is reported to the
 * manager and its scene is handed to the renderer with GetSceneInfo. Video and audio assets are
 * created through the wrapper and run on ShadowMediaPlayer against the paused main looper's clock.
 * tearDown stops media and clears the static asset maps, which would otherwise carry into later
 * tests.
 */
package com.bradavan.ar.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bradavan.TestSupport;
import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.RecognitionOptions;
import com.bradavan.ar.rendering.audio.Audio;
import com.bradavan.ar.rendering.audio.AudioPlayback;
import com.bradavan.ar.rendering.data.SceneInfo;
import com.bradavan.ar.rendering.data.models.MediaElement;
import com.bradavan.ar.rendering.video.TexturePlayback;
import com.bradavan.ar.rendering.video.Video;
import com.bradavan.stubs.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Scenes, media, players and events as the native renderer's callbacks drive them, with the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RenderingTest {
    /**
     * Root of the files CloudServer serves; write() puts scenes, markers and media here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CloudServer server;
    private Activity activity;
    /** Each listener call: name, arguments, thread. */
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();
    /**
     * Replaced by newManager() in tests that need a fresh manager reading the local store.
     */
    private RenderingManager rm;
    /**
     * Filled in creation order by the listener set in setUp, so players.get(0) is the first media
     * player a test creates.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.passLicence(true);
        // Must be registered before any player is created, or that player would be missing from
        // players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        server = CloudServer.start(tmp.getRoot());
        // Points the code under test at the local server before any manager is built.
        System.setProperty("bradavan.cloud.url", server.url());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        rm = newManager();
    }

    @After
    public void tearDown() throws Exception {
        RenderingNativeWrapper.StopAllAudioVideos();
        RenderingNativeWrapper.VideoAssets.clear();
        RenderingNativeWrapper.AudioAssets.clear();
        server.stop();
        TestSupport.passLicence(false);
    }

    private RenderingManager newManager() {
        // Each manager is also made the recognition manager, so engine callbacks go to the newest
        // one.
        RenderingManager manager = new RenderingManager(activity, null, activity.getAssets());
        ARNativeWrapper.SetRecognitionManager(manager);
        IRenderingListener listener = (IRenderingListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IRenderingListener.class},
                (p, m, a) -> {
                    // Answered with true and not recorded, unlike every other listener call.
                    if (m.getName().equals("isConnectionAvailable")) return true;
                    // Record layout: [name, each argument, thread], so a call without arguments is
                    // [name, thread], and awaitCall(...)[1] is then the thread.
                    Object[] call = new Object[2 + (a == null ? 0 : a.length)];
                    call[0] = m.getName();
                    if (a != null) System.arraycopy(a, 0, call, 1, a.length);
                    call[call.length - 1] = Thread.currentThread();
                    calls.add(call);
                    return null;
                });
        manager.startRecognition(new RecognitionOptions(RecognitionOptions.RecognitionStorage.LOCAL, RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN, null), listener);
        return manager;
    }

    private void write(String path, String text) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Lets answers in flight arrive. */
    private static void settle() throws InterruptedException {
        // About 500 ms of idling and sleeping lets background work post its results and run them;
        // used where a test asserts that something did not happen and so cannot wait for it.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private boolean called(String name) {
        // Looks only and removes nothing, unlike awaitCall.
        for (Object[] c : calls) if (c[0].equals(name)) return true;
        return false;
    }

    private Object[] awaitCall(String name) {
        Object[][] found = new Object[1][];
        // TestSupport.await polls the condition; if it gives up, the assertion fails with the
        // method name as its message.
        assertTrue(name, TestSupport.await(() -> {
            // Keeps the last matching record, and only that one is removed, so a later awaitCall
            // for the same name waits for a newer call, while earlier duplicates stay in the list.
            for (Object[] c : calls) if (c[0].equals(name)) found[0] = c;
            return found[0] != null;
        }));
        calls.remove(found[0]);
        return found[0];
    }

    private void marker(String id) throws Exception {
        // Database db1 plus a marker entry that points to it with caching enabled and an empty
        // descriptor.
        write("databases/db1.json", "{\"code\":\"b1\",\"updateDate\":\"2024-01-01T00:00:00Z\"}");
        write("markers/" + id + ".json", "{\"markerDatabaseId\":\"db1\",\"markerDescriptor\":\"\",\"cacheEnabled\":true,\"updateDate\":\"2024-01-01T00:00:00Z\"}");
    }

    private static String scene(String id, int engineVersion) {
        // A non-empty script and noMediaElements false; compare logo_d below, whose empty script
        // and true flag make it recognition only.
        return "{\"id\":\"" + id + "\",\"noMediaElements\":false,\"engineVersion\":" + engineVersion + ",\"scriptContent\":\"play " + id + "\"}";
    }

    /** Puts a media file where the players look for it and tells the media player shadow its length. */
    private void media(String mediaId, int duration) throws Exception {
        // Same layout as the renderer test: a one-byte file at the media id's local path, with
        // length and a 10 ms preparation delay given to ShadowMediaPlayer.
        File file = new File(MediaElement.getLocalFilePath(activity, mediaId));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(duration, 10));
    }

    private static void advance(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The marker is found, its scene arrives and the renderer asks for it. */
    private void loadScene(String markerId, String sceneId) throws Exception {
        marker(markerId);
        // Markers use index -1, so the scene file is scenes/<marker>/-1.json and the renderer's
        // key is marker + "_-1", for example "mk_3_-1".
        write("scenes/" + markerId + "/-1.json", scene(sceneId, 1));
        rm.localMarkerFound(markerId);
        assertEquals(sceneId, ((SceneInfo) awaitCall("sceneInfoLoaded")[1]).getSceneId());
        // The renderer asks for the scene only after the listener has it, as on a device.
        RenderingNativeWrapper.GetSceneInfo(markerId + "_-1");
    }

    @Test
    public void sceneOfFoundMarkerOrLogoReachesListenerAndRenderer() throws Exception {
        // Engine version one above SCENE_ENGINE_VERSION, so finding logo_a reports
        // sceneEngineToUpdate.
        write("scenes/logo_a/7.json", scene("s7", RenderingManager.SCENE_ENGINE_VERSION + 1));
        loadScene("mk_1", "s1");
        assertTrue(RenderingNativeWrapper.IsSceneReady("mk_1", -1));

        rm.ARLogoFound("logo_a", 7);
        awaitCall("sceneEngineToUpdate");

        // A new manager finds the cached scene in the local store, though the cloud no longer has it.
        new File(tmp.getRoot(), "scenes/mk_1/-1.json").delete();
        newManager().localMarkerFound("mk_1");
        assertEquals("s1", ((SceneInfo) awaitCall("sceneInfoLoaded")[1]).getSceneId());
    }

    @Test
    public void unknownMediaIsDownloadedThenLoadedAsThe3DObject() throws Exception {
        loadScene("mk_2", "s2");
        write("media/md2", "mesh");
        // Null at first because the download runs in the background after the scene loads.
        assertNull(rm.getMediaFilePath("md2"));
        assertTrue(TestSupport.await(() -> rm.getMediaFilePath("md2") != null));
        assertEquals("mesh", new String(Files.readAllBytes(new File(rm.getMediaFilePath("md2")).toPath()), StandardCharsets.UTF_8));
        RenderingNativeWrapper.GetMediaFile("obj2", "md2", "/");
        // Once the renderer asks for object obj2 with media md2, the scene answers "true|obj2",
        // the object id after the flag.
        assertEquals("true|obj2", RenderingNativeWrapper.IsRenderingMarkerScene("mk_2_-1"));

        // A file changed in the cloud is downloaded again, and so is a stored media whose file is gone, in a cached scene.
        write("media/md2", "mesh2");
        // A fresh manager notices the changed cloud file and downloads "mesh2" over the stored
        // "mesh".
        rm = newManager();
        assertTrue(TestSupport.await(() -> rm.getMediaFilePath("md2") != null));
        assertEquals("mesh2", new String(Files.readAllBytes(new File(rm.getMediaFilePath("md2")).toPath()), StandardCharsets.UTF_8));
        // Deleting the stored copy and loading the cached scene again must trigger a new download.
        new File(rm.getMediaFilePath("md2")).delete();
        rm = newManager();
        loadScene("mk_2", "s2");
        assertTrue(TestSupport.await(() -> rm.getMediaFilePath("md2") != null && new File(rm.getMediaFilePath("md2")).exists()));
    }

    @Test
    public void createdVideoPlaysPausesAndStopsWithSettingsStoredBefore() throws Exception {
        loadScene("mk_3", "s3");
        media("mv3", 5000);
        // Settings are given for "vt3" before the asset exists and take effect when VideoCreated
        // makes it.
        RenderingNativeWrapper.SetVideoLoop("vt3", "true");
        RenderingNativeWrapper.SetVideoRestartOnDetection("vt3", "true");
        RenderingNativeWrapper.VideoCreated("s3", "vt3", "unused.mp4", "mv3", true);
        TexturePlayback player = RenderingNativeWrapper.VideoAssets.get("vt3").getVideo();
        advance(10);
        assertEquals(TexturePlayback.MEDIA_STATE.PLAYING, player.getStatus());
        // Looping is asserted after a rendered frame.
        RenderingNativeWrapper.RenderFrameW();
        assertTrue(player.isLooping());
        advance(1000);
        RenderingNativeWrapper.PauseVideo("mk_3", -1);
        assertEquals(TexturePlayback.MEDIA_STATE.PAUSED, player.getStatus());
        // With restart on detection, playing after a pause starts again at 0 rather than at the
        // 1000 ms reached.
        RenderingNativeWrapper.PlayVideo("mk_3", -1);
        advance(0);
        assertEquals(TexturePlayback.MEDIA_STATE.PLAYING, player.getStatus());
        assertEquals(0, player.getCurrentPosition());
        // Stopping unloads the video, unlike audio, which the audio test shows is only STOPPED.
        RenderingNativeWrapper.StopAllAudioVideos2();
        assertEquals(TexturePlayback.MEDIA_STATE.UNLOADED, player.getStatus());
        // The first PlayVideo after unloading needs the 10 ms preparation before the second call
        // finds it playing.
        RenderingNativeWrapper.PlayVideo("mk_3", -1);
        advance(10);
        RenderingNativeWrapper.PlayVideo("mk_3", -1);
        assertTrue(player.isPlaying());
        // The activity pauses while the video plays on its texture; the reload plays it again.
        Video video = RenderingNativeWrapper.VideoAssets.get("vt3");
        video.pause_activity();
        assertEquals(TexturePlayback.MEDIA_STATE.UNLOADED, player.getStatus());
        video.checkReload();
        advance(10);
        assertTrue(player.isPlaying());
    }

    @Test
    public void createdAudioPlaysPausesStopsLoopsRestartsAndPlaysOnce() throws Exception {
        loadScene("mk_4", "s4");
        media("ma4", 2000);
        RenderingNativeWrapper.SetAudioPlayOnlyOnce("au4", "true");
        RenderingNativeWrapper.AudioCreated("s4", "au4", "unused.mp3", "ma4");
        Audio audio = RenderingNativeWrapper.AudioAssets.get("au4");
        // The audio starts after 3000 ms plus 10 ms of preparation, so 500 ms later it is playing
        // at position 500.
        advance(3010 + 500);
        assertTrue(audio.isAudioPlaying());
        // As on a device, a call the player refuses in its state (start() once stopped) now puts it in error.
        players.get(0).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Paused at 500; the next play resumes 100 ms back, at 400.
        RenderingNativeWrapper.PauseAudio("mk_4", -1);
        assertEquals(TexturePlayback.MEDIA_STATE.PAUSED, audio.getAudio().getStatus());
        RenderingNativeWrapper.PlayAudio("mk_4", -1);
        advance(0);
        assertEquals(400, audio.getAudio().getCurrentPosition());
        RenderingNativeWrapper.StopAllAudioVideos2();
        assertEquals(TexturePlayback.MEDIA_STATE.STOPPED, audio.getAudio().getStatus());
        // Stopped at 400, it resumes at 300, so after 100 ms it is again at 400.
        RenderingNativeWrapper.PlayAudio("mk_4", -1); // resumes 100 ms back
        advance(100);
        assertEquals(400, audio.getAudio().getCurrentPosition());
        // With restart on detection, pause then play goes back to 0.
        RenderingNativeWrapper.SetAudioRestartOnDetection("au4", "true");
        RenderingNativeWrapper.PauseAudio("mk_4", -1);
        RenderingNativeWrapper.PlayAudio("mk_4", -1);
        advance(0);
        assertEquals(0, audio.getAudio().getCurrentPosition());
        RenderingNativeWrapper.SetAudioLoop("au4", "true");
        // 3000 ms outlasts the 2000 ms audio, so it is still playing only because it loops.
        advance(3000);
        assertTrue(audio.isAudioPlaying());
        RenderingNativeWrapper.SetAudioLoop("au4", "false");
        advance(3000);
        assertTrue(audio.ReachedEnd());
        // Play-only-once keeps the ended audio from playing again.
        RenderingNativeWrapper.PlayAudio("mk_4", -1);
        assertTrue(audio.ReachedEnd());
    }

    @Test
    public void audioUnloadedInItsStartDelayStaysUnloadedAndActivityPauseUnloadsItUntilReloaded() throws Exception {
        loadScene("mk_8", "s8");
        media("ma8", 2000);
        RenderingNativeWrapper.AudioCreated("s8", "au8", "unused.mp3", "ma8");
        Audio audio = RenderingNativeWrapper.AudioAssets.get("au8");
        AudioPlayback player = audio.getAudio();
        advance(10);
        // Pausing 10 ms in, before the delayed start, must keep it from starting 3000 ms later.
        audio.pause(); // unloads it before its delayed start
        advance(3000);
        assertEquals(TexturePlayback.MEDIA_STATE.NOT_READY, player.getStatus());
        // Resuming and reloading restarts the 3010 ms delay; 500 ms of playing follows.
        audio.resume(0, true);
        audio.checkReload();
        advance(3010 + 500);
        audio.pause_activity(); // the activity pauses while the audio plays
        assertEquals(TexturePlayback.MEDIA_STATE.NOT_READY, player.getStatus());
        audio.checkReload();
        // After reloading, the same 3010 ms delay passes and the audio is back at 500, where the
        // activity pause left it.
        advance(3010);
        assertEquals(500, player.getCurrentPosition());
    }

    @Test
    public void sceneEventsReachListenerAndSceneLoadedOnUiThread() throws Exception {
        RenderingNativeWrapper.SceneCommand("ob12", "open");
        Object[] event = awaitCall("arEventHandler");
        // Elements 1 to 3 are the listener's arguments: the element id, the Click type and the
        // command text.
        assertEquals(List.of("ob12", RenderingManager.ArEventType.Click, "open"), List.of(event).subList(1, 4));
        RenderingNativeWrapper.TooMuchRAM("vt1,vt2");
        assertEquals("vt1,vt2", awaitCall("tooMuchRAM")[1]);
        // SceneLoaded is called off the main thread, yet the recorded thread must be the main
        // looper's, so the listener call is posted to the UI thread.
        Thread nativeThread = new Thread(RenderingNativeWrapper::SceneLoaded);
        nativeThread.start();
        nativeThread.join();
        assertEquals(Looper.getMainLooper().getThread(), awaitCall("sceneRenderReady")[1]);
    }

    @Test
    public void sceneRequestsDropLostLogosWaitWhileInFlightAndRegisterOnlyScripts() throws Exception {
        write("scenes/logo_b/3.json", scene("s3", 1));
        write("scenes/logo_d/5.json", "{\"id\":\"s5\",\"noMediaElements\":true,\"engineVersion\":1,\"scriptContent\":\"\"}");
        rm.ARLogoFound("logo_b", 3);
        // Asked for while the scene is still loading, the renderer gets "false".
        RenderingNativeWrapper.GetSceneInfo("logo_b_3");
        assertEquals("false", RenderingNativeWrapper.IsRenderingMarkerScene("logo_b_3"));
        // Losing tracking of a different marker, mk_x, still drops the pending logo request: no
        // scene arrives even after settling.
        rm.markerTrackingLost("mk_x");
        settle();
        assertFalse(called("sceneInfoLoaded"));
        // Finding the logo again loads its scene, and a fresh request now answers "true".
        rm.ARLogoFound("logo_b", 3);
        awaitCall("sceneInfoLoaded");
        RenderingNativeWrapper.GetSceneInfo("logo_b_3");
        assertEquals("true", RenderingNativeWrapper.IsRenderingMarkerScene("logo_b_3"));

        rm.ARLogoFound("logo_d", 5);
        // Empty script with noMediaElements true is recognition only, and the renderer is told
        // there is nothing to render.
        assertTrue(((SceneInfo) awaitCall("sceneInfoLoaded")[1]).isRecognitionOnly());
        RenderingNativeWrapper.GetSceneInfo("logo_d_5");
        assertEquals("false", RenderingNativeWrapper.IsRenderingMarkerScene("logo_d_5"));
    }

    @Test
    public void mediaGoneFromCloudLoadNothingAndSceneIsReadyOnlyOnceItsMediaStop() throws Exception {
        loadScene("mk_7", "s7");
        write("media/mv7", "video");
        // Media gone7 is absent from the cloud; asking twice, with settling in between, loads
        // nothing yet leaves the scene rendering as "true".
        RenderingNativeWrapper.GetMediaFile("mv7", "gone7", "/");
        settle();
        RenderingNativeWrapper.GetMediaFile("mv7", "gone7", "/");
        assertEquals("true", RenderingNativeWrapper.IsRenderingMarkerScene("mk_7_-1"));
        // Retried until the mv7 download finishes and the scene reports object mv7.
        assertTrue(TestSupport.await(() -> {
            RenderingNativeWrapper.GetMediaFile("mv7", "mv7", "/");
            return RenderingNativeWrapper.IsRenderingMarkerScene("mk_7_-1").equals("true|mv7");
        }));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rm.getMediaFilePath("mv7")), new ShadowMediaPlayer.MediaInfo(1000, 10));
        RenderingNativeWrapper.VideoCreated("s7", "vt7", "unused.mp4", "mv7", true);
        // The scene is not ready while its 1000 ms video is loading or playing, and becomes ready,
        // with its animation ended, only after the video finishes.
        assertFalse(RenderingNativeWrapper.IsSceneReady("mk_7", -1));
        advance(10);
        assertFalse(RenderingNativeWrapper.IsSceneReady("mk_7", -1));
        assertFalse(RenderingNativeWrapper.HasSceneAnimationEnded(0));
        advance(1000);
        assertTrue(RenderingNativeWrapper.IsSceneReady("mk_7", -1));
        assertTrue(RenderingNativeWrapper.HasSceneAnimationEnded(0));
    }
}
