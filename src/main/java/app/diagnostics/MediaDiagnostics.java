package app.diagnostics;

import app.cache.net.ReceiverState;
import app.capability.PlaybackSnapshot2;

/** Checks that player-UI diagnostics describe the media of the runtime's current state. */
public final class MediaDiagnostics {
    private MediaDiagnostics() {
    }

    /** True when the state has media and the diagnostics report its uri (the screen sends its source URL as tag). */
    public static boolean matchesMedia(ReceiverState state, PlaybackSnapshot2 diagnostics) {
        if (state == null || diagnostics == null || state.media == null) {
            return false;
        }
        String uri = state.media.uri == null ? "" : state.media.uri;
        return uri.equals(diagnostics.tag == null ? "" : diagnostics.tag);
    }
}
