/*
 * Chooses an RGBA 8-bit window EGL config and creates a matching context for GLSurfaceView,
 * preferring a version 3 context and falling back to version 2. chooseConfig must run before
 * createContext, because it sets useEnhancedConfig, which decides whether a version 3 context is
 * tried. If neither level works, an IllegalStateException is thrown.
 */
package app.player.ui;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public final class EglConfigFactory implements GLSurfaceView.EGLConfigChooser, GLSurfaceView.EGLContextFactory {
    // EGL_OPENGL_ES2_BIT | EGL_OPENGL_ES3_BIT_KHR
    private static final int RENDERABLE_ES2_ES3 = 68;
    private static final int MIN_RED = 8;
    private static final int MIN_GREEN = 8;
    private static final int MIN_BLUE = 8;
    private static final int MIN_ALPHA = 8;

    public boolean useEnhancedConfig;

    public static EGLConfig findConfig(EGL10 egl, EGLDisplay display, int renderableType) {
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for one config; EGL treats the size attributes as minimums, so the config returned
        // may have larger channels.
        boolean ok = egl.eglChooseConfig(display, new int[]{
                EGL10.EGL_RED_SIZE, MIN_RED,
                EGL10.EGL_GREEN_SIZE, MIN_GREEN,
                EGL10.EGL_BLUE_SIZE, MIN_BLUE,
                EGL10.EGL_ALPHA_SIZE, MIN_ALPHA,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
                EGL10.EGL_RENDERABLE_TYPE, renderableType,
                EGL10.EGL_NONE
        }, configs, 1, count);
        // Reads and discards the EGL error, so a failed choose leaves no error for the next
        // eglGetError caller.
        egl.eglGetError();
        if (!ok || count[0] <= 0) return null;
        return configs[0];
    }

    public static EGLContext tryCreateContext(EGL10 egl, EGLDisplay display,
                                              EGLConfig config, int clientVersion) {
        int[] attrs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion,
                EGL10.EGL_NONE
        };
        EGLContext ctx = egl.eglCreateContext(display, config,
                EGL10.EGL_NO_CONTEXT, attrs);
        // The error is read right after creation, so a non-null context created with an error is
        // still rejected and destroyed.
        int err = egl.eglGetError();
        if (ctx != null && ctx != EGL10.EGL_NO_CONTEXT && err == EGL10.EGL_SUCCESS) {
            return ctx;
        }
        if (ctx != null && ctx != EGL10.EGL_NO_CONTEXT) {
            egl.eglDestroyContext(display, ctx);
        }
        return null;
    }

    @Override
    public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        EGLConfig config = findConfig(egl, display, RENDERABLE_ES2_ES3);
        // Set true only when the first query finds a config, so a config from the ES 2 fallback
        // never gets a version 3 context attempt.
        useEnhancedConfig = config != null;

        if (config == null) {
            config = findConfig(egl, display, EGL14.EGL_OPENGL_ES2_BIT);
        }

        if (config == null) {
            throw new IllegalStateException("enhanced-egl-config");
        }
        return config;
    }

    @Override
    public final EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
        // If the version 3 attempt fails, the code falls through to a version 2 context on the
        // same config.
        if (useEnhancedConfig) {
            EGLContext ctx = tryCreateContext(egl, display, config, 3);
            if (ctx != null) return ctx;
        }

        EGLContext ctx = tryCreateContext(egl, display, config, 2);
        if (ctx != null) return ctx;

        throw new IllegalStateException("enhanced-egl-context");
    }

    @Override
    public final void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        egl.eglDestroyContext(display, context);
    }
}
