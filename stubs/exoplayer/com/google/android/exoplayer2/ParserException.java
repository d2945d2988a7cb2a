// Stand-in for ExoPlayer's com.google.android.exoplayer2.ParserException (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2;

import java.io.IOException;

/** Input that could not be parsed. This build names its factories with short letters. */
public class ParserException extends IOException {

    /** Whether the content is malformed (rather than of an unsupported kind). */
    public final boolean contentIsMalformed;

    protected ParserException(String message, Throwable cause, boolean contentIsMalformed) {
        super(message, cause);
        this.contentIsMalformed = contentIsMalformed;
    }

    /** createForMalformedContainer. */
    public static ParserException a(String message, Throwable cause) {
        return new ParserException(message, cause, true);
    }

    /** createForMalformedManifest. */
    public static ParserException b(String message, Throwable cause) {
        return new ParserException(message, cause, true);
    }

    /** createForUnsupportedContainerFeature. */
    public static ParserException c(String message) {
        return new ParserException(message, null, false);
    }
}
