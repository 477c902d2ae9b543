package com.bradavan.ar.rendering.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import androidx.core.content.FileProvider;

import com.bradavan.ar.rendering.data.models.MediaElement;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Video playback with Android's MediaPlayer onto the external GL texture that the native renderer
 * draws, through a SurfaceTexture. Fullscreen, the media is handed to the system's video player: a
 * local file through the app's FileProvider (authority <package>.fileprovider), otherwise its URL.
 */
public class TexturePlayback implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Player states; the numeric type is the status code sent to the native renderer, where 5
     * means that no playable media exists.
     */
    public enum MEDIA_STATE {
        /**
         * The numbers are the codes the native renderer expects, so change a value only together
         * with native code.
         */
        REACHED_END(0), PAUSED(1), STOPPED(2), PLAYING(3), READY(4), NOT_READY(5), ERROR(6), BUFFERING(7), UNLOADED(8);

        private final int _numericType;

        MEDIA_STATE(int numericType) { _numericType = numericType; }

        public int getNumericType() { return _numericType; }
    }

    public enum MEDIA_TYPE { ON_TEXTURE_FULLSCREEN, FULLSCREEN }

    private static final int CURRENT_POSITION = -1; // play() keeps the position for this value

    private MediaPlayer mMediaPlayer = null;
    private SurfaceTexture mSurfaceTexture = null;
    private Activity mParentActivity = null;
    private MEDIA_STATE mCurrentState = MEDIA_STATE.NOT_READY;
    private boolean mShouldPlayImmediately = false;
    private int mSeekPosition = CURRENT_POSITION; // Position to seek to once prepared
    private int mVideoWidth = 0, mVideoHeight = 0; // Decoded frame size, known once prepared
    private ReentrantLock mMediaPlayerLock = null; // Created in init(); the player is used from the GL and UI threads
    private String mMediaSource = null; // Local file path or URL of the last loaded media, for fullscreen play

    public boolean init(Activity parentActivity) {
        mParentActivity = parentActivity;
        // Every method that locks needs this lock, so init must run before load, play, pause, stop
        // and the others.
        mMediaPlayerLock = new ReentrantLock();
        return true;
    }

    public boolean deinit() {
        unload();
        // The texture is released after unload so no player still renders into it.
        if (mSurfaceTexture != null) mSurfaceTexture.release();
        mSurfaceTexture = null;
        return true;
    }

    /**
     * Wraps the external texture that native code created for this video; -1 means none.
     */
    public boolean setupSurfaceTexture(int glTextureId) {
        // Native code passes -1 when it created no texture, so a negative id leaves
        // mSurfaceTexture unset.
        if (glTextureId < 0) return false;
        mSurfaceTexture = new SurfaceTexture(glTextureId);
        return true;
    }

    /**
     * Prepares the media asynchronously: the file <appData>/media/<fileName> when it exists,
     * otherwise url (a path or a stream address). Only one media can be loaded at a time. A
     * FULLSCREEN load, or one without a surface texture, only keeps the source for fullscreen play.
     */
    public boolean load(String fileName, String url, MEDIA_TYPE requestedType, boolean playOnTextureImmediately, int seekPosition) {
        mMediaPlayerLock.lock();
        try {
            // Only one player at a time: a second load fails until unload runs.
            if (mMediaPlayer != null) return false;
            // A downloaded copy is preferred over the URL.
            mMediaSource = MediaElement.localFileExists(mParentActivity, fileName) ? MediaElement.getLocalFilePath(mParentActivity, fileName) : url;
            // No player is built here. READY with a source makes isPlayableFullscreen true while
            // isPlayableOnTexture stays false.
            if (requestedType != MEDIA_TYPE.ON_TEXTURE_FULLSCREEN || mSurfaceTexture == null) {
                mCurrentState = MEDIA_STATE.READY;
                return true;
            }
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(mMediaSource);
            Surface surface = new Surface(mSurfaceTexture);
            mMediaPlayer.setSurface(surface);
            surface.release(); // the player keeps its own reference
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            // These are set before prepareAsync so that onPrepared reads them.
            mShouldPlayImmediately = playOnTextureImmediately;
            mSeekPosition = seekPosition;
            mCurrentState = MEDIA_STATE.NOT_READY;
            // Returns at once; onPrepared sets READY later, and until then the state is NOT_READY.
            mMediaPlayer.prepareAsync();
            return true;
        } catch (Exception e) {
            Log.e("Bradavan AR Video", "Error while loading the video: " + e);
            // The half-built player is released and cleared so the next load is not refused.
            if (mMediaPlayer != null) mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = MEDIA_STATE.ERROR;
            return false;
        } finally {
            mMediaPlayerLock.unlock();
        }
    }

    /**
     * Releases the player; the state becomes UNLOADED, which tells Video to load again on play.
     */
    public boolean unload() {
        mMediaPlayerLock.lock();
        if (mMediaPlayer != null) mMediaPlayer.release();
        mMediaPlayer = null;
        // The size is known only after the next onPrepared.
        mVideoWidth = mVideoHeight = 0;
        mCurrentState = MEDIA_STATE.UNLOADED;
        mMediaPlayerLock.unlock();
        return true;
    }

    public MEDIA_STATE getStatus() {
        return mCurrentState;
    }

    /**
     * True while a prepared player plays, or can play, on the texture, even when paused.
     */
    public boolean isPlayableOnTexture() {
        // REACHED_END, STOPPED and PAUSED still count, because the player stays prepared.
        return mMediaPlayer != null && mCurrentState != MEDIA_STATE.NOT_READY && mCurrentState != MEDIA_STATE.ERROR;
    }

    /**
     * True once a media was loaded and no error stopped it: the system's video player can show it.
     */
    public boolean isPlayableFullscreen() {
        // unload leaves mMediaSource set, so fullscreen play stays possible after the texture
        // player is gone.
        return mMediaSource != null && mCurrentState != MEDIA_STATE.ERROR;
    }

    public boolean isPlaying() {
        mMediaPlayerLock.lock();
        try {
            return mMediaPlayer != null && mMediaPlayer.isPlaying();
        } catch (Exception e) {
            return false;
        } finally {
            mMediaPlayerLock.unlock();
        }
    }

    /**
     * Starts on the texture from seekPosition (negative values other than -1 mean the start), or,
     * fullScreen, pauses the texture and opens the media in the system's video player.
     */
    public boolean play(boolean fullScreen, int seekPosition) {
        if (fullScreen) {
            if (!isPlayableFullscreen()) return false;
            // Pausing first keeps the texture video from playing under the system player.
            pause();
            try {
                File file = new File(mMediaSource);
                // A downloaded file goes through the FileProvider, whose authority must match the
                // one declared by the app. Anything else is parsed as a URL. The read grant lets
                // the other app open the content URI.
                Uri uri = file.isFile() ? FileProvider.getUriForFile(mParentActivity, mParentActivity.getPackageName() + ".fileprovider", file) : Uri.parse(mMediaSource);
                mParentActivity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                return true;
            } catch (Exception e) {
                Log.e("Bradavan AR Video", "Could not start fullscreen playback: " + e);
                return false;
            }
        }
        if (!isPlayableOnTexture()) return false;
        mMediaPlayerLock.lock();
        try {
            // Worked values: -1 keeps the position, -200 seeks to 0, and 3000 seeks to 3 s.
            if (seekPosition != CURRENT_POSITION) mMediaPlayer.seekTo(Math.max(seekPosition, 0));
            mMediaPlayer.start();
            mCurrentState = MEDIA_STATE.PLAYING;
            return true;
        } catch (Exception e) {
            Log.e("Bradavan AR Video", "Could not start playback: " + e);
            return false;
        } finally {
            mMediaPlayerLock.unlock();
        }
    }

    public boolean pause() {
        mMediaPlayerLock.lock();
        try {
            // Returns false when not playing, and the state is left unchanged.
            if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) return false;
            mMediaPlayer.pause();
            mCurrentState = MEDIA_STATE.PAUSED;
            return true;
        } catch (Exception e) {
            Log.e("Bradavan AR Video", "Could not pause playback: " + e);
            return false;
        } finally {
            mMediaPlayerLock.unlock();
        }
    }

    /**
     * Halts playback but keeps the media prepared, so play() can start it again.
     */
    public boolean stop() {
        mMediaPlayerLock.lock();
        try {
            if (!isPlayableOnTexture()) return false;
            // Pausing instead of MediaPlayer.stop keeps the player prepared; after stop it would
            // need preparing again.
            if (mMediaPlayer.isPlaying()) mMediaPlayer.pause();
            mCurrentState = MEDIA_STATE.STOPPED;
            return true;
        } catch (Exception e) {
            Log.e("Bradavan AR Video", "Could not stop playback: " + e);
            return false;
        } finally {
            mMediaPlayerLock.unlock();
        }
    }

    /**
     * Milliseconds played, or -1 while nothing is prepared.
     */
    public int getCurrentPosition() {
        mMediaPlayerLock.lock();
        try {
            // Returns -1 while no prepared player exists.
            return isPlayableOnTexture() ? mMediaPlayer.getCurrentPosition() : -1;
        } finally {
            mMediaPlayerLock.unlock();
        }
    }

    public boolean isLooping() {
        mMediaPlayerLock.lock();
        try {
            return mMediaPlayer != null && mMediaPlayer.isLooping();
        } finally {
            mMediaPlayerLock.unlock();
        }
    }

    /**
     * Applies to the loaded player only; Video reapplies its own flag while playing.
     */
    public void SetLooping(boolean loop) {
        mMediaPlayerLock.lock();
        if (mMediaPlayer != null) mMediaPlayer.setLooping(loop);
        mMediaPlayerLock.unlock();
    }

    public boolean ReachedEnd() {
        return mCurrentState == MEDIA_STATE.REACHED_END;
    }

    /**
     * Latches the newest decoded frame into the GL texture; runs on the GL thread.
     */
    public boolean updateVideoData() {
        try {
            // Must run on the GL thread that owns the texture. Any exception, including a missing
            // surface texture, is reported as false.
            mSurfaceTexture.updateTexImage();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The size is 0 until this point.
        mVideoWidth = mp.getVideoWidth();
        mVideoHeight = mp.getVideoHeight();
        mCurrentState = MEDIA_STATE.READY;
        // Uses the seek position given to load, so -1 starts where the player stands.
        if (mShouldPlayImmediately) play(false, mSeekPosition);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With looping on, MediaPlayer does not call this, so the state stays PLAYING.
        mCurrentState = MEDIA_STATE.REACHED_END;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors from a player that was already replaced do not touch the current one.
        if (mp != mMediaPlayer) return false;
        Log.e("Bradavan AR Video", "Playback error " + what + ", " + extra + "; unloading the player");
        // unload sets UNLOADED, so ERROR is set after it
        unload();
        mCurrentState = MEDIA_STATE.ERROR;
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }
}
