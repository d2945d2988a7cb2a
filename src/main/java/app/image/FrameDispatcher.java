/*
 * Choreographer frame callback whose kind picks the target: 0 applies an ImageRenderer's queued
 * viewport, 1 drives a TextureRenderView's draw loop, and any other value drives a RenderView's.
 * For the two views, the callback re-posts itself each frame while their scheduler stays active
 * and drawing is allowed. A boolean on the view keeps at most one post outstanding.
 */
package app.image;

import android.view.Choreographer;

import app.overlay.RenderView;
import app.overlay.TextureRenderView;
import app.update.ConnectionGuard;
import cast.extension.CastHandler;
import fenribex.FenriBexEngine;

public final class FrameDispatcher implements Choreographer.FrameCallback {
    public final int kind;
    public final Object target;

    public FrameDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void doFrame(long timeNanos) {
        switch (kind) {
            case 0:
                ImageRenderer renderer = (ImageRenderer) target;
                // Cleared first so the renderer can post a new callback for later viewports.
                renderer.frameCallbackPosted = false;
                if (renderer.active)
                {
                    PendingFrame pending = renderer.pendingFrame;
                    if (pending != null)
                    {
                        // The pending frame is consumed once; a frame queued after this one waits
                        // for the next callback.
                        renderer.pendingFrame = null;
                        ImageRenderer.applyMatrix(renderer, pending.viewport);
                        CastHandler decoder = ((ImageRenderer) target).decoder;
                        if (decoder != null && pending.timestamp > 0)
                        {
                            // Frame time is converted to microseconds, e.g. 16_000_000 ns becomes
                            // 16_000 µs.
                            long realPtsUs = timeNanos / 1000L;
                            FenriBexEngine reporter = (FenriBexEngine) decoder.payload;
                            synchronized (reporter.lock)
                            {
                                 // Only a sequence number newer than the last applied one is
                                 // reported, and only while a session exists, so a repeated or
                                 // older timestamp is never sent twice.
                                 if (reporter.session != null && pending.timestamp > reporter.appliedSeq && realPtsUs > 0)
                                {
                                    reporter.appliedSeq = pending.timestamp;
                                    reporter.pendingAppliedSeq = pending.timestamp;
                                    reporter.measuredTimeUs = realPtsUs;
                                    reporter.sendViewportApplied();
                                }
                            }
                        }
                    }
                }
                return;
            case 1:
                TextureRenderView surfaceView = (TextureRenderView) target;
                // Here paused acts as the "callback posted" flag: it is cleared on entry and set
                // again just before re-posting.
                surfaceView.paused = false;
                if (!surfaceView.canDraw())
                {
                    return;
                }
                // Any int modulo 1 is 0, so finishAndRelease runs on every frame that gets this
                // far.
                if (surfaceView.frameCount++ % 1 == 0)
                {
                    surfaceView.scheduler.finishAndRelease();
                }
                ConnectionGuard renderWorker = surfaceView.scheduler;
                boolean workerActive;
                synchronized (renderWorker)
                {
                    workerActive = renderWorker.active;
                }
                // canDraw and paused are checked again after finishAndRelease, so a view that
                // stopped drawing or was re-posted meanwhile is not posted twice.
                if (workerActive && surfaceView.canDraw() && !surfaceView.paused)
                {
                    surfaceView.paused = true;
                    Choreographer.getInstance().postFrameCallback(surfaceView.frameCallback);
                }
                return;
            default:
                RenderView view = (RenderView) target;
                // Same loop as kind 1, with dirty as the posted flag and releaseGate deciding
                // whether drawing is allowed.
                view.dirty = false;
                if (!view.releaseGate.isAllowed())
                {
                    return;
                }
                if (view.unusedCounter++ % 1 == 0)
                {
                    view.scheduler.finishAndRelease();
                }
                ConnectionGuard scheduler = view.scheduler;
                boolean active;
                synchronized (scheduler)
                {
                    active = scheduler.active;
                }
                if (active && view.releaseGate.isAllowed() && !view.dirty) {
                    view.dirty = true;
                    Choreographer.getInstance().postFrameCallback(view.frameCallback);
                }
        }

    }
}
