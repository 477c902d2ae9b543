/*
 * Bridges a native rendering library and Android media playback through static state only. Two
 * registries, VideoAssets and AudioAssets, map native media ids to Video and Audio players. Each
 * is locked on the map itself whenever it is read or changed. Per-id playback options that arrive
 * before their player exists wait in pending maps, and VideoCreated or AudioCreated apply them
 * later. On each frame RenderFrameW pushes every player's status to native code, feeds tracking
 * data into a shared VideoAnimStateMachine and then calls RenderFrame. SetRenderingManager and
 * SetPointerToMainActivity must run before any method that uses the manager or the activity.
 */
package com.bradavan.ar.rendering;

import android.app.Activity;
import android.util.Log;

import com.bradavan.ar.geo.GeoNativeWrapper;
import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.items.Marker;
import com.bradavan.ar.rendering.audio.Audio;
import com.bradavan.ar.rendering.data.SceneInfo;
import com.bradavan.ar.rendering.video.Video;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Every member is static, so there is one rendering state per process, shared by all callers.
 */
public class RenderingNativeWrapper extends ARNativeWrapper {

    /**
     * Supplies SceneInfo lookups, media file paths and UI notifications; it is null until
     * SetRenderingManager is called, and each method that dereferences it throws
     * NullPointerException before then.
     */
    static private RenderingManager _renderingManager;
    /**
     * Used to post work to the UI thread in SceneLoaded and handed to each new Video and Audio in
     * their init calls.
     */
    static private Activity _pointerToMainActivity;
    /**
     * Keyed by the native video texture id stored in mVideoID; a second put with the same id
     * replaces the earlier player.
     */
    public static HashMap<String,Video> VideoAssets = new HashMap<String,Video>();
    public static String last_videos = "";
    /**
     * Keyed by the audio id stored in mAudioID, with the same locking rule as VideoAssets.
     */
    public static HashMap<String,Audio> AudioAssets = new HashMap<String,Audio>();
    public static boolean do_reset = false;

    static {
        // The shared C++ runtime is loaded first so that its symbols are already present when the
        // rendering library that depends on it is loaded.
        System.loadLibrary("c++_shared");
        System.loadLibrary("bradavan_rendering");
    }

    public static void SetRenderingManager(RenderingManager rm) {
        _renderingManager = rm;
    }

    public static void SetPointerToMainActivity(Activity activity){_pointerToMainActivity = activity;}

    public static void ResetVideoStatus () {do_reset=true;}

    /**
     * InitRendering must run before ReloadAllAudioVideos, because the reload asks native code for
     * each video's texture id again through GetExternTextureID.
     */
    public static void InitRenderingW() {
        InitRendering(ProjectionMatrix());
        ReloadAllAudioVideos();
    }

    private static int _lastCameraHeight = 0;

    /**
     * Records the display angle and screen size, lets each player reload if it needs to, derives a
     * scale factor for the state machine, and then forwards the sizes to the rendering and geo
     * native layers.
     */
    public static void UpdateRenderingW(int camera_width, int camera_height, int screen_width, int screen_height, int viewport_width, int viewport_height,int angle , int rotation) {

        latest_angle = angle;

        synchronized (VideoAssets) {
            for (Video v : VideoAssets.values()) {
                v.checkReload();
            }
        }

        synchronized (AudioAssets) {
            for (Audio a : AudioAssets.values()) {
                a.checkReload();
            }
        }
        RenderingNativeWrapper.screen_width = screen_width;
        RenderingNativeWrapper.screen_height = screen_height;

        // Dividing the long side by the short side gives the same ratio in portrait and landscape.
        // A zero side yields Infinity, and two zero sides yield NaN, since float division does not
        // throw.
        float aspect_ratio = (float)Math.max(screen_height, screen_width)/(float)Math.min(screen_height, screen_width);
        float ipotetic_ratio = 1.25f;

        final float eps = -1.7f;
        // Example: for 1920x1080 the ratio is about 1.7778, and 1.7778 - 1.7 + 1.25 gives about
        // 1.3278 as the multiplication factor.
        aspect_ratio = aspect_ratio+eps+ipotetic_ratio;
        latest_videoanimstatemachine.set_mul_factor(aspect_ratio);

        // The rendering layer receives the angle, while the geo layer receives the separate
        // rotation argument instead.
        UpdateRendering(camera_width, camera_height, screen_width,screen_height, viewport_width,viewport_height,angle);
        GeoNativeWrapper.UpdateProjectionCamera(camera_width, camera_height,viewport_width,viewport_height,rotation);
    }

    /**
     * Locks on the class; the FOVs set the inherited projection, the resulting matrix is read into
     * _projectionMatrix, pushed to native code, and UpdateRendering2 then applies it.
     */
    public static synchronized void InitProjectionMatrix(float fovX, float fovY) {
        SetProjectionMatrixFOVs(fovX, fovY);
        GetProjectionMatrix(_projectionMatrix);
        UpdateProjectionMatrix(_projectionMatrix);
        UpdateRendering2();
    }


    /**
     * Same sequence as the FOV overload, but the projection is built from focal lengths and a
     * principal point.
     */
    public static synchronized void InitProjectionMatrix(float fx, float fy, float cx, float cy) {
        SetProjectionMatrixFocals(fx, fy, cx, cy);
        GetProjectionMatrix(_projectionMatrix);
        UpdateProjectionMatrix(_projectionMatrix);
        UpdateRendering2();
    }

    /**
     * When true and no marker is tracked, RenderFrameW keeps drawing the last marker's scene for
     * as long as its video plays.
     */
    private static boolean floating_video_enabled = false;

    public static void EnableFloatingVideo(boolean enable) {
        floating_video_enabled = enable;
    }

    /**
     * Set by UpdateRenderingW or forceVideoAngle; RenderFrameW copies it into the state machine
     * and uses it to choose portrait or landscape.
     */
    private static int latest_angle = 0;
    private static String latest_active_marker_original_id = "";
    /**
     * Holds the "id_patternCode" key of the last tracked marker; it is only ever overwritten,
     * never cleared, so it outlives the loss of tracking.
     */
    private static String latest_active_marker = "";
    /**
     * Set true only by PauseAllAudioVideosExcept. It is cleared on every tracked frame, and on
     * untracked frames once the remembered scene's video has stopped playing.
     */
    private static boolean latest_marker_has_video = false;
    private static String latest_marker_video = "";

    private static int screen_width = 0;
    private static int screen_height = 0;


    /**
     * One instance persists across frames, so its state and matrices carry over from tracked
     * frames into untracked ones.
     */
    private static VideoAnimStateMachine latest_videoanimstatemachine = new VideoAnimStateMachine();

    public static void forceVideoAngle(int angle) {
        latest_angle = angle;
    }

    /**
     * Indices 0 and 1 bound the scene on x and indices 2 and 3 bound it on y, so the array needs
     * at least four elements; SceneLoaded and untracked floating frames refresh it.
     */
    private static float[] scene_extent = null;
    /**
     * Runs in three phases: every player's status goes to native code, the tracking data then
     * updates the state machine, and RenderFrame is called in one of three modes.
     */
    public static void RenderFrameW() {

        synchronized (VideoAssets) {

            for (Video v : VideoAssets.values()) {
                v.update();
                // Status layout is three little-endian ints (status code, width, height) in 12
                // bytes; a video with no player reports the fixed code 5 and zero dimensions.
                ByteBuffer vbuffer = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);

                if (v.getVideo() == null) {
                    vbuffer.putInt(5);
                    vbuffer.putInt(0);
                    vbuffer.putInt(0);
                    SetAudioVideoStatus(v.mVideoID, vbuffer.array());
                }
                else {
                    vbuffer.putInt(v.getVideo().getStatus().getNumericType());
                    vbuffer.putInt(v.getVideo().getVideoWidth());
                    vbuffer.putInt(v.getVideo().getVideoHeight());

                    SetAudioVideoStatus(v.mVideoID, vbuffer.array());
                }

            }
        }

        synchronized (AudioAssets) {
            for (Audio a : AudioAssets.values()) {
                a.update();
                // Audio status carries only the status int, so the buffer is 4 bytes; a missing
                // player again reports 5.
                ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                if (a.getAudio() == null) {
                    buffer.putInt(5);
                    SetAudioVideoStatus(a.mAudioID, buffer.array());
                }
                else {
                    buffer.putInt(a.getAudio().getStatus().getNumericType());
                    SetAudioVideoStatus(a.mAudioID, buffer.array());
                }
            }
        }



        String current_marker = "";
        Marker m;

        // tracking can still be downgraded to false below when no marker or matrix is available,
        // which sends the final render to the untracked branch.
        boolean trackingStatus = IsTracking();
        latest_videoanimstatemachine.m_screen_angle = latest_angle;

        if (trackingStatus) {

            UpdateModelViewMatrix();
            m = CurrentMarker();

            if (m == null)
                trackingStatus = false;
            else {
                // Example: marker id "A12" with pattern code 3 gives "A12_3", the same
                // "scene_stream" shape that IsSceneReady builds.
                current_marker = m.getId() + "_" + Integer.toString(m.getPatternCode());

                latest_active_marker_original_id = m.getId();
                latest_active_marker = current_marker;

                latest_videoanimstatemachine.m_marker_w = m.getWidth();
                latest_videoanimstatemachine.m_marker_h = m.getHeight();

                latest_videoanimstatemachine.m_latest_tracked_mv = ModelViewMatrix();

                // A missing model-view is replaced with eye4x4() so the state machine always holds
                // a matrix, and the frame is rendered as untracked.
                if (latest_videoanimstatemachine.m_latest_tracked_mv == null) {
                    latest_videoanimstatemachine.m_latest_tracked_mv = eye4x4();
                    trackingStatus = false;
                }

                latest_marker_has_video = false; //to reset
                latest_marker_video = "";
                latest_videoanimstatemachine.gotoState(VideoAnimStateMachine.TRACKING);

            }

        }
        else if (floating_video_enabled) {

            // Example: extent {-2, 2, -1, 1} gives width 4, height 2 and a center at (0, 0).
            scene_extent = GetSceneExtent();
            latest_videoanimstatemachine.m_scene_w = (scene_extent[1] - scene_extent[0]);
            latest_videoanimstatemachine.m_scene_h = (scene_extent[3] - scene_extent[2]);
            latest_videoanimstatemachine.m_scene_cx = (scene_extent[1] + scene_extent[0]) / 2.0f;
            latest_videoanimstatemachine.m_scene_cy = (scene_extent[3] + scene_extent[2]) / 2.0f;

            // Angles 90 and 270 map to portrait; 180 and any other value, including 0, map to
            // landscape.
            if (latest_angle == 90) {
                latest_videoanimstatemachine.gotoState(VideoAnimStateMachine.PORTRAIT);
            }
            else if (latest_angle == 180) {
                latest_videoanimstatemachine.gotoState(VideoAnimStateMachine.LANDSCAPE);
            }
            else if (latest_angle == 270) {
                latest_videoanimstatemachine.gotoState(VideoAnimStateMachine.PORTRAIT);
            }
            else latest_videoanimstatemachine.gotoState(VideoAnimStateMachine.LANDSCAPE);

            // Once no video of the remembered scene is playing, the flag drops and the next
            // untracked frame stops floating.
            if (latest_marker_has_video && !latest_marker_video.isEmpty()) {

                synchronized (VideoAssets) {
                    for (Video v : VideoAssets.values()) {
                        if (v.mSceneID.compareTo(latest_marker_video) == 0) {
                            if (!v.isVideoPlaying()) {
                                latest_marker_has_video = false; //not playing anymore...
                            }
                        }
                    }
                }
            }
        }


        // The time step is the same every frame, so animation speed depends on the actual frame
        // rate.
        latest_videoanimstatemachine.update(0.03f); //fixed time step of roughly one frame at 30 fps

        if (trackingStatus) {
            RenderFrame(true, current_marker, latest_videoanimstatemachine.m_marker_w, latest_videoanimstatemachine.m_marker_h,latest_videoanimstatemachine.m_current_mv);
        }
        else {
            // Floating needs all three conditions; it reuses the marker size and key from the last
            // tracked frame.
            if (floating_video_enabled && !latest_active_marker.isEmpty() && latest_marker_has_video)
                RenderFrame(true, latest_active_marker, latest_videoanimstatemachine.m_marker_w, latest_videoanimstatemachine.m_marker_h,latest_videoanimstatemachine.m_current_mv);
            else
                RenderFrame(false, "", -1.0f,-1.0f,latest_videoanimstatemachine.m_current_mv);
        }

    }

    /**
     * A null SceneInfo does nothing; otherwise every registered video whose scene id equals the
     * resolved scene id is started.
     */
    public static void PlayVideo(String sceneId, int streamNumber) {

        SceneInfo si = _renderingManager.GetSceneInfo(sceneId, streamNumber);

        if (si != null) {

            String sch_name = si.getSceneId();

            synchronized (VideoAssets) {
                for (Video v : VideoAssets.values()) {
                    if (v.mSceneID.compareTo(sch_name) == 0) {
                        v.play(false);
                    }
                }
            }
        }
    }

    public static void PlayAudio(String sceneId, int streamNumber) {

        SceneInfo si = _renderingManager.GetSceneInfo(sceneId, streamNumber);

        if (si != null) {

            String sch_name = si.getSceneId();

            synchronized (AudioAssets) {
                for (Audio a : AudioAssets.values()) {
                    if (a.mSceneID.compareTo(sch_name) == 0) {
                        a.play();
                    }
                }
            }
        }
    }

    /**
     * Pause requests are ignored while a marker is tracked; only untracked calls pause the
     * matching videos.
     */
    public static void PauseVideo(String sceneId, int streamNumber) {

        SceneInfo si = _renderingManager.GetSceneInfo(sceneId, streamNumber);

        if (si != null) {

            if (!IsTracking()) {
                String sch_name = si.getSceneId();
                synchronized (VideoAssets) {
                    for (Video v : VideoAssets.values()) {
                        if (v.mSceneID.compareTo(sch_name) == 0) {
                            v.pause_video();
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows the same rule as PauseVideo, applied to the audio players of the resolved scene.
     */
    public static void PauseAudio(String sceneId, int streamNumber) {

        SceneInfo si = _renderingManager.GetSceneInfo(sceneId, streamNumber);

        if (si != null) {
            if (!IsTracking()) {
                String sch_name = si.getSceneId();
                synchronized (AudioAssets) {
                    for (Audio a : AudioAssets.values()) {
                        if (a.mSceneID.compareTo(sch_name) == 0) {
                            a.pause_audio();
                        }

                    }
                }
            }
        }
    }

    /**
     * Example: "S_7" is looked up whole with stream -1, while "S_7_2" becomes scene "S_7" with
     * stream 2. Parts after the third are ignored. A string with no underscore throws
     * ArrayIndexOutOfBoundsException, and a non-numeric third part throws NumberFormatException.
     * Integer.decode also accepts "0x" hex and leading-zero octal.
     */
    public static void GetSceneInfo(String sceneId) {

        String[] splitted_scene = sceneId.split("_");
        String scene_id = "";
        int streamNumber = -1;

        if (splitted_scene.length == 2) {
            scene_id = sceneId;
        } else {
            scene_id = splitted_scene[0]+"_"+splitted_scene[1];
            streamNumber = Integer.decode(splitted_scene[2]);
        }

        SceneInfo si = _renderingManager.GetSceneInfo(scene_id, streamNumber);
        // Only scenes with a non-empty script are registered with native code, under the full
        // original key rather than the shortened scene_id.
        if (si != null && !si.getSceneScriptContent().isEmpty()) {

            AddSceneInfo(sceneId,
                    si.getSceneId(),
                    si.getSceneScriptContent(),
                    si.getRecognitionLinkedContentId(),
                    si.getRecognitionLinkedContentTable(),
                    si.isRecognitionOnly());
        }
    }

    public static void GetMediaFile(String mediaId, String sceneId, String separator) {

        // A null path skips creation, and so does any null or empty argument.
        String media_file_path = _renderingManager.getMediaFilePath(sceneId);
        if (media_file_path != null) {
            if (mediaId!= null && !mediaId.isEmpty() && sceneId!= null && !sceneId.isEmpty() && separator!= null && !separator.isEmpty()) {
                Log.w("Create3DObject", "call native Create3DObject");
                Create3DObject(mediaId,media_file_path,separator);
            }
        }
    }

    /**
     * SceneRenderReady is posted to the UI thread and runs later, so the extent is cached on the
     * calling thread, possibly before the manager is notified.
     */
    public static void SceneLoaded() {
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _renderingManager.SceneRenderReady();
            }
        });


        scene_extent = GetSceneExtent();
    }

    public static void TooMuchRAM(String playingAssets) {

        _renderingManager.TooMuchRAM(playingAssets);
    }

    /**
     * Builds a video player on the native texture for videoTextureId and registers it. Pending
     * loop and restart options are applied only after the put, so SetVideoLoop finds the new
     * player instead of storing the value as pending again. Applied entries stay in the pending
     * maps.
     */
    public static void VideoCreated(String sceneId, String videoTextureId, String filePath, String mediaId, boolean loops) {
        int texture = GetExternTextureID(videoTextureId);

        Video v = new Video();
        v.init(mediaId, filePath, _pointerToMainActivity,texture);
        v.setData(0, loops);
        v.createVideoSurface();
        v.mVideoID = videoTextureId;
        v.mSceneID = sceneId;
        synchronized (VideoAssets) {
            VideoAssets.put(v.mVideoID, v);
        }

        if (VideoLoopingParameters.size() != 0) {
            if (VideoLoopingParameters.containsKey(videoTextureId)) {

                String looping = VideoLoopingParameters.get(videoTextureId);
                SetVideoLoop(videoTextureId, looping);
            }
        }

        if (VideoRestartOnDetectionParameters.size() != 0) {
            if (VideoRestartOnDetectionParameters.containsKey(videoTextureId)) {
                String restart = VideoRestartOnDetectionParameters.get(videoTextureId);
                SetVideoRestartOnDetection(videoTextureId, restart);
            }
        }
    }

    /**
     * Unlike VideoCreated, the audio player calls checkReload at once, passes true to setData, and
     * applies three kinds of pending options.
     */
    public static void AudioCreated(String sceneId, String audioId, String filePath, String mediaId) {
        Audio a = new Audio();
        a.init(mediaId, filePath, _pointerToMainActivity);
        a.setData(0, true);
        a.mAudioID = audioId;
        a.mSceneID = sceneId;
        a.checkReload();

        synchronized (AudioAssets) {
            AudioAssets.put(a.mAudioID, a);
        }

        if (AudioLoopingParameters.size() != 0) {
            if (AudioLoopingParameters.containsKey(audioId)) {
                String looping = AudioLoopingParameters.get(audioId);
                SetAudioLoop(audioId, looping);
            }
        }

        if (AudioRestartOnDetectionParameters.size() != 0) {
            if (AudioRestartOnDetectionParameters.containsKey(audioId)) {
                String roe = AudioRestartOnDetectionParameters.get(audioId);
                SetAudioRestartOnDetection(audioId, roe);
            }
        }

        if (AudioPlayOnlyOnceParameters.size() != 0) {
            if (AudioPlayOnlyOnceParameters.containsKey(audioId)) {
                String playOnce = AudioPlayOnlyOnceParameters.get(audioId);
                SetAudioPlayOnlyOnce(audioId, playOnce);
            }
        }
    }

    /**
     * The class lock is taken first, then VideoAssets, then AudioAssets; every synchronized method
     * here keeps this order, and RenderFrameW takes the two maps in the same order.
     */
    public static synchronized void FullPauseAllAudioVideos() {
        synchronized (VideoAssets) {
            for (Video v : VideoAssets.values()) {
                v.pause();
            }
        }
        synchronized (AudioAssets) {
            for (Audio a : AudioAssets.values()) {
                a.pause();
            }
        }
    }

    /**
     * Media of other scenes is fully stopped. Media of the named scene resumes only while tracking
     * and only if it is neither playing nor finished. Any matching video also marks the scene as
     * the floating candidate, even when untracked.
     */
    public static synchronized void PauseAllAudioVideosExcept(String scene_video) {
        synchronized (VideoAssets) {
            for (Video v : VideoAssets.values()) {
                if (v.mSceneID.compareTo(scene_video)!=0) {
                    v.fullstop();
                }
                else {

                    if (IsTracking()) {

                        if (!v.isVideoPlaying() && !v.ReachedEnd())
                            v.play(false);
                    }
                    latest_marker_has_video = true;
                    latest_marker_video = scene_video;
                }
            }
        }
        synchronized (AudioAssets) {
            for (Audio a : AudioAssets.values()) {
                if (a.mSceneID.compareTo(scene_video)!=0) {
                    a.stop();
                }
                else {
                    if (IsTracking()) {

                        if (!a.isAudioPlaying() && !a.ReachedEnd())
                            a.play();
                    }
                }
            }
        }
    }

    /**
     * Pauses every player unconditionally, unlike PauseVideo and PauseAudio, which skip pausing
     * while tracking.
     */
    public static synchronized void PauseAllAudioVideos() {
        synchronized (VideoAssets) {
            for (Video v : VideoAssets.values()) {
                v.pause_video();
            }
        }
        synchronized (AudioAssets) {
            for (Audio a : AudioAssets.values()) {
                a.pause_audio();
            }
        }
    }

    /**
     * Stops every player but leaves it registered, so later calls can still find it by id.
     */
    public static synchronized void StopAllAudioVideos2() {
        synchronized (VideoAssets) {
            for (Video v : VideoAssets.values()) {
                v.fullstop();
            }
        }
        synchronized (AudioAssets) {
            for (Audio a : AudioAssets.values()) {
                a.stop();
            }
        }
    }

    /**
     * Returns true only when no registered video or audio is playing or not ready, across all
     * scenes; empty registries give true.
     */
    public static boolean HasSceneAnimationEnded(int id_scene) {

        synchronized (VideoAssets) {
            for (Video v : VideoAssets.values()) {
                if (v.isVideoPlayingorNotReady()) {

                    return (false);
                }
            }
        }
        synchronized (AudioAssets) {
            for (Audio a : AudioAssets.values()) {
                if (a.isAudioPlayingorNotReady()) {

                    return (false);
                }
            }
        }

        return (true);
    }


    /**
     * Each video gets a fresh texture id from native code and its surface rebuilt; each player is
     * reset with its stored media id and URL and marked as load requested.
     */
    public static synchronized void ReloadAllAudioVideos() {
        synchronized (VideoAssets) {
            for (Video v : VideoAssets.values()) {
                v.setGLTexture(GetExternTextureID(v.mVideoID));
                v.reset(v.mMediaId, v.mMediaUrl);
                v.mLoadRequested = true;
                v.createVideoSurface();
            }
        }
        synchronized (AudioAssets) {
            for (Audio a : AudioAssets.values()) {
                a.reset(a.mMediaId, a.mMediaUrl);
                a.mLoadRequested = true;
                a.checkReload();
            }
        }

    }

    /**
     * Each player is paused and then closed, but stays in its map, so a later ReloadAllAudioVideos
     * can rebuild it.
     */
    public static synchronized void StopAllAudioVideos() {
        synchronized (VideoAssets) {
            for (Video v : VideoAssets.values()) {
                v.pause_video();
                v.close();
            }
        }
        synchronized (AudioAssets) {
            for (Audio a : AudioAssets.values()) {
                a.pause_audio();
                a.close();
            }
        }
    }


    /**
     * Every scene command is reported to the manager as a Click event, with the message passed
     * through unchanged.
     */
    public static void SceneCommand(String sceneId, String message) {
        _renderingManager.arEventHandler(sceneId,RenderingManager.ArEventType.Click,message);
    }

    /**
     * The native answer is pipe-separated: the first field must be exactly "true", and each later
     * field names a media id. Example: "true|m7" with a playing video whose mMediaId is m7 gives
     * false. An empty answer splits to one empty field and gives false.
     */
    public static boolean IsSceneReady(String sceneId, int streamNumber) {

        String scene_ready_answer = IsRenderingMarkerScene(sceneId + "_" + Integer.toString(streamNumber));
        String[] fields = scene_ready_answer.split(Pattern.quote("|"));

        boolean ret_bool = false;

        if (fields[0].compareTo("true")==0) {
            ret_bool = true;
        }


        // A player whose media id is listed and is playing or not ready clears the result; a null
        // map entry clears it too.
        for (int i = 1; i < fields.length; ++i) {
            //check video and audio data
            synchronized (VideoAssets) {
                for (Map.Entry<String, Video> entry : VideoAssets.entrySet()) {
                    Video v = entry.getValue();

                    if (v!=null && v.mMediaId.compareTo(fields[i])==0 && v.isVideoPlayingorNotReady()) {
                        ret_bool = false;
                    }

                    if (v==null)
                        ret_bool = false;

                }
            }
            synchronized (AudioAssets) {
                for (Map.Entry<String, Audio> entry : AudioAssets.entrySet()) {
                    Audio a = entry.getValue();

                    if (a!=null && a.mMediaId.compareTo(fields[i])==0 && a.isAudioPlayingorNotReady()) {
                        ret_bool = false;
                    }


                    if (a==null)
                        ret_bool = false;

                }
            }
        }


        return (ret_bool);

    }

    public static native void UpdateProjectionMatrix(float[] proj);

    /**
     * Hold loop and restart-on-detection values for video ids that have no registered player yet;
     * VideoCreated reads them.
     */
    public static HashMap<String,String> VideoLoopingParameters = new HashMap<String,String>();
    public static HashMap<String,String> VideoRestartOnDetectionParameters = new HashMap<String,String>();

    /**
     * Only the exact string "true" enables looping, so "TRUE" or "1" disables it. An unknown id is
     * stored for later, and a repeated call overwrites the pending value.
     */
    public static void SetVideoLoop(String videoId, String value) {
        synchronized (VideoAssets) {
            Video v = VideoAssets.get(videoId);
            if (v != null) {
                if (value.compareTo("true") == 0) {
                    v.SetLooping(true);
                } else {
                    v.SetLooping(false);
                }
            }
            else {
                VideoLoopingParameters.put(videoId,value);
            }
        }
    }

    public static void SetVideoRestartOnDetection(String videoId, String value) {
        synchronized (VideoAssets) {
            Video v = VideoAssets.get(videoId);
            if (v != null) {
                if (value.compareTo("true") == 0) {
                    v.SetRestartOnDetection(true);
                } else {
                    v.SetRestartOnDetection(false);
                }
            }
            else {
                VideoRestartOnDetectionParameters.put(videoId,value);
            }
        }
    }

    /**
     * Pending audio options, with the same store-then-apply rule as the video maps.
     */
    public static HashMap<String,String> AudioLoopingParameters = new HashMap<String,String>();
    public static HashMap<String,String> AudioRestartOnDetectionParameters = new HashMap<String,String>();
    public static HashMap<String,String> AudioPlayOnlyOnceParameters = new HashMap<String,String>();

    public static void SetAudioRestartOnDetection(String audioId, String value) {
        synchronized (AudioAssets) {
            Audio a = AudioAssets.get(audioId);
            if (a != null) {
                if (value.compareTo("true") == 0) {
                    a.SetRestartOnDetection(true);
                } else {
                    a.SetRestartOnDetection(false);
                }
            }
            else {
                AudioRestartOnDetectionParameters.put(audioId,value);
            }
        }
    }

    public static void SetAudioLoop(String audioId, String value) {
        synchronized (AudioAssets) {
            Audio a = AudioAssets.get(audioId);
            if (a != null) {
                if (value.compareTo("true") == 0) {
                    a.SetLooping(true);
                } else {
                    a.SetLooping(false);
                }
            }
            else {
                AudioLoopingParameters.put(audioId,value);
            }
        }
    }

    public static void SetAudioPlayOnlyOnce(String audioId, String value) {
        synchronized (AudioAssets) {
            Audio a = AudioAssets.get(audioId);
            if (a != null) {
                if (value.compareTo("true") == 0) {
                    a.SetPlayOnlyOnce(true);
                } else {
                    a.SetPlayOnlyOnce(false);
                }
            }
            else {
                AudioPlayOnlyOnceParameters.put(audioId,value);
            }
        }
    }

    /**
     * Property names are matched case-sensitively, and unknown names are ignored without error.
     */
    public static void SetAudioProperty(String audioId, String property, String value) {

        if (property.compareTo("onlyonce")==0) {
            //the "onlyonce" property is accepted but not applied here
        }
        else if (property.compareTo("loop")==0) {
            SetAudioLoop(audioId,value);
        }
        else if (property.compareTo("restartondetection")==0) {
            SetAudioRestartOnDetection(audioId, value);
        }

    }

    /**
     * The sceneKey keeps the full original id passed to GetSceneInfo, while sceneId is the one
     * from SceneInfo.
     */
    public static native void AddSceneInfo(String sceneKey, String sceneId, String sceneScript, int linkedContentId, String linkedContentTable, boolean recognitionOnly);

    public static native void ClearRAM();

    public static native void Create3DObject(String mediaId, String filePath, String separator);

    //returns the OpenGL ES texture ID bound to the given id
    public static native int GetExternTextureID (String texture_id);

    public static native int GetOpenGlEsVersionNative();

    /**
     * Callers index elements 0 through 3 of the returned array.
     */
    public static native float[] GetSceneExtent();

    public static native String GetVideoId(String id);

    public static native void InitRendering(float[] proj);

    /**
     * Returns the pipe-separated answer that IsSceneReady parses.
     */
    public static native String IsRenderingMarkerScene(String markerScene);

    public static native void MarkerFound(String markerId);

    public static native String ProcessTouchEvent(String event, float[] coords);

    /**
     * Untracked frames pass an empty marker and -1 for both dimensions.
     */
    public static native void RenderFrame(boolean tracking, String marker, float markerWidth, float markerHeight, float[] modelView);

    public static native void ResetRendering();

    /**
     * Receives the 12-byte video or 4-byte audio little-endian status built in RenderFrameW.
     */
    public static native void SetAudioVideoStatus(String mediaId, byte[] status);

    public static native void SetFreeRAM(long freeRam);

    public static native void SetupRendering(int sceneInfoIntervalMillis, String path, long ram);

    public static native void UpdateRendering(int camera_width, int camera_height, int screen_width, int screen_height, int viewport_width, int viewport_height, int angle);

    public static native void UpdateRendering2();

}
