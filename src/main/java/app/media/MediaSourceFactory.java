package app.media;

import java.io.IOException;

/** Creates the codec adapter for one decoder configuration. */
public interface MediaSourceFactory {
    MediaResult createAdapter(MediaRequest request) throws IOException;
}
