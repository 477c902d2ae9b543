package com.bradavan.ar.rendering;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradavan.ar.recognition.Commons;
import com.bradavan.ar.recognition.RecognitionFragment;

/**
 * Most basic class you should inherit your AR activity from.
 * To implement an AR camera activity you should inherit this class,
 * an then implement one of the two interfaces: IRenderingListener
 * or IRecognitionListener depending on the use case you need.
 *
 */
public class RenderingFragment extends RecognitionFragment implements IRenderStateListener {
	/**
	 * Active camera view holding the gl render
	 */
	protected BradavanTextureView _textureView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        asset_manager = getActivity().getAssets();
        // Created before super.onCreate so the base class uses this rendering manager.
        _recognitionManager = new RenderingManager(getActivity(), this, asset_manager);
        super.onCreate(savedInstanceState);
        // Assets are copied after super.onCreate, on every fragment creation.
        Commons.copyFolderFromAssets("assets", getActivity());
        Commons.copyFolderFromAssets("media", getActivity());
        Commons.copyFolderRecursivelyFromAssets("files", getActivity());
	}

	@Override
	public void onResume() {
		// The view is added after super.onResume, and a new one is created each resume.
		super.onResume();
		_textureView = new BradavanTextureView(getActivity(), this);
		((ViewGroup)getView()).addView(_textureView);
	}
	
	@Override
	public void onPause() {

		// Playback stops before super.onPause, while native state is still live.
		RenderingNativeWrapper.StopAllAudioVideos2();
		super.onPause();
		((ViewGroup)getView()).removeView(_textureView);
		// Assumes onResume ran; _textureView is not null-checked here.
		_textureView.setVisibility(View.INVISIBLE);
		_textureView = null;
	}
	@Override
	public void onDetach() {
		//Stop all video-audio
		RenderingNativeWrapper.StopAllAudioVideos2();
		// Audio and video are stopped again on detach in case playback restarted after pause.
		super.onDetach();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		//let's tell both textureview and recognition manager about the touch pressed
		//one will decide if it is a touch for video asset (draggable) and other if it is for button/3d assets
		boolean rm_ev = false, tv_ev = false;
		// Both handlers always receive the event; the result is true if either consumed it.
		if (_recognitionManager != null)
			rm_ev = _recognitionManager.onTouch(v, event);
		if (_textureView != null)
			tv_ev = _textureView.onTouch(v, event);
		return (rm_ev || tv_ev);
	}
		
	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	    // The device orientation has just changed, adapt for this new one
		if(_textureView != null)
			_textureView.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Passes the current free RAM to the rendering manager, to manage the videoplayer usage.
	 * @param freeRAM a long value with the currently free RAM.
	 */
	public void SetFreeRAM(long freeRAM) {
		((RenderingManager)_recognitionManager).setFreeRAM(freeRAM);
	}
	
	//empty by default, subclasses can override it
	@Override
	public void onCameraRenderReady() {
	}
	
	/**
	 * Start the image procsssing to the renderer.
	 */
	public void StartImageProcessing() {
		if (_textureView != null) {
			_textureView.StartImageProcessing();
		}
	}
	/**
	 * Stop the image procsssing to the renderer.
	 */
	public void StopImageProcessing() {
		if (_textureView != null) {
			_textureView.StopImageProcessing();
		}
	}
}
