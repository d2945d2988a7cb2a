// Stand-in for ExoPlayer's com.google.android.exoplayer2.util.GlObjectsProvider (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.util;

import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import app.castplayer.TextureInfo;

/** Makes the EGL and GL objects of video frame processing. This build names its methods with letters. */
public interface GlObjectsProvider {

    /** createEglContext. */
    EGLContext k(EGLDisplay eglDisplay, int openGlVersion, int[] configAttributes) throws GlUtil.GlException;

    /** createEglSurface for a Surface or SurfaceTexture. */
    EGLSurface S(EGLDisplay eglDisplay, Object surface, int colorTransfer) throws GlUtil.GlException;

    /** createFocusedPlaceholderEglSurface. */
    EGLSurface j(EGLContext eglContext, EGLDisplay eglDisplay, int[] configAttributes) throws GlUtil.GlException;

    /** createBuffersForTexture. */
    TextureInfo s(int texId, int width, int height) throws GlUtil.GlException;

    /** Gives the texture's GL objects back; providers that own none keep this no-op. */
    default void releaseTexture(TextureInfo texture) {
    }
}
