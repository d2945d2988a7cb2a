/*
 * Reads a whole data spec into memory as one byte array, growing the buffer in 16384-byte steps,
 * and can be canceled from another thread. After an uncanceled load, result holds exactly the
 * bytes read; the data source is closed in every case.
 */
package app.cache.media;

import app.castplayer.Util;

import chunk.MediaChunkSource;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.Arrays;

import receiver.support.ReceiverSupport;

public final class ByteChunkLoader extends MediaChunkSource {
    /**
     * volatile so that cancel, called on another thread, is seen by the loop in load.
     */
    public volatile boolean canceled;
    public byte[] result;
    public byte[] buffer;

    public ByteChunkLoader(DataSource DataSource3, DataSpec dataSpec, Format format, int i, Object obj, byte[] bArr) {
        super(DataSource3, dataSpec, 3, format, i, obj, C.TIME_UNSET, C.TIME_UNSET);
        // A null starting buffer becomes the shared empty array, so the first loop pass grows it.
        this.buffer = bArr == null ? Util.EMPTY_BYTE_ARRAY : bArr;
    }

    @Override
    public final void cancel() {
        this.canceled = true;
    }

    @Override
    public final void load() throws IOException {
        try {
            this.dataSource.open(this.dataSpec);
            int read = 0;
            int length = 0;
            while (read != -1 && !this.canceled) {
                byte[] bArr = this.buffer;
                // Keeps room for a full 16384-byte read at offset length. For example, an empty
                // buffer grows to 16384, and after a first read of 100 bytes it grows to 32768.
                if (bArr.length < length + 16384) {
                    this.buffer = Arrays.copyOf(bArr, bArr.length + 16384);
                }
                read = this.dataSource.read(this.buffer, length, 16384);
                if (read != -1) {
                    length += read;
                }
            }
            // A canceled load leaves result unset.
            if (!this.canceled) {
                this.result = Arrays.copyOf(this.buffer, length);
            }
        } finally {
            ReceiverSupport.closeQuietly(this.dataSource);
        }
    }
}
