/*
 * Draws the camera feed and the native rendering into a GL surface, handing all GL work to
 * RenderingNativeWrapper. Surface creation sets up the native camera and renderer at the native
 * processing size. A surface change works out the display rotation angles and the real screen size
 * and pushes them to native code. Each frame draws the camera image and, unless image processing
 * is stopped, the rendered frame. The cached sizes and Angle are written on surface change, read
 * each frame and zeroed on destroy.
 */
package com.bradavan.ar.rendering;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.lang.reflect.Method;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BradavanRenderer implements GLTextureView.Renderer {
	/**
	 * Sizes from the last surface change that was applied; Angle is the camera rotation passed to
	 * RenderCameraGL on every frame. All are zero until onSurfaceChanged runs, and zero again
	 * after onSurfaceDestroyed.
	 */
	private int CameraWidth, CameraHeight, ScreenWidth, ScreenHeight, ViewportWidth, ViewportHeight, Angle;
	/**
	 * Public gate checked at the top of onDrawFrame; while it is false no drawing happens at all.
	 */
	public boolean IsActive = false;
	private Context _context;
	/**
	 * Starts true, so each frame runs RenderFrameW until StopImageProcessing is called.
	 */
	private boolean do_image_processing = true;
	
	/**
	 * Must be set before the first onSurfaceChanged, which reads the window manager and the
	 * configuration through this context.
	 */
	public void setContext(Context ctx) {
		_context = ctx;
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		CameraWidth = RenderingNativeWrapper.ProcessWidth();
		CameraHeight = RenderingNativeWrapper.ProcessHeight();
		RenderingNativeWrapper.ForceInitCameraGL(CameraWidth,CameraHeight);
		RenderingNativeWrapper.InitRenderingW();
	}
	
	@Override
	public void onSurfaceChanged(GL10 unused, int viewportWidth, int viewportHeight) {
		// Only the width is compared, so a height change with the same width is ignored. Because
		// onSurfaceDestroyed zeroes ViewportWidth, the first change after a new surface is always
		// applied unless its width is zero.
		if (ViewportWidth == viewportWidth) return;
		int angle, rotationAngle, screenRotation;
		WindowManager lWindowManager = (WindowManager)_context.getSystemService(Context.WINDOW_SERVICE);
		Display lDisplay = lWindowManager.getDefaultDisplay();
        screenRotation = lDisplay.getRotation();

        // angle goes to per-frame camera drawing and rotationAngle only to UpdateRenderingW. For
        // example, portrait at ROTATION_0 gives angle 90 and rotationAngle 0, while landscape at
        // ROTATION_90 gives angle 0 and rotationAngle 270.
        if (_context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        switch (screenRotation) {
	        	case Surface.ROTATION_90:
	        		angle = 0;
	        		rotationAngle = 270;
	        		break;
	        	case Surface.ROTATION_180:
	        		angle = 180;
	        		rotationAngle = 180;
	        		break;
	        	case Surface.ROTATION_270:
	        		angle = 180;
	        		rotationAngle = 90;
	        		break;
	        	default:
	        		angle = 0;
	        		rotationAngle = 0;
	        		break;
	       	}
		} else {
			switch (screenRotation) {
	        	case Surface.ROTATION_0:
	        		angle = 90;
	        		rotationAngle = 0;
	        		break;
	        	case Surface.ROTATION_90:
	        		angle = 270;
	        		rotationAngle = 270;
	        		break;
	        	case Surface.ROTATION_180:
	        		angle = 270;
	        		rotationAngle = 180;
	        		break;
	        	case Surface.ROTATION_270:
	        		angle = 90;
	        		rotationAngle = 90;
	        		break;
	        	default:
	        		angle = 0;
	        		rotationAngle = 0;
	        		break;
	       	}
		}
		
		int realWidth;
		int realHeight;

		//getRealMetrics is only available with API level 17 and +
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			DisplayMetrics metrics = new DisplayMetrics();
		    lDisplay.getRealMetrics(metrics);
		    realWidth = metrics.widthPixels;
		    realHeight = metrics.heightPixels;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        //reflection for this weird in-between time
	    	try {
	    	    Method mGetRawH = Display.class.getMethod("getRawHeight");
	    	    Method mGetRawW = Display.class.getMethod("getRawWidth");
	    	    realWidth = (Integer) mGetRawW.invoke(lDisplay);
	    	    realHeight = (Integer) mGetRawH.invoke(lDisplay);
	    	} catch (Exception e) {
	    	    //this may not be 100% accurate, but it's all we've got
	    	    realWidth = lDisplay.getWidth();
	    	    realHeight = lDisplay.getHeight();
	    	}	
	    } else {
			//This should be close, as lower API devices should not have window navigation bars
			realWidth = lDisplay.getWidth();
			realHeight = lDisplay.getHeight();
		}
		
		CameraWidth = RenderingNativeWrapper.ProcessWidth();
		CameraHeight = RenderingNativeWrapper.ProcessHeight();
		ScreenWidth = realWidth;
		ScreenHeight = realHeight;
		ViewportWidth = viewportWidth;
		ViewportHeight = viewportHeight;
		Angle = angle;
		RenderingNativeWrapper.UpdateRenderingW(CameraWidth,CameraHeight,ScreenWidth,ScreenHeight,viewportWidth,viewportHeight,angle,rotationAngle);
		Log.e("Sizes", CameraWidth + "x" + CameraHeight + " " + ScreenWidth + "x" + ScreenHeight + " " + ViewportWidth + "x" + ViewportHeight + " " + Angle + "\u00b0");
    }

	@Override
	public void onSurfaceDestroyed() {
		CameraWidth = 0;
		CameraHeight = 0;
		ScreenWidth = 0;
		ScreenHeight = 0;
		ViewportWidth = 0;
		ViewportHeight = 0;
		Angle = 0;
		// Zeroing the cached sizes lets the next onSurfaceChanged pass the width check and
		// reconfigure native rendering.
		RenderingNativeWrapper.ResetRendering();
	}
	
	/**
	 * Start the image procsssing to the renderer.
	 */
	public void StartImageProcessing() {
		this.do_image_processing = true;
	}
	/**
	 * Stop the image procsssing to the renderer.
	 */
	public void StopImageProcessing() {
		this.do_image_processing = false;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (!IsActive) return;
		// Clear the depth buffer
        gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
        
        // The camera image is drawn on every active frame; RenderFrameW follows only while image
        // processing is enabled.
        RenderingNativeWrapper.RenderCameraGL(ViewportWidth,ViewportHeight,Angle);
        if (this.do_image_processing)
			RenderingNativeWrapper.RenderFrameW();
	} 
}
