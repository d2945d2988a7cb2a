// Stand-in for ExoPlayer's com.google.android.exoplayer2.extractor.ExtractorInput (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.extractor;

import java.io.IOException;

import loader.DataReader;

/**
 * Bytes read from a media stream. A read position moves as bytes are read or skipped; a peek
 * position, at or after it, moves as bytes are peeked, and is reset to the read position. This
 * build names its methods with short letters; each says what it is.
 */
public interface ExtractorInput extends DataReader {

    /** The same as {@link #M}: reads up to length bytes; the count read, or -1 at the end of input. */
    @Override
    default int read(byte[] buffer, int offset, int length) throws IOException {
        return M(buffer, offset, length);
    }

    /** read: reads up to length bytes; the count read, or -1 at the end of input. */
    int M(byte[] buffer, int offset, int length) throws IOException;

    /** readFully: false when the input ends before the first byte and allowEndOfInput is set. */
    boolean t(byte[] buffer, int offset, int length, boolean allowEndOfInput) throws IOException;

    /** readFully. */
    void S(byte[] buffer, int offset, int length) throws IOException;

    /** skip: skips up to length bytes; the count skipped, or -1 at the end of input. */
    int l(int length) throws IOException;

    /** skipFully. */
    void g(int length) throws IOException;

    /** peek: peeks up to length bytes; the count peeked, or -1 at the end of input. */
    int U(byte[] buffer, int offset, int length) throws IOException;

    /** peekFully: false when the input ends before the first byte and allowEndOfInput is set. */
    boolean C(byte[] buffer, int offset, int length, boolean allowEndOfInput) throws IOException;

    /** peekFully. */
    void R(byte[] buffer, int offset, int length) throws IOException;

    /** advancePeekPosition: false when the input ends first and allowEndOfInput is set. */
    boolean z(int length, boolean allowEndOfInput) throws IOException;

    /** advancePeekPosition. */
    void T(int length) throws IOException;

    /** resetPeekPosition: the peek position goes back to the read position. */
    void e();

    /** getPeekPosition. */
    long H();

    /** getPosition: the read position. */
    long c();

    /** getLength: the stream's length, or C.LENGTH_UNSET (-1) when unknown. */
    long b();
}
