/*
 * Chooses, for each media request, between an asynchronous codec adapter and the default factory,
 * based on the platform SDK level and the int mode. The boolean flag is passed on to the
 * asynchronous codec. AudioWatchdog also uses instances as small result values, built through the
 * two-argument constructor, with mode holding an outcome code and enabled holding a flag.
 */
package cast.extension;

import app.cache.media.CodecFactory;
import app.castplayer.Assertions;
import app.castplayer.MimeTypes;
import app.castplayer.Util;
import app.media.DefaultMediaSourceFactory;
import app.media.MediaRequest;
import app.media.MediaResult;
import app.media.MediaSourceFactory;

import java.io.IOException;

public final class AdaptiveCodecFactory implements MediaSourceFactory {

    public int mode;
    public boolean enabled;

    /**
     * Kind 2 gives mode 0, so the asynchronous adapter is used only from API 31. Any other kind
     * gives mode 100, which matches neither 0 nor 1, so those requests go to the default factory.
     */
    public AdaptiveCodecFactory(int kind) {
        switch (kind) {
            case 2:
                mode = 0;
                return;
            default:
                mode = 100;
                return;
        }
    }

    public synchronized boolean isEnabled() { return enabled; }

    public synchronized void setEnabled(boolean enabled) { this.enabled = enabled; }

    /** Clamps the value to 0..100; the flag is set exactly when the result is zero. */
    public synchronized void setLevel(int mode) {
        // Example: setLevel(150) stores 100 and clears the flag, while setLevel(-5) stores 0 and
        // sets it.
        this.enabled = (this.mode = Math.max(0, Math.min(100, mode))) == 0;
    }

    @Override
    public MediaResult createAdapter(MediaRequest request) throws IOException {
        // Mode 1 always uses the asynchronous adapter from API 23; mode 0 only from API 31.
        if (Util.SDK_INT >= 23
                && (mode == 1 || (mode == 0 && Util.SDK_INT >= 31))) {
            int trackType = MimeTypes.getTrackType(request.format.sampleMimeType);
            Assertions.info(
                    "DMCodecAdapterFactory",
                    "Creating an asynchronous MediaCodec adapter for track type " + Util.trackTypeName(trackType));
            return new CodecFactory(trackType, enabled).createCodec(request);
        }
        // Reached for mode 0 below API 31, for every SDK below 23, and for any mode other than 0
        // or 1, such as 100.
        return new DefaultMediaSourceFactory().createAdapter(request);
    }

    /**
     * This constructor does no clamping, so mode can hold any code, such as the deny reasons
     * produced by AudioWatchdog.
     */
    public AdaptiveCodecFactory(int mode, boolean enabled) {
        this.mode = mode;
        this.enabled = enabled;
    }
}
