/*
 * Wraps one AudioPlayback helper and keeps the seek position, play-on-load flag and looping
 * settings across unload and reload. init builds the helper and raises mLoadRequested;
 * createAudioSurface or checkReload then loads the media once and clears the flag. pause_activity
 * and pause save position and playing state, unload the helper and raise the flag again, so the
 * next load resumes at the saved position. play acts as a toggle driven by the helper's status,
 * and update pushes mLooping into a playing helper.
 */
package com.bradavan.ar.rendering.audio;

import android.app.Activity;

import com.bradavan.ar.rendering.video.TexturePlayback;

/**
 * Data structure that holds all the data needed to hold and manage an audio
 */
public class Audio {

    private AudioPlayback mAudioPlayerHelper = null;
    /**
     * -1 equals AudioPlayback.CURRENT_POSITION, so a load with no saved position plays from
     * wherever the player starts.
     */
    private int mSeekPosition = -1;
    public boolean mWasPlaying;
    public String mMediaId = "";
    public String mMediaUrl = "";
    public String mMediaSource = "";
    public boolean mActive = false;// Tells the app if current audio is ready to be rendered
    public boolean mPlayOnStart; // indicates if audio should be playing once loaded
    public boolean isPlaying=false;
    public Activity mActivity =null;
    public boolean mLoadRequested= false;
    public String mAudioID = "";
    public String mSceneID = "";


    public boolean isPlayingAudio(String fileName)
    {
        if(mMediaSource.compareTo(fileName)==0)
            return true;
        else
            return false;
    }
    public void setData(int seekPosition, boolean shouldPlayImmediately)
    {
        mSeekPosition = seekPosition;

        mWasPlaying = shouldPlayImmediately;
        mPlayOnStart = shouldPlayImmediately;
    }

    /**
     * Reuses mActivity, so init must have run once before.
     */
    public void reset(String name,String url) {
        close(); // Close any open vocieover first
        init(name,url,mActivity); // Reinitialize the audio
        this.setData(0, mPlayOnStart); // Seek to 0 and whether it should be playing when ready
    }

    public void init(String fileName,String fileUrl, Activity activity)
    {
        mAudioPlayerHelper = new AudioPlayback();
        mAudioPlayerHelper.init(activity);
        mActivity = activity;
        mMediaId = fileName;
        mMediaUrl = fileUrl;
        mActive = true;
        mLoadRequested = true;
    }

    /**
     * Only acts while isPlaying is set or the audio plays, so calling it twice saves state only
     * once.
     */
    public void pause_activity()
    {
        // isPlaying is cleared below, so a second call only saves and unloads if the helper still
        // reports PLAYING.
        if(isPlaying || isAudioPlaying()) {
            if (mAudioPlayerHelper != null) {
                mSeekPosition = mAudioPlayerHelper.getCurrentPosition();
                // getStatus reports NOT_READY while playing at position 0 or 1 ms, so audio paused
                // right at its start is not resumed on reload.
                mWasPlaying = mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING;
                mAudioPlayerHelper.unload();
                mLoadRequested = true;
            }
            isPlaying=false;
        }
    }

    public void createAudioSurface()
    {
        if (mAudioPlayerHelper != null && mLoadRequested)
        {
            mAudioPlayerHelper.load(mMediaId, mMediaUrl, mWasPlaying, mSeekPosition);
            mLoadRequested = false;
        }
    }

    /**
     * Same guarded load as createAudioSurface; the flag makes repeated calls load only once per
     * request.
     */
    public void checkReload()
    {
        if (mAudioPlayerHelper != null && mLoadRequested)
        {
            mAudioPlayerHelper.load(mMediaId, mMediaUrl, mWasPlaying, mSeekPosition);
            mLoadRequested = false;
        }

    }

    public void pause_audio() {
        if (mAudioPlayerHelper != null)
            if(mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING || mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.BUFFERING)
                mAudioPlayerHelper.pause();
    }

    public boolean isAudioPlaying() {
        if(mAudioPlayerHelper == null)
            return false;
        else if(mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING )
            return true;
        else
            return false;
    }

    public boolean isAudioPlayingorNotReady() {
        if(mAudioPlayerHelper == null)
            return false;
        else if(mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING || mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.NOT_READY)
            return true;
        else
            return false;
    }
    /**
     * PAUSED, READY, STOPPED or REACHED_END starts playback, PLAYING pauses, and ERROR rebuilds
     * the player; BUFFERING and NOT_READY do nothing.
     */
    public void play(){
        if(mAudioPlayerHelper!= null)
        {
            if( mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PAUSED || mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.READY || mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.STOPPED || mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.REACHED_END) {
                // Resuming backs up 100 ms, e.g. paused at 5000 ms restarts from 4900 ms; end of
                // track or mRestartOnDetection restarts from 0.
                if(mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.REACHED_END || mRestartOnDetection)
                    mSeekPosition = 0;
                else
                    mSeekPosition = mAudioPlayerHelper.getCurrentPosition()-100;
                mAudioPlayerHelper.play(mSeekPosition);
            }
            else if(mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING)
                mAudioPlayerHelper.pause();
            else if (mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.ERROR) {
                // The flag must be set first, since checkReload loads only when it is raised.
                mLoadRequested = true;
                checkReload();
            }
        }
    }


    public boolean update()
    {
        if(mAudioPlayerHelper!= null) {
            // Applies mLooping only while playing and only when it differs from the player, which
            // makes this a cheap per-call sync.
            if (mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING && (mLooping&&!mAudioPlayerHelper.isLooping() || !mLooping&&mAudioPlayerHelper.isLooping()))
                mAudioPlayerHelper.SetLooping(mLooping);
            return true;
        }
        else
            return false;
    }

    public AudioPlayback getAudio() {
       return mAudioPlayerHelper;

    }
    public void close()
    {
        if(mAudioPlayerHelper != null)
            mAudioPlayerHelper.deinit();
        // Dropping the helper makes every other method a no-op until init creates a new one.
        mAudioPlayerHelper = null;
        mSeekPosition = -1;
        mWasPlaying = false;
    }
    public void resume(int seekPos, boolean shouldPlayImmediately)
    {
        mSeekPosition = seekPos;
        mWasPlaying = shouldPlayImmediately;
    }

    /**
     * Unlike pause_activity, the helper is paused before reading its state, so a successful pause
     * leaves mWasPlaying false and the reloaded audio waits for play.
     */
    public void pause()
    {
        if (mAudioPlayerHelper != null) {
            mAudioPlayerHelper.pause();
            mSeekPosition = mAudioPlayerHelper.getCurrentPosition();
            mWasPlaying = mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING;
            mAudioPlayerHelper.unload();
            mLoadRequested = true;
            isPlaying = false;
        }
    }

    /**
     * Keeps the player loaded; the helper marks it STOPPED, which play later resumes from the
     * current position less 100 ms.
     */
    public void stop()
    {
        if (mAudioPlayerHelper != null) {
            mAudioPlayerHelper.stop();
            mSeekPosition = mAudioPlayerHelper.getCurrentPosition();
            mWasPlaying = mAudioPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING;
            isPlaying =false;
        }
    }
    public boolean ReachedEnd() {
        return mAudioPlayerHelper.ReachedEnd();
    }


    private boolean mLooping = false;
    private boolean mRestartOnDetection = false;
    /**
     * Stored locally too, so update can reapply it once a reloaded player is playing.
     */
    public void SetLooping(boolean loop) { mLooping = loop;if(mAudioPlayerHelper != null) mAudioPlayerHelper.SetLooping(mLooping);}
    public void SetRestartOnDetection(boolean restart) { mRestartOnDetection = restart;}
    /**
     * Passed straight through and not stored here, so a helper created later by init does not
     * carry this setting.
     */
    public void SetPlayOnlyOnce(boolean playOnce){if(mAudioPlayerHelper != null) mAudioPlayerHelper.SetShouldPlayOnce(playOnce);}
}
