package app.output;

import app.castplayer.ByteHolder;

import com.google.android.exoplayer2.Format;

import extractor.ConnectionTarget;

import java.io.IOException;

import loader.DataReader;

/** A track output that reads and drops everything it is given. */
public final class DiscardingPacketSink implements PacketSink {

    private final byte[] readBuffer = new byte[4096];

    @Override
    public void format(Format format) {
    }

    @Override
    public int readSampleData(DataReader input, int length, boolean allowEndOfInput) throws IOException {
        int read = input.read(readBuffer, 0, Math.min(readBuffer.length, length));
        if (read == -1) {
            if (allowEndOfInput) {
                return -1;
            }
            throw new java.io.EOFException();
        }
        return read;
    }

    @Override
    public void appendSampleData(int length, ByteHolder data) {
        data.skipBytes(length);
    }

    @Override
    public void emitEvents(long timeUs, int flags, int size, int offset, ConnectionTarget cryptoData) {
    }
}
