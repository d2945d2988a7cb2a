package app.output;

import app.castplayer.ByteHolder;

import com.google.android.exoplayer2.Format;

import extractor.ConnectionTarget;

import java.io.IOException;

import loader.DataReader;

/**
 * The output of one track: its format, then sample bytes, then each sample's time, flags, size and
 * crypto data. Callers name the same steps in more than one way; the defaults map them onto one.
 */
public interface PacketSink {

    void format(Format format);

    int readSampleData(DataReader input, int length, boolean allowEndOfInput) throws IOException;

    void appendSampleData(int length, ByteHolder data);

    /** Sample bytes that belong to the encryption data of a sample. */
    default void appendSampleDataWithCrypto(int length, ByteHolder data) {
        appendSampleData(length, data);
    }

    /**
     * Ends a sample: its time, flags, size, the offset of its end from the end of the data
     * written so far, and its crypto data (null when clear).
     */
    void emitEvents(long timeUs, int flags, int size, int offset, ConnectionTarget cryptoData);

    default void setFormat(Format format) {
        format(format);
    }

    default void sampleData(int length, ByteHolder data) {
        appendSampleData(length, data);
    }

    default void appendData(int length, ByteHolder data) {
        appendSampleData(length, data);
    }

    default void sampleMetadata(long timeUs, int flags, int size, int offset, ConnectionTarget cryptoData) {
        emitEvents(timeUs, flags, size, offset, cryptoData);
    }

    default void commitSample(long timeUs, int flags, int size, int offset, ConnectionTarget cryptoData) {
        emitEvents(timeUs, flags, size, offset, cryptoData);
    }
}
