package app.media;

import android.media.MediaCodec;

import app.playback.PlaybackAdapter;

import java.io.IOException;

/**
 * The default codec adapter factory: creates the named codec, configures and starts it, and wraps
 * it in the synchronous adapter (PlaybackAdapter kind 27). A codec that fails to configure or
 * start is released before the error is rethrown.
 */
public final class DefaultMediaSourceFactory implements MediaSourceFactory {
    @Override
    public MediaResult createAdapter(MediaRequest request) throws IOException {
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createByCodecName(request.codecInfo.name);
            codec.configure(request.mediaFormat, request.surface, request.crypto, 0);
            codec.start();
            return new PlaybackAdapter(codec);
        } catch (IOException | RuntimeException e) {
            if (codec != null) {
                codec.release();
            }
            throw e;
        }
    }
}
