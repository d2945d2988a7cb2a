/*
 * Presents decoded frames on a Surface given at construction and keeps, for each frame, a
 * RenderSink that getSink() hands out. render() stores the frame token. onSeek(), which
 * AvcDecoderSession calls with its codec generation and release time, wraps that token with a
 * running ordinal. getSink() returns the sink only while its generation still equals
 * presentationTime. configure, render, stop and getSink go through getSurface(), which throws
 * after close() or once the surface is no longer valid.
 */
package com.pelvilia.receiver.airplay;

import android.view.Surface;

/** Renderer that draws straight into a caller-owned Surface. */
public final class DirectSurfaceOutput extends VideoRenderer {
    public final Surface surface;
    public volatile RenderSink lastFrame;
    public long frameCounter;
    // Token of the most recently rendered frame.
    public volatile long timestamp;
    public volatile boolean retired;

    public DirectSurfaceOutput(Surface surface) {
        if (surface == null || !surface.isValid()) {
            throw new IllegalArgumentException("reference Direct surface");
        }
        this.surface = surface;
    }

    @Override
    public void configure(int width, int height) {
        getSurface();
    }

    @Override
    public Surface getSurface() {
        if (retired || !surface.isValid()) {
            throw new IllegalStateException("reference Direct surface retired");
        }
        return surface;
    }

    @Override
    public void render(long token, int width, int height) {
        getSurface();
        timestamp = token;
    }

    @Override
    public void start() {}

    @Override
    public void onStart() {
        lastFrame = null;
    }

    @Override
    public void stop() {
        getSurface();
    }

    @Override
    public RenderSink getSink() {
        getSurface();
        RenderSink current = lastFrame;
        // Only a frame of the current presentation generation is handed out.
        return current != null && presentationTime == current.presentationTime
            ? current : null;
    }

    @Override
    public void onSeek(long pts, long releaseNs) {
        if (retired || presentationTime != pts) return;
        long ts = timestamp;
        long ord = ++frameCounter;
        lastFrame = new RenderSink(ts, ord, ord, releaseNs, pts);
    }

    @Override
    public void close() {
        // presentationTime 0 matches no configured generation (those start at 1), and retired
        // makes onSeek() return early and getSurface() throw.
        retired = true;
        presentationTime = 0;
        decodeTime = 0;
        onStart();
        lastFrame = null;
    }
}
