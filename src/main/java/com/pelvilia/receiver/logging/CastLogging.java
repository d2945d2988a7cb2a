/*
 * Holds one shared log buffer and sink, and installs them into CastLog at most once, using lock to
 * guard the installed flag.
 */
package com.pelvilia.receiver.logging;

import app.cast.CastLog;

import app.log.LogBuffer;

import cast.extension.CastLogSink;

public final class CastLogging {
    public static final Object lock = new Object();

    public static final LogBuffer sink = new LogBuffer();

    public static final CastLogSink logTarget = new CastLogSink(1);

    public static boolean installed;

    /**
     * Installs the log sink once; later calls return without doing anything.
     */
    public static void install() {
        synchronized (lock) {
            if (installed) return;
            installed = true;
        }
        // Runs outside the lock, so a second caller can return before the first caller has
        // finished installing.
        CastLog.install(logTarget, sink);
    }
}
