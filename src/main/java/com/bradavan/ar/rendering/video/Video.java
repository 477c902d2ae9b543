/*
 * Wraps one TexturePlayback player and keeps the seek position and play state it needs to reload
 * that player after an unload. The expected order is init (which flags a load), then
 * createVideoSurface (which binds glTexture, picks the media type and performs the flagged load),
 * then play and update while the scene runs. pause, fullstop and pause_activity unload the player
 * and set mLoadRequested, so the next checkReload or createVideoSurface reloads at the saved
 * position. close releases the player; most methods then do nothing because they check for a null
 * player.
 */
package com.bradavan.ar.rendering.video;

import android.app.Activity;

public class Video
{

    /**
     * Created by init and released by close; while it is null, most methods return early or report
     * false.
     */
    private TexturePlayback mVideoPlayerHelper;
    /**
     * Position handed to the next load; close resets it to -1.
     */
    private int mSeekPosition;
    public boolean mPlayOnStart;
    public boolean mWasPlaying;
    public String mMediaId;
    public String mMediaUrl;
    public String mMediaSource;
    private int glTexture;
    
    
    /**
     * Chosen by createVideoSurface from whether the surface texture could be set up, and reused by
     * every later load.
     */
    public TexturePlayback.MEDIA_TYPE mCanRequestType;
    
    public boolean mActive;
    
    public boolean isPlaying;
    
    public Activity mActivity;
    
    public boolean mLoadRequested;
    
    public String mVideoID;
    public String mSceneID;
    
    private boolean mLooping;
    private boolean mRestartOnDetection;
    
    /**
     * Call only between init and close, because the player is used here without a null check.
     */
    public boolean isPlayableFullscreen()
    {
        return mVideoPlayerHelper.isPlayableFullscreen();
    }
    
    /**
     * compareTo returning 0 means an exact, case-sensitive string match; a null argument makes
     * compareTo throw.
     */
    public boolean isPlayingMovie(String media_source)
    {
        return (mMediaSource.compareTo(media_source) == 0);
    }
    
    public void setData(int seek, boolean wasPlaying)
    {
    	mSeekPosition = seek;
        mWasPlaying = wasPlaying;
        // mPlayOnStart keeps the play flag apart from mWasPlaying, which close clears, so reset
        // can still restore it.
        mPlayOnStart = wasPlaying;
    }
    
    /**
     * close clears the seek position and mWasPlaying, init builds a new player with the stored
     * activity and texture, and setData then restores the start-from-0 position and the
     * mPlayOnStart flag. The load itself waits for createVideoSurface or checkReload, because init
     * only sets mLoadRequested.
     */
    public void reset(String id, String url)
    {
    	 close();
         init(id, url, mActivity, glTexture);
         setData(0, mPlayOnStart);
    }

    public Video()
    {
        mVideoPlayerHelper = null;
        mSeekPosition = -1;
        mPlayOnStart = false;
        mWasPlaying = false;
        mMediaId = "";
        mMediaUrl = "";
        mMediaSource = "";
        glTexture = -1;
        // Assumes on-texture playback until createVideoSurface learns whether the surface texture
        // works.
        mCanRequestType = TexturePlayback.MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
        mActive = false;
        isPlaying = false;
        mActivity = null;
        mLoadRequested = false;
        mVideoID = "";
        mSceneID = "";
        mLooping = false;
        mRestartOnDetection = false;
    }

    /**
     * Builds a new player for the given media each time and flags it for loading, but loads
     * nothing yet.
     */
    public void init(String id, String url, Activity activity, int texture)
    {
        mVideoPlayerHelper = new TexturePlayback();
        mVideoPlayerHelper.init(activity);
        mActivity = activity;
        glTexture = texture;
        mMediaId = id;
        mMediaUrl = url;
        mActive = true;
        mLoadRequested = true; 
    }
    
 
    public void setGLTexture(int texture)
    {
        glTexture = texture;
    }
 
    // called when the activity should be paused
    public void pause_activity()
    {
        // Runs when this wrapper started fullscreen playback or the video plays on the texture;
        // otherwise the saved state is left as it is.
        if(isPlaying || isVideoPlaying())
        {
            // The position is read only for on-texture playback; for fullscreen-only media the
            // earlier saved values are kept.
            if (mVideoPlayerHelper != null && mVideoPlayerHelper.isPlayableOnTexture())
            {
                mSeekPosition = mVideoPlayerHelper.getCurrentPosition();
                mWasPlaying = (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING);    
            }
    
            if (mVideoPlayerHelper != null)
            {
                mVideoPlayerHelper.unload();
                mLoadRequested = true;
            }
            isPlaying = false;
        } 
    }
    
    
    public void createVideoSurface()
    {
    	if (mVideoPlayerHelper != null)
        {
	    	// If the surface texture cannot be set up, later loads ask only for fullscreen
	    	// playback.
	    	if(!mVideoPlayerHelper.setupSurfaceTexture(glTexture)){
	           mCanRequestType = TexturePlayback.MEDIA_TYPE.FULLSCREEN;
	        } else {
	           mCanRequestType = TexturePlayback.MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
	        }
	        // Here we try to load the video file as a texture
	        if (mLoadRequested)
	        {
	            mVideoPlayerHelper.load(mMediaId, mMediaUrl, mCanRequestType, mWasPlaying, mSeekPosition);
	            // Clearing the flag makes the load happen once, until an unload or an error sets
	            // it again.
	            mLoadRequested = false;
	        }
        }
    }
    
    public void checkReload()
    {
    	// Does the same load as createVideoSurface without setting up the surface again, so it
    	// depends on mCanRequestType chosen there earlier.
    	if (mVideoPlayerHelper != null && mLoadRequested)
        {
            mVideoPlayerHelper.load(mMediaId, mMediaUrl, mCanRequestType, mWasPlaying, mSeekPosition);
            mLoadRequested = false;
        }
    }
    
    //called when the pause button is pressed
    public void pause_video()
    {
    	// Unlike pause, this only pauses playback on the texture; the player stays loaded and no
    	// position is saved.
    	if (mVideoPlayerHelper != null) {
	        if (mVideoPlayerHelper.isPlayableOnTexture())
	        {
	            if(mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING || mVideoPlayerHelper.isPlaying())
	            {
	                mVideoPlayerHelper.pause();
	            }
	        }
    	}
    }
    
    public boolean isVideoPlaying()
    {
    	if (mVideoPlayerHelper != null)
    		return (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING);
    	else
    		return false;
    }
    
    /**
     * NOT_READY counts too, so a video that is still loading is treated as active.
     */
    public boolean isVideoPlayingorNotReady()
    {
    	if (mVideoPlayerHelper != null)
    		return (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING
    			|| mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.NOT_READY);
    	return false;
    }
    
    
    public void play(boolean fullScreen)
    {
    	 if (mVideoPlayerHelper != null)
    	 {
	    	// Only this fullscreen branch updates isPlaying; the fallback fullscreen play further
	    	// down leaves it unchanged.
	    	if(fullScreen)
	        {
	            if (mVideoPlayerHelper.isPlayableFullscreen())
	                isPlaying = mVideoPlayerHelper.play(true, -1);
	        }
	        else
	        {
	            // An unloaded player is reloaded first, which only happens if mLoadRequested is
	            // set.
	            if(mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.UNLOADED)
	            {
	                checkReload();
	            }
	            if (mVideoPlayerHelper.isPlayableOnTexture())
	            {
	                // On the texture the call acts as a toggle: a paused, ready, stopped or
	                // finished video starts, and a playing one is paused.
	                if  (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PAUSED
	                    || mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.READY
	                    || mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.STOPPED
	                    || mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.REACHED_END)
	                {
	                    // After the end, or when restart on detection is set, playback starts from
	                    // 0; otherwise it goes back 100 from the current position, e.g. 5000
	                    // resumes at 4900.
	                    if(mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.REACHED_END
	                        || mRestartOnDetection)
	                        mSeekPosition = 0;
	                    else
	                        mSeekPosition = mVideoPlayerHelper.getCurrentPosition() - 100;
	                    mVideoPlayerHelper.play(false, mSeekPosition);
	                }
	                else if(mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING)
	                {
	                    mVideoPlayerHelper.pause();
	    
	                }
	            }
	            else if (mVideoPlayerHelper.isPlayableFullscreen())
	            {
	                mVideoPlayerHelper.play(true, -1);
	            }
	            else if (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.ERROR)
	            {
	                // The flag is forced on so checkReload loads again even though an earlier load
	                // cleared it.
	                mLoadRequested = true;
	                checkReload();
	            }
	        }
    	 }
    }
    
    /**
     * Meant to be called repeatedly; returns true whenever the player can play on the texture,
     * playing or not.
     */
    public boolean update()
    {
    	 if (mVideoPlayerHelper != null)
    	 {
			if ((mVideoPlayerHelper.isPlayableOnTexture()))
			{
				if(mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING)
				{
					// The same as mLooping != isLooping(): the player's looping is changed only
					// when it differs from the stored setting.
					if((mLooping && !mVideoPlayerHelper.isLooping()) || (!mLooping && mVideoPlayerHelper.isLooping()))
						mVideoPlayerHelper.SetLooping(mLooping);
					
					mVideoPlayerHelper.updateVideoData();
				}
				
				return true;
			}
			else
				return false;
    	 }
    	 return false;
    }
    
    public TexturePlayback getVideo()
    {
    	return this.mVideoPlayerHelper;
    }
    
    /**
     * Clears the saved position and play flag but leaves mLoadRequested as it is.
     */
    public void close()
    {
    	if (mVideoPlayerHelper != null)
    		mVideoPlayerHelper.deinit();
        mVideoPlayerHelper = null;
        mSeekPosition = -1;
        mWasPlaying = false;
    }
    
    /**
     * Only stores the values; they take effect at the next load.
     */
    public void resume(int seekPosition, boolean playing)
    {
    	mSeekPosition = seekPosition;
    	mWasPlaying = playing;
    }
    
    public void pause()
    {
    	if (mVideoPlayerHelper != null)
    	{
	        // The status is read after this pause, so mWasPlaying holds whatever the player
	        // reports once paused.
	        mVideoPlayerHelper.pause();
	
	        // Update save state information with the video player state:
	        if (mVideoPlayerHelper.isPlayableOnTexture())
	        {
	            mSeekPosition = mVideoPlayerHelper.getCurrentPosition();
	            mWasPlaying = (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING);
	        }
	
	        // Unloading frees the player, and the flag makes checkReload or createVideoSurface
	        // load it again.
	        mVideoPlayerHelper.unload();
	        mLoadRequested = true;
	        isPlaying = false;
    	}
    }
    
    /**
     * Keeps the player loaded and leaves mLoadRequested unset, unlike fullstop, which also unloads
     * it.
     */
    public void stop()
    {
    	if (mVideoPlayerHelper != null)
    	{
	        mVideoPlayerHelper.stop();
	
	        // Update save state information with the video player state:
	        if (mVideoPlayerHelper.isPlayableOnTexture())
	        {
	            mSeekPosition = mVideoPlayerHelper.getCurrentPosition();
	            mWasPlaying = (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING);
	        }
	
	        isPlaying = false;
    	}
    }
    
    public void fullstop()
    {
    	if (mVideoPlayerHelper != null)
    	{
    		mVideoPlayerHelper.stop();

			// Update save state information with the video player state:
			if (mVideoPlayerHelper.isPlayableOnTexture()) {
				mSeekPosition = mVideoPlayerHelper.getCurrentPosition();
				mWasPlaying = (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING);
			}

			mVideoPlayerHelper.unload();

			mLoadRequested = true;
			isPlaying = false;
    	}
    }
    
    public boolean ReachedEnd() {
        // Call only after init and before close; the player is used without a null check.
        return mVideoPlayerHelper.ReachedEnd();
    }
    
    public void SetLooping(boolean looping)
    {
    	// The setting is kept as well, so update puts it back on the player while it plays.
    	this.mLooping = looping;
    	if(mVideoPlayerHelper != null)
    		mVideoPlayerHelper.SetLooping(this.mLooping);
    }
    
    public void SetRestartOnDetection(boolean restart)
    {
    	// When set, play on the texture always restarts from position 0 instead of the last
    	// position.
    	this.mRestartOnDetection = restart;
    }
}
