/*
 * Hosts a GL texture view that asks for an OpenGL ES 2 context with an exact 5-6-5 colour buffer
 * and no alpha, using 24-bit depth when a config offers it, and drives a BradavanRenderer. The
 * constructor sets up EGL through init, installs the renderer and wires one GestureListener into
 * both a tap/scroll detector and a pinch detector. onTouch feeds each motion event to both
 * detectors. The listener turns taps, drags and pinches into native touch events under a shared
 * lock, and on taps that name a video asset it binds that video's texture and starts playback.
 */
package com.bradavan.ar.rendering;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bradavan.ar.rendering.video.Video;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * GL texture view owning a BradavanRenderer and turning touch gestures into native touch events.
 */
public class BradavanTextureView extends GLTextureView {
    private Context _context;
    private GestureDetector _gestureDetector = null;
    private ScaleGestureDetector _scaleDetector = null;
    /**
     * Serialises every ProcessTouchEvent call made by the gesture callbacks.
     */
    private Object inputMutex = new Object();
    private BradavanRenderer _renderer;
    /**
     * Notified from onAttachedToWindow.
     */
    IRenderStateListener _renderStateListener;

    public BradavanTextureView(Context context,
                              IRenderStateListener renderStateListener) {
        super(context);
        this._context = context;
        this._renderStateListener = renderStateListener;
        
        // Installs the EGL context factory and config chooser before the renderer is set, asking
        // for 24 depth bits and no stencil.
        init(true, 24, 0);
        this._renderer = new BradavanRenderer();
        this.setRenderer(_renderer);
        // The renderer draws only while IsActive is true, and it needs the context for its
        // rotation and screen size lookups in onSurfaceChanged.
        this._renderer.IsActive = true;
        this._renderer.setContext(context);
        this.setOpaque(true);
        // One listener serves both detectors, so the scale callbacks can hold back drags through
        // its isScaling flag.
        GestureListener gestureListener = new GestureListener();
		_gestureDetector = new GestureDetector(context, gestureListener);
        _scaleDetector = new ScaleGestureDetector(context, gestureListener);
    }

    /**
     * Start the image procsssing to the renderer.
     */
    public void StartImageProcessing() {
        if(this._renderer != null) {
            this._renderer.StartImageProcessing();
        }
    }
    /**
     * Stop the image procsssing to the renderer.
     */
    public void StopImageProcessing() {
        if(this._renderer != null) {
            this._renderer.StopImageProcessing();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Replaces the layout params with match-parent ones for the two supported parent types;
        // under any other parent the params are left as they are.
        if (this.getParent() instanceof FrameLayout) 
	        this.setLayoutParams(new FrameLayout.LayoutParams(
	        		ViewGroup.LayoutParams.MATCH_PARENT,
	                ViewGroup.LayoutParams.MATCH_PARENT,
	                Gravity.CENTER));
        else if (this.getParent() instanceof RelativeLayout) 
        	this.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

	public boolean onTouch(View v, MotionEvent event) {
        // The scale detector runs first, so onScaleBegin can set isScaling before the gesture
        // detector dispatches onScroll for the same event. The method returns true, consuming
        // every event.
        this._scaleDetector.onTouchEvent(event);
        this._gestureDetector.onTouchEvent(event);
        return true;
	}
	
	@Override
	protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this._renderStateListener.onCameraRenderReady();
	}

    /**
     * Initialize the GL texture view: sets the context factory and a config
     * chooser that selects the exact buffer we want.
     *
     * @param translucent Should we use a translucent background (currently unused).
     * @param depth Real bits of depth we really need
     * @param stencil Real bits of stencil we really need
     */
	public void init(boolean translucent, int depth, int stencil) {

        /* Setup the context factory for 2.0 rendering.
         * See ContextFactory class definition below
         */
        
        setEGLContextFactory(new ContextFactory());

        /* We need to choose an EGLConfig that matches the format of
         * our surface exactly. This is going to be done in our
         * custom config chooser. See ConfigChooser class definition
         * below.
         */
        setEGLConfigChooser(new ConfigChooser(5, 6, 5, 0, depth, stencil));
        
    }

    /**
     * Creates contexts with the client version attribute set to 2, that is OpenGL ES 2, sharing
     * with no other context. EGL errors before and after creation are logged, but the result is
     * returned either way.
     */
    private static class ContextFactory implements GLTextureView.EGLContextFactory {
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            checkEglError("Before eglCreateContext", egl);
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
            checkEglError("After eglCreateContext", egl);
            return context;
        }
        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        	egl.eglDestroyContext(display, context);
        }
    }

    /**
     * Drains every pending EGL error and logs each one in hex with the prompt, since eglGetError
     * reports one error per call until it returns EGL_SUCCESS.
     */
    private static void checkEglError(String prompt, EGL10 egl) {
        int error;
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            Log.e("PikkartCore3", String.format("%s: EGL error: 0x%x", prompt, error));
        }
    }

    /**
     * Picks a config with exactly the requested colour and alpha sizes and at least the requested
     * depth and stencil.
     */
    private static class ConfigChooser implements GLTextureView.EGLConfigChooser {

        public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
            this.mRedSize = r;
            this.mGreenSize = g;
            this.mBlueSize = b;
            this.mAlphaSize = a;
            this.mDepthSize = depth;
            this.mStencilSize = stencil;
        }

        /* This EGL config specification is used to specify 2.0 rendering.
         * We use a minimum size of 4 bits for red/green/blue, but will
         * perform actual matching in chooseConfig() below.
         */
        private static int EGL_OPENGL_ES2_BIT = 4;
        /**
         * Loose filter: at least 4 bits per colour channel and ES 2 renderable. The exact sizes
         * are enforced afterwards.
         */
        private static int[] s_configAttribs2 =
        {
            EGL10.EGL_RED_SIZE, 4,
            EGL10.EGL_GREEN_SIZE, 4,
            EGL10.EGL_BLUE_SIZE, 4,
            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL10.EGL_NONE
        };

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

        	/* Get the number of minimally matching EGL configurations
        	 */
            int[] num_config = new int[1];
            // This first call passes a null array only to learn how many configs match; the second
            // call fills an array of that size.
            egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);

            int numConfigs = num_config[0];

            // Having no matching config at all throws here instead of returning null.
            if (numConfigs <= 0) {
                throw new IllegalArgumentException("No matching EGL configs");
            }
            
            EGLConfig[] configs = new EGLConfig[numConfigs];
            
            /* Allocate then read the array of minimally matching EGL configs
             */
            egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);

            /* Now return the "best" one
             */
            return chooseConfig(egl, display, configs);
        }
        
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
        	
        	// This first pass only checks whether any config has exactly the requested depth. If
        	// none does, the required depth drops to 16, and since the field itself is
        	// overwritten, later calls on this chooser also use 16. Example: a request for 24 with
        	// configs of depth 16 and 24 keeps 24; configs of only 0 and 16 switch it to 16.
        	boolean supported = false;
        	for(EGLConfig config : configs) {
            	int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
            	if(d == this.mDepthSize){
            		supported=true;
            	}
            }
        	
        	
        	if(supported==false){
            	mDepthSize = 16;
            }
        	// Returns the first config, in EGL's order, whose depth and stencil are at least the
        	// required sizes and whose red, green, blue and alpha match exactly, e.g. 5, 6, 5, 0
        	// from init. If none qualifies the result is null.
        	for(EGLConfig config : configs) {
            	
            	int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
            	int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
            	
            	if((d >= mDepthSize && s >= mStencilSize)) {
            		
            		int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
            		int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                    int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                    int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
            		
                    if((r == mRedSize && g == mGreenSize && b == mBlueSize && a == mAlphaSize)) {
                		return config;
                    }
            	}
            }
            return null;
        }

        /**
         * Reuses the one-element mValue buffer for each query and returns defaultValue, which is 0
         * in every call here, when the attribute can't be read.
         */
        private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {

            if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
                return mValue[0];
            }
            return defaultValue;
        }

        protected int mRedSize;
        protected int mGreenSize;
        protected int mBlueSize;
        protected int mAlphaSize;
        protected int mDepthSize;
        protected int mStencilSize;
        private int[] mValue = new int[1];
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener
			implements ScaleGestureDetector.OnScaleGestureListener {
        /**
         * Last finger position, reset on each down and moved on after each drag, so drags are
         * reported as deltas between successive scroll events.
         */
        private float last_x, last_y;
        /**
         * True from scale begin until scale end or the next down; while it is set, scroll events
         * send nothing.
         */
        private boolean isScaling = false;
        
        @Override
    	public boolean onDown(final MotionEvent e) {
        	last_x = e.getX();
        	last_y = e.getY();
            isScaling = false;

	    	return false;
	    }
        
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
            float[] coords = new float[2];
            // View-relative coordinates, as for double tap and drag.
            coords[0] = e.getX();
            coords[1] = e.getY();
            String message = "";
            synchronized (inputMutex) {
            	message = RenderingNativeWrapper.ProcessTouchEvent("singletap",coords);
            }
            Log.e("BradavanAR", "Singletap Gesture message = " + message);
            // Any reply other than the text "null" is looked up as a video name. The map stays
            // locked while the texture is bound and playback starts.
            if (message.compareTo("null")!=0) {
                synchronized (RenderingNativeWrapper.VideoAssets) {
	                Video video = RenderingNativeWrapper.VideoAssets.get(message);
	             	if (video != null) {
	             		video.setGLTexture(RenderingNativeWrapper.GetExternTextureID(video.mVideoID));
	             		// While nothing is tracked, a single tap plays the video; while tracking,
	             		// it plays only if the video has reached its end.
	             		if (!RenderingNativeWrapper.IsTracking())
	             			video.play(false);
                        else if (video.ReachedEnd())
                            video.play(false);
	            	}
                }
            }
            return true;
		}

		@Override
		public boolean onDoubleTap (MotionEvent e) {
            float[] coords = new float[2];
            coords[0] = e.getX();
            coords[1] = e.getY();
            String message = "";
            synchronized (inputMutex) {
            	message = RenderingNativeWrapper.ProcessTouchEvent("doubletap",coords);
            }
            Log.e("BradavanAR", "Doubletap Gesture message = " + message);
            if (message.compareTo("null")!=0) {
                synchronized (RenderingNativeWrapper.VideoAssets) {
	             	Video video = RenderingNativeWrapper.VideoAssets.get(message);
	             	if (video != null) {
	             		video.setGLTexture(RenderingNativeWrapper.GetExternTextureID(video.mVideoID));
	             		// A double tap binds the texture and calls play(true) whatever the
	             		// tracking state.
	             		video.play(true);
	            	}
                }
            }
            return true;
		}

        @Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
            if(!isScaling) {
            	float[] coords = new float[2];
            	// Sends the movement since the last reported position, not the detector's distance
            	// arguments. For example, with last_x at 100 and e2 at 130, coords[0] is 30, and
            	// then last_x becomes 130.
            	coords[0] = e2.getX() - last_x;
            	coords[1] = e2.getY() - last_y;
            	String message = "";
            	synchronized (inputMutex) {
            		message = RenderingNativeWrapper.ProcessTouchEvent("drag",coords);
                }
                Log.e("BradavanAR", "Scroll Gesture message = " + message);
            	last_x = e2.getX();
            	last_y = e2.getY();
            }
            return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			isScaling = true;
            float scaleFactor = detector.getScaleFactor();
            if(detector.isInProgress()) {
            	// Scale events carry a single value, the factor since the previous scale callback,
            	// and are sent only while the gesture is in progress.
            	float[] coords = new float[1];
            	coords[0] = scaleFactor;
            	String message = "";
            	synchronized (inputMutex) {
                	message = RenderingNativeWrapper.ProcessTouchEvent("scale",coords);
                }
                Log.e("BradavanAR", "Scale Gesture message = " + message);
            }
            return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			isScaling = true;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// Clearing the flag lets scroll events report drags again; the next onDown also clears
			// it.
			isScaling = false;
		}
    }
}
