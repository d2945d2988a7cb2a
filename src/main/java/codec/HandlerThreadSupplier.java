package codec;

import android.os.HandlerThread;

import app.castplayer.Util;

/**
 * Makes the handler threads of an asynchronous codec adapter for one track type: which 0 gives the
 * thread that receives the codec's callbacks, any other value the thread that queues input.
 */
public final class HandlerThreadSupplier {

    public final int trackType;

    public final int which;

    public HandlerThreadSupplier(int trackType, int which) {
        this.trackType = trackType;
        this.which = which;
    }

    /** A new, not yet started thread, named after the track type and its role. */
    public HandlerThread get() {
        String role = which == 0 ? "MediaCodecAsyncAdapter:" : "MediaCodecQueueingThread:";
        return new HandlerThread("ExoPlayer:" + role + Util.trackTypeName(trackType));
    }
}
