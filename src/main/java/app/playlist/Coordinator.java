package app.playlist;

/** How a media playlist may be reloaded as a delta update (EXT-X-SKIP); MediaPlaylist only carries it. */
public final class Coordinator {
}
