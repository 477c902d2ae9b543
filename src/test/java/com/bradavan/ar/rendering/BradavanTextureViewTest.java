/*
 * Drives BradavanRenderer with a GL10 proxy that ignores every call, and with the TrackingEngine
 * shadow, which reports tracking whenever its pose is set. Each test goes the same way: set the
 * viewport through rotate(), draw a frame, then ask RenderingNativeWrapper.ProcessTouchEvent what
 * a tap hits in that frame. setUp reports marker mk5 (1 x 0.5) found before the renderer exists
 * and creates its surface. Videos are created through the wrapper's static entry points and
 * advanced on the paused main looper. tearDown undoes the wrapper's static state (playing media,
 * the VideoAssets map, the floating-video switch), since it outlives each test.
 */
package com.bradavan.ar.rendering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;

import com.bradavan.TestSupport;
import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.rendering.data.models.MediaElement;
import com.bradavan.ar.rendering.video.TexturePlayback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

/** The GL renderer, the texture view's touches and the floating video, on frames of a tracked marker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BradavanTextureViewTest.TrackingEngine.class)
public class BradavanTextureViewTest {

    /**
     * The recognition stand-in never tracks (it sees no camera): these engine answers track the
     * found marker at the pose a test sets, with an orthographic projection.
     */
    @Implements(ARNativeWrapper.class)
    public static class TrackingEngine {
        /**
         * Null means no tracking. found() sets it to POSE, and loseTrackingWhileVideoPlays()
         * clears it; being static, it carries over between frames and tests until reassigned.
         */
        static float[] pose;

        @Implementation
        protected static boolean IsTracking() { return pose != null; }

        @Implementation
        protected static void UpdateModelViewMatrix() {}

        /**
         * Hands out the pose array itself, so the renderer reads exactly what the test assigned.
         */
        @Implementation
        protected static float[] ModelViewMatrix() { return pose; }

        /**
         * Copies the 16 values of ARNativeWrapper.eye4x4() into the caller's array, which must
         * hold at least 16 floats.
         */
        @Implementation
        protected static void GetProjectionMatrix(float[] m) { System.arraycopy(ARNativeWrapper.eye4x4(), 0, m, 0, 16); }
    }

    /**
     * Read as a column-major OpenGL matrix, this has no rotation and a translation of -2 along z
     * in elements 12 to 14, so the marker faces the camera at the centre of the view.
     */
    private static final float[] POSE = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, -2, 1};
    /**
     * Each GL10 call returns null, which is enough for the renderer's void calls and makes drawing
     * a no-op.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{GL10.class}, (p, m, a) -> null);
    private Activity activity;
    private BradavanRenderer renderer;
    /**
     * Event clock in milliseconds for touch(). Each event adds 20, and tests add 1000 between
     * gestures so that a later tap is not read as part of the earlier one.
     */
    private long time = 1000;

    @Before
    public void setUp() throws Exception {
        // Reset to false in tearDown.
        TestSupport.passLicence(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The instance is not kept; only what its constructor sets up is used by the tests.
        new RenderingManager(activity, null, activity.getAssets());
        // Found before the renderer exists, so the first drawn frame already tracks the 1 x 0.5
        // marker at POSE.
        found("mk5", 1, 0.5f);
        renderer = new BradavanRenderer();
        renderer.setContext(activity);
        renderer.IsActive = true;
        renderer.onSurfaceCreated(gl, null);
    }

    @After
    public void tearDown() throws Exception {
        // Static media and assets would otherwise leak into the next test, for example a "vt"
        // video still playing.
        RenderingNativeWrapper.StopAllAudioVideos();
        RenderingNativeWrapper.VideoAssets.clear();
        // floatingVideoOnlyWhenSwitchedOnAndWhileItsVideoPlays expects the switch off at its
        // start, while the other floating test turns it on.
        RenderingNativeWrapper.EnableFloatingVideo(false);
        TestSupport.passLicence(false);
    }

    /** The engine reports the marker found, as it does on a camera frame, and tracks it. */
    private static void found(String markerId, float width, float height) throws Exception {
        // MarkerFoundCallback is private and static, so it is reached by reflection and invoked
        // with a null receiver.
        Method callback = ARNativeWrapper.class.getDeclaredMethod("MarkerFoundCallback", String.class, float.class, float.class);
        callback.setAccessible(true);
        callback.invoke(null, markerId, width, height);
        // Set only after the callback, so tracking starts once the marker is known.
        TrackingEngine.pose = POSE;
    }

    /** A video of the scene "s", autoplaying. */
    private void video(int duration) throws Exception {
        // The video's file goes at the local path for media id "mv". One byte is enough because
        // ShadowMediaPlayer takes the length from addMediaInfo, not from the file.
        File file = new File(MediaElement.getLocalFilePath(activity, "mv"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
        // Duration as given, with a 10 ms preparation delay; the advance(10) below lets
        // preparation finish so the autoplaying video starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(duration, 10));
        RenderingNativeWrapper.VideoCreated("s", "vt", "unused.mp4", "mv", true);
        advance(10);
    }

    private static TexturePlayback player() {
        // Throws NullPointerException unless video() has created "vt".
        return RenderingNativeWrapper.VideoAssets.get("vt").getVideo();
    }

    private static void advance(int millis) {
        // Moves the paused main looper's clock forward, running anything posted for that span,
        // such as media player preparation and completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** What a tap at (x, y) of the viewport hits in the renderer's last frame. */
    private static String hit(float x, float y) {
        // Gives "vt" when the tap lands on the video asset and the string "null" when it lands on
        // nothing, as the tests compare.
        return RenderingNativeWrapper.ProcessTouchEvent("singletap", new float[]{x, y});
    }

    private void rotate(boolean landscape, int rotation, int width, int height) {
        // Orientation and display rotation are both set before onSurfaceChanged, so the renderer
        // sees the new screen state together with the new size.
        activity.getResources().getConfiguration().orientation = landscape ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
        renderer.onSurfaceChanged(gl, width, height);
    }

    private void touch(BradavanTextureView view, int action, float... xy) {
        // The arguments are x, y pairs, one pair per pointer, and pointer ids run from 0; for
        // example touch(v, MOVE, 100, 400, 700, 400) moves two pointers.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        time += 20;
        // Calls onTouch directly with down and event time both equal to the current clock, so a
        // DOWN and UP pair is 20 ms apart.
        view.onTouch(view, MotionEvent.obtain(time, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void rendererPassesViewportSkipsHeightOnlyResizeAndResetsViewTouchesReachRenderer() throws Exception {
        boolean[] ready = {false};
        // The one-element array lets the lambda record that the view's ready callback ran, which
        // the assertion below expects to happen while the view is added.
        BradavanTextureView view = new BradavanTextureView(activity, () -> ready[0] = true);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        assertTrue(ready[0]);

        video(1000);
        // Version 2 while the surface exists; after onSurfaceDestroyed below it reads 0.
        assertEquals(2, RenderingNativeWrapper.GetOpenGlEsVersionNative());
        rotate(false, Surface.ROTATION_0, 500, 1000);
        renderer.onDrawFrame(gl);
        // The scene (1 x 0.5 at the centre) spans x 125..375, y 375..625 of the 500 x 1000 viewport.
        assertEquals("vt", hit(250, 600));
        // A height-only change from 1000 to 800 is skipped. Had the 800-high viewport been
        // applied, the scene would span y 300..500 and the tap at y 600 would miss.
        rotate(false, Surface.ROTATION_0, 500, 800);
        renderer.onDrawFrame(gl);
        assertEquals("vt", hit(250, 600));

        renderer.onSurfaceDestroyed();
        assertEquals(0, RenderingNativeWrapper.GetOpenGlEsVersionNative());
        // Recreating the surface resets the viewport, so the same 500 x 800 change now applies: y
        // 600 misses and y 450 falls inside 300..500.
        renderer.onSurfaceCreated(gl, null);
        advance(10);
        rotate(false, Surface.ROTATION_0, 500, 800);
        renderer.onDrawFrame(gl);
        assertEquals("null", hit(250, 600));
        assertEquals("vt", hit(250, 450));

        // 1000 ms more takes the 1000 ms video past its end, which the next drawn frame shows as
        // ReachedEnd.
        advance(1000);
        renderer.onDrawFrame(gl);
        assertTrue(player().ReachedEnd());
        // A single tap inside the scene on the ended video plays it again.
        touch(view, MotionEvent.ACTION_DOWN, 250, 400);
        touch(view, MotionEvent.ACTION_UP, 250, 400);
        assertEquals(TexturePlayback.MEDIA_STATE.PLAYING, player().getStatus());
        // A drag of 100 px to the right moves the scene from x 125..375 to 225..475, so x 450,
        // outside it before, now hits.
        time += 1000;
        touch(view, MotionEvent.ACTION_DOWN, 250, 400);
        touch(view, MotionEvent.ACTION_MOVE, 350, 400);
        touch(view, MotionEvent.ACTION_UP, 350, 400);
        assertEquals("vt", hit(450, 400));
        time += 1000;
        // Pointer index 1 goes down at x 400, 300 px from pointer 0. The moves spread them to 600,
        // then 1200 px apart, fourfold, yet the expected extent is only twice the 1 x 0.5 marker,
        // centred on the origin.
        touch(view, MotionEvent.ACTION_DOWN, 100, 400);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 400, 400, 400);
        touch(view, MotionEvent.ACTION_MOVE, 100, 400, 700, 400);
        touch(view, MotionEvent.ACTION_MOVE, 100, 400, 1300, 400);
        assertArrayEquals(new float[]{-1, 1, -0.5f, 0.5f}, RenderingNativeWrapper.GetSceneExtent(), 1e-4f);
    }

    @Test
    public void doubleTapOnALoadedVideoOpensItInTheSystemPlayer() throws Exception {
        BradavanTextureView view = new BradavanTextureView(activity, () -> {});
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        // 60000 ms keeps the video playing through both taps.
        video(60000);
        rotate(false, Surface.ROTATION_0, 500, 1000);
        renderer.onDrawFrame(gl);
        // Each round waits 100 ms, then taps for 20 ms, so the second DOWN comes 120 ms after the
        // first UP.
        for (int tap = 0; tap < 2; tap++) {
            time += 100;
            touch(view, MotionEvent.ACTION_DOWN, 250, 600);
            touch(view, MotionEvent.ACTION_UP, 250, 600);
        }

        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("video/*", player.getType());
        try (Cursor video = activity.getContentResolver().query(player.getData(), null, null, null, null)) {
            assertTrue(video.moveToFirst());
            assertEquals("mv", video.getString(video.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(1, video.getLong(video.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals(TexturePlayback.MEDIA_STATE.PAUSED, player().getStatus());
    }

    /** A tracked frame of the 2 x 1 marker while its scene's video plays, then frames without tracking. */
    private void loseTrackingWhileVideoPlays() throws Exception {
        // Marker mk6 is 2 x 1, so once tracked at POSE it spans the full 500 px width of a
        // portrait viewport.
        found("mk6", 2, 1);
        video(60000);
        renderer.onDrawFrame(gl);
        // Pauses every other scene's media while leaving "s" playing, then drops tracking, so
        // later frames have a playing video and no pose.
        RenderingNativeWrapper.PauseAllAudioVideosExcept("s");
        TrackingEngine.pose = null;
    }

    private void frames() {
        // Twenty frames are drawn without moving the looper clock.
        for (int i = 0; i < 20; i++) renderer.onDrawFrame(gl);
    }

    @Test
    public void floatingVideoTakesPortraitOrLandscapePoseAsTheScreenTurnsThenFollowsTrackingAgain() throws Exception {
        RenderingNativeWrapper.EnableFloatingVideo(true);
        rotate(true, Surface.ROTATION_90, 1000, 500);
        loseTrackingWhileVideoPlays();
        // Screen-fixed 2 x 1 scene: {landscape, rotation, x, y hit by the landscape pose only, x, y by the portrait one only}
        int[][] turns = {{1, Surface.ROTATION_90, 100, 250, 500, 50}, {0, Surface.ROTATION_0, 50, 500, 250, 50},
                {1, Surface.ROTATION_270, 100, 250, 500, 50}, {0, Surface.ROTATION_180, 50, 500, 250, 50}};
        // For each turn the viewport swaps between 1000 x 500 and 500 x 1000, and each pose is hit
        // only where the other one misses.
        for (int[] t : turns) {
            boolean landscape = t[0] == 1;
            rotate(landscape, t[1], landscape ? 1000 : 500, landscape ? 500 : 1000);
            frames();
            assertEquals(landscape ? "vt" : "null", hit(t[2], t[3]));
            assertEquals(landscape ? "null" : "vt", hit(t[4], t[5]));
        }
        // Tracking comes back on the last portrait 500 x 1000 viewport: the 2 x 1 marker covers x
        // 0..500 and y 250..750, so (50, 500) hits and the top spot used by the floating pose at
        // (250, 50) no longer does.
        TrackingEngine.pose = POSE;
        renderer.onDrawFrame(gl);
        assertEquals("null", hit(250, 50));
        assertEquals("vt", hit(50, 500));
    }

    @Test
    public void floatingVideoOnlyWhenSwitchedOnAndWhileItsVideoPlays() throws Exception {
        rotate(true, Surface.ROTATION_90, 1000, 500);
        loseTrackingWhileVideoPlays();
        // With the switch off, losing tracking leaves nothing at the centre of the 1000 x 500
        // viewport.
        frames();
        assertEquals("null", hit(500, 250));
        RenderingNativeWrapper.EnableFloatingVideo(true);
        frames();
        assertEquals("vt", hit(500, 250));
        // Once its video is paused, the floating video is gone again even with the switch on.
        RenderingNativeWrapper.PauseAllAudioVideos();
        frames();
        assertEquals("null", hit(500, 250));
    }
}
