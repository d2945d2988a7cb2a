package com.pelvilia.receiver.player.iosusb;

import app.cast.CastLog;

/** Log of wired iOS mirroring; failure codes go out as warnings of the ios-usb module. */
public final class MirrorLog {
    public static final CastLog log = new CastLog(true);

    private MirrorLog() {
    }

    public static void logFailure(String message) {
        log.warn("ios-usb", "failure", CastLog.sanitize(message));
    }
}
