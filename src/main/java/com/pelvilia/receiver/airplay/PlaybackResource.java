package com.pelvilia.receiver.airplay;

/**
 * URL playback that the AirPlay session reports on and hands requests to.
 */
public interface PlaybackResource extends AutoCloseable {
    PlaybackInfo copyState();

    boolean offerRequest(int command, long id, double value, String url);
}
