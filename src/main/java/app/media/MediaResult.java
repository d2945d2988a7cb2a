package app.media;

import app.playback.CodecChannel;

/** A codec adapter a MediaSourceFactory creates: the synchronous or the asynchronous one. */
public interface MediaResult extends CodecChannel {
}
