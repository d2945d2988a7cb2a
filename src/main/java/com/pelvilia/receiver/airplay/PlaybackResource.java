package com.pelvilia.receiver.airplay;

/**
 * Adds nothing beyond AutoCloseable.
 */
public interface PlaybackResource extends AutoCloseable {}
