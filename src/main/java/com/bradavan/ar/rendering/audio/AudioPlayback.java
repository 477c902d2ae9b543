package com.bradavan.ar.rendering.audio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.rendering.video.TexturePlayback;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

/**
 * This is a basic class designed to add audio playback functionality using Android's MediaPlayer
 * in order to provide easy control over audio playback for the plugin interface
 */
@SuppressWarnings("deprecation")
public class AudioPlayback implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Passing this sentinel to play() skips the seek, so playback resumes where it stopped.
     */
    public static final int CURRENT_POSITION = -1;// Use this static int to play from last "Pause" position

    private MediaPlayer mMediaPlayer  = null; // Android MediaPlayer ptr to the audio we play
    private int mCurrentBufferingPercentage = 0; // Exposed read-only interface to buffer percentage
    private String mAudioSource = ""; // Local file path or URL of the loaded audio
    private Activity mParentActivity = null; // Ptr to the activity we currently run in
    private TexturePlayback.MEDIA_STATE mCurrentState = TexturePlayback.MEDIA_STATE.NOT_READY; // Holds the MEDIA_STATE of our video
    private boolean mShouldPlayImmediately = false; // Flag to determine whether video should be playing immediately if possible
    private boolean mShouldLoop = false; // Flag to determine whether video should be playing in a loop
    private boolean mShouldPlayOnce = false; // Flag to determine whether video should be played only once
    private boolean mHasPlayedOnce=false; // Has video already been played
    private int mSeekPosition = CURRENT_POSITION; // Position to seek to immediately after loading

    /**
     * Created in init(); calling load, unload or any locked method before init throws
     * NullPointerException.
     */
    private ReentrantLock mMediaPlayerLock = null; // Keeps mp atomic

    private TexturePlayback.MEDIA_STATE mStateBeforeBuffering = TexturePlayback.MEDIA_STATE.READY; // Holds the previous state of the DataSource during buffering

    ///
    /// Set video to start as soon as possible after loading
    ///
    /// @param- shouldPlayImmediately: Sets the shouldPlayImmediately flag
    ///
    public void SetShouldPlayImmediately(boolean shouldPlayImmediately)
    {
        mShouldPlayImmediately = shouldPlayImmediately;
    }

    ///
    /// Set video to start once when detected
    ///
    /// @param- playOnce: Set to true to play only once, only from the beginning
    ///
    public void SetShouldPlayOnce(boolean playOnce)
    {
        mShouldPlayOnce = playOnce;
    }

    ///
    /// Set video to loop when playing
    ///
    /// @param: loop: Enables looping if true
    ///
    public void SetLooping(boolean loop)
    {
        // mMediaPlayer is null before load, after unload and after a failed load; Audio.update
        // reapplies the flag.
        if (mMediaPlayer != null) mMediaPlayer.setLooping(loop);
        mShouldLoop = loop;
    }

    public boolean isLooping()
    {
        return mMediaPlayer.isLooping();
    }
    public boolean ReachedEnd() {
        return mCurrentState == TexturePlayback.MEDIA_STATE.REACHED_END;
    }

    ///
    /// Initializes the object
    ///
    /// @param- parentActivity: Activity the playback runs in
    ///
    public boolean init(Activity parentActivity)
    {
        mParentActivity = parentActivity;

        // We keep an atomic lock since we are using multiple threads
        mMediaPlayerLock = new ReentrantLock();

        return true;
    }

    ///
    /// Deinitializes the object
    ///
    public boolean deinit() {
        unload();

        return true;
    }

    ///
    /// Loads a video into the Video data source
    ///
    /// @param- fileName: Name of the file to be played back
    /// @param- shouldPlayImmediately: Sets the shouldPlayImmediately flag
    ///
    @SuppressLint("NewApi")
    public boolean load(String fileName, String url, boolean shouldPlayImmediately, int seekPosition)
    {
        boolean success = false;

        mMediaPlayerLock.lock();

        // Loads only when no player exists; a second load while one is active returns false with
        // "Already loaded".
        if (mCurrentState != TexturePlayback.MEDIA_STATE.READY && mMediaPlayer==null)
        {
            success = true;

            try
            {
                Log.e("Bradavan AR Video","Loading video:" + fileName );


                mMediaPlayer  = new MediaPlayer();

                File mediaDir = new File(RecognitionManager.getAppDataPath(mParentActivity), "/media");
                File mediaFile  = new File( mediaDir,  fileName);
                // A local file under the app's media directory takes precedence over the URL. If
                // neither the file exists nor the URL matches, no data source is set and
                // prepareAsync throws, which leads to ERROR.
                if (mediaFile.exists()) {
                    mAudioSource = mediaFile.getAbsolutePath();
                    mMediaPlayer.setDataSource(mAudioSource);
                }
                else if(Pattern.compile("^((https?|ftp)://|(www|ftp)\\.)[a-z0-9-]+(\\.[a-z0-9-]+)+((:[0-9]+)|)+([/?].*)?$").matcher(url).find()   ) {
                    mAudioSource = url;
                    mMediaPlayer.setDataSource(mAudioSource);
                }

                mMediaPlayer.prepareAsync();

                // The listeners are attached after prepareAsync is called; they are still set on
                // the same thread before any callbacks from the main looper are handled.
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnBufferingUpdateListener(this);
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.setOnErrorListener(this);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                mShouldPlayImmediately = shouldPlayImmediately;

            } catch (Exception e)
            {
                Log.e("Bradavan AR Video","Error while creating the MediaPlayer: " + e.toString());
                success = false;

                if (mMediaPlayer != null) mMediaPlayer.release();
                mMediaPlayer = null;
                mCurrentState = TexturePlayback.MEDIA_STATE.ERROR;

                mMediaPlayerLock.unlock();

                e.printStackTrace();

                return success;
            }

            // Stored only after a successful load and used by onPrepared when auto-play starts.
            mSeekPosition = seekPosition;

        }else
        {
            success = false;
            Log.e("Bradavan AR Video","Already loaded");
        }

        mMediaPlayerLock.unlock();

        return success;
    }

    ///
    /// Unloads a video from the Video data source
    ///
    public boolean unload()
    {
        mMediaPlayerLock.lock();

        if  (mMediaPlayer != null)
        {
            try
            {
                mMediaPlayer.stop();
            }
            catch(Exception e)
            {
                // The release() call still runs, so the player is freed even if stop fails.
                Log.e("Bradavan AR Video","Could not start playback");
            }

            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        mMediaPlayerLock.unlock();

        // Set outside the lock, so the state is reset even when no player existed.
        mCurrentState = TexturePlayback.MEDIA_STATE.NOT_READY;

        return true;
    }

    ///
    /// Returns the current MEDIA_STATE of the DataSource object
    ///
    public TexturePlayback.MEDIA_STATE getStatus()
    {
        try {
            // Reports NOT_READY while PLAYING is set but the position is still at 0 or 1 ms, so
            // callers treat audio that has not really started as not ready. Exceptions from a
            // released player are ignored.
            if ((mMediaPlayer != null) && (mCurrentState == TexturePlayback.MEDIA_STATE.PLAYING) && mMediaPlayer.getCurrentPosition() <= 1)
                return TexturePlayback.MEDIA_STATE.NOT_READY;
        }
        catch (Exception e)
        {}
        return mCurrentState;
    }

    ///
    /// Returns the current length of the DataSource object
    ///
    public float getLength()
    {
        // Returns whole seconds, truncated: a duration of 2500 ms gives 2. Returns -1 when not
        // loaded.
        int length = -1;

        if ((mCurrentState != TexturePlayback.MEDIA_STATE.NOT_READY) && (mCurrentState != TexturePlayback.MEDIA_STATE.ERROR))
        {
            mMediaPlayerLock.lock();

            if (mMediaPlayer != null)
            {
                // Android MediaPlayer.getDuration() returns a value in milliseconds
                length = mMediaPlayer.getDuration() / 1000;
            }

            mMediaPlayerLock.unlock();
        }

        return length;
    }

    ///
    /// Plays the video
    ///
    public boolean play(int playSeekPosition)
    {
        if ((mCurrentState != TexturePlayback.MEDIA_STATE.NOT_READY) && (mCurrentState != TexturePlayback.MEDIA_STATE.ERROR))
        {
            mMediaPlayerLock.lock();

            // A seek failure only logs; playback still goes on from wherever the player is.
            if(playSeekPosition != CURRENT_POSITION)
            {
                try
                {
                    mMediaPlayer.seekTo(playSeekPosition);
                }
                catch (Exception e)
                {
                    Log.e("Bradavan AR Video","Could not seek to position");
                }
            }
            else if (mCurrentState == TexturePlayback.MEDIA_STATE.REACHED_END && mShouldLoop)
            {
                try
                {
                    mMediaPlayer.seekTo(0);
                }
                catch (Exception e)
                {
                    Log.e("Bradavan AR Video","Could not seek to position");
                }
            }

            // Play only once if required
            if(mHasPlayedOnce && mShouldPlayOnce ) { mMediaPlayerLock.unlock(); return true; }

            try
            {
                mMediaPlayer.start();
                // Set only when start did not throw, so getStatus reports no playback that failed.
                mCurrentState = TexturePlayback.MEDIA_STATE.PLAYING;
            }
            catch(Exception e)
            {
                Log.e("Bradavan AR Video","Could not start playback");
            }

            mMediaPlayerLock.unlock();

            return true;
        }
        else
        {
            Log.e("Bradavan AR Video","Cannot play this video if it is not ready");
            return false;
        }
    }

    ///
    /// Pauses the video
    ///
    public boolean pause()
    {
        boolean pauseSuccessful = false;

        if ((mCurrentState != TexturePlayback.MEDIA_STATE.NOT_READY) && (mCurrentState != TexturePlayback.MEDIA_STATE.ERROR))
        {
            mMediaPlayerLock.lock();

            // Pauses only when the player is actually playing, so a buffering or stopped player
            // returns false.
            if(mMediaPlayer != null && mMediaPlayer.isPlaying())
            {
                try
                {
                    mMediaPlayer.pause();
                }
                catch(Exception e)
                {
                    mMediaPlayerLock.unlock();

                    Log.e("Bradavan AR Video","Could not pause playback");
                    return false;
                }

                mCurrentState = TexturePlayback.MEDIA_STATE.PAUSED;
                pauseSuccessful = true;
            }

            mMediaPlayerLock.unlock();
        }
        return pauseSuccessful;
    }

    ///
    /// Stops the video
    ///
    public boolean stop() {
        boolean stopSuccessful = false;
        if ((mCurrentState != TexturePlayback.MEDIA_STATE.NOT_READY) && (mCurrentState != TexturePlayback.MEDIA_STATE.ERROR)) {

            mMediaPlayerLock.lock();

            if (mMediaPlayer != null) {
                // Update the current state here first, since isPlaying() will return false before stop() is called here
                mCurrentState = TexturePlayback.MEDIA_STATE.STOPPED;
                try {
                    mMediaPlayer.pause(); // keeps the player prepared, so play() can resume it
                    stopSuccessful = true;
                } catch (Exception e) {
                    Log.e("Bradavan AR Video", "Could not stop playback");
                }
            }

            mMediaPlayerLock.unlock();
        }
        return stopSuccessful;
    }

    ///
    /// Seeks the video to a position
    ///
    /// @param- seekPosition: The position to seek to
    ///
    public boolean seekTo(int seekPosition)
    {
        boolean seekSuccessful = false;

        if ((mCurrentState != TexturePlayback.MEDIA_STATE.NOT_READY) && (mCurrentState != TexturePlayback.MEDIA_STATE.ERROR))
        {
            mMediaPlayerLock.lock();

            if (mMediaPlayer != null) {
                try {
                    mMediaPlayer.seekTo(seekPosition);
                    seekSuccessful = true;
                } catch (Exception e) {
                    Log.e("Bradavan AR Video", "Could not seek to position");
                }
            }

            mMediaPlayerLock.unlock();
        }

        return seekSuccessful;
    }

    ///
    /// Return the current position of the video being played
    ///
    public int getCurrentPosition()
    {
        // Returns -1 while NOT_READY or ERROR, for example right after unload.
        int position = -1;

        if ((mCurrentState != TexturePlayback.MEDIA_STATE.NOT_READY) && (mCurrentState != TexturePlayback.MEDIA_STATE.ERROR))
        {
            mMediaPlayerLock.lock();

            if (mMediaPlayer != null)
            {
                position = mMediaPlayer.getCurrentPosition();
            }

            mMediaPlayerLock.unlock();
        }

        return position;
    }

    ///
    /// Sets the playback volume
    ///
    /// @param- volume: Sets the volume to be played back with (0 - 1)
    ///
    public boolean setVolume(float volume)
    {
        boolean setVolumeSuccessful = false;

        if ((mCurrentState != TexturePlayback.MEDIA_STATE.NOT_READY) && (mCurrentState != TexturePlayback.MEDIA_STATE.ERROR))
        {
            mMediaPlayerLock.lock();

            if (mMediaPlayer != null)
            {
                mMediaPlayer.setVolume(volume, volume);
                setVolumeSuccessful = true;
            }

            mMediaPlayerLock.unlock();
        }

        return setVolumeSuccessful;
    }

    ///
    /// Returns the latest buffering percentage for the current video
    ///
    public int getCurrentBufferingPercentage()
    {
        return mCurrentBufferingPercentage;
    }

    ///
    /// Listener for updating the current buffering percentage inside the mCurrentBufferingPercentage
    /// member variable
    ///
    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent)
    {
        Log.d("BradavanARSDK", "onBufferingUpdate " + percent );

        mMediaPlayerLock.lock();

        if (mMediaPlayer != null)
        {
            if (player == mMediaPlayer)
            {
                mCurrentBufferingPercentage = percent;

                // Any value below 100 counts as buffering; the state before buffering is saved
                // once and restored when 100 is reached.
                if (percent < 100)
                {
                    if(mCurrentState != TexturePlayback.MEDIA_STATE.BUFFERING)
                    {
                        mStateBeforeBuffering = mCurrentState;
                    }

                    mCurrentState = TexturePlayback.MEDIA_STATE.BUFFERING;
                }
                else
                {
                    mCurrentState = mStateBeforeBuffering;
                }
            }
        }

        mMediaPlayerLock.unlock();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A looping player never reaches REACHED_END, so play() in Audio rewinds only non-looping
        // audio.
        if(!isLooping())
            mCurrentState = TexturePlayback.MEDIA_STATE.REACHED_END;
        mHasPlayedOnce = true;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == mMediaPlayer)
        {
            String whatError = "";
            switch(what)
            {
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    whatError = "Unspecified media player error";
                    break;
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    whatError = "The video is streamed and its container is not valid for progressive playback";
                    break;
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    whatError = "Media server died";
                    break;
                default:
                    whatError = "Unknown error " + what;
            }


            Log.e("Bradavan AR Video","Error while opening the file. Unloading the media player ("  + whatError + ", " + extra + ")");

            // unload sets NOT_READY, so ERROR must be assigned after it to stay visible to
            // callers.
            unload();

            mCurrentState = TexturePlayback.MEDIA_STATE.ERROR;

            // Returning true tells MediaPlayer the error is handled, so no completion callback
            // follows.
            return true;
        }

        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // READY is set only 3000 ms after preparation, so play() and pause() are refused during
        // that delay. The Handler is bound to the thread that delivers onPrepared.
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {

                        // A player unloaded or failed during the delay is gone, so its state stays.
                        if (mp != mMediaPlayer) return;

                        mCurrentState = TexturePlayback.MEDIA_STATE.READY;

                        if(mShouldPlayImmediately){
                            play(mSeekPosition);
                        }


                        // The seek is used once; later reloads that do not pass a new position
                        // start from 0.
                        mSeekPosition = 0;

                    }
                }
        , 3000);
    }
}
