package app.player.ui;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.Surface;

import app.task.RuntimeStateHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL renderer of the enhanced ("super-resolution") video path. The decoder draws into a Surface
 * over an external OES texture; each frame is drawn to the view through an edge-aware sharpening
 * filter sampled at the video's own texel size, so upscaled video keeps crisp edges. When the
 * sharpening program cannot be built the frame is drawn plain and fallbackReason says why.
 * The decoder surface is handed to the SuperResolutionView (the holder's payload) on the main
 * thread, which passes it on to the player.
 */
public final class SrGlRenderer implements GLSurfaceView.Renderer {
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";
    private static final String PLAIN_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES uTexture;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";
    private static final String SHARPEN_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES uTexture;\n"
            + "uniform vec2 uTexel;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(uTexture, vTexCoord);\n"
            + "  vec4 n = texture2D(uTexture, vTexCoord + vec2(0.0, -uTexel.y));\n"
            + "  vec4 s = texture2D(uTexture, vTexCoord + vec2(0.0, uTexel.y));\n"
            + "  vec4 w = texture2D(uTexture, vTexCoord + vec2(-uTexel.x, 0.0));\n"
            + "  vec4 e = texture2D(uTexture, vTexCoord + vec2(uTexel.x, 0.0));\n"
            + "  vec4 edge = 4.0 * c - n - s - w - e;\n"
            + "  gl_FragColor = vec4(clamp(c.rgb + 0.5 * edge.rgb, 0.0, 1.0), 1.0);\n"
            + "}\n";
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    public final RuntimeStateHolder listener;
    public volatile long frameArrivals;
    public volatile long lastFrameUptime;
    public volatile long drawCount;
    public volatile long updateCount;
    /** Whether frames go through the sharpening program. */
    public volatile boolean srActive;
    public volatile String fallbackReason;
    public volatile String errorReason;
    /** Moved by the player on each media change, so GL work queued for older media is told apart. */
    public volatile long pendingGeneration;

    private final FloatBuffer quad;
    private final float[] texMatrix = new float[16];
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private int textureId;
    private int program;
    private int videoWidth;
    private int videoHeight;
    private volatile boolean frameAvailable;

    public SrGlRenderer(RuntimeStateHolder listener) {
        this.listener = listener;
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        flush();
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        program = buildProgram(SHARPEN_SHADER);
        srActive = program != 0;
        if (program == 0) {
            fallbackReason = "sharpenProgramFailed";
            program = buildProgram(PLAIN_SHADER);
            if (program == 0) {
                errorReason = "programFailed";
            }
        } else {
            fallbackReason = null;
        }
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture texture) {
                frameArrivals++;
                lastFrameUptime = SystemClock.uptimeMillis();
                frameAvailable = true;
                SuperResolutionView view = owner();
                if (view != null) {
                    view.glView.requestRender();
                }
            }
        });
        surface = new Surface(surfaceTexture);
        final Surface published = surface;
        final SuperResolutionView view = owner();
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.surface = published;
                    view.surfaceReady = true;
                    view.pushSurface("enhancedSurfaceReady");
                }
            });
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        SurfaceTexture texture = surfaceTexture;
        if (texture == null || program == 0) {
            return;
        }
        if (frameAvailable) {
            frameAvailable = false;
            try {
                texture.updateTexImage();
                updateCount++;
            } catch (RuntimeException e) {
                errorReason = "updateTexImage:" + e.getClass().getSimpleName();
                return;
            }
        }
        texture.getTransformMatrix(texMatrix);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        int texel = GLES20.glGetUniformLocation(program, "uTexel");
        if (texel >= 0) {
            GLES20.glUniform2f(texel, 1f / Math.max(1, videoWidth), 1f / Math.max(1, videoHeight));
        }
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int coord = GLES20.glGetAttribLocation(program, "aTexCoord");
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(coord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coord);
        drawCount++;
    }

    /** GL thread: the decoded video size, for the filter's texel step. */
    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    /** GL thread: releases the decoder surface, its texture and the program. */
    public void flush() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
            textureId = 0;
        }
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        frameAvailable = false;
        srActive = false;
    }

    private SuperResolutionView owner() {
        Object payload = listener == null ? null : listener.payload;
        return payload instanceof SuperResolutionView ? (SuperResolutionView) payload : null;
    }

    private static int buildProgram(String fragmentSource) {
        int vertex = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vertex == 0 || fragment == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
