/*
 * Places a GLSurfaceView, driven by SrGlRenderer and redrawn on request, inside a black frame,
 * sized to fit the video's aspect ratio and centred. Once surfaceReady, surface and callback are
 * all set, pushSurface gives the current surface and output size to the PlayerView reached through
 * the callback's PlayerControlBridge, and has it refresh its video layer. lastSurface, lastWidth
 * and lastHeight keep duplicate pushes out. resetSurface clears them to force the next push. Size
 * and teardown work reaches the GL thread through queueEvent. The frame counters read by the stats
 * getters live in the renderer.
 */
package app.player.ui;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.capability.VideoFormat;
import app.cast.timer.DispatchTask;
import app.task.RuntimeStateHolder;
import receiver.support.ReceiverSupport;

/** View hosting the GL super-resolution render pipeline. */
public final class SuperResolutionView extends FrameLayout {
  public final GLSurfaceView glView;
  public final SrGlRenderer renderFlow;
  public VideoFormat videoSize = VideoFormat.DEFAULT;
  public SurfaceSize outputSize;
  public FrameCallback callback;
  public Surface surface;
  public boolean surfaceReady;
  public Surface lastSurface;
  public int lastWidth;
  public int lastHeight;
  /** Set once the renderer has a frame for the current media; cleared when new media loads. */
  public boolean frameReady;
  /** The last frame kept for the current media, dropped when new media loads. */
  public Object lastFrame;

  public SuperResolutionView(Context context) {
    super(context, null);
    setBackgroundColor(Color.BLACK);
    renderFlow = new SrGlRenderer(new RuntimeStateHolder(17, this));
    glView = new GLSurfaceView(context);
    EglConfigFactory eglFactory = new EglConfigFactory();
    glView.setEGLConfigChooser(eglFactory);
    glView.setEGLContextFactory(eglFactory);
    // Keeping the EGL context across pause stops GL resources from being rebuilt each time the
    // view resumes.
    glView.setPreserveEGLContextOnPause(true);
    glView.setRenderer(renderFlow);
    glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    glView.getHolder().addCallback(new SurfaceCallback(this, 0));
    addView(
        glView,
        new LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER));
  }

  public final void updateLayout() {
    int w = getWidth();
    int h = getHeight();
    // Does nothing before the view has a measured size; onSizeChanged calls this again later.
    if (w <= 0 || h <= 0) {
      return;
    }
    SurfaceSize next =
        ReceiverSupport.computeAspectFitSize(w, h, videoSize);
    SurfaceSize prev = outputSize;
    if (prev == null || prev.width != next.width || prev.height != next.height) {
      outputSize = next;
    }
    LayoutParams lp = (LayoutParams) glView.getLayoutParams();
    // setLayoutParams, which asks for a new layout, is only called when the size or gravity
    // changes.
    if (lp.width != next.width || lp.height != next.height || lp.gravity != Gravity.CENTER) {
      lp.width = next.width;
      lp.height = next.height;
      lp.gravity = Gravity.CENTER;
      glView.setLayoutParams(lp);
    }
    pushSurface("enhancedSurfaceLayout");
  }

  public final void resetSurface() {
    lastSurface = null;
    lastWidth = 0;
    lastHeight = 0;
  }

  public final void pushSurface(String reason) {
    // Does nothing until all three are set, so calls made earlier are dropped until a later
    // layout, callback or size change.
    if (!surfaceReady || surface == null || callback == null) {
      return;
    }
    SurfaceSize size = outputSize;
    if (size == null) {
      return;
    }
    Surface s = surface;
    int w = size.width;
    int h = size.height;
    // The PlayerView is told only when the surface object or its size differs from the last push.
    boolean same = s == lastSurface && w == lastWidth && h == lastHeight;
    if (same) {
      return;
    }
    lastSurface = s;
    lastWidth = w;
    lastHeight = h;
    // The callback must be a PlayerControlBridge, or this cast fails.
    PlayerView player = ((PlayerControlBridge) callback).host;
    player.enhancedSurface = s;
    // Negative sizes are clamped to 0 before they reach the player.
    player.enhancedSurfaceWidth = Math.max(0, w);
    player.enhancedSurfaceHeight = Math.max(0, h);
    player.refreshVideoLayerFor(reason);
  }

  /** Restarts the frame counters for new media, so frame age and arrivals count from it. */
  public void resetFrame() {
    renderFlow.frameArrivals = 0L;
    renderFlow.lastFrameUptime = 0L;
  }

  public long getFrameAvailableCount() {
    return renderFlow.frameArrivals;
  }

  public long getLastFrameAgeMs() {
    // Returns -1 before any frame has arrived. For example, a last frame at uptime 1000 ms read at
    // 1250 ms gives 250.
    return renderFlow.lastFrameUptime == 0L ? -1L : SystemClock.uptimeMillis() - renderFlow.lastFrameUptime;
  }

  public String getRenderFlowStats() {
    long age = renderFlow.lastFrameUptime == 0L ? -1L : SystemClock.uptimeMillis() - renderFlow.lastFrameUptime;
    StringBuilder stringBuilder = new StringBuilder("avail=");
    stringBuilder.append(renderFlow.frameArrivals);
    stringBuilder.append(" draw=");
    stringBuilder.append(renderFlow.drawCount);
    stringBuilder.append(" tex=");
    stringBuilder.append(renderFlow.updateCount);
    stringBuilder.append(" ageMs=").append(age).append(" chain=");
    stringBuilder.append(renderFlow.srActive);
    stringBuilder.append(" reason=");
    stringBuilder.append(renderFlow.fallbackReason == null ? "" : renderFlow.fallbackReason);
    stringBuilder.append(" outputError=");
    stringBuilder.append(renderFlow.errorReason == null ? "" : renderFlow.errorReason);
    return stringBuilder.toString();
  }

  public String getSuperResolutionFallbackReason() {
    return renderFlow.fallbackReason;
  }

  @Override
  public final void onDetachedFromWindow() {
    // The surface is cleared and the push cache reset, so nothing more is pushed after detach, and
    // the next attach pushes again. GL teardown is queued on the GL thread, and a RuntimeException
    // from queueEvent is ignored.
    surfaceReady = false;
    surface = null;
    resetSurface();
    DispatchTask r = new DispatchTask(10, this);
    GLSurfaceView gl = glView;
    if (gl != null) {
      try {
        gl.queueEvent(r);
      } catch (RuntimeException ignored) {
      }
    }
    super.onDetachedFromWindow();
  }

  @Override
  public final void onSizeChanged(int w, int h, int oldW, int oldH) {
    super.onSizeChanged(w, h, oldW, oldH);
    updateLayout();
  }

  public void setCallback(FrameCallback cb) {
    FrameCallback prev = callback;
    // A new callback resets the push cache, so it gets the current surface even if the surface and
    // size have not changed.
    if (prev != cb) {
      resetSurface();
    }
    callback = cb;
    pushSurface("enhancedSurfaceCallback");
  }

  public void setVideoSize(VideoFormat info) {
    VideoFormat normalized = info != null ? info : VideoFormat.DEFAULT;
    VideoFormat prev = videoSize;
    // Formats match by field as well as by reference. Float.compare treats two NaN ratios as
    // equal, so that case does not trigger a relayout either.
    boolean same =
        prev == normalized
            || (prev != null
                && normalized != null
                && prev.width == normalized.width
                && prev.height == normalized.height
                && prev.rotationDegrees == normalized.rotationDegrees
                && prev.projectionType == normalized.projectionType
                && Float.compare(prev.pixelWidthHeightRatio, normalized.pixelWidthHeightRatio) == 0);
    if (same) {
      return;
    }
    videoSize = normalized;
    updateLayout();
    // Relayout happens first. The clamped video size is then sent to the renderer on the GL
    // thread, and a RuntimeException from queueEvent is ignored.
    int w = Math.max(0, normalized.width);
    int h = Math.max(0, normalized.height);
    SurfaceSizeTask task = new SurfaceSizeTask(this, w, h);
    GLSurfaceView gl = glView;
    if (gl != null) {
      try {
        gl.queueEvent(task);
      } catch (RuntimeException ignored) {
      }
    }
  }

}
