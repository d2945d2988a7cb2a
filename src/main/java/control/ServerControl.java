package control;

/** The server's low-latency controls of a media playlist (EXT-X-SERVER-CONTROL); MediaPlaylist only carries it. */
public final class ServerControl {
}
