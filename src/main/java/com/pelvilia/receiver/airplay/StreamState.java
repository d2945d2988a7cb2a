package com.pelvilia.receiver.airplay;

/**
 * The state a legacy PCM device reports for its stream; IDLE until the device says otherwise.
 */
public enum StreamState {
    IDLE
}
