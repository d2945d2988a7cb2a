/*
 * Runnable that calls IosUsbController.startSession with the arguments captured at construction;
 * both mode branches make the same call. startSession posts one of these 50 ms later while the
 * pairing worker is still alive, and the captured generation turns a retry into a no-op once a
 * newer connect or a detach has changed it.
 */
package com.pelvilia.receiver.player.iosusb;

import android.content.Context;

import app.cache.net.MirrorProvider;

public final class IosUsbConnectTask implements Runnable {
    public final Context context;
    public final MirrorProvider sink;
    public final long generation;
    public final EncryptedPayload device;
    public final String name;
    public final int mode;

    public IosUsbConnectTask(Context context, MirrorProvider sink, long generation, EncryptedPayload device,
                      String name, int mode) {
        this.mode = mode;
        this.context = context;
        this.sink = sink;
        this.generation = generation;
        this.device = device;
        this.name = name;
    }

    @Override
	public final void run() {
        switch (mode) {
            case 0:
        IosUsbController.startSession(context, sink, generation, device, name);
                break;
            default:
        IosUsbController.startSession(context, sink, generation, device, name);
                break;
        }
    }
}
