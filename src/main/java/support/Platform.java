package support;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.SystemClock;

import com.google.android.exoplayer2.util.GlUtil;

/**
 * Platform services of the player: the offset from the elapsed-realtime clock to wall time (loaded
 * once, under loaderLock, and read under valueLock), and the EGL/GL objects of frame processing.
 */
public final class Platform {

    public static final Object loaderLock = new Object();

    public static final Object valueLock = new Object();

    public static boolean initialized;

    /** Wall time minus elapsed realtime, in milliseconds. */
    public static long offsetMs;

    private Platform() {
    }

    /** The offset from elapsed realtime to wall time, as the device clock gives it. */
    public static long loadOffsetMs() {
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    private static EGLConfig chooseConfig(EGLDisplay display, int[] configAttributes) throws GlUtil.GlException {
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, count, 0) || count[0] <= 0 || configs[0] == null) {
            throw new GlUtil.GlException("eglChooseConfig failed");
        }
        return configs[0];
    }

    /** A window surface on a Surface or SurfaceTexture, RGBA8888. */
    public static EGLSurface createWindowSurface(EGLDisplay display, Object surface, int colorTransfer) throws GlUtil.GlException {
        int[] configAttributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_NONE};
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, chooseConfig(display, configAttributes), surface,
                new int[] {EGL14.EGL_NONE}, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new GlUtil.GlException("eglCreateWindowSurface failed, colorTransfer " + colorTransfer);
        }
        return eglSurface;
    }

    /** A 1x1 pbuffer surface made current with context, so GL calls have a target. */
    public static EGLSurface createPlaceholderSurface(EGLContext context, EGLDisplay display, int[] configAttributes) throws GlUtil.GlException {
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, chooseConfig(display, configAttributes),
                new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
            throw new GlUtil.GlException("eglCreatePbufferSurface failed");
        }
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw new GlUtil.GlException("eglMakeCurrent failed");
        }
        return surface;
    }

    /** An OpenGL ES context of the given version, sharing objects with shareContext. */
    public static EGLContext createContext(EGLContext shareContext, EGLDisplay display, int version, int[] configAttributes) throws GlUtil.GlException {
        EGLContext context = EGL14.eglCreateContext(display, chooseConfig(display, configAttributes), shareContext,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, version, EGL14.EGL_NONE}, 0);
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {
            throw new GlUtil.GlException("eglCreateContext failed, version " + version);
        }
        return context;
    }

    /** A framebuffer with texId as its color attachment. */
    public static int createFramebuffer(int texId) throws GlUtil.GlException {
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texId, 0);
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new GlUtil.GlException("framebuffer for texture " + texId + " failed: GL error " + error);
        }
        return ids[0];
    }

    /** Logs an error with its cause under the given tag. */
    public static void logError(String tag, String message, Throwable error) {
        android.util.Log.e(tag, message, error);
    }
}
