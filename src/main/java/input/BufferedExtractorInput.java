package input;

import com.google.android.exoplayer2.extractor.ExtractorInput;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;

import loader.DataReader;

/**
 * An ExtractorInput over a data reader. Peeked bytes are kept in a buffer until they are read or
 * skipped; peekPosition is the peek offset from the read position (0 after a peek reset).
 */
public final class BufferedExtractorInput implements ExtractorInput {

    private static final int SCRATCH_SIZE = 4096;

    public final DataReader source;

    /** The stream's length, or -1 when unknown. */
    public final long streamLength;

    /** The read position in the stream. */
    public long position;

    /** The peek position, relative to the read position. */
    public int peekPosition;

    private byte[] peekBuffer = new byte[64 * 1024];

    private int peekBufferLength;

    private final byte[] scratch = new byte[SCRATCH_SIZE];

    public BufferedExtractorInput(DataReader source, long position, long length) {
        this.source = source;
        this.position = position;
        this.streamLength = length;
    }

    @Override
    public int M(byte[] buffer, int offset, int length) throws IOException {
        int read = readFromPeekBuffer(buffer, offset, length);
        if (read == 0) {
            read = readFromSource(buffer, offset, length, 0, true);
        }
        commitRead(read);
        return read;
    }

    @Override
    public boolean t(byte[] buffer, int offset, int length, boolean allowEndOfInput) throws IOException {
        int read = readFromPeekBuffer(buffer, offset, length);
        while (read < length && read != -1) {
            read = readFromSource(buffer, offset, length, read, allowEndOfInput);
        }
        commitRead(read);
        return read != -1;
    }

    @Override
    public void S(byte[] buffer, int offset, int length) throws IOException {
        t(buffer, offset, length, false);
    }

    @Override
    public int l(int length) throws IOException {
        int skipped = skipFromPeekBuffer(length);
        if (skipped == 0) {
            skipped = readFromSource(scratch, 0, Math.min(length, scratch.length), 0, true);
        }
        commitRead(skipped);
        return skipped;
    }

    @Override
    public void g(int length) throws IOException {
        int skipped = skipFromPeekBuffer(length);
        while (skipped < length && skipped != -1) {
            skipped = readFromSource(scratch, -skipped, Math.min(length, skipped + scratch.length), skipped, false);
        }
        commitRead(skipped);
    }

    @Override
    public int U(byte[] buffer, int offset, int length) throws IOException {
        ensureSpaceForPeek(length);
        int available = peekBufferLength - peekPosition;
        int peeked;
        if (available == 0) {
            peeked = readFromSource(peekBuffer, peekPosition, length, 0, true);
            if (peeked == -1) {
                return -1;
            }
            peekBufferLength += peeked;
        } else {
            peeked = Math.min(length, available);
        }
        System.arraycopy(peekBuffer, peekPosition, buffer, offset, peeked);
        peekPosition += peeked;
        return peeked;
    }

    @Override
    public boolean C(byte[] buffer, int offset, int length, boolean allowEndOfInput) throws IOException {
        if (!z(length, allowEndOfInput)) {
            return false;
        }
        System.arraycopy(peekBuffer, peekPosition - length, buffer, offset, length);
        return true;
    }

    @Override
    public void R(byte[] buffer, int offset, int length) throws IOException {
        C(buffer, offset, length, false);
    }

    @Override
    public boolean z(int length, boolean allowEndOfInput) throws IOException {
        ensureSpaceForPeek(length);
        int bytesPeeked = peekBufferLength - peekPosition;
        while (bytesPeeked < length) {
            bytesPeeked = readFromSource(peekBuffer, peekPosition, length, bytesPeeked, allowEndOfInput);
            if (bytesPeeked == -1) {
                return false;
            }
            peekBufferLength = peekPosition + bytesPeeked;
        }
        peekPosition += length;
        return true;
    }

    @Override
    public void T(int length) throws IOException {
        z(length, false);
    }

    @Override
    public void e() {
        peekPosition = 0;
    }

    @Override
    public long H() {
        return position + peekPosition;
    }

    @Override
    public long c() {
        return position;
    }

    @Override
    public long b() {
        return streamLength;
    }

    private void ensureSpaceForPeek(int length) {
        int requiredLength = peekPosition + length;
        if (requiredLength > peekBuffer.length) {
            peekBuffer = Arrays.copyOf(peekBuffer, Math.max(peekBuffer.length * 2, requiredLength + 64 * 1024));
        }
    }

    private int skipFromPeekBuffer(int length) {
        int skipped = Math.min(peekBufferLength, length);
        updatePeekBuffer(skipped);
        return skipped;
    }

    private int readFromPeekBuffer(byte[] target, int offset, int length) {
        if (peekBufferLength == 0) {
            return 0;
        }
        int read = Math.min(peekBufferLength, length);
        System.arraycopy(peekBuffer, 0, target, offset, read);
        updatePeekBuffer(read);
        return read;
    }

    /** Drops the first consumed bytes of the peek buffer. */
    private void updatePeekBuffer(int consumed) {
        peekBufferLength -= consumed;
        peekPosition = 0;
        System.arraycopy(peekBuffer, consumed, peekBuffer, 0, peekBufferLength);
    }

    /**
     * Reads from the source into target at offset + alreadyRead, up to length in all; the new total,
     * or -1 at the end of input (allowed only before the first byte when allowEndOfInput).
     */
    private int readFromSource(byte[] target, int offset, int length, int alreadyRead, boolean allowEndOfInput) throws IOException {
        if (Thread.interrupted()) {
            throw new InterruptedIOException();
        }
        int read = source.read(target, offset + alreadyRead, length - alreadyRead);
        if (read == -1) {
            if (alreadyRead == 0 && allowEndOfInput) {
                return -1;
            }
            throw new EOFException();
        }
        return alreadyRead + read;
    }

    private void commitRead(int read) {
        if (read != -1) {
            position += read;
        }
    }
}
