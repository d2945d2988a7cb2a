package com.pelvilia.receiver.airplay;

import android.graphics.SurfaceTexture;

// Runs the renderer's frame runnable whenever the surface texture has a new frame.
public final class FrameListener implements SurfaceTexture.OnFrameAvailableListener {
    public final GlRenderer owner;

    public FrameListener(GlRenderer owner) {
        this.owner = owner;
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // SurfaceTexture may deliver this callback on an arbitrary thread.
        this.owner.frameListener.run();
    }
}
