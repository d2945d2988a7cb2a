// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.UnrecognizedInputFormatException (no registry serves
// ExoPlayer): only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.ParserException;

/** None of the extractors could read the stream. */
public class UnrecognizedInputFormatException extends ParserException {

    public UnrecognizedInputFormatException(String message) {
        super(message, null, false);
    }
}
