package com.pelvilia.receiver.airplay;

/**
 * The host side of a receiver: takes its callbacks for one generation without blocking.
 */
public interface Marker {
    /** A grant or request with this token ends: the host tears it down or hands it back. */
    void control(long token);

    /** A sender asks for admission with this token. */
    void frame(long token, boolean keyFrame);

    /** The video size of the stream with this token changed. */
    void size(long token, int w, int h, boolean submitted, boolean presented);
}
