/*
 * Two volatile switches, both starting true, are reported through SessionFlags: sendable as
 * isReady and receivable as isStarted. Writes from one thread are seen directly by readers on
 * others.
 */
package app.cast;

import app.capability.SessionFlags;

public final class FlagState implements SessionFlags {
    public volatile boolean sendable = true;
    public volatile boolean receivable = true;

    @Override
    public boolean isReady() {
        return sendable;
    }

    @Override
    public boolean isStarted() {
        return receivable;
    }
}
