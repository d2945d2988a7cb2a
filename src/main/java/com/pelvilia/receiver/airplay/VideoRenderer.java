/*
 * Abstract renderer contract: subclasses supply start, stop, configure, render, getSink,
 * getSurface and close. onStart and onSeek do nothing by default and may be overridden. The two
 * timing fields are volatile for cross-thread reads.
 */
package com.pelvilia.receiver.airplay;

import android.view.Surface;

public abstract class VideoRenderer implements AutoCloseable {
    public volatile long decodeTime, presentationTime;

    public void onStart() {}

    public void onSeek(long NTP, long timeoutNs) {}

    public abstract void start();

    public abstract RenderSink getSink();

    public abstract void render(long presentationUs, int slot, int action);

    public abstract Surface getSurface();

    public abstract void stop();

    public abstract void configure(int width, int height);

    @Override
    public abstract void close();
}
