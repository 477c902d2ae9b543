/*
 * Runs a continuous render loop on its own thread for a TextureView. The view starts a GLThread
 * when its SurfaceTexture becomes available, forwards size changes to it, and stops it by joining
 * when the texture is destroyed or the view is detached. The thread owns the EGL display, context
 * and window surface. Each pass reads the size under the thread's lock, creates a context if there
 * is none, calls onSurfaceChanged and onDrawFrame, then swaps buffers. A lost context is torn down
 * and rebuilt on the next pass, and the finally block releases everything once _done is seen.
 */
package com.bradavan.ar.rendering;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * TextureView with its own GL thread, in the manner of GLSurfaceView: while the view's
 * SurfaceTexture exists, the thread keeps an EGL context current on it and renders continuously.
 * The context factory and config chooser must be set before the surface becomes available.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);
        void onSurfaceChanged(GL10 gl, int width, int height);
        /** Called on the GL thread with the context still current, before it is destroyed. */
        void onSurfaceDestroyed();
        void onDrawFrame(GL10 gl);
    }

    public interface EGLContextFactory {
        EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig);
        void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
    }

    public interface EGLConfigChooser {
        EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
    }

    private Renderer _renderer;
    private EGLContextFactory _contextFactory;
    private EGLConfigChooser _configChooser;
    private GLThread _glThread;

    public GLTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void setRenderer(Renderer renderer) { _renderer = renderer; }

    public void setEGLContextFactory(EGLContextFactory factory) { _contextFactory = factory; }

    public void setEGLConfigChooser(EGLConfigChooser configChooser) { _configChooser = configChooser; }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The thread gets the initial size, so its first pass calls onSurfaceChanged with it.
        _glThread = new GLThread(surface, width, height);
        _glThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // _glThread is null before the texture is available and after the thread is stopped. The
        // thread picks up the new size on its next pass.
        if (_glThread != null) _glThread.resize(width, height);
    }

    /**
     * Blocks until the GL thread has torn down its context, then lets the view release the texture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets TextureView release the SurfaceTexture, which is fine because finish
        // has already joined the thread that destroyed the EGL surface on it.
        stopGLThread();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {}

    @Override
    protected void onDetachedFromWindow() {
        // If the texture callback already stopped the thread, _glThread is null and this call
        // returns at once.
        stopGLThread();
        super.onDetachedFromWindow();
    }

    /**
     * Runs on the UI thread and blocks until the GL thread exits. Clearing the field afterwards
     * makes later calls no-ops.
     */
    private void stopGLThread() {
        if (_glThread == null) return;
        _glThread.finish();
        _glThread = null;
    }

    private class GLThread extends Thread {
        private final SurfaceTexture _surface;
        private int _width, _height;
        /**
         * The UI thread writes _width, _height, _sizeChanged and _done, and the GL thread reads
         * them, always under this object's lock.
         */
        private boolean _sizeChanged = true, _done = false;
        private EGL10 _egl;
        private EGLDisplay _display;
        private EGLContext _context;
        private EGLSurface _eglSurface;

        GLThread(SurfaceTexture surface, int width, int height) {
            super("GLTextureView");
            _surface = surface;
            _width = width;
            _height = height;
        }

        synchronized void resize(int width, int height) {
            _width = width;
            _height = height;
            _sizeChanged = true;
        }

        /**
         * The loop checks _done once per pass, so finish waits for at most the frame in progress
         * plus teardown. If the caller is interrupted, join returns early and the interrupt flag
         * is restored.
         */
        void finish() {
            synchronized (this) { _done = true; }
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            _egl = (EGL10) EGLContext.getEGL();
            _display = _egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            _egl.eglInitialize(_display, new int[2]);
            EGLConfig config = _configChooser.chooseConfig(_egl, _display);
            // A chooser that returns null ends the thread here, before any context exists.
            if (config == null) throw new IllegalArgumentException("No EGL config matches the requested buffer sizes");
            try {
                while (true) {
                    int width, height;
                    boolean sizeChanged;
                    // The size and flag are copied under the lock so a concurrent resize is never
                    // half-read. Drawing happens outside the lock, so resize and finish never wait
                    // on a frame.
                    synchronized (this) {
                        if (_done) break;
                        width = _width;
                        height = _height;
                        sizeChanged = _sizeChanged;
                        _sizeChanged = false;
                    }
                    if (_context == null) {
                        // A new context (first one or after a loss) needs the renderer set up again.
                        _context = _contextFactory.createContext(_egl, _display, config);
                        _eglSurface = _egl.eglCreateWindowSurface(_display, config, _surface, null);
                        _egl.eglMakeCurrent(_display, _eglSurface, _eglSurface, _context);
                        _renderer.onSurfaceCreated((GL10) _context.getGL(), config);
                        sizeChanged = true;
                    }
                    GL10 gl = (GL10) _context.getGL();
                    if (sizeChanged) _renderer.onSurfaceChanged(gl, width, height);
                    _renderer.onDrawFrame(gl);
                    // Only EGL_CONTEXT_LOST triggers teardown; other swap failures keep the
                    // context, and the loop simply draws again.
                    if (!_egl.eglSwapBuffers(_display, _eglSurface) && _egl.eglGetError() == EGL11.EGL_CONTEXT_LOST)
                        destroyContext();
                }
            } finally {
                // Also runs if the renderer throws. It does nothing if the context was already
                // destroyed after a loss.
                destroyContext();
                _egl.eglTerminate(_display);
            }
        }

        /**
         * The renderer frees its GL objects while the context is still current. The context is
         * then unbound before the surface and context are destroyed. Setting _context to null
         * makes repeated calls harmless.
         */
        private void destroyContext() {
            if (_context == null) return;
            _renderer.onSurfaceDestroyed();
            _egl.eglMakeCurrent(_display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            _egl.eglDestroySurface(_display, _eglSurface);
            _contextFactory.destroyContext(_egl, _display, _context);
            _context = null;
        }
    }
}
