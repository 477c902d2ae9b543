package com.bradavan.ar.rendering;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradavan.ar.geo.GeoFragment;
import com.bradavan.ar.recognition.Commons;

/**
 * Most basic class you should inherit your AR activity from.
 * To implement an AR camera fragment you should inherit this class,
 * an then implement one of the two interfaces: IRenderingListener
 * or IRecognitionListener depending on the use case you need.
 *
 */
public class GeoRenderingFragment extends GeoFragment implements IRenderStateListener {
	/**
	 * Active camera view holding the textureview
	 */
	protected BradavanTextureView _textureView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The asset manager and rendering manager are set before super.onCreate, which can then
		// use this manager instead of creating its own.
		asset_manager = getActivity().getAssets();
		_recognitionManager = new RenderingManager(getActivity(), this, asset_manager);
        super.onCreate(savedInstanceState);
        // Assets are copied after super.onCreate, so they are copied again on every fragment
        // creation.
        Commons.copyFolderFromAssets("assets", getActivity());
        Commons.copyFolderFromAssets("media", getActivity());
        Commons.copyFolderRecursivelyFromAssets("files", getActivity());
	}

	/**
	 * A fresh texture view is built on every resume and dropped in onPause, so its GL surface
	 * never outlives a pause.
	 */
	@Override
	public void onResume() {
		//set the textureview
		_textureView = new BradavanTextureView(getActivity(), this);
		((ViewGroup)getView()).addView(_textureView);

		// The view is added before super.onResume, unlike RenderingFragment, which adds it
		// afterwards.
		super.onResume();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		//let's tell both textureview and recognition manager about the touch pressed
		//one will decide if it is a touch for video asset (draggable) and other if it is for button/3d assets
		boolean rm_ev = false, tv_ev = false;
		// Both handlers always receive the event, even when the first one consumes it.
		if (_recognitionManager != null)
			rm_ev = _recognitionManager.onTouch(v, event);
		if (_textureView != null)
			tv_ev = _textureView.onTouch(v, event);
		return (rm_ev || tv_ev);
	}
		
	@Override
	public void onPause() {
		// Assumes onResume ran, since _textureView is dereferenced without a null check.
		super.onPause();
		((ViewGroup)getView()).removeView(_textureView);
		_textureView.setVisibility(View.INVISIBLE);
		_textureView = null;
		RenderingNativeWrapper.StopAllAudioVideos2();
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
