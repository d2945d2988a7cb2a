/*
 * Bridges SurfaceTexture frame callbacks to a renderer. Each new frame sets the renderer's
 * frameAvailable flag under its frameLock and wakes every thread waiting there.
 */
package com.pelvilia.receiver.player.iosusb;

import android.graphics.SurfaceTexture;

/** 有新帧时唤醒在帧锁上等待的渲染器。 */
public final class IosUsbFrameListener implements SurfaceTexture.OnFrameAvailableListener {
    public final OesFrameRenderer target;

    public IosUsbFrameListener(OesFrameRenderer target) { this.target = target; }

    @Override public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (target.frameLock) {
            target.frameAvailable = true;
            target.frameLock.notifyAll();
        }
    }
}
