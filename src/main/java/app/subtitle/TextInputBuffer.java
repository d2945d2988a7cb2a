package app.subtitle;

import java.nio.ByteBuffer;

/** One encoded subtitle sample: its time, its bytes (heap-backed) and its flags (4 = end of stream). */
public final class TextInputBuffer {
    public long timeUs;
    public ByteBuffer data;
    public int flags;

    public boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    public void clear() {
        flags = 0;
        timeUs = 0L;
        if (data != null) {
            data.clear();
        }
    }
}
